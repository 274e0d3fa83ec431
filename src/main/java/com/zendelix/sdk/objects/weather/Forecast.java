/*
 * Weather for one time span, read from JSON. Jackson fills the private fields directly, and each
 * nested class groups related values and is read the same way, with unknown fields skipped at
 * every level. Values the JSON leaves out stay null for object and boxed fields and zero for
 * primitive ones, so a missing rain amount reads the same as no rain.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.Exposition;

/**
 * The weather expected for a time span: icon, temperature, precipitation, sun, wind, clouds and
 * sunrise/sunset.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Forecast
{
    @JsonProperty("icon")
    private Icon mIcon;
    @JsonProperty("temperature")
    private Temperature mTemperature;
    @JsonProperty("precipitation")
    private Precipitation mPrecipitation;
    /**
     * The hours of sunshine and the thunderstorm risk arrive under the JSON field "main".
     */
    @JsonProperty("main")
    private Main mMain;
    @JsonProperty("wind")
    private Wind mWind;
    @JsonProperty("clouds")
    private Clouds mClouds;
    @JsonProperty("astronomy")
    private Astronomy mAstronomy;

    @JsonProperty("icon")
    public Icon getIcon()
    {
        return mIcon;
    }

    @JsonProperty("temperature")
    public Temperature getTemperature()
    {
        return mTemperature;
    }

    @JsonProperty("precipitation")
    public Precipitation getPrecipitation()
    {
        return mPrecipitation;
    }

    @JsonProperty("main")
    public Main getMain()
    {
        return mMain;
    }

    @JsonProperty("wind")
    public Wind getWind()
    {
        return mWind;
    }

    @JsonProperty("clouds")
    public Clouds getClouds()
    {
        return mClouds;
    }

    @JsonProperty("astronomy")
    public Astronomy getAstronomy()
    {
        return mAstronomy;
    }

    /**
     * Rain and snow (mm, cm), the chance of precipitation (%) and the snow line (m).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Precipitation
    {
        @JsonProperty("rain")
        private double mRain;
        @JsonProperty("snow")
        private double mSnow;
        /**
         * A whole number. When the JSON has no value it is 0, which cannot be told apart from a
         * real zero chance.
         */
        @JsonProperty("probability")
        private int mProbability;
        /**
         * Boxed, so a missing snow line is null, while missing rain and snow amounts read as 0.0.
         */
        @JsonProperty("snowLine")
        private Double mSnowLine;

        @JsonProperty("rain")
        public double getRain()
        {
            return mRain;
        }

        @JsonProperty("snow")
        public double getSnow()
        {
            return mSnow;
        }

        @JsonProperty("probability")
        public int getProbability()
        {
            return mProbability;
        }

        @JsonProperty("snowLine")
        public Double getSnowLine()
        {
            return mSnowLine;
        }
    }

    /**
     * Hours of sunshine and the risk of thunderstorms.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Main
    {
        @JsonProperty("hoursOfSun")
        private double mHoursOfSun;
        /**
         * Null when the JSON has no value for it.
         */
        @JsonProperty("probabilityOfThunderstorm")
        private Importance mProbabilityOfThunderstorm;

        @JsonProperty("hoursOfSun")
        public double getHoursOfSun()
        {
            return mHoursOfSun;
        }

        @JsonProperty("probabilityOfThunderstorm")
        public Importance getProbabilityOfThunderstorm()
        {
            return mProbabilityOfThunderstorm;
        }
    }

    /**
     * Wind speed (km/h), direction and strength.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Wind
    {
        @JsonProperty("speed")
        private double mSpeed;
        /**
         * Null when the JSON gives no direction.
         */
        @JsonProperty("direction")
        private Exposition mDirection;
        @JsonProperty("strength")
        private Importance mStrength;

        @JsonProperty("speed")
        public double getSpeed()
        {
            return mSpeed;
        }

        /** The direction the wind comes from. */
        @JsonProperty("direction")
        public Exposition getDirection()
        {
            return mDirection;
        }

        @JsonProperty("strength")
        public Importance getStrength()
        {
            return mStrength;
        }
    }

    /**
     * Cloud coverage in percent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Clouds
    {
        /**
         * An int, so a missing value reads as 0, the same as a clear sky.
         */
        @JsonProperty("coverage")
        private int mCoverage;

        @JsonProperty("coverage")
        public int getCoverage()
        {
            return mCoverage;
        }
    }

    /**
     * Sunrise and sunset (ISO 8601).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Astronomy
    {
        /**
         * Kept as the raw string from the JSON. Nothing in this class parses it.
         */
        @JsonProperty("sunrise")
        private String mSunrise;
        @JsonProperty("sunset")
        private String mSunset;

        @JsonProperty("sunrise")
        public String getSunrise()
        {
            return mSunrise;
        }

        @JsonProperty("sunset")
        public String getSunset()
        {
            return mSunset;
        }
    }
}
