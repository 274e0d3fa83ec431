package com.zendelix.sdk.api.socialshareimage;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.SocialShareImageModule;

import java.util.Objects;

/**
 * The share image of an ooi, used as a Glide model: one of its images, or its map when no image
 * id is given, with distances in imperial or metric units. Without a size of its own the loader
 * takes the target's size; the URL uses the share image size that matches it best.
 */
public class SocialShareImage extends BaseImageOptions {

    private final String mOoiId;
    private final String mImageId;
    private final boolean mDistanceUnitTypeImperial;

    private SocialShareImage(Builder builder) {
        super(builder);
        mOoiId = builder.mOoiId;
        mImageId = builder.mImageId;
        mDistanceUnitTypeImperial = builder.mDistanceUnitTypeImperial;
    }

    public static Builder builder(String ooiId) {
        return new Builder(ooiId);
    }

    public String getOoiId() {
        return mOoiId;
    }

    public String getImageId() {
        return mImageId;
    }

    public boolean isDistanceUnitTypeImperial() {
        return mDistanceUnitTypeImperial;
    }

    public Builder newBuilder() {
        return new Builder(mOoiId).imageId(mImageId).distanceUnitTypeImperial(mDistanceUnitTypeImperial)
                .size(mSize).watermark(mWatermark).alpha(mEnableAlpha);
    }

    /**
     * The share image URL: of the image when an image id is set, else of the map. Null when the
     * module rejects an id.
     */
    public String createUrl(SocialShareImageModule socialShareImageModule) {
        SocialShareImageModule.Size size = mSize != null ? SocialShareImageModule.Size.findMatching(mSize) : null;
        if (mImageId != null) {
            return socialShareImageModule.getSocialImageUrl(mOoiId, mImageId, size, mDistanceUnitTypeImperial);
        }
        return socialShareImageModule.getSocialMapUrl(mOoiId, size, mDistanceUnitTypeImperial);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SocialShareImage)) return false;
        SocialShareImage other = (SocialShareImage) o;
        return mDistanceUnitTypeImperial == other.mDistanceUnitTypeImperial
                && mWatermark == other.mWatermark && mEnableAlpha == other.mEnableAlpha
                && Objects.equals(mSize, other.mSize) && Objects.equals(mOoiId, other.mOoiId)
                && Objects.equals(mImageId, other.mImageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mOoiId, mImageId, mDistanceUnitTypeImperial, mSize, mWatermark, mEnableAlpha);
    }

    @Override
    public String toString() {
        return "SocialShareImage{" + mOoiId + ", image=" + mImageId + ", " + mSize
                + ", imperial=" + mDistanceUnitTypeImperial + "}";
    }

    public static class Builder extends ImageOptionsBuilder<Builder, SocialShareImage> {

        private String mOoiId;
        private String mImageId;
        private boolean mDistanceUnitTypeImperial;

        Builder(String ooiId) {
            super(null);
            mOoiId = ooiId;
        }

        public Builder ooiId(String ooiId) {
            mOoiId = ooiId;
            return this;
        }

        /** The image to share; null shares the map of the ooi. */
        public Builder imageId(String imageId) {
            mImageId = imageId;
            return this;
        }

        public Builder distanceUnitTypeImperial(boolean distanceUnitTypeImperial) {
            mDistanceUnitTypeImperial = distanceUnitTypeImperial;
            return this;
        }

        @Override
        public SocialShareImage build() {
            return new SocialShareImage(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
