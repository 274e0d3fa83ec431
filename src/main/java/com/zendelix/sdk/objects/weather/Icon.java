/*
 * The icon part of a forecast, holding only a code. Jackson turns the JSON string into a Code
 * through from(), which compares it with each constant's lower-case name, and writes it back
 * through getRawValue(). A string that matches no constant gives a null code rather than an error.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * The weather icon of a forecast.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Icon
{
    /**
     * Null when the JSON has no code or one that matches no constant.
     */
    @JsonProperty("code")
    private Code mCode;

    @JsonProperty("code")
    public Code getCode()
    {
        return mCode;
    }

    /**
     * The weather situations an icon shows; the raw value (the constant name in lower case) is
     * also the icon's file name.
     */
    public enum Code
    {
        /**
         * A new constant only needs a name whose lower-case form equals the JSON value. For
         * example, SUNNY matches "sunny".
         */
        SUNNY,
        SUNNY_NIGHT,
        SUN_BRIGHT_CLOUD,
        SUN_BRIGHT_CLOUD_NIGHT,
        SUN_CLOUDY_BRIGHT,
        SUN_CLOUDY_BRIGHT_NIGHT,
        CLOUDY_BRIGHT,
        CLOUDY_BRIGHT_NIGHT,
        CLOUD_BRIGHT_RAIN_DRIZZLE,
        CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT,
        CLOUD_BRIGHT_RAIN_EASY,
        CLOUD_BRIGHT_RAIN_EASY_NIGHT,
        CLOUD_BRIGHT_RAIN_HARD,
        CLOUD_BRIGHT_RAIN_HARD_NIGHT,
        CLOUD_BRIGHT_RAIN_SNOW_EASY,
        CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT,
        CLOUD_BRIGHT_RAIN_SNOW_HARD,
        CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT,
        CLOUD_BRIGHT_SNOW_DRIZZLE,
        CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT,
        CLOUD_BRIGHT_SNOW_EASY,
        CLOUD_BRIGHT_SNOW_EASY_NIGHT,
        CLOUD_BRIGHT_SNOW_HARD,
        CLOUD_BRIGHT_SNOW_HARD_NIGHT,
        CLOUD_THUNDER_RAIN,
        CLOUD_THUNDER_RAIN_NIGHT,
        CLOUD_THUNDER_RAIN_SNOW,
        CLOUD_THUNDER_RAIN_SNOW_NIGHT,
        CLOUD_THUNDER_SNOW,
        CLOUD_THUNDER_SNOW_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_DRIZZLE,
        SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_EASY,
        SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_HARD,
        SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_SNOW,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER,
        SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT,
        SUN_CLOUD_BRIGHT_RAIN_THUNDER,
        SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT,
        SUN_CLOUD_BRIGHT_SNOW_DRIZZLE,
        SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT,
        SUN_CLOUD_BRIGHT_SNOW_EASY,
        SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT,
        SUN_CLOUD_BRIGHT_SNOW_HARD,
        SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT,
        SUN_CLOUD_BRIGHT_SNOW_THUNDER,
        SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT;

        public final String mRawValue;

        Code()
        {
            mRawValue = name().toLowerCase(Locale.ROOT);
        }

        @JsonValue
        public String getRawValue()
        {
            return mRawValue;
        }

        /** The code for a raw value, or null for an unknown one. */
        @JsonCreator
        public static Code from(String rawValue)
        {
            // A linear scan. The match is case sensitive, so "cloud_thunder_rain" finds
            // CLOUD_THUNDER_RAIN but "CLOUD_THUNDER_RAIN" finds nothing. A null raw value equals
            // no constant.
            for (Code code : values())
            {
                if (code.mRawValue.equals(rawValue))
                {
                    return code;
                }
            }
            return null;
        }
    }
}
