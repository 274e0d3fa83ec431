/*
 * Stores five star-count buckets as an immutable object that Jackson builds through the nested
 * Builder. Any key missing from the JSON leaves its count at 0.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * How many of an item's reviews gave one, two, three, four and five stars.
 */
@JsonDeserialize(builder = RatingDetails.Builder.class)
public class RatingDetails {
    /**
     * Any int is accepted, including negative values. Nothing here checks or totals the counts.
     */
    private final int mOneStar;
    private final int mTwoStar;
    private final int mThreeStar;
    private final int mFourStar;
    private final int mFiveStar;

    protected RatingDetails(Builder builder) {
        mOneStar = builder.mOneStar;
        mTwoStar = builder.mTwoStar;
        mThreeStar = builder.mThreeStar;
        mFourStar = builder.mFourStar;
        mFiveStar = builder.mFiveStar;
    }

    @JsonProperty("oneStar")
    public int getOneStar() { return mOneStar; }

    @JsonProperty("twoStar")
    public int getTwoStar() { return mTwoStar; }

    @JsonProperty("threeStar")
    public int getThreeStar() { return mThreeStar; }

    @JsonProperty("fourStar")
    public int getFourStar() { return mFourStar; }

    @JsonProperty("fiveStar")
    public int getFiveStar() { return mFiveStar; }

    /**
     * Unlike the other builder-based types here, this class has no newBuilder() and its Builder
     * has no copy constructor. Changing one count therefore means setting all five again on a new
     * builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
        private int mOneStar;
        private int mTwoStar;
        private int mThreeStar;
        private int mFourStar;
        private int mFiveStar;

        @JsonProperty("oneStar")
        public Builder oneStar(int count) { mOneStar = count; return this; }

        @JsonProperty("twoStar")
        public Builder twoStar(int count) { mTwoStar = count; return this; }

        @JsonProperty("threeStar")
        public Builder threeStar(int count) { mThreeStar = count; return this; }

        @JsonProperty("fourStar")
        public Builder fourStar(int count) { mFourStar = count; return this; }

        @JsonProperty("fiveStar")
        public Builder fiveStar(int count) { mFiveStar = count; return this; }

        /**
         * Copies the five counts as they stand. For example, builder().fiveStar(3).build() returns
         * 3 from getFiveStar() and 0 from the other four getters.
         */
        public RatingDetails build() {
            return new RatingDetails(this);
        }
    }
}
