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

    protected Duration(Builder builder) {
        mMinimal = builder.mMinimal;
        mMoving = builder.mMoving;
    }

    @JsonProperty("minimal")
    public double getMinimal() { return mMinimal; }

    @JsonProperty("moving")
    public double getMoving() { return mMoving; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mMinimal;
        private double mMoving;

        public Builder() { }

        public Builder(Duration object) {
            mMinimal = object.mMinimal;
            mMoving = object.mMoving;
        }

        @JsonProperty("minimal")
        public Builder minimal(double minimal) { mMinimal = minimal; return this; }

        @JsonProperty("moving")
        public Builder moving(double moving) { mMoving = moving; return this; }

        public Duration build() { return new Duration(this); }
    }
}
