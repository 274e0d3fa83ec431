/*
 * Immutable JSON value holding one opaque string for each of seven profile keys. Jackson reads it
 * through Builder, ignoring unknown keys, and writes only the keys whose value is non-null.
 * newBuilder copies all seven fields into a Builder, so a single key can be changed on a copy
 * while the original stays as it is.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WebProfile.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebProfile {
    private final String mGoogle;
    private final String mFacebook;
    private final String mTwitter;
    private final String mInstagram;
    private final String mYoutube;
    private final String mXing;
    private final String mLinkedIn;

    /**
     * Copies every builder field one to one; a key never set on the builder stays null here and is
     * omitted from the written JSON.
     */
    protected WebProfile(Builder builder) {
        mGoogle = builder.mGoogle;
        mFacebook = builder.mFacebook;
        mTwitter = builder.mTwitter;
        mInstagram = builder.mInstagram;
        mYoutube = builder.mYoutube;
        mXing = builder.mXing;
        mLinkedIn = builder.mLinkedIn;
    }

    @JsonProperty("google")
    public String getGoogle() { return mGoogle; }

    @JsonProperty("facebook")
    public String getFacebook() { return mFacebook; }

    @JsonProperty("twitter")
    public String getTwitter() { return mTwitter; }

    @JsonProperty("instagram")
    public String getInstagram() { return mInstagram; }

    @JsonProperty("youtube")
    public String getYoutube() { return mYoutube; }

    @JsonProperty("xing")
    public String getXing() { return mXing; }

    /**
     * The JSON key is "linkedIn" with a capital I, and it matches the builder setter's property.
     * Input spelled any other way is ignored as unknown.
     */
    @JsonProperty("linkedIn")
    public String getLinkedIn() { return mLinkedIn; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Each setter stores its value and returns the same builder for chaining. When a key is set
     * twice, the last call wins. Passing null clears a key, so build leaves it out of the output.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mGoogle;
        private String mFacebook;
        private String mTwitter;
        private String mInstagram;
        private String mYoutube;
        private String mXing;
        private String mLinkedIn;

        public Builder() { }

        /**
         * Reads the source's private fields directly, which the nested class may do, so every key
         * is carried over without going through getters.
         */
        public Builder(WebProfile object) {
            mGoogle = object.mGoogle;
            mFacebook = object.mFacebook;
            mTwitter = object.mTwitter;
            mInstagram = object.mInstagram;
            mYoutube = object.mYoutube;
            mXing = object.mXing;
            mLinkedIn = object.mLinkedIn;
        }

        @JsonProperty("google")
        public Builder google(String google) { mGoogle = google; return this; }

        @JsonProperty("facebook")
        public Builder facebook(String facebook) { mFacebook = facebook; return this; }

        @JsonProperty("twitter")
        public Builder twitter(String twitter) { mTwitter = twitter; return this; }

        @JsonProperty("instagram")
        public Builder instagram(String instagram) { mInstagram = instagram; return this; }

        @JsonProperty("youtube")
        public Builder youtube(String youtube) { mYoutube = youtube; return this; }

        @JsonProperty("xing")
        public Builder xing(String xing) { mXing = xing; return this; }

        @JsonProperty("linkedIn")
        public Builder linkedIn(String linkedIn) { mLinkedIn = linkedIn; return this; }

        /**
         * Each call makes a new WebProfile from the builder's current values, so one builder can
         * produce several independent profiles.
         */
        public WebProfile build() { return new WebProfile(this); }
    }
}
