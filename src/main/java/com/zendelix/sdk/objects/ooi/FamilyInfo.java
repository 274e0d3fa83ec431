/*
 * Maps six family-related features to camel-case JSON strings such as "hasKindergarten", writing
 * them through getRawValue(); from() scans the constants in order and returns null when no raw
 * value matches exactly.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum FamilyInfo {
    HAS_CHILD_LEARNING_AREA("hasChildLearningArea"),
    HAS_CHILD_LEARNING_LIFT("hasChildLearningLift"),
    HAS_CHILD_RESTAURANT("hasChildRestaurant"),
    HAS_CHILD_SKI_SCHOOL("hasChildSkiSchool"),
    HAS_KINDERGARTEN("hasKindergarten"),
    HAS_SKI_KINDERGARTEN("hasSkiKindergarten");

    public final String mRawValue;

    FamilyInfo(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static FamilyInfo from(String rawValue) {
        for (FamilyInfo value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
