package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SnowInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnowInfo {
    private final double mSnowfallTotalTop;
    private final double mSnowDepthTop;

    protected SnowInfo(Builder builder) {
        mSnowfallTotalTop = builder.mSnowfallTotalTop;
        mSnowDepthTop = builder.mSnowDepthTop;
    }

    @JsonProperty("snowfallTotalTop")
    public double getSnowfallTotalTop() { return mSnowfallTotalTop; }

    @JsonProperty("snowDepthTop")
    public double getSnowDepthTop() { return mSnowDepthTop; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mSnowfallTotalTop;
        private double mSnowDepthTop;

        public Builder() { }

        public Builder(SnowInfo object) {
            mSnowfallTotalTop = object.mSnowfallTotalTop;
            mSnowDepthTop = object.mSnowDepthTop;
        }

        @JsonProperty("snowfallTotalTop")
        public Builder snowfallTotalTop(double snowfallTotalTop) { mSnowfallTotalTop = snowfallTotalTop; return this; }

        @JsonProperty("snowDepthTop")
        public Builder snowDepthTop(double snowDepthTop) { mSnowDepthTop = snowDepthTop; return this; }

        public SnowInfo build() { return new SnowInfo(this); }
    }
}
