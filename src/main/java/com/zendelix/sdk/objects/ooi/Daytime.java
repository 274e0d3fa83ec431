/*
 * Maps the three day periods to their JSON strings, writing each through getRawValue() and
 * resolving input through from(), which returns null for any string that is not an exact lowercase
 * match.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Daytime {
    ALLDAY("allday"),
    FORENOON("forenoon"),
    AFTERNOON("afternoon");

    public final String mRawValue;

    Daytime(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static Daytime from(String rawValue) {
        for (Daytime value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
