package com.zendelix.sdk;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.objects.Identifiable;

/**
 * A reference to an image on the image server by its id, with the options its URL is built from
 * (see {@link com.zendelix.sdk.modules.ImageModule#getImageUrl}). Used as a Glide model.
 */
public class OAImage extends BaseImageOptions {

    private final String mId;

    private OAImage(Builder builder) {
        super(builder);
        mId = builder.mId;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    /** The image of an object that has an image id, e.g. an image snippet. */
    public static Builder builder(Identifiable image) {
        return new Builder(image != null ? image.getId() : null);
    }

    public String getId() {
        return mId;
    }

    public Builder newBuilder() {
        return new Builder(mId).size(mSize).watermark(mWatermark).alpha(mEnableAlpha);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OAImage)) return false;
        OAImage other = (OAImage) o;
        return mWatermark == other.mWatermark && mEnableAlpha == other.mEnableAlpha
                && mSize == other.mSize && (mId == null ? other.mId == null : mId.equals(other.mId));
    }

    @Override
    public int hashCode() {
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mSize != null ? mSize.hashCode() : 0);
        result = 31 * result + (mWatermark ? 1 : 0);
        return 31 * result + (mEnableAlpha ? 1 : 0);
    }

    @Override
    public String toString() {
        return "OAImage{" + mId + ", " + mSize + ", alpha=" + mEnableAlpha + ", watermark=" + mWatermark + "}";
    }

    public static class Builder extends ImageOptionsBuilder<Builder, OAImage> {

        private final String mId;

        Builder(String id) {
            mId = id;
        }

        /** The smallest size the server offers, for list icons. */
        public Builder icon() {
            return smallSquare();
        }

        /** The largest size the server offers, for saving an image. */
        public Builder original() {
            return max();
        }

        @Override
        public OAImage build() {
            return new OAImage(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }
}
