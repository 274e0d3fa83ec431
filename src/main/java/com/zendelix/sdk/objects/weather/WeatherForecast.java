/*
 * The top level of a weather answer. Jackson writes the point, the icon base URL, the current
 * forecast and the list of days into private fields, and unknown fields are skipped.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.Collections;
import java.util.List;

/**
 * The weather forecast for a point: now and for the next days.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeatherForecast
{
    @JsonProperty("point")
    private ApiLocation mPoint;
    @JsonProperty("iconBaseUrl")
    private String mIconBaseUrl;
    @JsonProperty("current")
    private Forecast mCurrent;
    @JsonProperty("days")
    private List<Day> mDays;

    @JsonProperty("point")
    public ApiLocation getPoint()
    {
        return mPoint;
    }

    @JsonProperty("iconBaseUrl")
    public String getIconBaseUrl()
    {
        return mIconBaseUrl;
    }

    @JsonProperty("current")
    public Forecast getCurrent()
    {
        return mCurrent;
    }

    @JsonProperty("days")
    public List<Day> getDays()
    {
        // An absent days list comes back empty rather than null, so callers can loop over it
        // directly.
        return mDays != null ? mDays : Collections.<Day>emptyList();
    }
}
