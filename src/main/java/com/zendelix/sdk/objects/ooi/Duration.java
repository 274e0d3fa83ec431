/*
 * Holds five optional time figures (minimal, moving, up-hill, down-hill and flat), each a Double
 * that is null when absent, built from JSON through the nested Builder. Unlike Distance, none of
 * the fields is primitive, so every getter may return null. With NON_DEFAULT on each getter, both
 * null and zero values are left out of the written JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Duration.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Duration {
    /**
     * No field is checked against another; build() stores each value exactly as it was set.
     */
    private final Double mMinimal;
    private final Double mMoving;
    private final Double mUpHill;
    private final Double mDownHill;
    private final Double mFlat;

    protected Duration(Builder builder) {
        mMinimal = builder.mMinimal;
        mMoving = builder.mMoving;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
        mFlat = builder.mFlat;
    }

    @JsonProperty("minimal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getMinimal() { return mMinimal; }

    @JsonProperty("moving")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getMoving() { return mMoving; }

    /**
     * A value of 0.0 is dropped on write, so reading that JSON back never calls upHill() and the
     * getter then returns null instead of 0.0.
     */
    @JsonProperty("upHill")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getUpHill() { return mUpHill; }

    @JsonProperty("downHill")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getDownHill() { return mDownHill; }

    @JsonProperty("flat")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getFlat() { return mFlat; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Double mMinimal;
        private Double mMoving;
        private Double mUpHill;
        private Double mDownHill;
        private Double mFlat;

        public Builder() { }

        /**
         * Copies the five references; Double values are immutable, so later setter calls on the
         * builder leave the source unchanged.
         */
        public Builder(Duration object) {
            mMinimal = object.mMinimal;
            mMoving = object.mMoving;
            mUpHill = object.mUpHill;
            mDownHill = object.mDownHill;
            mFlat = object.mFlat;
        }

        @JsonProperty("minimal")
        public Builder minimal(Double minimal) { mMinimal = minimal; return this; }

        @JsonProperty("moving")
        public Builder moving(Double moving) { mMoving = moving; return this; }

        @JsonProperty("upHill")
        public Builder upHill(Double upHill) { mUpHill = upHill; return this; }

        @JsonProperty("downHill")
        public Builder downHill(Double downHill) { mDownHill = downHill; return this; }

        @JsonProperty("flat")
        public Builder flat(Double flat) { mFlat = flat; return this; }

        public Duration build() { return new Duration(this); }
    }
}
