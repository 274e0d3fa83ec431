/*
 * Holds the single privacy state followingDisabled, which is read and written in JSON through its
 * raw string.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ProfilePrivacyState {
    FOLLOWING_DISABLED("followingDisabled");

    public final String mRawValue;

    ProfilePrivacyState(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static ProfilePrivacyState from(String rawValue) {
        // Any other string, or null, gives null rather than an exception.
        for (ProfilePrivacyState value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
