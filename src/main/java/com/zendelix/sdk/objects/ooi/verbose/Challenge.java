/*
 * Holds the detailed form of a challenge: ChallengeSnippet's fields plus texts, images, regions,
 * activities and a prize button's text and URL. Instances are made only through Builder, which
 * Jackson also fills from JSON. To change one, newBuilder() starts a builder from the current
 * values and build() produces a new object. List getters turn null into an empty list, and
 * NON_EMPTY leaves such lists out of written JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Challenge.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Challenge extends ChallengeSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final List<RelatedRegion> mRegions;
    private final List<Category> mActivities;
    private final String mPrizeButtonText;
    private final String mPrizeButtonUrl;

    /**
     * super(builder) copies the inherited fields first. The fields below then take the builder's
     * references as they are at this moment.
     */
    protected Challenge(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mRegions = builder.mRegions;
        mActivities = builder.mActivities;
        mPrizeButtonText = builder.mPrizeButtonText;
        mPrizeButtonUrl = builder.mPrizeButtonUrl;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("regions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedRegion> getRegions() { return mRegions != null ? mRegions : Collections.emptyList(); }

    @JsonProperty("activities")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Category> getActivities() { return mActivities != null ? mActivities : Collections.emptyList(); }

    @JsonProperty("prizeButtonText")
    public String getPrizeButtonText() { return mPrizeButtonText; }

    @JsonProperty("prizeButtonUrl")
    public String getPrizeButtonUrl() { return mPrizeButtonUrl; }

    /**
     * Passing this, typed as Challenge, picks the matching handle overload on the action.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Naming itself as the first type argument lets inherited setters return Builder via self(),
     * so a chain of calls can still reach the setters declared here.
     */
    public static final class Builder extends ChallengeBaseBuilder<Builder, Challenge> implements OoiDetailedBuilder<Builder, Challenge> {
        Texts mTexts;
        List<Image> mImages;
        List<RelatedRegion> mRegions;
        List<Category> mActivities;
        String mPrizeButtonText;
        String mPrizeButtonUrl;

        /**
         * Jackson starts deserialization from this no-argument constructor, and every field begins
         * null.
         */
        public Builder() { }

        public Builder(Challenge object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mRegions = object.mRegions;
            mActivities = object.mActivities;
            mPrizeButtonText = object.mPrizeButtonText;
            mPrizeButtonUrl = object.mPrizeButtonUrl;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Challenge build() { return new Challenge(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) { mRegions = regions; return this; }

        @JsonProperty("activities")
        public Builder activities(List<Category> activities) { mActivities = activities; return this; }

        @JsonProperty("prizeButtonText")
        public Builder prizeButtonText(String prizeButtonText) { mPrizeButtonText = prizeButtonText; return this; }

        @JsonProperty("prizeButtonUrl")
        public Builder prizeButtonUrl(String prizeButtonUrl) { mPrizeButtonUrl = prizeButtonUrl; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // Copying first keeps a list shared with a built object, as after newBuilder(),
            // unchanged.
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            // Matching uses equals. With [A, B], adding B2 equal to B gives [A, B2] if
            // replaceExisting is true and keeps [A, B] if false; adding C gives [A, B, C].
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // With no list there is nothing to remove, and mImages stays null.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            // Only the first equal entry is removed. Removing the last image leaves an empty list,
            // which getImages() and written JSON treat like null.
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
