/*
 * Pairs an OoiType with its display title, read by Jackson from the fields. Unknown keys are
 * ignored, and a missing key leaves its field null.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A content type the project offers, with its title.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentType
{
    @JsonProperty("type")
    private OoiType mType;
    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("type")
    public OoiType getType()
    {
        return mType;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }
}
