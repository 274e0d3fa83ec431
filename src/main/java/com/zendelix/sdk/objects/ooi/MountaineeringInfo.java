/*
 * Describes the climbing details of a route and is immutable once built: rope length, long
 * extenders, first-ascent text, a list of protection kinds, wall height, and the length and
 * duration of the climb and the descent. Jackson builds it from JSON through the nested Builder
 * and writes it back through the annotated getters, leaving out nulls, empty lists and zero
 * values. The protection list is never exposed as null, because getProtectionInfo() substitutes an
 * empty list. hasProtectionInfo() relies on that to test membership without a null check.
 * newBuilder() copies all nine fields into a new Builder for making modified copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = MountaineeringInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MountaineeringInfo {
    /**
     * Boxed, so an absent value is null. The other measures are primitive ints, where an absent
     * value is 0.
     */
    private final Integer mRopeLength;
    private final Integer mLongExtender;
    private final String mFirstAscent;
    private final List<ProtectionInfo> mProtectionInfo;
    private final int mWallHeight;
    private final int mClimbingLengthMeter;
    private final int mClimbingLengthDuration;
    private final int mDescentMeter;
    private final int mDescentDuration;

    protected MountaineeringInfo(Builder builder) {
        mRopeLength = builder.mRopeLength;
        mLongExtender = builder.mLongExtender;
        mFirstAscent = builder.mFirstAscent;
        // Stores the caller's list reference as it is. If a list passed to the builder is later
        // changed elsewhere, the change shows up here too.
        mProtectionInfo = builder.mProtectionInfo;
        mWallHeight = builder.mWallHeight;
        mClimbingLengthMeter = builder.mClimbingLengthMeter;
        mClimbingLengthDuration = builder.mClimbingLengthDuration;
        mDescentMeter = builder.mDescentMeter;
        mDescentDuration = builder.mDescentDuration;
    }

    /**
     * NON_DEFAULT drops both null and 0 for these boxed values. For example, ropeLength(0) is
     * written exactly like an unset rope length.
     */
    @JsonProperty("ropeLength")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Integer getRopeLength() { return mRopeLength; }

    @JsonProperty("longExtender")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Integer getLongExtender() { return mLongExtender; }

    @JsonProperty("firstAscent")
    public String getFirstAscent() { return mFirstAscent; }

    /**
     * The getter turns null into an empty list, so NON_EMPTY is what keeps a missing list out of
     * the JSON. A list that really is empty is left out as well.
     */
    @JsonProperty("protectionInfo")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ProtectionInfo> getProtectionInfo() { return mProtectionInfo != null ? mProtectionInfo : Collections.emptyList(); }

    @JsonProperty("wallHeight")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getWallHeight() { return mWallHeight; }

    @JsonProperty("climbingLengthMeter")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getClimbingLengthMeter() { return mClimbingLengthMeter; }

    @JsonProperty("climbingLengthDuration")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getClimbingLengthDuration() { return mClimbingLengthDuration; }

    @JsonProperty("descentMeter")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getDescentMeter() { return mDescentMeter; }

    @JsonProperty("descentDuration")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getDescentDuration() { return mDescentDuration; }

    /**
     * Uses the list's equals-based contains. With no list set, it searches the empty fallback and
     * returns false. For example, hasProtectionInfo(BELAY_STATION_NORMAL_BOLT) is false on a plain
     * builder().build().
     */
    public boolean hasProtectionInfo(ProtectionInfo info) { return getProtectionInfo().contains(info); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Integer mRopeLength;
        private Integer mLongExtender;
        private String mFirstAscent;
        private List<ProtectionInfo> mProtectionInfo;
        private int mWallHeight;
        private int mClimbingLengthMeter;
        private int mClimbingLengthDuration;
        private int mDescentMeter;
        private int mDescentDuration;

        public Builder() { }

        public Builder(MountaineeringInfo object) {
            mRopeLength = object.mRopeLength;
            mLongExtender = object.mLongExtender;
            mFirstAscent = object.mFirstAscent;
            // Copies only the list reference, so the new builder and the source object share one
            // list instance.
            mProtectionInfo = object.mProtectionInfo;
            mWallHeight = object.mWallHeight;
            mClimbingLengthMeter = object.mClimbingLengthMeter;
            mClimbingLengthDuration = object.mClimbingLengthDuration;
            mDescentMeter = object.mDescentMeter;
            mDescentDuration = object.mDescentDuration;
        }

        @JsonProperty("ropeLength")
        public Builder ropeLength(Integer ropeLength) { mRopeLength = ropeLength; return this; }

        @JsonProperty("longExtender")
        public Builder longExtender(Integer longExtender) { mLongExtender = longExtender; return this; }

        @JsonProperty("firstAscent")
        public Builder firstAscent(String firstAscent) { mFirstAscent = firstAscent; return this; }

        /**
         * Accepts null, which getProtectionInfo() later reports as an empty list.
         */
        @JsonProperty("protectionInfo")
        public Builder protectionInfo(List<ProtectionInfo> protectionInfo) { mProtectionInfo = protectionInfo; return this; }

        @JsonProperty("wallHeight")
        public Builder wallHeight(int wallHeight) { mWallHeight = wallHeight; return this; }

        @JsonProperty("climbingLengthMeter")
        public Builder climbingLengthMeter(int climbingLengthMeter) { mClimbingLengthMeter = climbingLengthMeter; return this; }

        @JsonProperty("climbingLengthDuration")
        public Builder climbingLengthDuration(int climbingLengthDuration) { mClimbingLengthDuration = climbingLengthDuration; return this; }

        @JsonProperty("descentMeter")
        public Builder descentMeter(int descentMeter) { mDescentMeter = descentMeter; return this; }

        @JsonProperty("descentDuration")
        public Builder descentDuration(int descentDuration) { mDescentDuration = descentDuration; return this; }

        public MountaineeringInfo build() { return new MountaineeringInfo(this); }
    }
}
