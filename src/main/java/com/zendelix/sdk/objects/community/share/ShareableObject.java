/*
 * Adds a full URL and an optional short URL for sharing to the identity data inherited from
 * IdObject. Construction goes through a Builder extending IdObject.BaseBuilder, so inherited and
 * own fields are set in one chain.
 */
package com.zendelix.sdk.objects.community.share;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * An object with a URL and a short URL for sharing.
 */
@JsonDeserialize(builder = ShareableObject.Builder.class)
public class ShareableObject
    extends IdObject
{

    private final String mUrl;
    private final String mShortUrl;

    private ShareableObject(Builder builder)
    {
        super(builder);
        mUrl = builder.mUrl;
        mShortUrl = builder.mShortUrl;
    }

    public String getShortUrl()
    {
        return mShortUrl;
    }

    public String getUrl()
    {
        return mUrl;
    }

    @Override
    public boolean isValid()
    {
        // The only check added to the parent's is the full URL; a missing short URL does not make
        // the object invalid.
        return super.isValid()
            && mUrl != null;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
        extends IdObject.BaseBuilder<Builder, ShareableObject>
    {
        private String mUrl;
        private String mShortUrl;

        @SuppressWarnings("unused")
        public Builder()
        { }

        public Builder(ShareableObject object)
        {
            // The parent builder copies the inherited fields first; only the two URLs are copied
            // here.
            super(object);

            mUrl = object.mUrl;
            mShortUrl = object.mShortUrl;
        }

        /**
         * Gives the generic BaseBuilder, which is typed on this Builder, a reference of the
         * concrete type.
         */
        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public ShareableObject build()
        {
            return new ShareableObject(this);
        }

        @JsonProperty("shortUrl")
        public Builder shortUrl(String shortUrl)
        {
            mShortUrl = shortUrl;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String url)
        {
            mUrl = url;
            return this;
        }
    }

}
