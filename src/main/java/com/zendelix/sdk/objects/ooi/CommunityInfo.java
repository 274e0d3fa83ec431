/*
 * Immutable set of community statistics: an average rating plus counts of ratings, conditions,
 * comments, stars and images. Jackson reads it through the nested Builder, and newBuilder() copies
 * all six fields into a new Builder for edits. Every value is a primitive paired with a
 * NON_DEFAULT getter, so zeros are never written and missing fields read back as zero.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** Counts and rating of the community's reactions to an object. */
@JsonDeserialize(builder = CommunityInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommunityInfo {
    /**
     * No range is enforced; the rating is stored exactly as received, and an object with no
     * ratings has 0.0 here rather than a separate no-rating marker.
     */
    private final double mRating;
    private final int mRatingCount;
    private final int mConditionCount;
    private final int mCommentCount;
    private final int mStarredCount;
    private final int mImageCount;

    protected CommunityInfo(Builder builder) {
        mRating = builder.mRating;
        mRatingCount = builder.mRatingCount;
        mConditionCount = builder.mConditionCount;
        mCommentCount = builder.mCommentCount;
        mStarredCount = builder.mStarredCount;
        mImageCount = builder.mImageCount;
    }

    /**
     * Worked case: builder().ratingCount(4).build() serializes to {"ratingCount":4} only, because
     * every other getter returns 0 and NON_DEFAULT drops it. Reading that JSON back restores the
     * same six values.
     */
    @JsonProperty("rating")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getRating() { return mRating; }

    @JsonProperty("ratingCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getRatingCount() { return mRatingCount; }

    @JsonProperty("conditionCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getConditionCount() { return mConditionCount; }

    @JsonProperty("commentCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getCommentCount() { return mCommentCount; }

    @JsonProperty("starredCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getStarredCount() { return mStarredCount; }

    @JsonProperty("imageCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getImageCount() { return mImageCount; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON fields are skipped, and each setter simply overwrites its field, so with
     * Jackson's default settings a repeated key ends with its last value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private double mRating;
        private int mRatingCount;
        private int mConditionCount;
        private int mCommentCount;
        private int mStarredCount;
        private int mImageCount;

        public Builder() { }

        public Builder(CommunityInfo object) {
            mRating = object.mRating;
            mRatingCount = object.mRatingCount;
            mConditionCount = object.mConditionCount;
            mCommentCount = object.mCommentCount;
            mStarredCount = object.mStarredCount;
            mImageCount = object.mImageCount;
        }

        @JsonProperty("rating")
        public Builder rating(double rating) { mRating = rating; return this; }

        @JsonProperty("ratingCount")
        public Builder ratingCount(int ratingCount) { mRatingCount = ratingCount; return this; }

        @JsonProperty("conditionCount")
        public Builder conditionCount(int conditionCount) { mConditionCount = conditionCount; return this; }

        @JsonProperty("commentCount")
        public Builder commentCount(int commentCount) { mCommentCount = commentCount; return this; }

        @JsonProperty("starredCount")
        public Builder starredCount(int starredCount) { mStarredCount = starredCount; return this; }

        @JsonProperty("imageCount")
        public Builder imageCount(int imageCount) { mImageCount = imageCount; return this; }

        public CommunityInfo build() { return new CommunityInfo(this); }
    }
}
