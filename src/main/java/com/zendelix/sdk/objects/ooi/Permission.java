/*
 * Names five permission kinds, each paired with its exact JSON string, which is written through
 * getRawValue() and read through from().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Permission {
    VIEW_OF("viewOf"),
    CREATE_OF("createOf"),
    UPDATE("update"),
    DELETE("delete"),
    PUBLISH("publish");

    public final String mRawValue;

    Permission(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static Permission from(String rawValue) {
        // No match, including null input, returns null instead of throwing.
        for (Permission value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
