/*
 * Snippet of type CHALLENGE carrying a template title, sponsor and badge lists, two flags, start
 * and end times as strings, a participant count, a goal and the viewer's participant record.
 * isFinished and isRunning derive the challenge state from the time strings and the current clock
 * through compareToNow. On API 26 and above, compareToNow parses the string to epoch millis. When
 * parsing is unavailable or yields 0, it falls back to comparing the raw text with now(). Builders
 * follow the two-level pattern: ChallengeBaseBuilder holds the state and setters for subclassing,
 * and Builder binds it to ChallengeSnippet.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.ChallengeGoal;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@JsonDeserialize(builder = ChallengeSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class ChallengeSnippet extends OoiSnippetBase {
    private final String mTemplateTitle;
    private final List<OrganizationSnippet> mSponsoredBy;
    private final Boolean mAcceptTermsRequired;
    private final Boolean mAllowUserComments;
    private final String mStartDateTime;
    private final String mEndDateTime;
    /**
     * A primitive int, so input without participantsCount builds as 0. NON_DEFAULT on the getter
     * then omits it, and a real count of 0 is never written either.
     */
    private final int mParticipantsCount;
    private final ChallengeGoal mGoal;
    private final ChallengeParticipant mChallengeParticipant;
    private final List<OrganizationSnippet> mProfileBadges;

    protected ChallengeSnippet(ChallengeBaseBuilder<?, ?> builder) {
        super(builder);
        mTemplateTitle = builder.mTemplateTitle;
        mSponsoredBy = builder.mSponsoredBy;
        mAcceptTermsRequired = builder.mAcceptTermsRequired;
        mAllowUserComments = builder.mAllowUserComments;
        mStartDateTime = builder.mStartDateTime;
        mEndDateTime = builder.mEndDateTime;
        mParticipantsCount = builder.mParticipantsCount;
        mGoal = builder.mGoal;
        mChallengeParticipant = builder.mChallengeParticipant;
        mProfileBadges = builder.mProfileBadges;
    }

    @JsonProperty("templateTitle")
    public String getTemplateTitle() { return mTemplateTitle; }

    @JsonProperty("sponsoredBy")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<OrganizationSnippet> getSponsoredBy() { return mSponsoredBy != null ? mSponsoredBy : Collections.emptyList(); }

    @JsonProperty("acceptTermsRequired")
    public Boolean getAcceptTermsRequired() { return mAcceptTermsRequired; }

    @JsonProperty("allowUserComments")
    public Boolean getAllowUserComments() { return mAllowUserComments; }

    @JsonProperty("startDateTime")
    public String getStartDateTime() { return mStartDateTime; }

    @JsonProperty("endDateTime")
    public String getEndDateTime() { return mEndDateTime; }

    @JsonProperty("participantsCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getParticipantsCount() { return mParticipantsCount; }

    @JsonProperty("goal")
    public ChallengeGoal getGoal() { return mGoal; }

    @JsonProperty("challengeParticipant")
    public ChallengeParticipant getChallengeParticipant() { return mChallengeParticipant; }

    @JsonProperty("profileBadges")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<OrganizationSnippet> getProfileBadges() { return mProfileBadges; }

    @Override
    public OoiType getType() { return OoiType.CHALLENGE; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }
    @JsonIgnore
    public boolean isFinished() { return mEndDateTime != null && compareToNow(mEndDateTime) < 0; }
    /**
     * Only the sign of the result matters: negative means past, zero means now, positive means
     * future. On the text path, String.compareTo returns a character difference rather than -1, 0
     * or 1, and it orders correctly only when the string uses the same zero-padded layout as
     * now(). For example, "…T10:00:00.5" sorts after "…T10:00:00" of the same second.
     */
    private static int compareToNow(String dateTime) {
        // java.time needs API 26. A time without an offset reads 0 there and is compared as text with now in UTC.
        long millis = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? com.zendelix.sdk.utils.TimestampUtils.millisFromIso8601Timestamp(dateTime) : 0L;
        // A parsed value of exactly 0 cannot be told apart from the fallback marker, so such a
        // time is also compared as text.
        return millis != 0L ? Long.compare(millis, System.currentTimeMillis()) : dateTime.compareTo(now());
    }
    /**
     * Formats the current instant in UTC with Locale.US, so the digits are ASCII and the layout
     * has no fraction and no offset. A fresh SimpleDateFormat is built on each call, so no
     * formatter state is shared between threads.
     */
    private static String now() { java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US); f.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); return f.format(new java.util.Date()); }
    @JsonIgnore
    public boolean isRunning() { return (mStartDateTime == null || compareToNow(mStartDateTime) <= 0) && !isFinished(); }

    @Override
    public ChallengeBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * B is the concrete builder and T the snippet it builds. All ten fields live here, so a
     * subclass builder inherits them and its setters keep returning B.
     */
    public abstract static class ChallengeBaseBuilder<B extends ChallengeBaseBuilder<B, T>, T extends ChallengeSnippet> extends OoiBaseBuilder<B, T> {
        String mTemplateTitle;
        List<OrganizationSnippet> mSponsoredBy;
        Boolean mAcceptTermsRequired;
        Boolean mAllowUserComments;
        String mStartDateTime;
        String mEndDateTime;
        int mParticipantsCount;
        ChallengeGoal mGoal;
        ChallengeParticipant mChallengeParticipant;
        List<OrganizationSnippet> mProfileBadges;

        protected ChallengeBaseBuilder() { }

        /**
         * The two lists and the goal and participant objects are taken over by reference, so a
         * copy shares them with the source snippet.
         */
        protected ChallengeBaseBuilder(ChallengeSnippet object) {
            super(object);
            mTemplateTitle = object.mTemplateTitle;
            mSponsoredBy = object.mSponsoredBy;
            mAcceptTermsRequired = object.mAcceptTermsRequired;
            mAllowUserComments = object.mAllowUserComments;
            mStartDateTime = object.mStartDateTime;
            mEndDateTime = object.mEndDateTime;
            mParticipantsCount = object.mParticipantsCount;
            mGoal = object.mGoal;
            mChallengeParticipant = object.mChallengeParticipant;
            mProfileBadges = object.mProfileBadges;
        }

        @JsonProperty("templateTitle")
        public B templateTitle(String templateTitle) { mTemplateTitle = templateTitle; return self(); }

        @JsonProperty("sponsoredBy")
        public B sponsoredBy(List<OrganizationSnippet> sponsoredBy) { mSponsoredBy = sponsoredBy; return self(); }

        @JsonProperty("acceptTermsRequired")
        public B acceptTermsRequired(Boolean acceptTermsRequired) { mAcceptTermsRequired = acceptTermsRequired; return self(); }

        @JsonProperty("allowUserComments")
        public B allowUserComments(Boolean allowUserComments) { mAllowUserComments = allowUserComments; return self(); }

        @JsonProperty("startDateTime")
        public B startDateTime(String startDateTime) { mStartDateTime = startDateTime; return self(); }

        @JsonProperty("endDateTime")
        public B endDateTime(String endDateTime) { mEndDateTime = endDateTime; return self(); }

        @JsonProperty("participantsCount")
        public B participantsCount(int participantsCount) { mParticipantsCount = participantsCount; return self(); }

        @JsonProperty("goal")
        public B goal(ChallengeGoal goal) { mGoal = goal; return self(); }

        @JsonProperty("challengeParticipant")
        public B challengeParticipant(ChallengeParticipant challengeParticipant) { mChallengeParticipant = challengeParticipant; return self(); }

        @JsonProperty("profileBadges")
        public B profileBadges(List<OrganizationSnippet> profileBadges) { mProfileBadges = profileBadges; return self(); }
    }

    public static final class Builder extends ChallengeBaseBuilder<Builder, ChallengeSnippet> {
        public Builder() { }

        public Builder(ChallengeSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public ChallengeSnippet build() { return new ChallengeSnippet(this); }
    }
}
