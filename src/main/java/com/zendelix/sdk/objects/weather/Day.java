/*
 * One day of a weather forecast: title, weekday, date, weekend flag, whole-day forecast and its
 * periods. Jackson reads it through the Builder. newBuilder copies an existing day into a fresh
 * Builder so a caller can change some values and build again, and getPeriods returns an empty list
 * in place of null.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

/**
 * The forecast of one day and of its periods.
 */
@JsonDeserialize(builder = Day.Builder.class)
public class Day
{
    private final String mTitle;
    private final String mWeekday;
    private final String mDate;
    /**
     * Primitive, so it is false when the JSON has no isWeekend field.
     */
    private final boolean mIsWeekend;
    private final Forecast mForecast;
    /**
     * May be null. Read it through getPeriods(), which replaces null with an empty list.
     */
    private final List<Period> mPeriods;

    private Day(Builder builder)
    {
        mTitle = builder.mTitle;
        mWeekday = builder.mWeekday;
        mDate = builder.mDate;
        mIsWeekend = builder.mIsWeekend;
        mForecast = builder.mForecast;
        mPeriods = builder.mPeriods;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("weekday")
    public String getWeekday()
    {
        return mWeekday;
    }

    @JsonProperty("date")
    public String getDate()
    {
        return mDate;
    }

    @JsonProperty("isWeekend")
    public boolean isWeekend()
    {
        return mIsWeekend;
    }

    @JsonProperty("forecast")
    public Forecast getForecast()
    {
        return mForecast;
    }

    @JsonProperty("periods")
    public List<Period> getPeriods()
    {
        // An absent list comes back empty, so callers can loop over it without a null check.
        return mPeriods != null ? mPeriods : Collections.<Period>emptyList();
    }

    /**
     * Copies field by field. The forecast and the period list are shared with this day, not
     * copied, so changing that list affects both days. A null list stays null in the builder.
     */
    public Builder newBuilder()
    {
        Builder builder = new Builder();
        builder.mTitle = mTitle;
        builder.mWeekday = mWeekday;
        builder.mDate = mDate;
        builder.mIsWeekend = mIsWeekend;
        builder.mForecast = mForecast;
        builder.mPeriods = mPeriods;
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mTitle;
        private String mWeekday;
        private String mDate;
        private boolean mIsWeekend;
        private Forecast mForecast;
        private List<Period> mPeriods;

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }

        @JsonProperty("weekday")
        public Builder weekday(String weekday)
        {
            mWeekday = weekday;
            return this;
        }

        @JsonProperty("date")
        public Builder date(String date)
        {
            mDate = date;
            return this;
        }

        @JsonProperty("isWeekend")
        public Builder isWeekend(boolean isWeekend)
        {
            mIsWeekend = isWeekend;
            return this;
        }

        @JsonProperty("forecast")
        public Builder forecast(Forecast forecast)
        {
            mForecast = forecast;
            return this;
        }

        @JsonProperty("periods")
        public Builder periods(List<Period> periods)
        {
            mPeriods = periods;
            return this;
        }

        /**
         * Each call builds a new Day from the current values, so the builder can be reused. Values
         * never set stay null, or false for the weekend flag.
         */
        public Day build()
        {
            return new Day(this);
        }
    }
}
