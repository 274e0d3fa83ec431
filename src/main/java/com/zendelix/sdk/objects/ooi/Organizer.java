/*
 * Holds an organizer's name and URL as an immutable value built through the nested Builder.
 * Jackson also uses that Builder when reading JSON, ignoring unknown keys, and null fields are
 * left out on output.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Organizer.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Organizer {
    private final String mName;
    private final String mUrl;

    protected Organizer(Builder builder) {
        mName = builder.mName;
        mUrl = builder.mUrl;
    }

    @JsonProperty("name")
    public String getName() { return mName; }

    @JsonProperty("url")
    public String getUrl() { return mUrl; }

    /**
     * Starts a Builder that holds this object's name and URL. Changing one of them and calling
     * build() gives a new Organizer, and this one stays as it is.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mName;
        private String mUrl;

        public Builder() { }

        public Builder(Organizer object) {
            mName = object.mName;
            mUrl = object.mUrl;
        }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        @JsonProperty("url")
        public Builder url(String url) { mUrl = url; return this; }

        public Organizer build() { return new Organizer(this); }
    }
}
