/*
 * Forms the middle level of the qualification tree: a titled group whose entries are
 * PlatformDataObject values.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A group of outdoor qualifications of a country.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutdoorQualificationGroup
{
    @JsonProperty("title")
    private String mTitle;
    /**
     * Stays null when "subTypes" is absent, and the getter passes that null on.
     */
    @JsonProperty("subTypes")
    private List<PlatformDataObject> mSubTypes;

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("subTypes")
    public List<PlatformDataObject> getSubTypes()
    {
        return mSubTypes;
    }
}
