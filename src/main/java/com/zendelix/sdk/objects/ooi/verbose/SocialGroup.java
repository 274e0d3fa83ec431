/*
 * Models a detailed social group: the snippet's data plus texts, images, activity names and
 * related regions, held in final fields. Jackson builds instances from JSON through the nested
 * Builder and writes them through the annotated getters. Each list getter turns null into an empty
 * list, and NON_EMPTY then drops that key from the output. newBuilder copies all fields into a
 * Builder for editing. The image helpers store an edited copy instead of changing the current
 * list, so groups built earlier keep their images.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Deserialization uses the Builder's annotated setters followed by build(); Id.NONE turns off type
 * ids for this class.
 */
@JsonDeserialize(builder = SocialGroup.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SocialGroup extends SocialGroupSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final List<String> mActivities;
    private final List<RelatedRegion> mRegions;

    protected SocialGroup(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mActivities = builder.mActivities;
        mRegions = builder.mRegions;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * Empty or unset images are written as no key at all because of NON_EMPTY.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    /**
     * Activities are plain strings here; null is reported as an empty list and left out of the
     * JSON.
     */
    @JsonProperty("activities")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getActivities() { return mActivities != null ? mActivities : Collections.emptyList(); }

    /**
     * Same null-to-empty handling as the other lists, so callers can iterate without a null check.
     */
    @JsonProperty("regions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedRegion> getRegions() { return mRegions != null ? mRegions : Collections.emptyList(); }

    /**
     * Typed as SocialGroup, this lets overload resolution choose the action's most specific handle
     * method.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends SocialGroupBaseBuilder<Builder, SocialGroup> implements OoiDetailedBuilder<Builder, SocialGroup> {
        Texts mTexts;
        List<Image> mImages;
        List<String> mActivities;
        List<RelatedRegion> mRegions;

        public Builder() { }

        /**
         * Lists are copied by reference; only the image helpers make copies before changing them.
         */
        public Builder(SocialGroup object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mActivities = object.mActivities;
            mRegions = object.mRegions;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public SocialGroup build() { return new SocialGroup(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("activities")
        public Builder activities(List<String> activities) { mActivities = activities; return this; }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) { mRegions = regions; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // The copy keeps the source group's list unchanged. Example: [A, B] and an image equal
            // to B give [A, B'] with replaceExisting true and [A, B] with false; an unknown C is
            // appended, giving [A, B, C].
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // An unset list is left null; nothing is created.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            // Removes the first element equal to image, if there is one.
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
