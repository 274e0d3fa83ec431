package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Elevation.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Elevation {
    private final double mAscent;
    private final double mDescent;
    private final double mMinAltitude;
    private final double mMaxAltitude;

    protected Elevation(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
    }

    @JsonProperty("ascent")
    public double getAscent() { return mAscent; }

    @JsonProperty("descent")
    public double getDescent() { return mDescent; }

    @JsonProperty("minAltitude")
    public double getMinAltitude() { return mMinAltitude; }

    @JsonProperty("maxAltitude")
    public double getMaxAltitude() { return mMaxAltitude; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mAscent;
        private double mDescent;
        private double mMinAltitude;
        private double mMaxAltitude;

        public Builder() { }

        public Builder(Elevation object) {
            mAscent = object.mAscent;
            mDescent = object.mDescent;
            mMinAltitude = object.mMinAltitude;
            mMaxAltitude = object.mMaxAltitude;
        }

        @JsonProperty("ascent")
        public Builder ascent(double ascent) { mAscent = ascent; return this; }

        @JsonProperty("descent")
        public Builder descent(double descent) { mDescent = descent; return this; }

        @JsonProperty("minAltitude")
        public Builder minAltitude(double minAltitude) { mMinAltitude = minAltitude; return this; }

        @JsonProperty("maxAltitude")
        public Builder maxAltitude(double maxAltitude) { mMaxAltitude = maxAltitude; return this; }

        public Elevation build() { return new Elevation(this); }
    }
}
