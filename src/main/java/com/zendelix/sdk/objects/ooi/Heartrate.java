/*
 * Holds six heart-rate figures as an immutable value. Jackson reads it through the nested Builder
 * and writes it through the annotated getters. On deserialization Jackson creates a Builder, calls
 * its @JsonProperty setters for each matching key and then calls build(), which passes the builder
 * to the protected constructor to copy every field. newBuilder() goes the other way: it seeds a
 * Builder from an existing object so one figure can be changed without touching the others.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Heartrate.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Heartrate {
    private final double mAverage;
    private final double mMax;
    private final double mMin;
    private final double mUpHill;
    private final double mDownHill;
    private final double mFlat;

    protected Heartrate(Builder builder) {
        mAverage = builder.mAverage;
        mMax = builder.mMax;
        mMin = builder.mMin;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
        mFlat = builder.mFlat;
    }

    /**
     * NON_DEFAULT drops the key when the value is 0.0, so a zero average and a missing one look
     * the same in JSON. Reading either back yields 0.0.
     */
    @JsonProperty("average")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getAverage() { return mAverage; }

    @JsonProperty("max")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getMax() { return mMax; }

    @JsonProperty("min")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getMin() { return mMin; }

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

    /**
     * Unknown JSON keys are skipped instead of causing a failure, and any key left out keeps the
     * field's default of 0.0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mAverage;
        private double mMax;
        private double mMin;
        private double mUpHill;
        private double mDownHill;
        private double mFlat;

        public Builder() { }

        /**
         * Copies all six values from the object. Because they are primitives, later builder
         * changes never affect the original.
         */
        public Builder(Heartrate object) {
            mAverage = object.mAverage;
            mMax = object.mMax;
            mMin = object.mMin;
            mUpHill = object.mUpHill;
            mDownHill = object.mDownHill;
            mFlat = object.mFlat;
        }

        @JsonProperty("average")
        public Builder average(double average) { mAverage = average; return this; }

        @JsonProperty("max")
        public Builder max(double max) { mMax = max; return this; }

        @JsonProperty("min")
        public Builder min(double min) { mMin = min; return this; }

        @JsonProperty("upHill")
        public Builder upHill(double upHill) { mUpHill = upHill; return this; }

        @JsonProperty("downHill")
        public Builder downHill(double downHill) { mDownHill = downHill; return this; }

        @JsonProperty("flat")
        public Builder flat(double flat) { mFlat = flat; return this; }

        public Heartrate build() { return new Heartrate(this); }
    }
}
