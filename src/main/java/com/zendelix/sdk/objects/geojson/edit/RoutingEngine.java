package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The routing engine that computed a routed segment.
 */
public enum RoutingEngine
{
    UNKNOWN("unknown"),
    OSM("osm"),
    IGN("ign"),
    SWISSTOPO("swisstopo"),
    OAC("oac");

    public final String mRawValue;

    RoutingEngine(String rawValue)
    {
        mRawValue = rawValue;
    }

    @JsonValue
    public String getRawValue()
    {
        return mRawValue;
    }

    /** The constant for a raw value; UNKNOWN for an unknown or null one. */
    @JsonCreator
    public static RoutingEngine from(String rawValue)
    {
        for (RoutingEngine value : values())
        {
            if (value.mRawValue.equals(rawValue))
            {
                return value;
            }
        }
        return UNKNOWN;
    }
}
