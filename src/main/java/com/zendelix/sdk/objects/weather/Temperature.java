/*
 * Temperatures that Jackson reads straight into private fields, with unknown JSON fields skipped.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Temperatures in °C: lowest, highest and felt (wind chill).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Temperature
{
    @JsonProperty("low")
    private double mLow;
    @JsonProperty("high")
    private double mHigh;
    /**
     * Boxed, so a missing chill value is null. A missing low or high reads as 0.0 and cannot be
     * told apart from a real zero.
     */
    @JsonProperty("chill")
    private Double mChill;

    @JsonProperty("low")
    public double getLow()
    {
        return mLow;
    }

    @JsonProperty("high")
    public double getHigh()
    {
        return mHigh;
    }

    @JsonProperty("chill")
    public Double getChill()
    {
        return mChill;
    }
}
