package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How strong a weather hazard (thunderstorm, wind) is expected to be.
 */
public enum Importance
{
    @JsonProperty("low")
    LOW,
    @JsonProperty("medium")
    MEDIUM,
    @JsonProperty("high")
    HIGH,
    @JsonProperty("extreme")
    EXTREME
}
