/*
 * Models a detailed tour: on top of the snippet's fields it holds texts, images, a path, a GeoJSON
 * geometry, mountaineering and way-type details, waypoints, client edit data, seals, protected
 * area ids, property tags, difficulties and a logo image, all in final fields. Jackson reads a
 * tour by filling the nested Builder and calling build, and writes it through the annotated
 * getters; getGeoJsonString is marked to be ignored. Every list getter turns null into an empty
 * list. newBuilder copies all of these fields, plus the snippet's, into a Builder, and the image
 * helpers store edited copies so earlier tours keep their lists.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.MountaineeringInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Instances are made from JSON only through Builder's annotated setters and build(); Id.NONE means
 * no type id is read or written for this class.
 */
@JsonDeserialize(builder = Tour.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Tour extends TourSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    /**
     * The path and the GeoJSON geometry are separate fields, and nothing here keeps the two in
     * step.
     */
    private final TourPath mPath;
    private final GeoJson mGeoJson;
    private final MountaineeringInfo mMountaineeringInfo;
    private final List<Waypoint> mWaypoints;
    private final TourClientEdit mClientEdit;
    private final WayTypeInfo mWayTypeInfo;
    private final List<Tag> mSeals;
    private final List<String> mProtectedAreaIds;
    private final List<Tag> mProperties;
    private final List<Difficulty> mDifficulties;
    /**
     * An ImageSnippet, unlike the Image entries in the images list.
     */
    private final ImageSnippet mLogoImage;

    /**
     * Each field is taken straight from the builder, so lists passed to the builder's setters
     * become this tour's lists.
     */
    protected Tour(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mPath = builder.mPath;
        mGeoJson = builder.mGeoJson;
        mMountaineeringInfo = builder.mMountaineeringInfo;
        mWaypoints = builder.mWaypoints;
        mClientEdit = builder.mClientEdit;
        mWayTypeInfo = builder.mWayTypeInfo;
        mSeals = builder.mSeals;
        mProtectedAreaIds = builder.mProtectedAreaIds;
        mProperties = builder.mProperties;
        mDifficulties = builder.mDifficulties;
        mLogoImage = builder.mLogoImage;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * null reads as empty, and NON_EMPTY then omits the key when writing.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("path")
    public TourPath getPath() { return mPath; }

    @JsonProperty("geoJson")
    public GeoJson getGeoJson() { return mGeoJson; }

    @JsonProperty("mountaineeringInfo")
    public MountaineeringInfo getMountaineeringInfo() { return mMountaineeringInfo; }

    /**
     * Waypoints follow the same rule: empty instead of null, and left out of the JSON when empty.
     */
    @JsonProperty("waypoints")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Waypoint> getWaypoints() { return mWaypoints != null ? mWaypoints : Collections.emptyList(); }

    @JsonProperty("clientEdit")
    public TourClientEdit getClientEdit() { return mClientEdit; }

    @JsonProperty("wayTypeInfo")
    public WayTypeInfo getWayTypeInfo() { return mWayTypeInfo; }

    /**
     * Seals are Tag values, handled like the other lists.
     */
    @JsonProperty("seals")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Tag> getSeals() { return mSeals != null ? mSeals : Collections.emptyList(); }

    /** The ids of the protected areas the tour runs through. */
    @JsonProperty("protectedAreaIds")
    public List<String> getProtectedAreaIds() { return mProtectedAreaIds != null ? mProtectedAreaIds : Collections.emptyList(); }

    /**
     * Property tags: null reads as empty, and an empty list is omitted.
     */
    @JsonProperty("properties")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Tag> getProperties() { return mProperties != null ? mProperties : Collections.emptyList(); }

    /**
     * A tour can carry several Difficulty entries, reported as an empty list when unset.
     */
    @JsonProperty("difficulties")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Difficulty> getDifficulties() { return mDifficulties != null ? mDifficulties : Collections.emptyList(); }

    @JsonProperty("logoImage")
    public ImageSnippet getLogoImage() { return mLogoImage; }

    /**
     * With this typed as Tour, overload resolution picks the most specific handle method the
     * action offers.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }
    @JsonIgnore
    public String getGeoJsonString() { return getGeoJson() != null ? getGeoJson().asJson() : null; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends TourBaseBuilder<Builder, Tour> implements OoiDetailedBuilder<Builder, Tour> {
        Texts mTexts;
        List<Image> mImages;
        TourPath mPath;
        GeoJson mGeoJson;
        MountaineeringInfo mMountaineeringInfo;
        List<Waypoint> mWaypoints;
        TourClientEdit mClientEdit;
        WayTypeInfo mWayTypeInfo;
        List<Tag> mSeals;
        List<String> mProtectedAreaIds;
        List<Tag> mProperties;
        List<Difficulty> mDifficulties;
        ImageSnippet mLogoImage;

        public Builder() { }

        /**
         * super copies the snippet fields; all thirteen fields here are shared by reference with
         * the source tour, and only the images list is copied, by the image helpers, before it is
         * changed.
         */
        public Builder(Tour object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mPath = object.mPath;
            mGeoJson = object.mGeoJson;
            mMountaineeringInfo = object.mMountaineeringInfo;
            mWaypoints = object.mWaypoints;
            mClientEdit = object.mClientEdit;
            mWayTypeInfo = object.mWayTypeInfo;
            mSeals = object.mSeals;
            mProtectedAreaIds = object.mProtectedAreaIds;
            mProperties = object.mProperties;
            mDifficulties = object.mDifficulties;
            mLogoImage = object.mLogoImage;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Tour build() { return new Tour(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("path")
        public Builder path(TourPath path) { mPath = path; return this; }

        @JsonProperty("geoJson")
        public Builder geoJson(GeoJson geoJson) { mGeoJson = geoJson; return this; }

        @JsonProperty("mountaineeringInfo")
        public Builder mountaineeringInfo(MountaineeringInfo mountaineeringInfo) { mMountaineeringInfo = mountaineeringInfo; return this; }

        @JsonProperty("waypoints")
        public Builder waypoints(List<Waypoint> waypoints) { mWaypoints = waypoints; return this; }

        @JsonProperty("clientEdit")
        public Builder clientEdit(TourClientEdit clientEdit) { mClientEdit = clientEdit; return this; }

        @JsonProperty("wayTypeInfo")
        public Builder wayTypeInfo(WayTypeInfo wayTypeInfo) { mWayTypeInfo = wayTypeInfo; return this; }

        @JsonProperty("seals")
        public Builder seals(List<Tag> seals) { mSeals = seals; return this; }

        /**
         * Unlike most list getters, the matching getter carries no NON_EMPTY rule, so that
         * annotation does not drop an empty list of ids.
         */
        @JsonProperty("protectedAreaIds")
        public Builder protectedAreaIds(List<String> protectedAreaIds) { mProtectedAreaIds = protectedAreaIds; return this; }

        @JsonProperty("properties")
        public Builder properties(List<Tag> properties) { mProperties = properties; return this; }

        /**
         * Stored as given; the getter is what turns null into an empty list.
         */
        @JsonProperty("difficulties")
        public Builder difficulties(List<Difficulty> difficulties) { mDifficulties = difficulties; return this; }

        @JsonProperty("logoImage")
        public Builder logoImage(ImageSnippet logoImage) { mLogoImage = logoImage; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // The copy protects the list of the tour this builder was made from. Example: [A, B]
            // with an image equal to B becomes [A, B'] when replaceExisting is true and stays [A,
            // B] when false; an unmatched C gives [A, B, C].
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // An unset list is left null; no empty list is created.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            // Removes only the first element equal to image; no match leaves the copy unchanged.
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
