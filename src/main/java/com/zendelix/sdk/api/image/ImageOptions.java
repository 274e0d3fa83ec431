package com.zendelix.sdk.api.image;

import imagetags.ImageOptionsConstructorTag;

/**
 * Contains the options needed for creating an image url by id.
 */
public class ImageOptions extends BaseImageOptions {

    /**
     * The tag only selects this public overload; builder().build() reaches the same private
     * constructor.
     */
    public ImageOptions(Builder builder, ImageOptionsConstructorTag tag) {
        this(builder);
    }

    private ImageOptions(Builder builder) {
        super(builder);
    }

    /**
     * Creates a new empty {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder for {@link ImageOptions}s.
     */
    public static class Builder extends ImageOptionsBuilder<Builder, ImageOptions> {

        /**
         * Each call creates a new ImageOptions from the builder's current state.
         */
        @Override
        public ImageOptions build() {
            return new ImageOptions(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

}
