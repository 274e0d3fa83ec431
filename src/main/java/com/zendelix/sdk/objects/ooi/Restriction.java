/*
 * Holds a title and a text, both plain strings that may be null. The nested Builder assembles
 * instances for callers and for Jackson, which skips keys it does not know. NON_NULL keeps absent
 * fields out of the output.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Restriction.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Restriction {
    private final String mTitle;
    private final String mText;

    /**
     * Both fields are copied once from the builder and never changed, so an instance is fixed
     * after build().
     */
    protected Restriction(Builder builder) {
        mTitle = builder.mTitle;
        mText = builder.mText;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("text")
    public String getText() { return mText; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mText;

        public Builder() { }

        public Builder(Restriction object) {
            mTitle = object.mTitle;
            mText = object.mText;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("text")
        public Builder text(String text) { mText = text; return this; }

        public Restriction build() { return new Restriction(this); }
    }
}
