/*
 * Describes how a path or segment was routed, and is written to and read from JSON through the
 * Builder, whose annotated setters match the getters' property names. Within the shown code,
 * TourPath.summarize reads only the speed, using it to turn a segment's measured length into
 * minutes when the segment carries no recorded statistics.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * How a path or segment was routed: engine, mode, routing category and speed (km/h).
 */
@JsonDeserialize(builder = Routing.Builder.class)
public class Routing
{
    private final RoutingEngine mEngine;
    private final String mMode;
    private final String mCategoryName;
    /**
     * Null means no speed is known, and summarize also ignores zero or negative speeds. Example:
     * 6000 m at 4.0 km/h gives 6000 / 1000 / 4.0 * 60 = 90 minutes.
     */
    private final Double mSpeed;

    private Routing(Builder builder)
    {
        mEngine = builder.mEngine;
        mMode = builder.mMode;
        mCategoryName = builder.mCategoryName;
        mSpeed = builder.mSpeed;
    }

    @JsonProperty("engine")
    public RoutingEngine getEngine()
    {
        return mEngine;
    }

    @JsonProperty("mode")
    public String getMode()
    {
        return mMode;
    }

    @JsonProperty("categoryName")
    public String getCategoryName()
    {
        return mCategoryName;
    }

    @JsonProperty("speed")
    public Double getSpeed()
    {
        return mSpeed;
    }

    public Builder newBuilder()
    {
        // Copies every field directly, so a builder started here and built unchanged gives a
        // Routing with the same values.
        Builder builder = new Builder();
        builder.mEngine = mEngine;
        builder.mMode = mMode;
        builder.mCategoryName = mCategoryName;
        builder.mSpeed = mSpeed;
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Extra JSON keys are skipped instead of making the read fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private RoutingEngine mEngine;
        private String mMode;
        private String mCategoryName;
        private Double mSpeed;

        @JsonProperty("engine")
        public Builder engine(RoutingEngine engine)
        {
            mEngine = engine;
            return this;
        }

        @JsonProperty("mode")
        public Builder mode(String mode)
        {
            mMode = mode;
            return this;
        }

        @JsonProperty("categoryName")
        public Builder categoryName(String categoryName)
        {
            mCategoryName = categoryName;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(Double speed)
        {
            mSpeed = speed;
            return this;
        }

        public Routing build()
        {
            return new Routing(this);
        }
    }
}
