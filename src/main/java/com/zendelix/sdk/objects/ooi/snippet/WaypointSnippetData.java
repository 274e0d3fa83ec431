/*
 * Wraps a single waypoint as one kind of OtherSnippetData, identified by Type.WAYPOINT. Unlike the
 * snippet classes, it has its own plain Builder with no self-typed base, used both by Jackson and
 * by builder() or newBuilder().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Waypoint;

@JsonDeserialize(builder = WaypointSnippetData.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WaypointSnippetData extends OtherSnippetData {
    private final Waypoint mWaypoint;

    protected WaypointSnippetData(Builder builder) {
        mWaypoint = builder.mWaypoint;
    }

    @JsonProperty("waypoint")
    public Waypoint getWaypoint() { return mWaypoint; }

    @Override
    public Type getType() { return Type.WAYPOINT; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON properties are skipped during deserialization instead of failing the read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Waypoint mWaypoint;

        public Builder() { }

        public Builder(WaypointSnippetData object) {
            mWaypoint = object.mWaypoint;
        }

        @JsonProperty("waypoint")
        public Builder waypoint(Waypoint waypoint) { mWaypoint = waypoint; return this; }

        public WaypointSnippetData build() { return new WaypointSnippetData(this); }
    }
}
