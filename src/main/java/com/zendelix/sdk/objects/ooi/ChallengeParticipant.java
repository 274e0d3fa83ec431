/*
 * Immutable view of one participation in a challenge: signup and completion timestamps kept as
 * strings, added and invalid track lists, the challenge id, its goal and progress, a leaderboard
 * position and a Meta value. Jackson fills the nested Builder, and build() hands it to the
 * protected constructor, which passes the same builder to IdObject first via super(builder).
 * newBuilder() copies every field, lists by reference, into a new Builder so fields can be
 * replaced on a copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = ChallengeParticipant.Builder.class)
public class ChallengeParticipant extends IdObject {
    private final String mCompletedDateTime;
    private final List<RelatedOoi> mAddedTracks;
    private final List<RelatedOoi> mInvalidTracks;
    private final String mChallengeId;
    private final ChallengeGoal mGoal;
    private final ChallengeProgress mProgress;
    /**
     * Primitive int, so a position missing from the JSON reads as 0. The getter's NON_DEFAULT rule
     * in turn omits 0 when writing, so a 0 position round-trips as absent.
     */
    private final int mLeaderboardPosition;
    private final String mSignupDateTime;
    private final Meta mMeta;

    protected ChallengeParticipant(Builder builder) {
        super(builder);
        mCompletedDateTime = builder.mCompletedDateTime;
        mAddedTracks = builder.mAddedTracks;
        mInvalidTracks = builder.mInvalidTracks;
        mChallengeId = builder.mChallengeId;
        mGoal = builder.mGoal;
        mProgress = builder.mProgress;
        mLeaderboardPosition = builder.mLeaderboardPosition;
        mSignupDateTime = builder.mSignupDateTime;
        mMeta = builder.mMeta;
    }

    @JsonProperty("completedDateTime")
    public String getCompletedDateTime() { return mCompletedDateTime; }

    /**
     * Both list getters substitute an empty list for null, so callers can iterate without checks.
     * NON_EMPTY drops the property from output whenever the list has no entries.
     */
    @JsonProperty("addedTracks")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedOoi> getAddedTracks() { return mAddedTracks != null ? mAddedTracks : Collections.emptyList(); }

    @JsonProperty("invalidTracks")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedOoi> getInvalidTracks() { return mInvalidTracks != null ? mInvalidTracks : Collections.emptyList(); }

    @JsonProperty("challengeId")
    public String getChallengeId() { return mChallengeId; }

    /**
     * Goal and progress are returned as stored and can be null when the JSON lacks them, unlike
     * the list getters.
     */
    @JsonProperty("goal")
    public ChallengeGoal getGoal() { return mGoal; }

    @JsonProperty("progress")
    public ChallengeProgress getProgress() { return mProgress; }

    @JsonProperty("leaderboardPosition")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getLeaderboardPosition() { return mLeaderboardPosition; }

    @JsonProperty("signupDateTime")
    public String getSignupDateTime() { return mSignupDateTime; }

    @JsonProperty("meta")
    public Meta getMeta() { return mMeta; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Setters store their arguments as given. Lists are kept by reference, so a caller that
     * changes a list after passing it in also changes the built object.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, ChallengeParticipant> {
        String mCompletedDateTime;
        List<RelatedOoi> mAddedTracks;
        List<RelatedOoi> mInvalidTracks;
        String mChallengeId;
        ChallengeGoal mGoal;
        ChallengeProgress mProgress;
        int mLeaderboardPosition;
        String mSignupDateTime;
        Meta mMeta;

        public Builder() { }

        /**
         * Copy constructor used by newBuilder(): it starts from super(object) and then takes each
         * field of this class.
         */
        public Builder(ChallengeParticipant object) {
            super(object);
            mCompletedDateTime = object.mCompletedDateTime;
            mAddedTracks = object.mAddedTracks;
            mInvalidTracks = object.mInvalidTracks;
            mChallengeId = object.mChallengeId;
            mGoal = object.mGoal;
            mProgress = object.mProgress;
            mLeaderboardPosition = object.mLeaderboardPosition;
            mSignupDateTime = object.mSignupDateTime;
            mMeta = object.mMeta;
        }

        /**
         * Returns this as the concrete Builder so chained calls keep this type.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public ChallengeParticipant build() { return new ChallengeParticipant(this); }

        @JsonProperty("completedDateTime")
        public Builder completedDateTime(String completedDateTime) { mCompletedDateTime = completedDateTime; return this; }

        @JsonProperty("addedTracks")
        public Builder addedTracks(List<RelatedOoi> addedTracks) { mAddedTracks = addedTracks; return this; }

        @JsonProperty("invalidTracks")
        public Builder invalidTracks(List<RelatedOoi> invalidTracks) { mInvalidTracks = invalidTracks; return this; }

        @JsonProperty("challengeId")
        public Builder challengeId(String challengeId) { mChallengeId = challengeId; return this; }

        @JsonProperty("goal")
        public Builder goal(ChallengeGoal goal) { mGoal = goal; return this; }

        @JsonProperty("progress")
        public Builder progress(ChallengeProgress progress) { mProgress = progress; return this; }

        @JsonProperty("leaderboardPosition")
        public Builder leaderboardPosition(int leaderboardPosition) { mLeaderboardPosition = leaderboardPosition; return this; }

        @JsonProperty("signupDateTime")
        public Builder signupDateTime(String signupDateTime) { mSignupDateTime = signupDateTime; return this; }

        @JsonProperty("meta")
        public Builder meta(Meta meta) { mMeta = meta; return this; }
    }
}
