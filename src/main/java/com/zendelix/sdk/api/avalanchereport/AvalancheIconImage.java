package com.zendelix.sdk.api.avalanchereport;

import com.zendelix.sdk.api.image.BaseImageOptions;

import java.util.Objects;

/**
 * An avalanche danger icon, used as a Glide model: the triangle of the bottom and top danger
 * levels, with an optional altitude text. Without a size of its own the loader takes the
 * target's size.
 */
public class AvalancheIconImage extends BaseImageOptions {

    private final int mBottom;
    private final int mTop;
    private final String mAltitudeString;

    private AvalancheIconImage(Builder builder) {
        super(builder);
        mBottom = builder.mBottom;
        mTop = builder.mTop;
        mAltitudeString = builder.mAltitudeString;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The danger level of the triangle's bottom part, its main level. */
    public int getBottom() {
        return mBottom;
    }

    /** The danger level of the triangle's top part; a split triangle when it differs from the bottom. */
    public int getTop() {
        return mTop;
    }

    public String getAltitudeString() {
        return mAltitudeString;
    }

    public Builder newBuilder() {
        return new Builder().bottom(mBottom).top(mTop).altitudeString(mAltitudeString)
                .size(mSize).watermark(mWatermark).alpha(mEnableAlpha);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AvalancheIconImage)) return false;
        AvalancheIconImage other = (AvalancheIconImage) o;
        return mBottom == other.mBottom && mTop == other.mTop
                && Objects.equals(mAltitudeString, other.mAltitudeString) && Objects.equals(mSize, other.mSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mBottom, mTop, mAltitudeString, mSize);
    }

    @Override
    public String toString() {
        return "AvalancheIconImage{" + mBottom + "/" + mTop + ", " + mAltitudeString + ", " + mSize + "}";
    }

    public static class Builder extends ImageOptionsBuilder<Builder, AvalancheIconImage> {

        private int mBottom;
        private int mTop;
        private String mAltitudeString;

        Builder() {
            super(null);
        }

        public Builder bottom(int bottom) {
            mBottom = bottom;
            return this;
        }

        public Builder top(int top) {
            mTop = top;
            return this;
        }

        public Builder altitudeString(String altitudeString) {
            mAltitudeString = altitudeString;
            return this;
        }

        @Override
        public AvalancheIconImage build() {
            return new AvalancheIconImage(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
