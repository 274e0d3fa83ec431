/*
 * Maps the eight compass aspects to camel-case JSON strings such as "northEast"; from() needs an
 * exact match, so "north-east" or "NorthEast" returns null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Exposition {
    NORTH("north"),
    NORTH_EAST("northEast"),
    EAST("east"),
    SOUTH_EAST("southEast"),
    SOUTH("south"),
    SOUTH_WEST("southWest"),
    WEST("west"),
    NORTH_WEST("northWest");

    public final String mRawValue;

    Exposition(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static Exposition from(String rawValue) {
        for (Exposition value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
