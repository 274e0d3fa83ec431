/*
 * Detail record for a literature entry: besides texts and images it stores an ISBN, a shop URL and
 * price information on top of LiteratureSnippet's fields. Instances come from the nested Builder,
 * which Jackson fills through its @JsonProperty setters before calling build(). newBuilder()
 * returns a Builder holding the current references, so an edited copy can be built while this
 * instance keeps its values.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Id.NONE means no type id is read or written; the JSON binds directly to Literature.
 */
@JsonDeserialize(builder = Literature.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Literature extends LiteratureSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    /**
     * Held as a plain string exactly as set, with no format check in this class.
     */
    private final String mIsbn;
    private final String mShopUrl;
    private final PriceInfo mPriceInfo;

    /**
     * Fields not set on the builder, such as a missing price, end up null here.
     */
    protected Literature(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mIsbn = builder.mIsbn;
        mShopUrl = builder.mShopUrl;
        mPriceInfo = builder.mPriceInfo;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * Substitutes an empty list for null, and NON_EMPTY leaves an empty list out of the JSON.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    /**
     * Returns null when no ISBN was set; the string getters get no empty-value substitution.
     */
    @JsonProperty("isbn")
    public String getIsbn() { return mIsbn; }

    @JsonProperty("shopUrl")
    public String getShopUrl() { return mShopUrl; }

    @JsonProperty("priceInfo")
    public PriceInfo getPriceInfo() { return mPriceInfo; }

    /**
     * Passes itself as Literature so the matching handle overload on the action runs.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends LiteratureBaseBuilder<Builder, Literature> implements OoiDetailedBuilder<Builder, Literature> {
        Texts mTexts;
        List<Image> mImages;
        String mIsbn;
        String mShopUrl;
        PriceInfo mPriceInfo;

        public Builder() { }

        /**
         * Inherited fields are copied by super(object); the five literature fields below are
         * copied by reference.
         */
        public Builder(Literature object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mIsbn = object.mIsbn;
            mShopUrl = object.mShopUrl;
            mPriceInfo = object.mPriceInfo;
        }

        /**
         * Returns this as the concrete Builder for use by the generic base builder.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public Literature build() { return new Literature(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("isbn")
        public Builder isbn(String isbn) { mIsbn = isbn; return this; }

        @JsonProperty("shopUrl")
        public Builder shopUrl(String shopUrl) { mShopUrl = shopUrl; return this; }

        @JsonProperty("priceInfo")
        public Builder priceInfo(PriceInfo priceInfo) { mPriceInfo = priceInfo; return this; }

        /**
         * Never edits the current list in place; it edits a copy so a built Literature keeps its
         * images. With replaceExisting false an equal image already present leaves the list
         * unchanged, while an image not present is appended.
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
            // No list means nothing to remove; otherwise the first equal image is removed from a
            // copy.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
