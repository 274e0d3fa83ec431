/*
 * Holds one alternative route suggestion as an immutable value that is only created through its
 * Builder, both by Jackson (through the class-level builder annotation) and by code. Jackson feeds
 * the "routeId" and "explanation" fields into the builder setters, skips unknown fields, then
 * calls build(); newBuilder() lets a caller derive a changed copy.
 */
package com.zendelix.sdk.objects.occupancy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A less busy tour suggested instead of a crowded one, with the reason.
 */
@JsonDeserialize(builder = OccupancyAlternative.Builder.class)
public class OccupancyAlternative
{
    private final String mRouteId;
    private final String mExplanation;

    /**
     * Private, so build() is the only way to get an instance; it takes whatever the builder holds,
     * nulls included.
     */
    private OccupancyAlternative(Builder builder)
    {
        mRouteId = builder.mRouteId;
        mExplanation = builder.mExplanation;
    }

    @JsonProperty("routeId")
    public String getRouteId()
    {
        return mRouteId;
    }

    @JsonProperty("explanation")
    public String getExplanation()
    {
        return mExplanation;
    }

    /**
     * Starts a fresh builder preloaded with both values, so setting one field and calling build()
     * yields a new object while this one stays unchanged.
     */
    public Builder newBuilder()
    {
        Builder builder = new Builder();
        builder.mRouteId = mRouteId;
        builder.mExplanation = mExplanation;
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mRouteId;
        private String mExplanation;

        @JsonProperty("routeId")
        public Builder routeId(String routeId)
        {
            mRouteId = routeId;
            return this;
        }

        @JsonProperty("explanation")
        public Builder explanation(String explanation)
        {
            mExplanation = explanation;
            return this;
        }

        public OccupancyAlternative build()
        {
            return new OccupancyAlternative(this);
        }
    }
}
