/*
 * Wraps a single Metrics value so it can be read from and written to JSON under the key metrics.
 * Deserialization goes through the nested Builder, and a null value is left out on output.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = TourClientEdit.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TourClientEdit {
    private final Metrics mMetrics;

    protected TourClientEdit(Builder builder) {
        mMetrics = builder.mMetrics;
    }

    @JsonProperty("metrics")
    public Metrics getMetrics() { return mMetrics; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Metrics mMetrics;

        public Builder() { }

        /**
         * Used by newBuilder(). It takes over the same Metrics reference rather than a copy, so
         * the new object and this one share that instance.
         */
        public Builder(TourClientEdit object) {
            mMetrics = object.mMetrics;
        }

        @JsonProperty("metrics")
        public Builder metrics(Metrics metrics) { mMetrics = metrics; return this; }

        public TourClientEdit build() { return new TourClientEdit(this); }
    }
}
