/*
 * Holds ascent and descent as primitive ints and the lowest and highest altitudes as optional
 * Integers, read from JSON through the nested Builder and written through the getters. Ascent and
 * descent read as 0 when missing, while the altitudes stay null. NON_DEFAULT on each getter drops
 * zero and null values from the output.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Elevation.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Elevation {
    private final int mAscent;
    private final int mDescent;
    /**
     * Boxed so that a missing altitude stays null rather than defaulting to 0 the way ascent and
     * descent do.
     */
    private final Integer mMinAltitude;
    private final Integer mMaxAltitude;

    protected Elevation(Builder builder) {
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
    }

    @JsonProperty("ascent")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getAscent() { return mAscent; }

    @JsonProperty("descent")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getDescent() { return mDescent; }

    @JsonProperty("minAltitude")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Integer getMinAltitude() { return mMinAltitude; }

    /**
     * Neither build() nor the constructor compares minAltitude with maxAltitude, so both are kept
     * exactly as received.
     */
    @JsonProperty("maxAltitude")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Integer getMaxAltitude() { return mMaxAltitude; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private int mAscent;
        private int mDescent;
        private Integer mMinAltitude;
        private Integer mMaxAltitude;

        public Builder() { }

        /**
         * Copies the two ints and the two Integer references; Integer is immutable, so the source
         * cannot be changed through the builder.
         */
        public Builder(Elevation object) {
            mAscent = object.mAscent;
            mDescent = object.mDescent;
            mMinAltitude = object.mMinAltitude;
            mMaxAltitude = object.mMaxAltitude;
        }

        @JsonProperty("ascent")
        public Builder ascent(int ascent) { mAscent = ascent; return this; }

        @JsonProperty("descent")
        public Builder descent(int descent) { mDescent = descent; return this; }

        @JsonProperty("minAltitude")
        public Builder minAltitude(Integer minAltitude) { mMinAltitude = minAltitude; return this; }

        @JsonProperty("maxAltitude")
        public Builder maxAltitude(Integer maxAltitude) { mMaxAltitude = maxAltitude; return this; }

        public Elevation build() { return new Elevation(this); }
    }
}
