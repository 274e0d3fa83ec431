/*
 * Holds the targets of a challenge (distance, elevation gain, time, track and POI counts, and the
 * POIs to collect) as an immutable value. Jackson reads it through the nested Builder and writes
 * it through the annotated getters. Values flow from JSON into the Builder setters, then through
 * build() into the protected constructor. newBuilder() reverses that for edits by copying every
 * field back into a fresh Builder. Numeric targets use wrapper types, so an unset target stays
 * null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = ChallengeGoal.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChallengeGoal {
    /**
     * Wrapper types let an absent target read back as null rather than 0. Every numeric getter
     * below is also NON_DEFAULT, so both null and 0.0 are left out of the JSON. For example, a
     * goal built with distance(0.0), written and read again, yields getDistance() == null.
     */
    private final Double mDistance;
    private final Double mElevationGain;
    private final Long mTime;
    private final Integer mTrackCount;
    private final Integer mPoiCount;
    /**
     * Holds the list reference handed to the builder, not a copy, so later changes to that list
     * show through this object.
     */
    private final List<OoiSnippet> mCollectingPois;

    protected ChallengeGoal(Builder builder) {
        mDistance = builder.mDistance;
        mElevationGain = builder.mElevationGain;
        mTime = builder.mTime;
        mTrackCount = builder.mTrackCount;
        mPoiCount = builder.mPoiCount;
        mCollectingPois = builder.mCollectingPois;
    }

    @JsonProperty("distance")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getDistance() { return mDistance; }

    @JsonProperty("elevationGain")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Double getElevationGain() { return mElevationGain; }

    @JsonProperty("time")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Long getTime() { return mTime; }

    @JsonProperty("trackCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Integer getTrackCount() { return mTrackCount; }

    @JsonProperty("poiCount")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public Integer getPoiCount() { return mPoiCount; }

    /**
     * Never returns null: a missing list becomes an empty one, and NON_EMPTY then omits it, so
     * null and an empty list serialize the same way.
     */
    @JsonProperty("collectingPois")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<OoiSnippet> getCollectingPois() { return mCollectingPois != null ? mCollectingPois : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON fields are skipped instead of failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Double mDistance;
        private Double mElevationGain;
        private Long mTime;
        private Integer mTrackCount;
        private Integer mPoiCount;
        private List<OoiSnippet> mCollectingPois;

        public Builder() { }

        public Builder(ChallengeGoal object) {
            mDistance = object.mDistance;
            mElevationGain = object.mElevationGain;
            mTime = object.mTime;
            mTrackCount = object.mTrackCount;
            mPoiCount = object.mPoiCount;
            mCollectingPois = object.mCollectingPois;
        }

        @JsonProperty("distance")
        public Builder distance(Double distance) { mDistance = distance; return this; }

        @JsonProperty("elevationGain")
        public Builder elevationGain(Double elevationGain) { mElevationGain = elevationGain; return this; }

        @JsonProperty("time")
        public Builder time(Long time) { mTime = time; return this; }

        @JsonProperty("trackCount")
        public Builder trackCount(Integer trackCount) { mTrackCount = trackCount; return this; }

        @JsonProperty("poiCount")
        public Builder poiCount(Integer poiCount) { mPoiCount = poiCount; return this; }

        @JsonProperty("collectingPois")
        public Builder collectingPois(List<OoiSnippet> collectingPois) { mCollectingPois = collectingPois; return this; }

        public ChallengeGoal build() { return new ChallengeGoal(this); }
    }
}
