/*
 * Describes the actor a feed entry is about, bound field by field from JSON with unknown
 * properties ignored. An actor can carry a nested actor of the same type as its source. hasLabel
 * is the one method with logic.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.List;

/**
 * A user or source a feed entry is about.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChronicleActor
{
    @JsonProperty("id")
    private String mId;
    @JsonProperty("name")
    private String mName;
    @JsonProperty("profileImageId")
    private String mProfileImageId;
    @JsonProperty("labels")
    private List<Label> mLabels;
    /**
     * Of the same type, so the nesting can repeat; it is null when the JSON has no source.
     */
    @JsonProperty("source")
    private ChronicleActor mSource;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("profileImageId")
    public String getProfileImageId()
    {
        return mProfileImageId;
    }

    @JsonProperty("labels")
    public List<Label> getLabels()
    {
        return mLabels;
    }

    @JsonProperty("source")
    public ChronicleActor getSource()
    {
        return mSource;
    }

    /** True when the actor carries the label. */
    public boolean hasLabel(Label label)
    {
        // Returns false when the JSON had no labels list, and otherwise tests membership with
        // Label's equals.
        return mLabels != null && mLabels.contains(label);
    }
}
