package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The icon of a category: an image id, its URL and a tint colour.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Icon
{
    @JsonProperty("id")
    private String mId;
    @JsonProperty("url")
    private String mUrl;
    @JsonProperty("color")
    private String mColor;

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("url")
    public String getUrl()
    {
        return mUrl;
    }

    @JsonProperty("color")
    public String getColor()
    {
        return mColor;
    }
}
