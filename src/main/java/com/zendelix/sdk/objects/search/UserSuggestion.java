/*
 * A user entry read from JSON. Jackson writes the id, names and primary image straight into the
 * private fields, the getters return them, and unknown fields are skipped.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * A community user suggested while typing a name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSuggestion
{
    /**
     * No setter or constructor sets these fields, so any field the JSON leaves out stays null.
     */
    @JsonProperty("id")
    private String mId;
    @JsonProperty("firstName")
    private String mFirstName;
    @JsonProperty("lastName")
    private String mLastName;
    @JsonProperty("primaryImage")
    private Image mPrimaryImage;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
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
}
