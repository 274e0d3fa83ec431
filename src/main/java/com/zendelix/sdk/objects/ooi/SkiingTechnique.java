/*
 * Names two skiing techniques and maps each to its lowercase JSON string.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SkiingTechnique {
    CLASSIC("classic"),
    SKATING("skating");

    public final String mRawValue;

    SkiingTechnique(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    /**
     * Case-sensitive match: "skating" gives SKATING, and anything else, including null, gives
     * null.
     */
    @JsonCreator
    public static SkiingTechnique from(String rawValue) {
        for (SkiingTechnique value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
