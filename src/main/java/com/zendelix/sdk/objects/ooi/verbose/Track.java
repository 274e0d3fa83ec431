/*
 * Holds the full detail of a track on top of its snippet fields: texts, images, a recorded path,
 * waypoints, two GeoJson geometries and a recorded duration. A track is made only through the
 * nested Builder, which Jackson also fills when reading JSON, and the annotated getters write it
 * back. The geometry served as geoJson is worked out on each call rather than stored, and a
 * non-empty path takes precedence over the stored geometry. To edit, call newBuilder, change the
 * builder, then build. The builder shares list references with the track it came from, so its
 * image methods copy a list before changing it.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Track.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Track extends TrackSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final TourPath mPath;
    private final List<Waypoint> mWaypoints;
    private final GeoJson mGeoJson;
    private final GeoJson mRawGeoJson;
    private final long mRecordedMilliseconds;

    protected Track(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mPath = builder.mPath;
        mWaypoints = builder.mWaypoints;
        mGeoJson = builder.mGeoJson;
        mRawGeoJson = builder.mRawGeoJson;
        mRecordedMilliseconds = builder.mRecordedMilliseconds;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * A null list reads as an immutable empty list, so callers must not add to the result.
     * NON_EMPTY leaves both null and empty lists out of the JSON.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("path")
    public TourPath getPath() { return mPath; }

    @JsonProperty("waypoints")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Waypoint> getWaypoints() { return mWaypoints != null ? mWaypoints : Collections.emptyList(); }

    /** The recorded path's features (with their times) where there is one, else the geometry it came with. */
    @JsonProperty("geoJson")
    public GeoJson getGeoJson() { return mPath != null && !mPath.isEmpty() ? mPath.asGeoJson() : mGeoJson; }

    @JsonProperty("rawGeoJson")
    public GeoJson getRawGeoJson() { return mRawGeoJson; }

    /**
     * A primitive, so it is 0 when never set, and NON_DEFAULT then omits it from the output.
     */
    @JsonProperty("recordedMilliseconds")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public long getRecordedMilliseconds() { return mRecordedMilliseconds; }

    /**
     * Hands this object to action.handle with static type Track, so the action receives the
     * Track-typed call.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }
    /**
     * Goes through getGeoJson, so the path's features take precedence over the stored geometry.
     * The result is null only when that geometry is null.
     */
    @JsonIgnore
    public String getGeoJsonString() { return getGeoJson() != null ? getGeoJson().asJson() : null; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends TrackBaseBuilder<Builder, Track> implements OoiDetailedBuilder<Builder, Track> {
        Texts mTexts;
        List<Image> mImages;
        TourPath mPath;
        List<Waypoint> mWaypoints;
        GeoJson mGeoJson;
        GeoJson mRawGeoJson;
        long mRecordedMilliseconds;

        public Builder() { }

        /**
         * Copies field values one by one. Lists come across by reference, not as copies.
         */
        public Builder(Track object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mPath = object.mPath;
            mWaypoints = object.mWaypoints;
            mGeoJson = object.mGeoJson;
            mRawGeoJson = object.mRawGeoJson;
            mRecordedMilliseconds = object.mRecordedMilliseconds;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Track build() { return new Track(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("path")
        public Builder path(TourPath path) { mPath = path; return this; }

        @JsonProperty("waypoints")
        public Builder waypoints(List<Waypoint> waypoints) { mWaypoints = waypoints; return this; }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson geoJson) { mGeoJson = geoJson; return this; }

        @JsonProperty("rawGeoJson")
        public Builder rawGeoJson(GeoJson rawGeoJson) { mRawGeoJson = rawGeoJson; return this; }

        @JsonProperty("recordedMilliseconds")
        public Builder recordedMilliseconds(long recordedMilliseconds) { mRecordedMilliseconds = recordedMilliseconds; return this; }

        /**
         * Matches by equals. An equal image is replaced in place when replaceExisting is true and
         * left as it is otherwise; an image with no equal is appended. E.g. [A, B] plus B2 equal
         * to B gives [A, B2] with replace and [A, B] without. The work happens on a fresh
         * ArrayList, so a list shared with a built track, or passed in unmodifiable, is never
         * changed.
         */
        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // With no list there is nothing to remove. remove(Object) drops only the first equal
            // image, and an absent image leaves a copy with the same contents.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
