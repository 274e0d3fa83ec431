package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How the geometry of a path segment was made.
 */
public enum InputType
{
    MANUAL("manual"),
    ROUTING("routing"),
    RECORDED("recorded"),
    GPX("gpx");

    public final String mRawValue;

    InputType(String rawValue)
    {
        mRawValue = rawValue;
    }

    @JsonValue
    public String getRawValue()
    {
        return mRawValue;
    }

    /** The constant for a raw value; null for an unknown or null one. */
    @JsonCreator
    public static InputType from(String rawValue)
    {
        for (InputType value : values())
        {
            if (value.mRawValue.equals(rawValue))
            {
                return value;
            }
        }
        return null;
    }
}
