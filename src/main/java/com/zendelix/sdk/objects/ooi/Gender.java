package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Gender {
    MALE("male"),
    FEMALE("female"),
    OTHER("other"),
    /** A user who chose none: the profile's answer when it holds no gender. */
    PREFER_NOT_TO_SAY("preferNotToSay");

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
