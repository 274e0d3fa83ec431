package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An icon of the icon font: its name and its colour (as hex value and as colour name).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IconFontIcon
{
    @JsonProperty("name")
    private String mName;
    @JsonProperty("color")
    private String mColor;
    @JsonProperty("colorName")
    private String mColorName;

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("color")
    public String getColor()
    {
        return mColor;
    }

    @JsonProperty("colorName")
    public String getColorName()
    {
        return mColorName;
    }
}
