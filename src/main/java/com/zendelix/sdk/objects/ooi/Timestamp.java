/*
 * Carries several points in an object's life as plain strings and serializes them with Jackson.
 * Deserialization runs through the nested Builder: Jackson fills its fields from matching JSON
 * keys, skips keys it does not know, and calls build(), which passes the builder to the protected
 * constructor. Keys that are absent stay null. Null values are dropped again when the object is
 * written back out, so a missing field round-trips as missing.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** ISO 8601 times of an object's life. */
@JsonDeserialize(builder = Timestamp.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Timestamp {
    /**
     * None of the values is parsed or checked, so the ISO 8601 form is whatever the sender
     * supplied.
     */
    private final String mCreatedAt;
    private final String mLastModifiedAt;
    private final String mChangedByClientAt;
    private final String mFirstPublishedAt;

    protected Timestamp(Builder builder) {
        mCreatedAt = builder.mCreatedAt;
        mLastModifiedAt = builder.mLastModifiedAt;
        mChangedByClientAt = builder.mChangedByClientAt;
        mFirstPublishedAt = builder.mFirstPublishedAt;
    }

    @JsonProperty("createdAt")
    public String getCreatedAt() { return mCreatedAt; }

    @JsonProperty("lastModifiedAt")
    public String getLastModifiedAt() { return mLastModifiedAt; }

    @JsonProperty("changedByClientAt")
    public String getChangedByClientAt() { return mChangedByClientAt; }

    @JsonProperty("firstPublishedAt")
    public String getFirstPublishedAt() { return mFirstPublishedAt; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Because unknown keys are ignored, a response with extra fields deserializes without error.
     * Those keys are lost and do not reappear when the object is serialized.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mCreatedAt;
        private String mLastModifiedAt;
        private String mChangedByClientAt;
        private String mFirstPublishedAt;

        public Builder() { }

        /**
         * Copies all four values, so calling build() on an unmodified copy gives a Timestamp with
         * the same values.
         */
        public Builder(Timestamp object) {
            mCreatedAt = object.mCreatedAt;
            mLastModifiedAt = object.mLastModifiedAt;
            mChangedByClientAt = object.mChangedByClientAt;
            mFirstPublishedAt = object.mFirstPublishedAt;
        }

        @JsonProperty("createdAt")
        public Builder createdAt(String createdAt) { mCreatedAt = createdAt; return this; }

        @JsonProperty("lastModifiedAt")
        public Builder lastModifiedAt(String lastModifiedAt) { mLastModifiedAt = lastModifiedAt; return this; }

        @JsonProperty("changedByClientAt")
        public Builder changedByClientAt(String changedByClientAt) { mChangedByClientAt = changedByClientAt; return this; }

        @JsonProperty("firstPublishedAt")
        public Builder firstPublishedAt(String firstPublishedAt) { mFirstPublishedAt = firstPublishedAt; return this; }

        public Timestamp build() { return new Timestamp(this); }
    }
}
