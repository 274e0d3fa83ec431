/*
 * Immutable licence record with a short title, a full title and a URL, layered on IdObject.
 * Jackson deserializes it through the nested Builder, which extends IdObject.BaseBuilder so that
 * the inherited part and the licence fields are gathered on one builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = License.Builder.class)
public class License extends IdObject {
    private final String mShortTitle;
    private final String mTitle;
    private final String mUrl;

    /**
     * Passes the builder up to IdObject first, as Java requires, then copies the three licence
     * fields.
     */
    protected License(Builder builder) {
        super(builder);
        mShortTitle = builder.mShortTitle;
        mTitle = builder.mTitle;
        mUrl = builder.mUrl;
    }

    /**
     * Maps to the JSON key "short". Because short is a Java keyword, the builder setter cannot
     * take that name and is called shortTitle.
     */
    @JsonProperty("short")
    public String getShort() { return mShortTitle; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("url")
    public String getUrl() { return mUrl; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends IdObject.BaseBuilder<Builder, License> {
        String mShortTitle;
        String mTitle;
        String mUrl;

        public Builder() { }

        public Builder(License object) {
            super(object);
            mShortTitle = object.mShortTitle;
            mTitle = object.mTitle;
            mUrl = object.mUrl;
        }

        /**
         * Supplies the concrete builder to the generic base declared with <Builder, License>.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public License build() { return new License(this); }

        @JsonProperty("short")
        public Builder shortTitle(String shortTitle) { mShortTitle = shortTitle; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("url")
        public Builder url(String url) { mUrl = url; return this; }
    }
}
