/*
 * Heads a qualification tree read by Jackson: a country title over groups, each group listing
 * PlatformDataObject entries.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The outdoor qualifications of a country, in groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutdoorQualificationCountry
{
    @JsonProperty("title")
    private String mTitle;
    /**
     * Stays null when the JSON has no "subTypes"; getSubTypes returns that null.
     */
    @JsonProperty("subTypes")
    private List<OutdoorQualificationGroup> mSubTypes;

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("subTypes")
    public List<OutdoorQualificationGroup> getSubTypes()
    {
        return mSubTypes;
    }
}
