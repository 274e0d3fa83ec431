/*
 * Holds five distance figures: an optional track and total, plus up-hill, down-hill and flat
 * parts, filled from JSON through the nested Builder. Track and total are boxed Doubles that stay
 * null when absent; the three parts are primitive doubles that read as 0.0 when missing.
 * NON_DEFAULT on every getter drops 0.0 values from the output as well as nulls.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Distance.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Distance {
    private final Double mTrack;
    private final Double mTotal;
    /**
     * Primitive, so getUpHill() never returns null, and a missing "upHill" key cannot be told
     * apart from an explicit 0.
     */
    private final double mUpHill;
    private final double mDownHill;
    private final double mFlat;

    protected Distance(Builder builder) {
        mTrack = builder.mTrack;
        mTotal = builder.mTotal;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
        mFlat = builder.mFlat;
    }

    /**
     * This Double can be null and the getter returns it as is; a caller unboxing it into a double
     * would get a NullPointerException.
     */
    @JsonProperty("track")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getTrack() { return mTrack; }

    @JsonProperty("total")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getTotal() { return mTotal; }

    @JsonProperty("upHill")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getUpHill() { return mUpHill; }

    @JsonProperty("downHill")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getDownHill() { return mDownHill; }

    @JsonProperty("flat")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getFlat() { return mFlat; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Double mTrack;
        private Double mTotal;
        private double mUpHill;
        private double mDownHill;
        private double mFlat;

        public Builder() { }

        /**
         * Copies all five values; Double objects are immutable, so the builder and the source hold
         * equal, independent numbers.
         */
        public Builder(Distance object) {
            mTrack = object.mTrack;
            mTotal = object.mTotal;
            mUpHill = object.mUpHill;
            mDownHill = object.mDownHill;
            mFlat = object.mFlat;
        }

        @JsonProperty("track")
        public Builder track(Double track) { mTrack = track; return this; }

        @JsonProperty("total")
        public Builder total(Double total) { mTotal = total; return this; }

        @JsonProperty("upHill")
        public Builder upHill(double upHill) { mUpHill = upHill; return this; }

        @JsonProperty("downHill")
        public Builder downHill(double downHill) { mDownHill = downHill; return this; }

        @JsonProperty("flat")
        public Builder flat(double flat) { mFlat = flat; return this; }

        public Distance build() { return new Distance(this); }
    }
}
