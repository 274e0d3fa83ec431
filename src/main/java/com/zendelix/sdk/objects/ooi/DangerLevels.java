/*
 * Holds the top and bottom levels of a danger together with an optional altitude, read from JSON
 * through the nested Builder. The two levels are primitive ints and so read as 0 when missing,
 * while altitude is an Integer that stays null when absent.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = DangerLevels.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DangerLevels {
    private final int mTop;
    private final int mBottom;
    /**
     * Boxed so that a missing altitude (null) can be told apart from an altitude of 0 while the
     * object is in memory.
     */
    private final Integer mAltitude;

    protected DangerLevels(Builder builder) {
        mTop = builder.mTop;
        mBottom = builder.mBottom;
        mAltitude = builder.mAltitude;
    }

    @JsonProperty("top")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getTop() { return mTop; }

    @JsonProperty("bottom")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getBottom() { return mBottom; }

    /**
     * NON_DEFAULT on a property leaves out both null and 0, so an altitude of 0 is not written and
     * comes back as null after a write-then-read round trip.
     */
    @JsonProperty("altitude")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Integer getAltitude() { return mAltitude; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private int mTop;
        private int mBottom;
        private Integer mAltitude;

        public Builder() { }

        public Builder(DangerLevels object) {
            mTop = object.mTop;
            mBottom = object.mBottom;
            mAltitude = object.mAltitude;
        }

        @JsonProperty("top")
        public Builder top(int top) { mTop = top; return this; }

        @JsonProperty("bottom")
        public Builder bottom(int bottom) { mBottom = bottom; return this; }

        @JsonProperty("altitude")
        public Builder altitude(Integer altitude) { mAltitude = altitude; return this; }

        public DangerLevels build() { return new DangerLevels(this); }
    }
}
