/*
 * Maps the three group visibility strings used in JSON to enum constants, and back again through
 * getRawValue().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum GroupState {
    PUBLIC("public"),
    PRIVATE("private"),
    HIDDEN("hidden");

    public final String mRawValue;

    GroupState(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    /**
     * Scans every constant for an exact, case-sensitive match; an unknown or null argument returns
     * null rather than throwing.
     */
    @JsonCreator
    public static GroupState from(String rawValue) {
        for (GroupState value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
