package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Pole.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Pole {
    private final String mTitle;
    private final String mNumber;

    protected Pole(Builder builder) {
        mTitle = builder.mTitle;
        mNumber = builder.mNumber;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("number")
    public String getNumber() { return mNumber; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mNumber;

        public Builder() { }

        public Builder(Pole object) {
            mTitle = object.mTitle;
            mNumber = object.mNumber;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("number")
        public Builder number(String number) { mNumber = number; return this; }

        public Pole build() { return new Pole(this); }
    }
}
