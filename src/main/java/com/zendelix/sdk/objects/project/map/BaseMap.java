/*
 * Holds one base map of the project as read from JSON: its name, raster or vector type, offline
 * and preselection flags, access features, styles, overlays, attributions and vector sources. The
 * styles, overlays and vector-source getters never return null. They give an empty list when the
 * JSON has none. getStyleWithName searches getStyles(), so it works on that same never-null list.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A base map of the project: its styles and overlays, whether it is preselected or for offline use, and what access it needs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseMap
{
    @JsonProperty("name")
    private String mName;
    @JsonProperty("type")
    private MapType mType;
    @JsonProperty("isAvailableForOffline")
    private boolean mIsAvailableForOffline;
    @JsonProperty("isPreselected")
    private boolean mIsPreselected;
    /**
     * Boxed, so a missing "proFeature" stays null and can be told apart from 0.
     */
    @JsonProperty("proFeature")
    private Integer mProFeature;
    @JsonProperty("payFeature")
    private String mPayFeature;
    @JsonProperty("styles")
    private List<BaseMapStyle> mStyles;
    @JsonProperty("overlays")
    private List<BaseMapOverlay> mOverlays;
    /**
     * AttributionEntry does not override equals, so this set keeps each parsed entry, even two
     * with the same text and link.
     */
    @JsonProperty("attributions")
    private Set<AttributionEntry> mAttributions;
    @JsonProperty("vectorSources")
    private List<VectorSource> mVectorSources;

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("type")
    public MapType getType()
    {
        return mType;
    }

    @JsonProperty("isAvailableForOffline")
    public boolean isAvailableForOffline()
    {
        return mIsAvailableForOffline;
    }

    @JsonProperty("isPreselected")
    public boolean isPreselected()
    {
        return mIsPreselected;
    }

    @JsonProperty("proFeature")
    public Integer getProFeature()
    {
        return mProFeature;
    }

    @JsonProperty("payFeature")
    public String getPayFeature()
    {
        return mPayFeature;
    }

    @JsonProperty("styles")
    public List<BaseMapStyle> getStyles()
    {
        return mStyles != null ? mStyles : Collections.<BaseMapStyle>emptyList();
    }

    @JsonProperty("overlays")
    public List<BaseMapOverlay> getOverlays()
    {
        return mOverlays != null ? mOverlays : Collections.<BaseMapOverlay>emptyList();
    }

    /** The style with the name, or null. */
    @JsonProperty("attributions")
    public Set<AttributionEntry> getAttributions()
    {
        // Unlike the list getters, returns the field as it is, so the result is null when the JSON
        // has no "attributions".
        return mAttributions;
    }

    /** The vector tile sources the map is drawn from; empty when it names none. */
    @JsonProperty("vectorSources")
    public List<VectorSource> getVectorSources()
    {
        return mVectorSources != null ? mVectorSources : Collections.<VectorSource>emptyList();
    }

    /**
     * Walks the styles in order and returns the first whose name is the same constant, or null
     * when none is. With styles [SUMMER, WINTER], WINTER returns the second and SATELLITE returns
     * null. A null argument matches the first style whose name is null.
     */
    public BaseMapStyle getStyleWithName(BaseMapStyle.Name name)
    {
        for (BaseMapStyle style : getStyles())
        {
            // Enum constants are single instances, so == compares them correctly.
            if (style.getStyleName() == name)
            {
                return style;
            }
        }
        return null;
    }

    /**
     * How a map's tiles are drawn.
     */
    public enum MapType
    {
        /**
         * Set by the JSON "type" value, "raster" or "vector".
         */
        @JsonProperty("raster")
        RASTER,
        @JsonProperty("vector")
        VECTOR
    }
}
