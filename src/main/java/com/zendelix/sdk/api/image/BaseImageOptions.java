package com.zendelix.sdk.api.image;

/**
 * The options of an image URL: its size, whether it carries a watermark and whether it keeps transparency.
 */
public abstract class BaseImageOptions {

    public final Size mSize;
    public final boolean mWatermark;
    public final boolean mEnableAlpha;

    protected BaseImageOptions(ImageOptionsBuilder<?, ?> builder) {
        mSize = builder.mSize;
        mWatermark = builder.mWatermark;
        mEnableAlpha = builder.mEnableAlpha;
    }

    /** The image sizes the image server renders. */
    public enum Size {
        SMALL_SQUARE("small"),
        MEDIUM_SQUARE("medium"),
        LARGE("large"),
        MAX("max");

        private final String mValue;

        Size(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }

        /** The named sizes are picked by the image server; 0 means no width is given here. */
        public int getWidth() {
            return 0;
        }

        /** The named sizes are picked by the image server; 0 means no height is given here. */
        public int getHeight() {
            return 0;
        }
    }

    /** Builds image options; a medium square image without watermark and transparency by default. */
    public abstract static class ImageOptionsBuilder<B extends ImageOptionsBuilder<B, T>, T extends BaseImageOptions> {
        Size mSize = Size.MEDIUM_SQUARE;
        boolean mWatermark;
        boolean mEnableAlpha;

        public B size(Size size) {
            mSize = size;
            return self();
        }

        public B smallSquare() {
            return size(Size.SMALL_SQUARE);
        }

        public B mediumSquare() {
            return size(Size.MEDIUM_SQUARE);
        }

        public B large() {
            return size(Size.LARGE);
        }

        public B max() {
            return size(Size.MAX);
        }

        public B watermark(boolean watermark) {
            mWatermark = watermark;
            return self();
        }

        public B alpha(boolean enableAlpha) {
            mEnableAlpha = enableAlpha;
            return self();
        }

        public abstract T build();

        public abstract B self();
    }
}
