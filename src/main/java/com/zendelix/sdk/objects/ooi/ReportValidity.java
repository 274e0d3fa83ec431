/*
 * Holds three timestamps for a report, creation plus the start and end of validity, kept as the
 * raw strings found in JSON. Nothing here parses them or checks that validFrom comes before
 * validTo, so callers that compare them must parse them first. Instances come from the nested
 * Builder, either directly or through Jackson.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ReportValidity.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportValidity {
    /**
     * Each string stays null when its key is missing, and the class-level NON_NULL rule then drops
     * it from the output.
     */
    private final String mCreatedAt;
    private final String mValidFrom;
    private final String mValidTo;

    protected ReportValidity(Builder builder) {
        mCreatedAt = builder.mCreatedAt;
        mValidFrom = builder.mValidFrom;
        mValidTo = builder.mValidTo;
    }

    @JsonProperty("createdAt")
    public String getCreatedAt() { return mCreatedAt; }

    @JsonProperty("validFrom")
    public String getValidFrom() { return mValidFrom; }

    @JsonProperty("validTo")
    public String getValidTo() { return mValidTo; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mCreatedAt;
        private String mValidFrom;
        private String mValidTo;

        public Builder() { }

        /**
         * Copies all three values, so a new builder can change one edge of the window and build a
         * fresh instance.
         */
        public Builder(ReportValidity object) {
            mCreatedAt = object.mCreatedAt;
            mValidFrom = object.mValidFrom;
            mValidTo = object.mValidTo;
        }

        @JsonProperty("createdAt")
        public Builder createdAt(String createdAt) { mCreatedAt = createdAt; return this; }

        @JsonProperty("validFrom")
        public Builder validFrom(String validFrom) { mValidFrom = validFrom; return this; }

        @JsonProperty("validTo")
        public Builder validTo(String validTo) { mValidTo = validTo; return this; }

        public ReportValidity build() { return new ReportValidity(this); }
    }
}
