/*
 * Holds a category's routing settings, meant to be read from JSON. Jackson builds it through the
 * nested Builder: it calls each annotated setter for a matching JSON property and then build(). A
 * built Routing has no setters, and a property missing from the JSON leaves its field null. The
 * getters carry the same JSON names, so writing an instance back out produces the same property
 * names.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine;

/**
 * The routing settings of a category: profile, engine, speed and gradient/velocity function.
 */
@JsonDeserialize(builder = Routing.Builder.class)
public class Routing
{
    private final String mCategoryName;
    private final String mRoutingProfile;
    private final RoutingEngine mRoutingEngine;
    private final RoutingSpeed mSpeed;
    private final String mGvFunction;

    /**
     * Copies the builder's fields once; setter calls on the same builder after build() do not
     * reach an instance that was already built.
     */
    private Routing(Builder builder)
    {
        mCategoryName = builder.mCategoryName;
        mRoutingProfile = builder.mRoutingProfile;
        mRoutingEngine = builder.mRoutingEngine;
        mSpeed = builder.mSpeed;
        mGvFunction = builder.mGvFunction;
    }

    @JsonProperty("categoryName")
    public String getCategoryName()
    {
        return mCategoryName;
    }

    @JsonProperty("routingProfile")
    public String getRoutingProfile()
    {
        return mRoutingProfile;
    }

    @JsonProperty("routingEngine")
    public RoutingEngine getRoutingEngine()
    {
        return mRoutingEngine;
    }

    @JsonProperty("speed")
    public RoutingSpeed getSpeed()
    {
        return mSpeed;
    }

    @JsonProperty("gvFunction")
    public String getGvFunction()
    {
        return mGvFunction;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mCategoryName;
        private String mRoutingProfile;
        private RoutingEngine mRoutingEngine;
        private RoutingSpeed mSpeed;
        private String mGvFunction;

        @JsonProperty("categoryName")
        public Builder categoryName(String categoryName)
        {
            mCategoryName = categoryName;
            return this;
        }

        @JsonProperty("routingProfile")
        public Builder routingProfile(String routingProfile)
        {
            mRoutingProfile = routingProfile;
            return this;
        }

        @JsonProperty("routingEngine")
        public Builder routingEngine(RoutingEngine routingEngine)
        {
            mRoutingEngine = routingEngine;
            return this;
        }

        @JsonProperty("speed")
        public Builder speed(RoutingSpeed speed)
        {
            mSpeed = speed;
            return this;
        }

        @JsonProperty("gvFunction")
        public Builder gvFunction(String gvFunction)
        {
            mGvFunction = gvFunction;
            return this;
        }

        /**
         * Any setter that was never called leaves its value null in the result, because nothing
         * here checks for required values.
         */
        public Routing build()
        {
            return new Routing(this);
        }
    }
}
