package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A style of a base map (e.g. summer or winter), with the membership level it needs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseMapStyle
{
    @JsonProperty("styleName")
    private Name mStyleName;
    @JsonProperty("isAvailableForOffline")
    private boolean mIsAvailableForOffline;
    @JsonProperty("proFeature")
    private Integer mProFeature;

    @JsonProperty("styleName")
    public Name getStyleName()
    {
        return mStyleName;
    }

    @JsonProperty("isAvailableForOffline")
    public boolean isAvailableForOffline()
    {
        return mIsAvailableForOffline;
    }

    @JsonProperty("proFeature")
    public Integer getProFeature()
    {
        return mProFeature;
    }

    /**
     * The styles of base maps; the raw value is the style's name.
     */
    public enum Name
    {
        SUMMER("summer"),
        WINTER("winter"),
        SATELLITE("satellite");

        public final String mRawValue;

        Name(String rawValue)
        {
            mRawValue = rawValue;
        }

        @JsonValue
        public String getRawValue()
        {
            return mRawValue;
        }

        /** The style name for a raw value, or null for an unknown one. */
        public static Name from(String rawValue)
        {
            for (Name name : values())
            {
                if (name.mRawValue.equals(rawValue))
                {
                    return name;
                }
            }
            return null;
        }
    }
}
