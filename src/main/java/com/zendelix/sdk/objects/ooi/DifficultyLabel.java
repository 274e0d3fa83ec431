/*
 * Maps the difficulty grades to lowercase JSON strings; from() scans them in order and returns
 * null when nothing matches exactly, so an unlisted grade becomes null rather than UNKNOWN.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DifficultyLabel {
    EASY("easy"),
    MODERATE("moderate"),
    DIFFICULT("difficult"),
    UNKNOWN("unknown");

    public final String mRawValue;

    DifficultyLabel(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static DifficultyLabel from(String rawValue) {
        for (DifficultyLabel value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
