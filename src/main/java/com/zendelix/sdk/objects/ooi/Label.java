/*
 * Converts the label strings used in JSON into enum constants, and writes each constant back as
 * the same raw string through getRawValue().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Label {
    PLAN("plan"),
    PREMIUM("premium"),
    QUESTION("question"),
    ANSWER("answer"),
    REVIEW("review"),
    POST("post"),
    CLASSIFIED_POI("classifiedPoi"),
    VERIFIED("verified"),
    PRO("pro"),
    PRO_PLUS("proPlus"),
    PUBLIC_TRANSPORT_FRIENDLY("publicTransportFriendly"),
    TOP("top"),
    REGISTRATION_REQUIRED("registrationRequired"),
    OCCUPANCY("occupancy"),
    PRE_SALE_AVAILABLE("preSaleAvailable");

    public final String mRawValue;

    Label(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    /**
     * Compares exactly and case-sensitively against each constant in declaration order. For
     * example, "proPlus" gives PRO_PLUS, while "ProPlus", "pro_plus" or null gives null instead of
     * an exception.
     */
    @JsonCreator
    public static Label from(String rawValue) {
        for (Label value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
