/*
 * Models a saved offline map area as an immutable object that is created only through its Builder,
 * both when Jackson reads JSON and when code assembles one. Named JSON fields go to the matching
 * builder setters, while any other field lands in the builder's extra-properties map through
 * set(); build() then copies that map, and getAdditionalProperties() writes its entries back out
 * as top-level fields. newBuilder() runs the other way, loading every value of an existing map
 * into a new builder so one field can be changed and a new object built.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map area kept for offline use: its boxes and zoom range, the map it is cut from, and the object it belongs to.
 */
@JsonDeserialize(builder = OfflineMap.Builder.class)
public class OfflineMap
    implements Identifiable
{
    /**
     * Insertion-ordered, so extra fields are written back in the order they were read or set.
     */
    private final Map<String, Object> mAdditionalProperties;
    private final String mId;
    private final String mTitle;
    private final OfflineMapConfig mMapConfig;
    private final List<BoundingBox> mBoundingBoxes;
    private final RelatedOoi mRelatedObject;
    /**
     * Zoom levels and the byte count are primitives: when absent from the JSON they stay at 0
     * rather than null.
     */
    private final int mMinZoom;
    private final int mMaxZoom;
    /**
     * Boxed Boolean, so absent differs from false: null means no "isFullsizeDownload" value was
     * given.
     */
    private final Boolean mIsFullsizeDownload;
    private final long mDownloadedBytes;
    private final Meta mMeta;
    private final List<String> mDevices;

    private OfflineMap(Builder builder)
    {
        mId = builder.mId;
        mTitle = builder.mTitle;
        mMapConfig = builder.mMapConfig;
        mBoundingBoxes = builder.mBoundingBoxes;
        mRelatedObject = builder.mRelatedObject;
        mMinZoom = builder.mMinZoom;
        mMaxZoom = builder.mMaxZoom;
        mIsFullsizeDownload = builder.mIsFullsizeDownload;
        mDownloadedBytes = builder.mDownloadedBytes;
        mMeta = builder.mMeta;
        mDevices = builder.mDevices;
        // Copied into a new map, so calling set() on the builder after build() does not alter an
        // object already built; the lists and other field objects, in contrast, are passed by
        // reference and shared.
        mAdditionalProperties = new LinkedHashMap<>(builder.mAdditionalProperties);
    }

    /** Fields besides the modelled ones, e.g. "localId". */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties()
    {
        // Returns this object's own map, not a copy; @JsonAnyGetter writes each entry as a
        // top-level JSON field next to the named ones.
        return mAdditionalProperties;
    }

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("mapConfig")
    public OfflineMapConfig getMapConfig()
    {
        return mMapConfig;
    }

    @JsonProperty("boundingBoxes")
    public List<BoundingBox> getBoundingBoxes()
    {
        // A null list comes back as an empty one; the field, and a builder made by newBuilder(),
        // keep the null.
        return mBoundingBoxes != null ? mBoundingBoxes : Collections.<BoundingBox>emptyList();
    }

    @JsonProperty("relatedObject")
    public RelatedOoi getRelatedObject()
    {
        return mRelatedObject;
    }

    @JsonProperty("minZoom")
    public int getMinZoom()
    {
        return mMinZoom;
    }

    @JsonProperty("maxZoom")
    public int getMaxZoom()
    {
        return mMaxZoom;
    }

    @JsonProperty("isFullsizeDownload")
    public Boolean getIsFullsizeDownload()
    {
        return mIsFullsizeDownload;
    }

    @JsonProperty("downloadedBytes")
    public long getDownloadedBytes()
    {
        return mDownloadedBytes;
    }

    @JsonProperty("meta")
    public Meta getMeta()
    {
        return mMeta;
    }

    /** The unique ids of the devices this map is downloaded on; empty when none. */
    @JsonProperty("devices")
    public List<String> getDevices()
    {
        return mDevices != null ? mDevices : Collections.<String>emptyList();
    }

    public Builder newBuilder()
    {
        Builder builder = new Builder();
        builder.mId = mId;
        builder.mTitle = mTitle;
        builder.mMapConfig = mMapConfig;
        builder.mBoundingBoxes = mBoundingBoxes;
        builder.mRelatedObject = mRelatedObject;
        builder.mMinZoom = mMinZoom;
        builder.mMaxZoom = mMaxZoom;
        builder.mIsFullsizeDownload = mIsFullsizeDownload;
        builder.mDownloadedBytes = mDownloadedBytes;
        builder.mMeta = mMeta;
        builder.mDevices = mDevices;
        // putAll fills the builder's own map, so later set() calls on that builder leave this
        // object's extra fields untouched.
        builder.mAdditionalProperties.putAll(mAdditionalProperties);
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mId;
        private String mTitle;
        private OfflineMapConfig mMapConfig;
        private List<BoundingBox> mBoundingBoxes;
        private RelatedOoi mRelatedObject;
        private int mMinZoom;
        private int mMaxZoom;
        private Boolean mIsFullsizeDownload;
        private long mDownloadedBytes;
        private Meta mMeta;
        private List<String> mDevices;
        /**
         * Final and created with the builder, so it is never null and set() can always add to or
         * remove from it.
         */
        private final Map<String, Object> mAdditionalProperties = new LinkedHashMap<>();

        /** Sets a field besides the modelled ones; null removes it. */
        @JsonAnySetter
        public Builder set(String name, Object value)
        {
            // Jackson hands every JSON field without a named setter to this method, so a JSON null
            // for such a field and a field never seen end up the same: absent from the built map.
            if (value == null)
            {
                mAdditionalProperties.remove(name);
            }
            else
            {
                mAdditionalProperties.put(name, value);
            }
            return this;
        }

        @JsonProperty("id")
        public Builder id(String id)
        {
            mId = id;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }

        @JsonProperty("mapConfig")
        public Builder mapConfig(OfflineMapConfig mapConfig)
        {
            mMapConfig = mapConfig;
            return this;
        }

        @JsonProperty("boundingBoxes")
        public Builder boundingBoxes(List<BoundingBox> boundingBoxes)
        {
            mBoundingBoxes = boundingBoxes;
            return this;
        }

        @JsonProperty("relatedObject")
        public Builder relatedObject(RelatedOoi relatedObject)
        {
            mRelatedObject = relatedObject;
            return this;
        }

        @JsonProperty("minZoom")
        public Builder minZoom(int minZoom)
        {
            mMinZoom = minZoom;
            return this;
        }

        @JsonProperty("maxZoom")
        public Builder maxZoom(int maxZoom)
        {
            mMaxZoom = maxZoom;
            return this;
        }

        @JsonProperty("isFullsizeDownload")
        public Builder isFullsizeDownload(Boolean isFullsizeDownload)
        {
            mIsFullsizeDownload = isFullsizeDownload;
            return this;
        }

        @JsonProperty("downloadedBytes")
        public Builder downloadedBytes(long downloadedBytes)
        {
            mDownloadedBytes = downloadedBytes;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta)
        {
            mMeta = meta;
            return this;
        }

        @JsonProperty("devices")
        public Builder devices(List<String> devices)
        {
            mDevices = devices;
            return this;
        }

        /**
         * No field is checked here; anything not set stays null, or 0 for the numeric fields.
         */
        public OfflineMap build()
        {
            return new OfflineMap(this);
        }
    }
}
