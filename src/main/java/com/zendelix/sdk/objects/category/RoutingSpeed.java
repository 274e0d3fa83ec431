package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The default speed of a routing category, in km/h.
 */
public class RoutingSpeed
{
    /** Walking speed on flat ground, as the default gradient/velocity function gives it. */
    public static final RoutingSpeed DEFAULT = new RoutingSpeed(4.2);

    private final Double mDefault;

    @JsonCreator
    public RoutingSpeed(@JsonProperty("default") Double defaultSpeed)
    {
        mDefault = defaultSpeed;
    }

    @JsonProperty("default")
    public Double getDefault()
    {
        return mDefault;
    }
}
