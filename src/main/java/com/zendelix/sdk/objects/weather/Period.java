/*
 * A titled part of a day with begin and end strings and its own forecast. Jackson builds it
 * through the Builder. newBuilder starts a Builder from an existing period so some values can be
 * changed before a new one is built.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A part of a day (e.g. morning) and its forecast.
 */
@JsonDeserialize(builder = Period.Builder.class)
public class Period
{
    private final String mTitle;
    /**
     * Begin and end are the raw strings from the JSON. Nothing here parses them or checks that
     * begin comes before end.
     */
    private final String mBegin;
    private final String mEnd;
    private final Forecast mForecast;

    private Period(Builder builder)
    {
        mTitle = builder.mTitle;
        mBegin = builder.mBegin;
        mEnd = builder.mEnd;
        mForecast = builder.mForecast;
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return mTitle;
    }

    @JsonProperty("begin")
    public String getBegin()
    {
        return mBegin;
    }

    @JsonProperty("end")
    public String getEnd()
    {
        return mEnd;
    }

    @JsonProperty("forecast")
    public Forecast getForecast()
    {
        return mForecast;
    }

    /**
     * Copies each field. The Forecast object is shared with the new period, not copied.
     */
    public Builder newBuilder()
    {
        Builder builder = new Builder();
        builder.mTitle = mTitle;
        builder.mBegin = mBegin;
        builder.mEnd = mEnd;
        builder.mForecast = mForecast;
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Unknown JSON fields are skipped. Each annotated setter takes the JSON field with the same
     * name and returns the builder for chaining.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mTitle;
        private String mBegin;
        private String mEnd;
        private Forecast mForecast;

        @JsonProperty("title")
        public Builder title(String title)
        {
            mTitle = title;
            return this;
        }

        @JsonProperty("begin")
        public Builder begin(String begin)
        {
            mBegin = begin;
            return this;
        }

        @JsonProperty("end")
        public Builder end(String end)
        {
            mEnd = end;
            return this;
        }

        @JsonProperty("forecast")
        public Builder forecast(Forecast forecast)
        {
            mForecast = forecast;
            return this;
        }

        /**
         * Fields never set stay null, because build() checks none of them.
         */
        public Period build()
        {
            return new Period(this);
        }
    }
}
