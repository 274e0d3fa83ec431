/*
 * Models a detailed ski run: the snippet's fields plus texts, images and a path, all held in final
 * fields of an immutable object. Jackson reads JSON through the nested Builder, whose
 * package-private fields the protected constructor copies, and writes it through the annotated
 * getters. newBuilder seeds a Builder from an existing run so it can be changed and rebuilt. The
 * image helpers swap in a new list instead of editing the old one, so a list shared with a built
 * run stays as it was.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = SkiRun.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SkiRun extends SkiRunSnippet implements WinterSportsTrackOoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final TourPath mPath;

    protected SkiRun(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mPath = builder.mPath;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * A null list is reported as empty, and NON_EMPTY then leaves the images key out of the JSON
     * altogether.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("path")
    public TourPath getPath() { return mPath; }

    /**
     * Passes this with static type SkiRun, so Java's overload resolution picks the most specific
     * handle method the action offers.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    /**
     * Reuses the difficulty already held by the snippet part of the run.
     */
    @Override
    public DifficultyLabel findDifficulty() { return getDifficulty(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends SkiRunBaseBuilder<Builder, SkiRun> implements OoiDetailedBuilder<Builder, SkiRun> {
        Texts mTexts;
        List<Image> mImages;
        TourPath mPath;

        public Builder() { }

        /**
         * super copies the snippet fields; the lists here are shared by reference, which is why
         * addImage and removeImage always work on a fresh copy.
         */
        public Builder(SkiRun object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mPath = object.mPath;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public SkiRun build() { return new SkiRun(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("path")
        public Builder path(TourPath path) { mPath = path; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // Copying first leaves the list of the run this builder was seeded from untouched.
            // Example: [A, B] plus an image equal to B with replaceExisting true gives [A, B'];
            // with false it stays [A, B]; a new C gives [A, B, C].
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // An unset list stays null rather than becoming an empty list.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            // Drops only the first element equal to image; if none matches, the copy is unchanged.
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
