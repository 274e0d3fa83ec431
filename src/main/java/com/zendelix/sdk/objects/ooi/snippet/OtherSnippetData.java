/*
 * Serves as the abstract root of the payloads an OtherSnippet carries and tells Jackson how to
 * pick the concrete class. The "kind" property of the JSON object names the subtype, matched
 * against the names in the subtype list. The enum's raw values are the same strings as those
 * subtype names, so a Type and a "kind" value can be compared by raw value.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

/** The payload of an {@link OtherSnippet}; "kind" in the JSON names the class. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
@JsonSubTypes({
        @JsonSubTypes.Type(value = PelvaNixSnippetData.class, name = "buddyBeacon"),
        @JsonSubTypes.Type(value = CrossingSnippetData.class, name = "crossing"),
        @JsonSubTypes.Type(value = LocationSnippetData.class, name = "location"),
        @JsonSubTypes.Type(value = OfflineMapSnippetData.class, name = "offlineMap"),
        @JsonSubTypes.Type(value = SegmentSnippetData.class, name = "segment"),
        @JsonSubTypes.Type(value = SegmentPointSnippetData.class, name = "segmentPoint"),
        @JsonSubTypes.Type(value = WaypointSnippetData.class, name = "waypoint")
})
public abstract class OtherSnippetData {
    protected OtherSnippetData() { }

    // Jackson ignores this, so the type never appears as its own property; the "kind" type id that
    // Jackson writes for the subtype carries it instead.
    @JsonIgnore
    public abstract Type getType();

    public enum Type {
        BUDDY_BEACON("buddyBeacon"),
        CROSSING("crossing"),
        LOCATION("location"),
        OFFLINE_MAP("offlineMap"),
        SEGMENT("segment"),
        SEGMENT_POINT("segmentPoint"),
        WAYPOINT("waypoint");

        public final String mRawValue;

        Type(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        @JsonCreator
        public static Type from(String rawValue) {
            // Linear scan of the seven values: from("segment") returns SEGMENT, while an unknown
            // string or null matches nothing and falls through to null rather than throwing.
            for (Type value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }
}
