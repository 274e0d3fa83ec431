/*
 * Holds a name, a title and a URL as an immutable value. Jackson reads JSON into the nested
 * Builder through its @JsonProperty setters and calls build(), which passes the builder to the
 * protected constructor. Writing goes through the getters and skips any null field.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = MediaValue.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MediaValue {
    private final String mName;
    private final String mTitle;
    private final String mUrl;

    protected MediaValue(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mUrl = builder.mUrl;
    }

    @JsonProperty("name")
    public String getName() { return mName; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("url")
    public String getUrl() { return mUrl; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Ignores keys it does not know, so extra JSON properties do not make deserialization fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mName;
        private String mTitle;
        private String mUrl;

        public Builder() { }

        /**
         * Seeds a builder from an existing value so one field can be replaced while the others
         * carry over.
         */
        public Builder(MediaValue object) {
            mName = object.mName;
            mTitle = object.mTitle;
            mUrl = object.mUrl;
        }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("url")
        public Builder url(String url) { mUrl = url; return this; }

        /**
         * Each call makes a fresh MediaValue from the builder's current fields.
         */
        public MediaValue build() { return new MediaValue(this); }
    }
}
