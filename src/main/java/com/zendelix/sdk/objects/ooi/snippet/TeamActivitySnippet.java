/*
 * Carries a team activity's summary data (activity text, participants, a start time kept as a
 * string, and visibility) on top of the shared snippet fields, and is only constructed from a
 * builder. Jackson reads JSON by filling a Builder through its @JsonProperty setters and then
 * calling build(), whose constructor moves each builder field into a final field. Writing goes
 * through the annotated getters. newBuilder() works the other way, seeding a Builder from an
 * existing instance so that an altered copy can be built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = TeamActivitySnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class TeamActivitySnippet extends OoiSnippetBase {
    private final String mActivity;
    private final List<TeamActivityParticipant> mParticipants;
    private final String mTimeOfStartActivity;
    private final TeamActivity.Visibility mVisibility;

    protected TeamActivitySnippet(TeamActivityBaseBuilder<?, ?> builder) {
        super(builder);
        mActivity = builder.mActivity;
        // The builder's list reference is stored as it is, with no copy, so later changes to that
        // list show through this instance.
        mParticipants = builder.mParticipants;
        mTimeOfStartActivity = builder.mTimeOfStartActivity;
        mVisibility = builder.mVisibility;
    }

    @JsonProperty("activity")
    public String getActivity() { return mActivity; }

    @JsonProperty("participants")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<TeamActivityParticipant> getParticipants() { return mParticipants != null ? mParticipants : Collections.emptyList(); }

    @JsonProperty("timeOfStartActivity")
    public String getTimeOfStartActivity() { return mTimeOfStartActivity; }

    @JsonProperty("visibility")
    public TeamActivity.Visibility getVisibility() { return mVisibility; }

    @Override
    public OoiType getType() { return OoiType.TEAM_ACTIVITY; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public TeamActivityBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * B is the concrete builder type, so each setter returns self() and a chain keeps the subclass
     * builder's type. T is the snippet that the builder produces.
     */
    public abstract static class TeamActivityBaseBuilder<B extends TeamActivityBaseBuilder<B, T>, T extends TeamActivitySnippet> extends OoiBaseBuilder<B, T> {
        String mActivity;
        List<TeamActivityParticipant> mParticipants;
        String mTimeOfStartActivity;
        TeamActivity.Visibility mVisibility;

        protected TeamActivityBaseBuilder() { }

        /**
         * Fields are read directly, not through the getters, so a null participants list stays
         * null in the builder instead of becoming empty.
         */
        protected TeamActivityBaseBuilder(TeamActivitySnippet object) {
            super(object);
            mActivity = object.mActivity;
            mParticipants = object.mParticipants;
            mTimeOfStartActivity = object.mTimeOfStartActivity;
            mVisibility = object.mVisibility;
        }

        @JsonProperty("activity")
        public B activity(String activity) { mActivity = activity; return self(); }

        @JsonProperty("participants")
        public B participants(List<TeamActivityParticipant> participants) { mParticipants = participants; return self(); }

        @JsonProperty("timeOfStartActivity")
        public B timeOfStartActivity(String timeOfStartActivity) { mTimeOfStartActivity = timeOfStartActivity; return self(); }

        @JsonProperty("visibility")
        public B visibility(TeamActivity.Visibility visibility) { mVisibility = visibility; return self(); }
    }

    public static final class Builder extends TeamActivityBaseBuilder<Builder, TeamActivitySnippet> {
        public Builder() { }

        public Builder(TeamActivitySnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public TeamActivitySnippet build() { return new TeamActivitySnippet(this); }
    }
}
