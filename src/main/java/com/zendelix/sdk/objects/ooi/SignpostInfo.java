/*
 * Holds a signpost's number, title and Pole, assembled through the nested Builder by callers or by
 * Jackson and written back with null fields left out. The number is kept as a String, so it is
 * stored exactly as given, leading zeros and letters included, and never parsed.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SignpostInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SignpostInfo {
    private final String mNumber;
    private final String mTitle;
    /**
     * Stays null when the key is absent and is then omitted on output.
     */
    private final Pole mPole;

    protected SignpostInfo(Builder builder) {
        mNumber = builder.mNumber;
        mTitle = builder.mTitle;
        mPole = builder.mPole;
    }

    @JsonProperty("number")
    public String getNumber() { return mNumber; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("pole")
    public Pole getPole() { return mPole; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mNumber;
        private String mTitle;
        private Pole mPole;

        public Builder() { }

        /**
         * Copies the Pole reference, so the new builder and this instance point to the same Pole
         * object.
         */
        public Builder(SignpostInfo object) {
            mNumber = object.mNumber;
            mTitle = object.mTitle;
            mPole = object.mPole;
        }

        @JsonProperty("number")
        public Builder number(String number) { mNumber = number; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("pole")
        public Builder pole(Pole pole) { mPole = pole; return this; }

        public SignpostInfo build() { return new SignpostInfo(this); }
    }
}
