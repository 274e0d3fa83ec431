/*
 * Names the source map of an offline map as an immutable set of values built through its Builder,
 * which Jackson uses to read the JSON. Type, name and sources are the fields isValid() tests,
 * while style and overlay names are optional; build() accepts any combination, and isValid() is
 * the separate check for completeness.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import java.util.List;
import java.util.Set;

/**
 * Which map an offline map is cut from: map type and name, tile sources, style and overlays.
 */
@JsonDeserialize(builder = OfflineMapConfig.Builder.class)
public class OfflineMapConfig
{
    private final BaseMap.MapType mType;
    private final String mName;
    private final List<String> mSources;
    private final BaseMapStyle.Name mStyle;
    private final Set<BaseMapOverlay.Name> mOverlayNames;

    private OfflineMapConfig(Builder builder)
    {
        mType = builder.mType;
        mName = builder.mName;
        // The list and the set are stored by reference, so the builder and the built config share
        // them.
        mSources = builder.mSources;
        mStyle = builder.mStyle;
        mOverlayNames = builder.mOverlayNames;
    }

    @JsonProperty("type")
    public BaseMap.MapType getType()
    {
        return mType;
    }

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("sources")
    public List<String> getSources()
    {
        // May be null; no empty default is substituted here, which is why isValid() checks it.
        return mSources;
    }

    @JsonProperty("style")
    public BaseMapStyle.Name getStyle()
    {
        return mStyle;
    }

    @JsonProperty("overlayNames")
    public Set<BaseMapOverlay.Name> getOverlayNames()
    {
        // Null when the JSON has no "overlayNames"; no empty set is substituted.
        return mOverlayNames;
    }

    /** A config needs a map type, a map name and a (possibly empty) list of sources. */
    @JsonIgnore
    public boolean isValid()
    {
        // Style and overlays are not tested. Example: type and name set with sources an empty list
        // gives true; the same with sources left null gives false.
        return mType != null && mName != null && mSources != null;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private BaseMap.MapType mType;
        private String mName;
        private List<String> mSources;
        private BaseMapStyle.Name mStyle;
        private Set<BaseMapOverlay.Name> mOverlayNames;

        @JsonProperty("type")
        public Builder type(BaseMap.MapType type)
        {
            mType = type;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name)
        {
            mName = name;
            return this;
        }

        @JsonProperty("sources")
        public Builder sources(List<String> sources)
        {
            mSources = sources;
            return this;
        }

        @JsonProperty("style")
        public Builder style(BaseMapStyle.Name style)
        {
            mStyle = style;
            return this;
        }

        @JsonProperty("overlayNames")
        public Builder overlayNames(Set<BaseMapOverlay.Name> overlayNames)
        {
            mOverlayNames = overlayNames;
            return this;
        }

        public OfflineMapConfig build()
        {
            return new OfflineMapConfig(this);
        }
    }
}
