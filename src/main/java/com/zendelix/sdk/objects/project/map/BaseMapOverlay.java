package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;

/**
 * A layer that can be shown over a base map, and the styles it fits.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseMapOverlay
{
    @JsonProperty("overlayName")
    private Name mOverlayName;
    @JsonProperty("isAvailableForOffline")
    private boolean mIsAvailableForOffline;
    @JsonProperty("isInteractive")
    private boolean mIsInteractive;
    @JsonProperty("isActivity")
    private boolean mIsActivity;
    @JsonProperty("proFeature")
    private Integer mProFeature;
    @JsonProperty("mapStyles")
    private List<BaseMapStyle.Name> mMapStyles;

    @JsonProperty("overlayName")
    public Name getOverlayName()
    {
        return mOverlayName;
    }

    @JsonProperty("isAvailableForOffline")
    public boolean isAvailableForOffline()
    {
        return mIsAvailableForOffline;
    }

    @JsonProperty("isInteractive")
    public boolean isInteractive()
    {
        return mIsInteractive;
    }

    @JsonProperty("isActivity")
    public boolean isActivity()
    {
        return mIsActivity;
    }

    @JsonProperty("proFeature")
    public Integer getProFeature()
    {
        return mProFeature;
    }

    @JsonProperty("mapStyles")
    public List<BaseMapStyle.Name> getMapStyles()
    {
        return mMapStyles != null ? mMapStyles : Collections.<BaseMapStyle.Name>emptyList();
    }

    /** True when the overlay fits the style; an overlay that names no styles fits all. */
    public boolean isAvailableOnMapStyle(BaseMapStyle.Name style)
    {
        return getMapStyles().isEmpty() || getMapStyles().contains(style);
    }

    /**
     * The overlays; the raw value is the overlay's (layer) name.
     */
    public enum Name
    {
        BUDDY_BEACON("buddy_beacon"),
        CYCLING("cycling"),
        HIKING("hiking"),
        HORSE("horse"),
        MTB("mtb"),
        WINTER_ALPINE("winter_alpine");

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

        /** The overlay name for a raw value, or null for an unknown one. */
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
