/*
 * Holds an immutable set of activity measurements (an int length plus heart rate, duration,
 * elevation, distance and speed objects) and maps it to and from JSON with Jackson. Jackson reads
 * JSON through the nested Builder: it calls each @JsonProperty setter for the keys present and
 * then build(), which passes the builder to the protected constructor that copies each field once.
 * newBuilder() goes the other way. It seeds a Builder from an existing instance, so a caller can
 * change a few fields and build a new object while the original stays as it is.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Deserialization goes through Builder rather than a constructor. The class-level NON_NULL rule
 * drops any of the five object-typed properties that are null when writing.
 */
@JsonDeserialize(builder = Metrics.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Metrics {
    private final int mLength;
    private final Heartrate mHeartrate;
    private final Duration mDuration;
    private final Elevation mElevation;
    private final Distance mDistance;
    private final Speed mSpeed;

    protected Metrics(Builder builder) {
        mLength = builder.mLength;
        mHeartrate = builder.mHeartrate;
        mDuration = builder.mDuration;
        mElevation = builder.mElevation;
        mDistance = builder.mDistance;
        mSpeed = builder.mSpeed;
    }

    /**
     * NON_DEFAULT also drops a length of 0. An unset length (the int default) and an explicit 0
     * are both left out of the output and both read back as 0.
     */
    @JsonProperty("length")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getLength() { return mLength; }

    @JsonProperty("heartrate")
    public Heartrate getHeartrate() { return mHeartrate; }

    @JsonProperty("duration")
    public Duration getDuration() { return mDuration; }

    @JsonProperty("elevation")
    public Elevation getElevation() { return mElevation; }

    @JsonProperty("distance")
    public Distance getDistance() { return mDistance; }

    @JsonProperty("speed")
    public Speed getSpeed() { return mSpeed; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON keys are skipped instead of failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private int mLength;
        private Heartrate mHeartrate;
        private Duration mDuration;
        private Elevation mElevation;
        private Distance mDistance;
        private Speed mSpeed;

        public Builder() { }

        public Builder(Metrics object) {
            mLength = object.mLength;
            mHeartrate = object.mHeartrate;
            mDuration = object.mDuration;
            mElevation = object.mElevation;
            mDistance = object.mDistance;
            mSpeed = object.mSpeed;
        }

        @JsonProperty("length")
        public Builder length(int length) { mLength = length; return this; }

        @JsonProperty("heartrate")
        public Builder heartrate(Heartrate heartrate) { mHeartrate = heartrate; return this; }

        @JsonProperty("duration")
        public Builder duration(Duration duration) { mDuration = duration; return this; }

        @JsonProperty("elevation")
        public Builder elevation(Elevation elevation) { mElevation = elevation; return this; }

        @JsonProperty("distance")
        public Builder distance(Distance distance) { mDistance = distance; return this; }

        @JsonProperty("speed")
        public Builder speed(Speed speed) { mSpeed = speed; return this; }

        public Metrics build() { return new Metrics(this); }
    }
}
