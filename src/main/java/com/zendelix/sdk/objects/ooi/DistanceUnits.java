/*
 * Maps the JSON strings "metric" and "imperial" to distance unit constants and back, writing each
 * constant as its raw value.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DistanceUnits {
    METRIC("metric"),
    IMPERIAL("imperial");

    public final String mRawValue;

    DistanceUnits(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static DistanceUnits from(String rawValue) {
        // Matching is exact and case-sensitive, so "Metric" or null matches no constant and yields
        // null.
        for (DistanceUnits value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
