/*
 * Detail record for an image, extending ImageSnippet with texts and a list of nested Image
 * objects. It is built through the nested Builder, whose constructor accepts any ImageSnippet, so
 * a snippet can be turned into a builder for a detailed Image.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Image.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Image extends ImageSnippet implements OoiDetailed {
    private final Texts mTexts;
    /**
     * Images held by this image, of the same detailed type as the enclosing class.
     */
    private final List<Image> mImages;

    protected Image(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * Returns an empty list for null; NON_EMPTY drops null and empty lists from serialized JSON.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    /**
     * Passes itself typed as Image so the action's Image overload of handle is chosen.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends ImageBaseBuilder<Builder, Image> implements OoiDetailedBuilder<Builder, Image> {
        Texts mTexts;
        List<Image> mImages;

        public Builder() { }

        /**
         * Accepts any ImageSnippet: inherited fields come from super(object), while texts and
         * images are taken only when the argument is an Image, so a plain snippet gives a builder
         * whose texts and images are null until set.
         */
        public Builder(ImageSnippet object) {
            super(object);
            if (object instanceof Image) {
                mTexts = ((Image) object).mTexts;
                mImages = ((Image) object).mImages;
            }
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Image build() { return new Image(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        /**
         * Edits a copy of the list, so a list shared with a built Image stays as it was. An equal
         * image is replaced only if replaceExisting is true; an image not present is always
         * appended.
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
            // Leaves a null list null; otherwise removes the first equal image from a copy.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
