/*
 * Immutable JSON value holding two lists of LegendEntry, elements and legend, which Jackson reads
 * through the Builder. Each getter turns a missing list into an empty one. NON_EMPTY on each
 * getter drops both null and empty lists from the output. The Builder copy constructor takes over
 * the same list references rather than copying their contents.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = WayTypeInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WayTypeInfo {
    private final List<LegendEntry> mElements;
    private final List<LegendEntry> mLegend;

    protected WayTypeInfo(Builder builder) {
        mElements = builder.mElements;
        mLegend = builder.mLegend;
    }

    @JsonProperty("elements")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<LegendEntry> getElements() { return mElements != null ? mElements : Collections.emptyList(); }

    @JsonProperty("legend")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<LegendEntry> getLegend() { return mLegend != null ? mLegend : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private List<LegendEntry> mElements;
        private List<LegendEntry> mLegend;

        public Builder() { }

        public Builder(WayTypeInfo object) {
            // Reference assignment, so the builder and the source object share one list until a
            // setter replaces it.
            mElements = object.mElements;
            mLegend = object.mLegend;
        }

        @JsonProperty("elements")
        public Builder elements(List<LegendEntry> elements) { mElements = elements; return this; }

        @JsonProperty("legend")
        public Builder legend(List<LegendEntry> legend) { mLegend = legend; return this; }

        public WayTypeInfo build() { return new WayTypeInfo(this); }
    }
}
