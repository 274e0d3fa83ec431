/*
 * Describes the "segmentPoint" payload: a segment id, the segment's input type, a tolerance and an
 * exists flag. It is immutable once built. Jackson reads it through Builder, skipping unknown
 * properties. When writing, it leaves out null references and, for the two primitives, their
 * default values.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;

@JsonDeserialize(builder = SegmentPointSnippetData.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SegmentPointSnippetData extends OtherSnippetData {
    private final String mSegmentId;
    private final InputType mSegmentInputType;
    private final double mTolerance;
    private final boolean mExists;

    protected SegmentPointSnippetData(Builder builder) {
        mSegmentId = builder.mSegmentId;
        mSegmentInputType = builder.mSegmentInputType;
        mTolerance = builder.mTolerance;
        mExists = builder.mExists;
    }

    @JsonProperty("segmentId")
    public String getSegmentId() { return mSegmentId; }

    @JsonProperty("segmentInputType")
    public InputType getSegmentInputType() { return mSegmentInputType; }

    /**
     * Omitted when 0.0, so a tolerance of 0.0 and a missing one both read back as 0.0.
     */
    @JsonProperty("tolerance")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getTolerance() { return mTolerance; }

    /**
     * Omitted when false; JSON without "exists" builds an instance with false, the same as one
     * written with false.
     */
    @JsonProperty("exists")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isExists() { return mExists; }

    /**
     * Always SEGMENT_POINT, whose raw value equals the "segmentPoint" name under which this class
     * is listed for Jackson.
     */
    @Override
    public Type getType() { return Type.SEGMENT_POINT; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mSegmentId;
        private InputType mSegmentInputType;
        private double mTolerance;
        private boolean mExists;

        public Builder() { }

        /**
         * Starting point for newBuilder: all four fields are carried over, so only the setters
         * called afterwards change the built copy.
         */
        public Builder(SegmentPointSnippetData object) {
            mSegmentId = object.mSegmentId;
            mSegmentInputType = object.mSegmentInputType;
            mTolerance = object.mTolerance;
            mExists = object.mExists;
        }

        @JsonProperty("segmentId")
        public Builder segmentId(String segmentId) { mSegmentId = segmentId; return this; }

        @JsonProperty("segmentInputType")
        public Builder segmentInputType(InputType segmentInputType) { mSegmentInputType = segmentInputType; return this; }

        @JsonProperty("tolerance")
        public Builder tolerance(double tolerance) { mTolerance = tolerance; return this; }

        @JsonProperty("exists")
        public Builder exists(boolean exists) { mExists = exists; return this; }

        public SegmentPointSnippetData build() { return new SegmentPointSnippetData(this); }
    }
}
