package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A copyright line of the map: its short text and link.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributionEntry
{
    @JsonProperty("short")
    private String mShort;
    @JsonProperty("link")
    private String mLink;

    @JsonProperty("short")
    public String getShort()
    {
        return mShort;
    }

    @JsonProperty("link")
    public String getLink()
    {
        return mLink;
    }
}
