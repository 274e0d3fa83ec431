/*
 * Lists every snippet type with the exact string used for it in JSON. Jackson writes the raw value
 * via getRawValue and reads it back through from, so the constant names never appear in JSON.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OoiType {
    TOUR("tour"),
    TRACK("track"),
    POI("poi"),
    HUT("hut"),
    LODGING("lodging"),
    /**
     * The constant name and raw value differ here ("gastro"), so name() cannot stand in for the
     * JSON string.
     */
    GASTRONOMY("gastro"),
    WEBCAM("webcam"),
    CONDITION("condition"),
    EVENT("event"),
    OFFER("offer"),
    STORY("story"),
    SKIRESORT("skiresort"),
    LITERATURE("literature"),
    FACILITY("facility"),
    TASK("task"),
    CHALLENGE("challenge"),
    SOCIAL_GROUP("socialgroup"),
    TEAM_ACTIVITY("teamactivity"),
    BASKET("basket"),
    COMMENT("comment"),
    IMAGE("image"),
    USER("user"),
    ORGANIZATION("organization"),
    REGION("region"),
    GUIDE("guide"),
    KNOWLEDGE_PAGE("knowledgepage"),
    LANDING_PAGE("landingpage"),
    CUSTOM_PAGE("custompage"),
    AVALANCHE_REPORT("avalanchereport"),
    ACCESSIBILITY_REPORT("accessibilityreport"),
    CROSS_COUNTRY_SKI_RUN("crosscountryskirun"),
    SKI_RUN("skirun"),
    WINTER_HIKING_TRACK("winterhikingtrack"),
    SNOW_SHOEING_TRACK("snowshoeingtrack"),
    SLEDGING_TRACK("sledgingtrack"),
    MOUNTAIN_LIFT("mountainlift"),
    DOCUMENT("document"),
    OTHER("other");

    public final String mRawValue;

    OoiType(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    /**
     * A linear scan over values() with exact, case-sensitive matching. Unknown or null input
     * returns null instead of throwing. Example: "socialgroup" gives SOCIAL_GROUP, while
     * "SOCIAL_GROUP" and null give null.
     */
    @JsonCreator
    public static OoiType from(String rawValue) {
        for (OoiType value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}
