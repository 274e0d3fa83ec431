/*
 * Ties each of the four opening states to its exact JSON string. Jackson writes a state through
 * getRawValue() and reads one through from().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OpenState {
    OPENED("opened"),
    PARTLY_OPENED("partlyOpened"),
    CLOSED("closed"),
    UNKNOWN("unknown");

    public final String mRawValue;

    OpenState(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static OpenState from(String rawValue) {
        // The match is case-sensitive. Unmatched or null input returns null, not an exception.
        for (OpenState value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
