package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Duration.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Duration {
    private final double mMinimal;
    private final double mMoving;
    private final double mUpHill;
    private final double mDownHill;
    private final double mFlat;

    protected Duration(Builder builder) {
        mMinimal = builder.mMinimal;
        mMoving = builder.mMoving;
        mUpHill = builder.mUpHill;
        mDownHill = builder.mDownHill;
        mFlat = builder.mFlat;
    }

    @JsonProperty("minimal")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getMinimal() { return mMinimal; }

    @JsonProperty("moving")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getMoving() { return mMoving; }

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
        private double mMinimal;
        private double mMoving;
        private double mUpHill;
        private double mDownHill;
        private double mFlat;

        public Builder() { }

        public Builder(Duration object) {
            mMinimal = object.mMinimal;
            mMoving = object.mMoving;
            mUpHill = object.mUpHill;
            mDownHill = object.mDownHill;
            mFlat = object.mFlat;
        }

        @JsonProperty("minimal")
        public Builder minimal(double minimal) { mMinimal = minimal; return this; }

        @JsonProperty("moving")
        public Builder moving(double moving) { mMoving = moving; return this; }

        @JsonProperty("upHill")
        public Builder upHill(double upHill) { mUpHill = upHill; return this; }

        @JsonProperty("downHill")
        public Builder downHill(double downHill) { mDownHill = downHill; return this; }

        @JsonProperty("flat")
        public Builder flat(double flat) { mFlat = flat; return this; }

        public Duration build() { return new Duration(this); }
    }
}
