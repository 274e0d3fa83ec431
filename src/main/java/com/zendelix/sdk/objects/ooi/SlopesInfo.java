/*
 * Holds slope lengths as doubles: open and total length for each of three colours, open and total
 * length overall, and a total length with snowmaking. Values are stored exactly as given. Nothing
 * here checks that open is at most total, that the colour lengths add up to the overall figures,
 * or what unit applies. Each getter carries NON_DEFAULT, so 0.0 is not written, and a missing key
 * reads back as 0.0 because the builder fields start there, so a round trip keeps the value.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = SlopesInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SlopesInfo {
    /**
     * A length of exactly 0.0, such as an open length when everything is closed, cannot be told
     * apart from an absent one.
     */
    private final double mBlueLengthOpen;
    private final double mBlueLengthTotal;
    private final double mRedLengthOpen;
    private final double mRedLengthTotal;
    private final double mBlackLengthOpen;
    private final double mBlackLengthTotal;
    private final double mLengthOpen;
    private final double mLengthTotal;
    private final double mSnowmakingLengthTotal;

    /**
     * Copies all nine values once. A field added to the class must also be copied here and in the
     * copying Builder constructor.
     */
    protected SlopesInfo(Builder builder) {
        mBlueLengthOpen = builder.mBlueLengthOpen;
        mBlueLengthTotal = builder.mBlueLengthTotal;
        mRedLengthOpen = builder.mRedLengthOpen;
        mRedLengthTotal = builder.mRedLengthTotal;
        mBlackLengthOpen = builder.mBlackLengthOpen;
        mBlackLengthTotal = builder.mBlackLengthTotal;
        mLengthOpen = builder.mLengthOpen;
        mLengthTotal = builder.mLengthTotal;
        mSnowmakingLengthTotal = builder.mSnowmakingLengthTotal;
    }

    /**
     * Example: blueLengthOpen(0.0) with blueLengthTotal(12.5) serializes to just
     * {"blueLengthTotal":12.5}.
     */
    @JsonProperty("blueLengthOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getBlueLengthOpen() { return mBlueLengthOpen; }

    @JsonProperty("blueLengthTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getBlueLengthTotal() { return mBlueLengthTotal; }

    @JsonProperty("redLengthOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getRedLengthOpen() { return mRedLengthOpen; }

    @JsonProperty("redLengthTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getRedLengthTotal() { return mRedLengthTotal; }

    @JsonProperty("blackLengthOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getBlackLengthOpen() { return mBlackLengthOpen; }

    @JsonProperty("blackLengthTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getBlackLengthTotal() { return mBlackLengthTotal; }

    /**
     * Taken from the data, not computed from the colour fields. With blue 10, red 5 and black 2
     * open, lengthOpen is whatever was set, which may differ from 17.
     */
    @JsonProperty("lengthOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getLengthOpen() { return mLengthOpen; }

    @JsonProperty("lengthTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getLengthTotal() { return mLengthTotal; }

    @JsonProperty("snowmakingLengthTotal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getSnowmakingLengthTotal() { return mSnowmakingLengthTotal; }

    /**
     * Returns a builder holding this instance's nine values, so one length can be updated while
     * the rest stay.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown keys are skipped, so data with extra fields still reads.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        /**
         * Every double starts at 0.0, which is also the value an absent JSON key leaves behind.
         */
        private double mBlueLengthOpen;
        private double mBlueLengthTotal;
        private double mRedLengthOpen;
        private double mRedLengthTotal;
        private double mBlackLengthOpen;
        private double mBlackLengthTotal;
        private double mLengthOpen;
        private double mLengthTotal;
        private double mSnowmakingLengthTotal;

        public Builder() { }

        public Builder(SlopesInfo object) {
            mBlueLengthOpen = object.mBlueLengthOpen;
            mBlueLengthTotal = object.mBlueLengthTotal;
            mRedLengthOpen = object.mRedLengthOpen;
            mRedLengthTotal = object.mRedLengthTotal;
            mBlackLengthOpen = object.mBlackLengthOpen;
            mBlackLengthTotal = object.mBlackLengthTotal;
            mLengthOpen = object.mLengthOpen;
            mLengthTotal = object.mLengthTotal;
            mSnowmakingLengthTotal = object.mSnowmakingLengthTotal;
        }

        @JsonProperty("blueLengthOpen")
        public Builder blueLengthOpen(double blueLengthOpen) { mBlueLengthOpen = blueLengthOpen; return this; }

        @JsonProperty("blueLengthTotal")
        public Builder blueLengthTotal(double blueLengthTotal) { mBlueLengthTotal = blueLengthTotal; return this; }

        @JsonProperty("redLengthOpen")
        public Builder redLengthOpen(double redLengthOpen) { mRedLengthOpen = redLengthOpen; return this; }

        @JsonProperty("redLengthTotal")
        public Builder redLengthTotal(double redLengthTotal) { mRedLengthTotal = redLengthTotal; return this; }

        @JsonProperty("blackLengthOpen")
        public Builder blackLengthOpen(double blackLengthOpen) { mBlackLengthOpen = blackLengthOpen; return this; }

        @JsonProperty("blackLengthTotal")
        public Builder blackLengthTotal(double blackLengthTotal) { mBlackLengthTotal = blackLengthTotal; return this; }

        @JsonProperty("lengthOpen")
        public Builder lengthOpen(double lengthOpen) { mLengthOpen = lengthOpen; return this; }

        @JsonProperty("lengthTotal")
        public Builder lengthTotal(double lengthTotal) { mLengthTotal = lengthTotal; return this; }

        /**
         * Like every setter here, stores the value and returns this. Negative or NaN values are
         * accepted as given.
         */
        @JsonProperty("snowmakingLengthTotal")
        public Builder snowmakingLengthTotal(double snowmakingLengthTotal) { mSnowmakingLengthTotal = snowmakingLengthTotal; return this; }

        public SlopesInfo build() { return new SlopesInfo(this); }
    }
}
