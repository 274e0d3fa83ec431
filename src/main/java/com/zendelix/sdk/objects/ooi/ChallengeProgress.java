package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = ChallengeProgress.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChallengeProgress {
    private final double mDistanceCompleted;
    private final double mElevationGainCompleted;
    private final long mTimeCompleted;
    private final int mTrackCountCompleted;
    private final List<String> mCompletedPoiIds;
    private final int mPoisCompleted;
    private final ChallengeNewlyAchieved mNewlyAchieved;

    protected ChallengeProgress(Builder builder) {
        mDistanceCompleted = builder.mDistanceCompleted;
        mElevationGainCompleted = builder.mElevationGainCompleted;
        mTimeCompleted = builder.mTimeCompleted;
        mTrackCountCompleted = builder.mTrackCountCompleted;
        mCompletedPoiIds = builder.mCompletedPoiIds;
        mPoisCompleted = builder.mPoisCompleted;
        mNewlyAchieved = builder.mNewlyAchieved;
    }

    @JsonProperty("distanceCompleted")
    public double getDistanceCompleted() { return mDistanceCompleted; }

    @JsonProperty("elevationGainCompleted")
    public double getElevationGainCompleted() { return mElevationGainCompleted; }

    @JsonProperty("timeCompleted")
    public long getTimeCompleted() { return mTimeCompleted; }

    @JsonProperty("trackCountCompleted")
    public int getTrackCountCompleted() { return mTrackCountCompleted; }

    @JsonProperty("completedPoiIds")
    public List<String> getCompletedPoiIds() { return mCompletedPoiIds != null ? mCompletedPoiIds : Collections.emptyList(); }

    @JsonProperty("poisCompleted")
    public int getPoisCompleted() { return mPoisCompleted; }

    @JsonProperty("newlyAchieved")
    public ChallengeNewlyAchieved getNewlyAchieved() { return mNewlyAchieved; }

    @JsonIgnore
    public boolean isValid() { return true; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mDistanceCompleted;
        private double mElevationGainCompleted;
        private long mTimeCompleted;
        private int mTrackCountCompleted;
        private List<String> mCompletedPoiIds;
        private int mPoisCompleted;
        private ChallengeNewlyAchieved mNewlyAchieved;

        public Builder() { }

        public Builder(ChallengeProgress object) {
            mDistanceCompleted = object.mDistanceCompleted;
            mElevationGainCompleted = object.mElevationGainCompleted;
            mTimeCompleted = object.mTimeCompleted;
            mTrackCountCompleted = object.mTrackCountCompleted;
            mCompletedPoiIds = object.mCompletedPoiIds;
            mPoisCompleted = object.mPoisCompleted;
            mNewlyAchieved = object.mNewlyAchieved;
        }

        @JsonProperty("distanceCompleted")
        public Builder distanceCompleted(double distanceCompleted) { mDistanceCompleted = distanceCompleted; return this; }

        @JsonProperty("elevationGainCompleted")
        public Builder elevationGainCompleted(double elevationGainCompleted) { mElevationGainCompleted = elevationGainCompleted; return this; }

        @JsonProperty("timeCompleted")
        public Builder timeCompleted(long timeCompleted) { mTimeCompleted = timeCompleted; return this; }

        @JsonProperty("trackCountCompleted")
        public Builder trackCountCompleted(int trackCountCompleted) { mTrackCountCompleted = trackCountCompleted; return this; }

        @JsonProperty("completedPoiIds")
        public Builder completedPoiIds(List<String> completedPoiIds) { mCompletedPoiIds = completedPoiIds; return this; }

        @JsonProperty("poisCompleted")
        public Builder poisCompleted(int poisCompleted) { mPoisCompleted = poisCompleted; return this; }

        @JsonProperty("newlyAchieved")
        public Builder newlyAchieved(ChallengeNewlyAchieved newlyAchieved) { mNewlyAchieved = newlyAchieved; return this; }

        public ChallengeProgress build() { return new ChallengeProgress(this); }
    }
}
