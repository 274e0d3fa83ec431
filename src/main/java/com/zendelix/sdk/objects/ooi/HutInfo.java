/*
 * Maps three hut feature strings from JSON to enum constants, and writes each constant back as its
 * raw string.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum HutInfo {
    IS_OFFICIAL_AV_MOUNTAIN_HUT("isOfficialAvMountainHut"),
    IS_SEMINAR_SUITABLE("isSeminarSuitable"),
    HAS_WINTER_ROOM("hasWinterRoom");

    public final String mRawValue;

    HutInfo(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    /**
     * Returns the first constant whose raw string equals the argument. Any other input, including
     * null or a different letter case, gives null.
     */
    @JsonCreator
    public static HutInfo from(String rawValue) {
        for (HutInfo value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
