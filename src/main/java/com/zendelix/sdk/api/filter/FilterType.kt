/*
 * Lists the filter kinds. Each rawValue is the string written to the "type" parameter, and the
 * JsonProperty names give the same spelling in JSON. Conversion to and from OoiType matches on
 * these raw strings.
 */
package com.zendelix.sdk.api.filter

import com.fasterxml.jackson.annotation.JsonProperty
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * All available filter types.
 */
public enum class FilterType(public val rawValue: String) {
    /**
     * Keep each JsonProperty name equal to its rawValue. Otherwise JSON and query parameters would
     * use different spellings for the same constant.
     */
    @JsonProperty("tour")
    TOUR("tour"),

    @JsonProperty("poi")
    POI("poi"),

    /**
     * The raw value is "gastro", not the constant's name.
     */
    @JsonProperty("gastro")
    GASTRONOMY("gastro"),

    @JsonProperty("webcam")
    WEBCAM("webcam"),

    @JsonProperty("condition")
    CONDITION("condition"),

    @JsonProperty("event")
    EVENT("event"),

    @JsonProperty("lodging")
    LODGING("lodging"),

    @JsonProperty("offer")
    OFFER("offer"),

    @JsonProperty("story")
    STORY("story"),

    @JsonProperty("skiresort")
    SKIRESORT("skiresort"),

    @JsonProperty("literature")
    LITERATURE("literature"),

    @JsonProperty("hut")
    HUT("hut"),

    @JsonProperty("facility")
    FACILITY("facility"),

    @JsonProperty("task")
    TASK("task"),

    @JsonProperty("challenge")
    CHALLENGE("challenge"),

    @JsonProperty("socialgroup")
    SOCIAL_GROUP("socialgroup"),

    @JsonProperty("teamactivity")
    TEAM_ACTIVITY("teamactivity");

    /**
     * Returns null when OoiType has no constant with this raw value.
     */
    public fun asOoiType(): OoiType? {
        return OoiType.from(rawValue)
    }

    public companion object {

        @JvmStatic
        public fun from(rawValue: String?): FilterType? {
            return values().firstOrNull { it.rawValue == rawValue }
        }

        @JvmStatic
        public fun from(ooiType: OoiType?): FilterType? {
            // A null ooiType, or one whose raw value matches no constant, gives null.
            return values().firstOrNull { it.rawValue == ooiType?.mRawValue }
        }
    }
}
