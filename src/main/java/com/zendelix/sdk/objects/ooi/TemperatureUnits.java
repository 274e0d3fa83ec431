/*
 * Two temperature units read from and written to JSON as lowercase raw strings; from() matches
 * case-sensitively and returns null for anything else, so "Celsius" reads as null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TemperatureUnits {
    CELSIUS("celsius"),
    FAHRENHEIT("fahrenheit");

    public final String mRawValue;

    TemperatureUnits(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static TemperatureUnits from(String rawValue) {
        for (TemperatureUnits value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
