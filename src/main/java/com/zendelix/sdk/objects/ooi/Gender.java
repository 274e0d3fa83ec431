package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Gender {
    MALE("male"),
    FEMALE("female"),
    OTHER("other");

    public final String mRawValue;

    Gender(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static Gender from(String rawValue) {
        for (Gender value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
