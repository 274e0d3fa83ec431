/*
 * Holds the header line of a feed entry, bound from JSON with unknown properties ignored. An entry
 * can name a user or source as its actor and an organisation; each is null when absent.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * The header of a feed entry: who did what, and when.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedItemHeader
{
    @JsonProperty("actionTitle")
    private String mActionTitle;
    /**
     * Kept as the received string; nothing here parses it into a date.
     */
    @JsonProperty("actionTime")
    private String mActionTime;
    @JsonProperty("icon")
    private IconFontIcon mIcon;
    /**
     * Null when the JSON names no actor; the organisation below is bound on its own from its own
     * property.
     */
    @JsonProperty("chronicleActor")
    private ChronicleActor mChronicleActor;
    @JsonProperty("chronicleOrganization")
    private OrganizationSnippet mChronicleOrganization;

    @JsonProperty("actionTitle")
    public String getActionTitle()
    {
        return mActionTitle;
    }

    @JsonProperty("actionTime")
    public String getActionTime()
    {
        return mActionTime;
    }

    @JsonProperty("icon")
    public IconFontIcon getIcon()
    {
        return mIcon;
    }

    @JsonProperty("chronicleActor")
    public ChronicleActor getChronicleActor()
    {
        return mChronicleActor;
    }

    @JsonProperty("chronicleOrganization")
    public OrganizationSnippet getChronicleOrganization()
    {
        return mChronicleOrganization;
    }
}
