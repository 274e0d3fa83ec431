/*
 * Maps the two feature flags to their JSON strings; from() returns the constant whose raw value
 * equals the input exactly, and null for unknown or differently cased flags.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FeatureFlag {
    OFFLINE_STORAGE("offlineStorage"),
    MY_MAP("myMap");

    public final String mRawValue;

    FeatureFlag(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static FeatureFlag from(String rawValue) {
        for (FeatureFlag value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
