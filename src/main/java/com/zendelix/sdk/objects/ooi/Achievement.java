/*
 * Records one completed challenge for a user, with a title, the achievedAt text and the Challenge
 * itself, in an immutable object that Jackson builds through the nested Builder. Null fields are
 * omitted when it is written back to JSON, and newBuilder() gives a preloaded builder for changed
 * copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;

@JsonDeserialize(builder = Achievement.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Achievement {
    private final String mTitle;
    /**
     * Kept as the raw JSON string; no date parsing or format check happens here.
     */
    private final String mAchievedAt;
    private final Challenge mAchievement;

    protected Achievement(Builder builder) {
        mTitle = builder.mTitle;
        mAchievedAt = builder.mAchievedAt;
        mAchievement = builder.mAchievement;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("achievedAt")
    public String getAchievedAt() { return mAchievedAt; }

    /** The challenge that was completed; its images hold the badge. */
    @JsonProperty("achievement")
    public Challenge getAchievement() { return mAchievement; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mAchievedAt;
        private Challenge mAchievement;

        public Builder() { }

        /**
         * Takes over all three fields as they are, nulls included; the Challenge instance is
         * shared with the source.
         */
        public Builder(Achievement object) {
            mTitle = object.mTitle;
            mAchievedAt = object.mAchievedAt;
            mAchievement = object.mAchievement;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("achievedAt")
        public Builder achievedAt(String achievedAt) { mAchievedAt = achievedAt; return this; }

        @JsonProperty("achievement")
        public Builder achievement(Challenge achievement) { mAchievement = achievement; return this; }

        public Achievement build() { return new Achievement(this); }
    }
}
