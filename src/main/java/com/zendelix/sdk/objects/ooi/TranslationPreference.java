/*
 * Maps the JSON string hideUntranslated to a constant and back, writing each constant as its raw
 * string through getRawValue().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum TranslationPreference {
    HIDE_UNTRANSLATED("hideUntranslated");

    public final String mRawValue;

    TranslationPreference(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static TranslationPreference from(String rawValue) {
        // A string with no match, null included, returns null rather than throwing an exception.
        for (TranslationPreference value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
