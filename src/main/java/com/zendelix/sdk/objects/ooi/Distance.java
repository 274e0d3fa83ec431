package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Distance.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Distance {
    private final double mTrack;
    private final double mTotal;

    protected Distance(Builder builder) {
        mTrack = builder.mTrack;
        mTotal = builder.mTotal;
    }

    @JsonProperty("track")
    public double getTrack() { return mTrack; }

    @JsonProperty("total")
    public double getTotal() { return mTotal; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mTrack;
        private double mTotal;

        public Builder() { }

        public Builder(Distance object) {
            mTrack = object.mTrack;
            mTotal = object.mTotal;
        }

        @JsonProperty("track")
        public Builder track(double track) { mTrack = track; return this; }

        @JsonProperty("total")
        public Builder total(double total) { mTotal = total; return this; }

        public Distance build() { return new Distance(this); }
    }
}
