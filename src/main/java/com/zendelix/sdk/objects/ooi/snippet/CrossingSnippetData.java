/*
 * Holds a single Crossing as OtherSnippetData, using its own plain builder instead of the generic
 * OoiBaseBuilder chain that the snippet classes use. Jackson reads it through the Builder, and the
 * class-level NON_NULL rule drops a null crossing on output.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.navigation.Crossing;

@JsonDeserialize(builder = CrossingSnippetData.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CrossingSnippetData extends OtherSnippetData {
    private final Crossing mCrossing;

    /**
     * Only the crossing is taken here; no builder is passed up to OtherSnippetData.
     */
    protected CrossingSnippetData(Builder builder) {
        mCrossing = builder.mCrossing;
    }

    @JsonProperty("crossing")
    public Crossing getCrossing() { return mCrossing; }

    @Override
    public Type getType() { return Type.LOCATION; }

    /**
     * newBuilder() gives a Builder prefilled with this crossing, while builder() gives an empty
     * one.
     */
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * ignoreUnknown lets extra JSON keys pass without failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Crossing mCrossing;

        public Builder() { }

        public Builder(CrossingSnippetData object) {
            mCrossing = object.mCrossing;
        }

        @JsonProperty("crossing")
        public Builder crossing(Crossing crossing) { mCrossing = crossing; return this; }

        public CrossingSnippetData build() { return new CrossingSnippetData(this); }
    }
}
