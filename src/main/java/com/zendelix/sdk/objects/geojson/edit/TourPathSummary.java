/*
 * Carries the figures that summarize() produces for a path, and is written to and read from JSON
 * through its Builder. The five totals are primitives and read as 0 when absent. The optional
 * statistics and the crop times are nullable, so "not known" stays distinct from zero. All fields
 * are final, and a changed summary is made by copying through newBuilder().
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The statistics of a path: meters, the duration in minutes (the moving time in seconds), km/h, and the crop times of a
 * cropped track.
 */
@JsonDeserialize(builder = TourPathSummary.Builder.class)
public class TourPathSummary
{
    private final double mLength;
    /**
     * The length as measured from the geometry, whereas mLength may come from recorded values.
     * Summarize adds to both for every segment that has geometry.
     */
    private final double mTrackDistance;
    private final double mAscent;
    private final double mDescent;
    /**
     * Given in minutes, while summarize reads recorded durations in seconds and divides them by
     * 60.
     */
    private final double mDuration;
    /**
     * Given in seconds. It is null when no recorded segment supplied one, and that also leaves
     * mAverageSpeed null.
     */
    private final Double mMovingTime;
    /**
     * Null when summarize found no altitude and no recorded altitude.
     */
    private final Double mMinAltitude;
    private final Double mMaxAltitude;
    /**
     * Summarize sets this from recorded segment statistics only.
     */
    private final Double mMaxSpeed;
    /**
     * Derived by summarize as length / movingTime * 3.6. Example: 5000 m over 2000 s gives 9 km/h.
     */
    private final Double mAverageSpeed;
    /**
     * Not computed from the segments. Summarize copies both crop times from the previous summary
     * so that they survive edits.
     */
    private final Long mCutStartTime;
    private final Long mCutEndTime;

    private TourPathSummary(Builder builder)
    {
        mLength = builder.mLength;
        mTrackDistance = builder.mTrackDistance;
        mAscent = builder.mAscent;
        mDescent = builder.mDescent;
        mDuration = builder.mDuration;
        mMovingTime = builder.mMovingTime;
        mMinAltitude = builder.mMinAltitude;
        mMaxAltitude = builder.mMaxAltitude;
        mMaxSpeed = builder.mMaxSpeed;
        mAverageSpeed = builder.mAverageSpeed;
        mCutStartTime = builder.mCutStartTime;
        mCutEndTime = builder.mCutEndTime;
    }

    @JsonProperty("length")
    public double getLength()
    {
        return mLength;
    }

    @JsonProperty("trackDistance")
    public double getTrackDistance()
    {
        return mTrackDistance;
    }

    @JsonProperty("ascent")
    public double getAscent()
    {
        return mAscent;
    }

    @JsonProperty("descent")
    public double getDescent()
    {
        return mDescent;
    }

    @JsonProperty("duration")
    public double getDuration()
    {
        return mDuration;
    }

    @JsonProperty("movingTime")
    public Double getMovingTime()
    {
        return mMovingTime;
    }

    @JsonProperty("minAltitude")
    public Double getMinAltitude()
    {
        return mMinAltitude;
    }

    @JsonProperty("maxAltitude")
    public Double getMaxAltitude()
    {
        return mMaxAltitude;
    }

    @JsonProperty("maxSpeed")
    public Double getMaxSpeed()
    {
        return mMaxSpeed;
    }

    @JsonProperty("averageSpeed")
    public Double getAverageSpeed()
    {
        return mAverageSpeed;
    }

    @JsonProperty("cutStartTime")
    public Long getCutStartTime()
    {
        return mCutStartTime;
    }

    @JsonProperty("cutEndTime")
    public Long getCutEndTime()
    {
        return mCutEndTime;
    }

    public Builder newBuilder()
    {
        // Copies all twelve fields. A new field must be copied here as well, or rebuilt summaries
        // lose it.
        Builder builder = new Builder();
        builder.mLength = mLength;
        builder.mTrackDistance = mTrackDistance;
        builder.mAscent = mAscent;
        builder.mDescent = mDescent;
        builder.mDuration = mDuration;
        builder.mMovingTime = mMovingTime;
        builder.mMinAltitude = mMinAltitude;
        builder.mMaxAltitude = mMaxAltitude;
        builder.mMaxSpeed = mMaxSpeed;
        builder.mAverageSpeed = mAverageSpeed;
        builder.mCutStartTime = mCutStartTime;
        builder.mCutEndTime = mCutEndTime;
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Unknown keys are ignored, a missing primitive keeps its default of 0, and a missing nullable
     * field stays null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        /**
         * These defaults of 0 are what a summary built without the matching calls reports.
         */
        private double mLength;
        private double mTrackDistance;
        private double mAscent;
        private double mDescent;
        private double mDuration;
        private Double mMovingTime;
        private Double mMinAltitude;
        private Double mMaxAltitude;
        private Double mMaxSpeed;
        private Double mAverageSpeed;
        private Long mCutStartTime;
        private Long mCutEndTime;

        @JsonProperty("length")
        public Builder length(double length)
        {
            mLength = length;
            return this;
        }

        @JsonProperty("trackDistance")
        public Builder trackDistance(double trackDistance)
        {
            mTrackDistance = trackDistance;
            return this;
        }

        @JsonProperty("ascent")
        public Builder ascent(double ascent)
        {
            mAscent = ascent;
            return this;
        }

        @JsonProperty("descent")
        public Builder descent(double descent)
        {
            mDescent = descent;
            return this;
        }

        @JsonProperty("duration")
        public Builder duration(double duration)
        {
            mDuration = duration;
            return this;
        }

        /**
         * Takes seconds. No speed is derived here, so averageSpeed must be set separately.
         */
        @JsonProperty("movingTime")
        public Builder movingTime(Double movingTime)
        {
            mMovingTime = movingTime;
            return this;
        }

        @JsonProperty("minAltitude")
        public Builder minAltitude(Double minAltitude)
        {
            mMinAltitude = minAltitude;
            return this;
        }

        @JsonProperty("maxAltitude")
        public Builder maxAltitude(Double maxAltitude)
        {
            mMaxAltitude = maxAltitude;
            return this;
        }

        @JsonProperty("maxSpeed")
        public Builder maxSpeed(Double maxSpeed)
        {
            mMaxSpeed = maxSpeed;
            return this;
        }

        /**
         * Stored as given, and nothing checks it against length and movingTime.
         */
        @JsonProperty("averageSpeed")
        public Builder averageSpeed(Double averageSpeed)
        {
            mAverageSpeed = averageSpeed;
            return this;
        }

        /**
         * This class does not fix the unit of these Long values, and summarize only passes them
         * through.
         */
        @JsonProperty("cutStartTime")
        public Builder cutStartTime(Long cutStartTime)
        {
            mCutStartTime = cutStartTime;
            return this;
        }

        @JsonProperty("cutEndTime")
        public Builder cutEndTime(Long cutEndTime)
        {
            mCutEndTime = cutEndTime;
            return this;
        }

        /**
         * Negative or inconsistent values are kept as given, without checks.
         */
        public TourPathSummary build()
        {
            return new TourPathSummary(this);
        }
    }
}
