/*
 * Holds one buddy as Jackson reads it from JSON. Jackson fills the private fields directly through
 * their @JsonProperty annotations and drops unknown keys. Instances are read-only apart from that;
 * hasLabel is the only method that computes anything.
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.List;

/**
 * A user who shares positions with the current user, or follows them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Buddy
{
    @JsonProperty("id")
    private String mId;
    @JsonProperty("title")
    private String mTitle;
    @JsonProperty("firstName")
    private String mFirstName;
    @JsonProperty("lastName")
    private String mLastName;
    @JsonProperty("primaryImage")
    private Image mPrimaryImage;
    @JsonProperty("labels")
    private List<Label> mLabels;
    /**
     * A primitive, so a response without this key reads as false rather than null.
     */
    @JsonProperty("canUnfollowBuddyUser")
    private boolean mCanUnfollowBuddyUser;
    /**
     * Uses the fully qualified name so Meta needs no import in this package.
     */
    @JsonProperty("meta")
    private com.zendelix.sdk.objects.ooi.Meta mMeta;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("firstName")
    public String getFirstName()
    {
        return mFirstName;
    }

    @JsonProperty("lastName")
    public String getLastName()
    {
        return mLastName;
    }

    @JsonProperty("primaryImage")
    public Image getPrimaryImage()
    {
        return mPrimaryImage;
    }

    @JsonProperty("labels")
    public List<Label> getLabels()
    {
        return mLabels;
    }

    @JsonProperty("canUnfollowBuddyUser")
    public boolean canUnfollowBuddyUser()
    {
        return mCanUnfollowBuddyUser;
    }

    @JsonProperty("meta")
    public com.zendelix.sdk.objects.ooi.Meta getMeta()
    {
        return mMeta;
    }

    /** True when the buddy carries the label. */
    public boolean hasLabel(Label label)
    {
        // A missing label list counts as carrying no label rather than throwing. Matching uses
        // Label.equals through List.contains.
        return mLabels != null && mLabels.contains(label);
    }
}
