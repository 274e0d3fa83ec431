package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The kinds of objects a search can be restricted to; the raw value is the search's "type"
 * parameter.
 */
public enum SearchType
{
    TOUR("tour"),
    POI("poi"),
    HUT("hut"),
    LODGING("lodging"),
    SKIRESORT("skiresort"),
    REGION("region"),
    GUIDE("guide"),
    BASKET("basket"),
    CHALLENGE("challenge"),
    ORGANIZATION("organization"),
    USER("user");

    public final String mRawValue;

    SearchType(String rawValue)
    {
        mRawValue = rawValue;
    }

    @JsonValue
    public String getRawValue()
    {
        return mRawValue;
    }

    /** The search type for a raw value, or null for an unknown one. */
    @JsonCreator
    public static SearchType from(String rawValue)
    {
        for (SearchType type : values())
        {
            if (type.mRawValue.equals(rawValue))
            {
                return type;
            }
        }
        return null;
    }

    /** The search type of a content type (same constant name), or null when it cannot be searched. */
    public static SearchType from(OoiType ooiType)
    {
        if (ooiType == null)
        {
            return null;
        }
        for (SearchType type : values())
        {
            if (type.name().equals(ooiType.name()))
            {
                return type;
            }
        }
        return null;
    }
}
