package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Edit views that the server enables for a category.
 */
public enum ResolvableView
{
    EXPOSITION_AND_RISK_POTENTIAL_EDIT("expositionAndRiskPotentialEdit"),
    BELAY_BLOCK_EDIT("belayBlockEdit"),
    CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT("crossCountrySkiingTechniqueEdit"),
    CROSS_COUNTRY_SKIING_LAST_GROOMING("crossCountrySkiingLastGrooming");

    public final String mRawValue;

    ResolvableView(String rawValue)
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
    public static ResolvableView from(String rawValue)
    {
        for (ResolvableView value : values())
        {
            if (value.mRawValue.equals(rawValue))
            {
                return value;
            }
        }
        return null;
    }
}
