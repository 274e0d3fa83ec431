/*
 * Read-only JSON model of a titled entry with a distance and a point given as an ApiLocation.
 * Jackson fills the nested Builder and calls build(), whose protected constructor copies the three
 * values, and a null title or point is left out when written.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

@JsonDeserialize(builder = SyvaVan.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyvaVan {
    private final String mTitle;
    private final double mDistance;
    private final ApiLocation mPoint;

    protected SyvaVan(Builder builder) {
        mTitle = builder.mTitle;
        mDistance = builder.mDistance;
        mPoint = builder.mPoint;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    /**
     * NON_DEFAULT leaves out a distance of 0.0, and a missing distance key reads back as 0.0, so a
     * real zero distance never appears in the output.
     */
    @JsonProperty("distance")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public double getDistance() { return mDistance; }

    @JsonProperty("point")
    public ApiLocation getPoint() { return mPoint; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON keys are skipped instead of failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private double mDistance;
        private ApiLocation mPoint;

        public Builder() { }

        /**
         * The point object is shared with the source instance, not copied.
         */
        public Builder(SyvaVan object) {
            mTitle = object.mTitle;
            mDistance = object.mDistance;
            mPoint = object.mPoint;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("distance")
        public Builder distance(double distance) { mDistance = distance; return this; }

        @JsonProperty("point")
        public Builder point(ApiLocation point) { mPoint = point; return this; }

        public SyvaVan build() { return new SyvaVan(this); }
    }
}
