/*
 * Converts the two map overlay strings in JSON to enum constants, and back through getRawValue().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum MapOverlayType {
    CYCLING("cycling"),
    MTB("mtb");

    public final String mRawValue;

    MapOverlayType(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    /**
     * An exact match is needed. Any other string, or null, returns null, so callers must expect a
     * null overlay type.
     */
    @JsonCreator
    public static MapOverlayType from(String rawValue) {
        for (MapOverlayType value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
