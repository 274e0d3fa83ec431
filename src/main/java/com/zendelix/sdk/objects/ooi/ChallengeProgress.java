/*
 * Immutable snapshot of progress through a challenge. It pairs completed amounts (distance,
 * elevation gain, time, tracks, POIs) with remaining ones, and adds an overall percentage, the
 * completed POI ids and the newly achieved items. Jackson reads it through the nested Builder and
 * writes it through the getters, where NON_DEFAULT hides zeros and NON_EMPTY hides empty lists.
 * Unlike ChallengeGoal, every measure is a primitive, so a value absent from the JSON becomes 0
 * rather than null. addToNewlyAchieved on the Builder lets code append achievements to a copy
 * obtained from newBuilder() before building a new snapshot.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = ChallengeProgress.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChallengeProgress {
    /**
     * Completed and remaining values are stored independently; nothing here derives one from the
     * other or from percentageCompleted.
     */
    private final double mDistanceCompleted;
    private final double mElevationGainCompleted;
    private final long mTimeCompleted;
    private final int mTrackCountCompleted;
    private final List<String> mCompletedPoiIds;
    private final int mPoisCompleted;
    private final List<ChallengeNewlyAchieved> mNewlyAchieved;
    /**
     * No range is enforced here; the value is stored and written as received, and its getter's
     * NON_DEFAULT rule omits 0.0 from output.
     */
    private final double mPercentageCompleted;
    private final double mDistanceRemaining;
    private final double mElevationGainRemaining;
    private final long mTimeRemaining;
    private final int mTrackCountRemaining;
    private final int mPoisRemaining;

    protected ChallengeProgress(Builder builder) {
        mDistanceCompleted = builder.mDistanceCompleted;
        mElevationGainCompleted = builder.mElevationGainCompleted;
        mTimeCompleted = builder.mTimeCompleted;
        mTrackCountCompleted = builder.mTrackCountCompleted;
        mCompletedPoiIds = builder.mCompletedPoiIds;
        mPoisCompleted = builder.mPoisCompleted;
        mNewlyAchieved = builder.mNewlyAchieved;
        mPercentageCompleted = builder.mPercentageCompleted;
        mDistanceRemaining = builder.mDistanceRemaining;
        mElevationGainRemaining = builder.mElevationGainRemaining;
        mTimeRemaining = builder.mTimeRemaining;
        mTrackCountRemaining = builder.mTrackCountRemaining;
        mPoisRemaining = builder.mPoisRemaining;
    }

    /**
     * As with every primitive getter in this class, a zero result cannot be told apart from a
     * missing field, since 0 is the builder's starting value and NON_DEFAULT leaves it out.
     */
    @JsonProperty("distanceCompleted")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getDistanceCompleted() { return mDistanceCompleted; }

    @JsonProperty("elevationGainCompleted")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getElevationGainCompleted() { return mElevationGainCompleted; }

    @JsonProperty("timeCompleted")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public long getTimeCompleted() { return mTimeCompleted; }

    @JsonProperty("trackCountCompleted")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getTrackCountCompleted() { return mTrackCountCompleted; }

    /**
     * Returns an empty list instead of null, so serializing an object built without ids omits
     * completedPoiIds entirely.
     */
    @JsonProperty("completedPoiIds")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getCompletedPoiIds() { return mCompletedPoiIds != null ? mCompletedPoiIds : Collections.emptyList(); }

    @JsonProperty("poisCompleted")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPoisCompleted() { return mPoisCompleted; }

    @JsonProperty("newlyAchieved")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ChallengeNewlyAchieved> getNewlyAchieved() { return mNewlyAchieved != null ? mNewlyAchieved : Collections.emptyList(); }

    @JsonProperty("percentageCompleted")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getPercentageCompleted() { return mPercentageCompleted; }

    @JsonProperty("distanceRemaining")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getDistanceRemaining() { return mDistanceRemaining; }

    @JsonProperty("elevationGainRemaining")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getElevationGainRemaining() { return mElevationGainRemaining; }

    @JsonProperty("timeRemaining")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public long getTimeRemaining() { return mTimeRemaining; }

    @JsonProperty("trackCountRemaining")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getTrackCountRemaining() { return mTrackCountRemaining; }

    @JsonProperty("poisRemaining")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPoisRemaining() { return mPoisRemaining; }

    @JsonIgnore
    public boolean isValid() { return true; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON fields are skipped rather than failing the read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mDistanceCompleted;
        private double mElevationGainCompleted;
        private long mTimeCompleted;
        private int mTrackCountCompleted;
        private List<String> mCompletedPoiIds;
        private int mPoisCompleted;
        private List<ChallengeNewlyAchieved> mNewlyAchieved;
        private double mPercentageCompleted;
        private double mDistanceRemaining;
        private double mElevationGainRemaining;
        private long mTimeRemaining;
        private int mTrackCountRemaining;
        private int mPoisRemaining;

        public Builder() { }

        /**
         * Copies every field, list references included, so the builder and the source object share
         * the same list instances until a setter or addToNewlyAchieved replaces them.
         */
        public Builder(ChallengeProgress object) {
            mDistanceCompleted = object.mDistanceCompleted;
            mElevationGainCompleted = object.mElevationGainCompleted;
            mTimeCompleted = object.mTimeCompleted;
            mTrackCountCompleted = object.mTrackCountCompleted;
            mCompletedPoiIds = object.mCompletedPoiIds;
            mPoisCompleted = object.mPoisCompleted;
            mNewlyAchieved = object.mNewlyAchieved;
            mPercentageCompleted = object.mPercentageCompleted;
            mDistanceRemaining = object.mDistanceRemaining;
            mElevationGainRemaining = object.mElevationGainRemaining;
            mTimeRemaining = object.mTimeRemaining;
            mTrackCountRemaining = object.mTrackCountRemaining;
            mPoisRemaining = object.mPoisRemaining;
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
        public Builder newlyAchieved(List<ChallengeNewlyAchieved> newlyAchieved) { mNewlyAchieved = newlyAchieved; return this; }

        @JsonProperty("percentageCompleted")
        public Builder percentageCompleted(double percentageCompleted) { mPercentageCompleted = percentageCompleted; return this; }

        @JsonProperty("distanceRemaining")
        public Builder distanceRemaining(double distanceRemaining) { mDistanceRemaining = distanceRemaining; return this; }

        @JsonProperty("elevationGainRemaining")
        public Builder elevationGainRemaining(double elevationGainRemaining) { mElevationGainRemaining = elevationGainRemaining; return this; }

        @JsonProperty("timeRemaining")
        public Builder timeRemaining(long timeRemaining) { mTimeRemaining = timeRemaining; return this; }

        @JsonProperty("trackCountRemaining")
        public Builder trackCountRemaining(int trackCountRemaining) { mTrackCountRemaining = trackCountRemaining; return this; }

        @JsonProperty("poisRemaining")
        public Builder poisRemaining(int poisRemaining) { mPoisRemaining = poisRemaining; return this; }
        public Builder addToNewlyAchieved(List<ChallengeNewlyAchieved> achieved) {
            List<ChallengeNewlyAchieved> all = mNewlyAchieved != null ? new ArrayList<>(mNewlyAchieved) : new ArrayList<>();
            all.addAll(achieved);
            mNewlyAchieved = all;
            return this;
        }

        /**
         * Each call creates a new ChallengeProgress from the current builder state, so one builder
         * can produce several snapshots that share any list set at that moment.
         */
        public ChallengeProgress build() { return new ChallengeProgress(this); }
    }
}
