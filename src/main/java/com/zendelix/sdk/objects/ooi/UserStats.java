/*
 * Holds eleven int counters about a user and the content they published, read from and written to
 * JSON with Jackson. Deserialization goes through the nested Builder, whose fields start at 0, so
 * any count missing from the input ends up as 0. On output, each getter is marked NON_DEFAULT,
 * which drops every counter equal to 0, so after a round trip a zero and an absent key cannot be
 * told apart. newBuilder() and the copy constructor carry all eleven values over, so one counter
 * can be changed while the rest are kept.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = UserStats.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserStats {
    /**
     * These are primitive ints, so the class-level NON_NULL rule never removes them. Whether they
     * are omitted is decided by the NON_DEFAULT setting on each getter instead.
     */
    private final int mFollowersCount;
    private final int mFollowingCount;
    private final int mPublishedToursCount;
    private final int mPublishedTracksCount;
    private final int mPublishedListsCount;
    private final int mPublishedCommentsCount;
    private final int mPublishedConditionsCount;
    private final int mActiveAuthorsCount;
    private final int mPublishedLodgingsCount;
    private final int mPublishedHutsCount;
    private final int mPublishedPoisCount;

    /**
     * Assigns each builder value to its field one for one. A new counter must be added here, in
     * the builder fields and in the copy constructor, or it will stay 0 without any error.
     */
    protected UserStats(Builder builder) {
        mFollowersCount = builder.mFollowersCount;
        mFollowingCount = builder.mFollowingCount;
        mPublishedToursCount = builder.mPublishedToursCount;
        mPublishedTracksCount = builder.mPublishedTracksCount;
        mPublishedListsCount = builder.mPublishedListsCount;
        mPublishedCommentsCount = builder.mPublishedCommentsCount;
        mPublishedConditionsCount = builder.mPublishedConditionsCount;
        mActiveAuthorsCount = builder.mActiveAuthorsCount;
        mPublishedLodgingsCount = builder.mPublishedLodgingsCount;
        mPublishedHutsCount = builder.mPublishedHutsCount;
        mPublishedPoisCount = builder.mPublishedPoisCount;
    }

    /**
     * For example, a followersCount of 25 is written as "followersCount":25, while 0 produces no
     * key at all.
     */
    @JsonProperty("followersCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getFollowersCount() { return mFollowersCount; }

    @JsonProperty("followingCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getFollowingCount() { return mFollowingCount; }

    /**
     * Like every getter in this class, this returns the stored value unchanged. No counter is
     * derived from another, and the published counts are not summed here.
     */
    @JsonProperty("publishedToursCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPublishedToursCount() { return mPublishedToursCount; }

    @JsonProperty("publishedTracksCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPublishedTracksCount() { return mPublishedTracksCount; }

    @JsonProperty("publishedListsCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPublishedListsCount() { return mPublishedListsCount; }

    @JsonProperty("publishedCommentsCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPublishedCommentsCount() { return mPublishedCommentsCount; }

    @JsonProperty("publishedConditionsCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPublishedConditionsCount() { return mPublishedConditionsCount; }

    /**
     * Follows the same rule as the other counters: a value of 0 is left out, so anyone reading the
     * JSON must treat a missing key as 0.
     */
    @JsonProperty("activeAuthorsCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getActiveAuthorsCount() { return mActiveAuthorsCount; }

    @JsonProperty("publishedLodgingsCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPublishedLodgingsCount() { return mPublishedLodgingsCount; }

    @JsonProperty("publishedHutsCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPublishedHutsCount() { return mPublishedHutsCount; }

    @JsonProperty("publishedPoisCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getPublishedPoisCount() { return mPublishedPoisCount; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown keys, such as counters this class does not model, are skipped during reading instead
     * of making the whole object fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        /**
         * Each field starts at Java's int default of 0, and a counter not present in the JSON
         * keeps that value.
         */
        private int mFollowersCount;
        private int mFollowingCount;
        private int mPublishedToursCount;
        private int mPublishedTracksCount;
        private int mPublishedListsCount;
        private int mPublishedCommentsCount;
        private int mPublishedConditionsCount;
        private int mActiveAuthorsCount;
        private int mPublishedLodgingsCount;
        private int mPublishedHutsCount;
        private int mPublishedPoisCount;

        public Builder() { }

        /**
         * Copies all eleven counters. For example,
         * stats.newBuilder().followersCount(stats.getFollowersCount() + 1).build() yields a new
         * object with one more follower and the other ten counters unchanged.
         */
        public Builder(UserStats object) {
            mFollowersCount = object.mFollowersCount;
            mFollowingCount = object.mFollowingCount;
            mPublishedToursCount = object.mPublishedToursCount;
            mPublishedTracksCount = object.mPublishedTracksCount;
            mPublishedListsCount = object.mPublishedListsCount;
            mPublishedCommentsCount = object.mPublishedCommentsCount;
            mPublishedConditionsCount = object.mPublishedConditionsCount;
            mActiveAuthorsCount = object.mActiveAuthorsCount;
            mPublishedLodgingsCount = object.mPublishedLodgingsCount;
            mPublishedHutsCount = object.mPublishedHutsCount;
            mPublishedPoisCount = object.mPublishedPoisCount;
        }

        /**
         * Setters accept any int, negatives included, with no range check. Each returns this, so
         * calls can be chained before build().
         */
        @JsonProperty("followersCount")
        public Builder followersCount(int followersCount) { mFollowersCount = followersCount; return this; }

        @JsonProperty("followingCount")
        public Builder followingCount(int followingCount) { mFollowingCount = followingCount; return this; }

        @JsonProperty("publishedToursCount")
        public Builder publishedToursCount(int publishedToursCount) { mPublishedToursCount = publishedToursCount; return this; }

        @JsonProperty("publishedTracksCount")
        public Builder publishedTracksCount(int publishedTracksCount) { mPublishedTracksCount = publishedTracksCount; return this; }

        @JsonProperty("publishedListsCount")
        public Builder publishedListsCount(int publishedListsCount) { mPublishedListsCount = publishedListsCount; return this; }

        @JsonProperty("publishedCommentsCount")
        public Builder publishedCommentsCount(int publishedCommentsCount) { mPublishedCommentsCount = publishedCommentsCount; return this; }

        @JsonProperty("publishedConditionsCount")
        public Builder publishedConditionsCount(int publishedConditionsCount) { mPublishedConditionsCount = publishedConditionsCount; return this; }

        @JsonProperty("activeAuthorsCount")
        public Builder activeAuthorsCount(int activeAuthorsCount) { mActiveAuthorsCount = activeAuthorsCount; return this; }

        @JsonProperty("publishedLodgingsCount")
        public Builder publishedLodgingsCount(int publishedLodgingsCount) { mPublishedLodgingsCount = publishedLodgingsCount; return this; }

        @JsonProperty("publishedHutsCount")
        public Builder publishedHutsCount(int publishedHutsCount) { mPublishedHutsCount = publishedHutsCount; return this; }

        @JsonProperty("publishedPoisCount")
        public Builder publishedPoisCount(int publishedPoisCount) { mPublishedPoisCount = publishedPoisCount; return this; }

        /**
         * Creates a new immutable object on each call, so one builder can produce several
         * UserStats as its counters change between calls.
         */
        public UserStats build() { return new UserStats(this); }
    }
}
