/*
 * Holds snow figures for a top and a base point: snowfall totals, recent snowfall, a top snow
 * depth, quality descriptions for top and base, and the last snowfall. The five numbers are
 * doubles written with NON_DEFAULT, so 0.0 is left out. The three strings are left out only when
 * null, through the class-level NON_NULL rule. The Builder assembles instances for callers and for
 * Jackson, and newBuilder() copies an instance back into a builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SnowInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnowInfo {
    /**
     * Numeric fields default to 0.0, so a reading of zero and a missing reading look the same.
     */
    private final double mSnowfallTotalTop;
    private final double mSnowfallTotalBase;
    private final double mSnowfallTop;
    private final double mSnowfallBase;
    private final double mSnowDepthTop;
    /**
     * Quality values and the last-snowfall value stay raw strings, and no format is checked or
     * parsed here.
     */
    private final String mSnowQualityTop;
    private final String mSnowQualityBase;
    private final String mLastSnowfall;

    protected SnowInfo(Builder builder) {
        mSnowfallTotalTop = builder.mSnowfallTotalTop;
        mSnowfallTotalBase = builder.mSnowfallTotalBase;
        mSnowfallTop = builder.mSnowfallTop;
        mSnowfallBase = builder.mSnowfallBase;
        mSnowDepthTop = builder.mSnowDepthTop;
        mSnowQualityTop = builder.mSnowQualityTop;
        mSnowQualityBase = builder.mSnowQualityBase;
        mLastSnowfall = builder.mLastSnowfall;
    }

    /**
     * Example: snowfallTotalTop(0.0) with snowDepthTop(80.0) writes {"snowDepthTop":80.0} and no
     * snowfallTotalTop key, plus any non-null strings.
     */
    @JsonProperty("snowfallTotalTop")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getSnowfallTotalTop() { return mSnowfallTotalTop; }

    @JsonProperty("snowfallTotalBase")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getSnowfallTotalBase() { return mSnowfallTotalBase; }

    @JsonProperty("snowfallTop")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getSnowfallTop() { return mSnowfallTop; }

    @JsonProperty("snowfallBase")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getSnowfallBase() { return mSnowfallBase; }

    @JsonProperty("snowDepthTop")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getSnowDepthTop() { return mSnowDepthTop; }

    /**
     * Has no NON_DEFAULT, so an empty string is still written and only null is dropped.
     */
    @JsonProperty("snowQualityTop")
    public String getSnowQualityTop() { return mSnowQualityTop; }

    @JsonProperty("snowQualityBase")
    public String getSnowQualityBase() { return mSnowQualityBase; }

    @JsonProperty("lastSnowfall")
    public String getLastSnowfall() { return mLastSnowfall; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown keys are skipped rather than failing the read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mSnowfallTotalTop;
        private double mSnowfallTotalBase;
        private double mSnowfallTop;
        private double mSnowfallBase;
        private double mSnowDepthTop;
        private String mSnowQualityTop;
        private String mSnowQualityBase;
        private String mLastSnowfall;

        public Builder() { }

        /**
         * Copies all eight values, so a changed copy keeps the others.
         */
        public Builder(SnowInfo object) {
            mSnowfallTotalTop = object.mSnowfallTotalTop;
            mSnowfallTotalBase = object.mSnowfallTotalBase;
            mSnowfallTop = object.mSnowfallTop;
            mSnowfallBase = object.mSnowfallBase;
            mSnowDepthTop = object.mSnowDepthTop;
            mSnowQualityTop = object.mSnowQualityTop;
            mSnowQualityBase = object.mSnowQualityBase;
            mLastSnowfall = object.mLastSnowfall;
        }

        @JsonProperty("snowfallTotalTop")
        public Builder snowfallTotalTop(double snowfallTotalTop) { mSnowfallTotalTop = snowfallTotalTop; return this; }

        @JsonProperty("snowfallTotalBase")
        public Builder snowfallTotalBase(double snowfallTotalBase) { mSnowfallTotalBase = snowfallTotalBase; return this; }

        @JsonProperty("snowfallTop")
        public Builder snowfallTop(double snowfallTop) { mSnowfallTop = snowfallTop; return this; }

        @JsonProperty("snowfallBase")
        public Builder snowfallBase(double snowfallBase) { mSnowfallBase = snowfallBase; return this; }

        @JsonProperty("snowDepthTop")
        public Builder snowDepthTop(double snowDepthTop) { mSnowDepthTop = snowDepthTop; return this; }

        @JsonProperty("snowQualityTop")
        public Builder snowQualityTop(String snowQualityTop) { mSnowQualityTop = snowQualityTop; return this; }

        @JsonProperty("snowQualityBase")
        public Builder snowQualityBase(String snowQualityBase) { mSnowQualityBase = snowQualityBase; return this; }

        @JsonProperty("lastSnowfall")
        public Builder lastSnowfall(String lastSnowfall) { mLastSnowfall = lastSnowfall; return this; }

        public SnowInfo build() { return new SnowInfo(this); }
    }
}
