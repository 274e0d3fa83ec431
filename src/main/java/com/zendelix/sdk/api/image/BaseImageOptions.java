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

    /**
     * A size operation and the width and height it is applied with (0 = not given). The named
     * sizes are picked by the image server and give no width or height; maintainAspect keeps the
     * image's aspect ratio within the given box.
     */
    public static final class Size {

        public static final Size SMALL_SQUARE = new Size(Operation.SMALL_SQUARE, 0, 0);
        public static final Size MEDIUM_SQUARE = new Size(Operation.MEDIUM_SQUARE, 0, 0);
        public static final Size LARGE = new Size(Operation.LARGE, 0, 0);
        public static final Size MAX = new Size(Operation.MAX, 0, 0);

        /** The size operations, each with the size value the image server renders for it. */
        public enum Operation {
            SMALL_SQUARE("small"),
            MEDIUM_SQUARE("medium"),
            LARGE("large"),
            MAX("max"),
            /** The server has no free size; its largest image keeps the aspect and is scaled down by the loader. */
            MAINTAIN_ASPECT("max");

            private final String mValue;

            Operation(String value) {
                mValue = value;
            }

            public String value() {
                return mValue;
            }
        }

        private final Operation mOperation;
        private final int mWidth;
        private final int mHeight;

        public Size(Operation operation, int width, int height) {
            mOperation = operation;
            mWidth = width;
            mHeight = height;
        }

        public Operation getOperation() {
            return mOperation;
        }

        /** The size value of the image URL, the one of the operation. */
        public String value() {
            return mOperation.value();
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Size)) return false;
            Size other = (Size) o;
            return mOperation == other.mOperation && mWidth == other.mWidth && mHeight == other.mHeight;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * mOperation.hashCode() + mWidth) + mHeight;
        }

        @Override
        public String toString() {
            return mOperation + "(" + mWidth + "x" + mHeight + ")";
        }
    }

    /**
     * Builds image options; a medium square image without watermark and transparency by default.
     * A builder given a null default size leaves the size to the loader (the target's size).
     */
    public abstract static class ImageOptionsBuilder<B extends ImageOptionsBuilder<B, T>, T extends BaseImageOptions> {
        Size mSize;
        boolean mWatermark;
        boolean mEnableAlpha;

        protected ImageOptionsBuilder() {
            this(Size.MEDIUM_SQUARE);
        }

        protected ImageOptionsBuilder(Size defaultSize) {
            mSize = defaultSize;
        }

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

        /** Fits the image into width x height, keeping its aspect ratio; 0 or less leaves a side open. */
        public B maintainAspect(int width, int height) {
            return size(new Size(Size.Operation.MAINTAIN_ASPECT, width, height));
        }

        /** Applies the given operation with the given width and height. */
        public B specificOperation(Size.Operation operation, int width, int height) {
            return size(new Size(operation, width, height));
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
