package com.zendelix.sdk.api.staticmap;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.StaticMapModule;

import java.util.Objects;

/**
 * The static map image of an ooi, used as a Glide model. Without a size of its own the loader
 * takes the target's size; the URL uses the static map size that matches it best.
 */
public class StaticMapImage extends BaseImageOptions {

    private final String mOoiId;

    private StaticMapImage(Builder builder) {
        super(builder);
        mOoiId = builder.mOoiId;
    }

    public static Builder builder(String ooiId) {
        return new Builder(ooiId);
    }

    public String getOoiId() {
        return mOoiId;
    }

    public Builder newBuilder() {
        return new Builder(mOoiId).size(mSize).watermark(mWatermark).alpha(mEnableAlpha);
    }

    /**
     * The static map URL of this image; null when the module rejects the id. Without a size the
     * module's default size is used.
     */
    public String createUrl(StaticMapModule staticMapModule) {
        return staticMapModule.getStaticMapUrl(mOoiId, mSize != null ? StaticMapModule.Size.findMatching(mSize) : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StaticMapImage)) return false;
        StaticMapImage other = (StaticMapImage) o;
        return mWatermark == other.mWatermark && mEnableAlpha == other.mEnableAlpha
                && Objects.equals(mSize, other.mSize) && Objects.equals(mOoiId, other.mOoiId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mOoiId, mSize, mWatermark, mEnableAlpha);
    }

    @Override
    public String toString() {
        return "StaticMapImage{" + mOoiId + ", " + mSize + "}";
    }

    public static class Builder extends ImageOptionsBuilder<Builder, StaticMapImage> {

        private String mOoiId;

        Builder(String ooiId) {
            super(null);
            mOoiId = ooiId;
        }

        public Builder ooiId(String ooiId) {
            mOoiId = ooiId;
            return this;
        }

        @Override
        public StaticMapImage build() {
            return new StaticMapImage(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
