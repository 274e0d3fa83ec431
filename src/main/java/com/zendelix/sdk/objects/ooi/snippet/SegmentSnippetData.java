/*
 * Holds the "segment" payload: its position index, the segment id and input type, text and an icon
 * name for a waypoint, the waypoint and address objects, and a list of coordinate items. Values
 * flow one way, from Builder setters or Jackson's reading of JSON into the builder, and the
 * constructor then copies them into final fields; newBuilder reverses that to edit a copy. When
 * writing, null references are left out, an index of 0 is left out, and an empty or missing
 * coordinate list is left out.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Waypoint;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = SegmentSnippetData.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SegmentSnippetData extends OtherSnippetData {
    /**
     * This is a plain int, so an unset index and index 0 look the same.
     */
    private final int mIndex;
    private final String mSegmentId;
    private final InputType mSegmentInputType;
    private final String mWaypointTitle;
    private final String mWaypointDescription;
    private final String mWaypointIconName;
    private final Waypoint mWaypoint;
    private final Address mAddress;
    /**
     * May stay null when no list was set; only the getter substitutes an empty list.
     */
    private final List<CoordinatesItem> mCoordinateItems;

    protected SegmentSnippetData(Builder builder) {
        mIndex = builder.mIndex;
        mSegmentId = builder.mSegmentId;
        mSegmentInputType = builder.mSegmentInputType;
        mWaypointTitle = builder.mWaypointTitle;
        mWaypointDescription = builder.mWaypointDescription;
        mWaypointIconName = builder.mWaypointIconName;
        mWaypoint = builder.mWaypoint;
        mAddress = builder.mAddress;
        mCoordinateItems = builder.mCoordinateItems;
    }

    /**
     * NON_DEFAULT drops index 0 from the output; a reader that finds no "index" builds with 0
     * again, so the value is kept.
     */
    @JsonProperty("index")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getIndex() { return mIndex; }

    @JsonProperty("segmentId")
    public String getSegmentId() { return mSegmentId; }

    @JsonProperty("segmentInputType")
    public InputType getSegmentInputType() { return mSegmentInputType; }

    @JsonProperty("waypointTitle")
    public String getWaypointTitle() { return mWaypointTitle; }

    @JsonProperty("waypointDescription")
    public String getWaypointDescription() { return mWaypointDescription; }

    @JsonProperty("waypointIconName")
    public String getWaypointIconName() { return mWaypointIconName; }

    @JsonProperty("waypoint")
    public Waypoint getWaypoint() { return mWaypoint; }

    @JsonProperty("address")
    public Address getAddress() { return mAddress; }

    /**
     * A null list becomes an immutable empty list, so callers never need a null check. Since that
     * list is empty, NON_EMPTY keeps "coordinateItems" out of the JSON, and the same happens for a
     * list set with no elements.
     */
    @JsonProperty("coordinateItems")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<CoordinatesItem> getCoordinateItems() { return mCoordinateItems != null ? mCoordinateItems : Collections.emptyList(); }

    @Override
    public Type getType() { return Type.SEGMENT; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown properties in the JSON are skipped instead of causing an error.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private int mIndex;
        private String mSegmentId;
        private InputType mSegmentInputType;
        private String mWaypointTitle;
        private String mWaypointDescription;
        private String mWaypointIconName;
        private Waypoint mWaypoint;
        private Address mAddress;
        private List<CoordinatesItem> mCoordinateItems;

        public Builder() { }

        /**
         * Carries every field over. The coordinate list is taken by reference, so the builder and
         * the source instance hold the same list object.
         */
        public Builder(SegmentSnippetData object) {
            mIndex = object.mIndex;
            mSegmentId = object.mSegmentId;
            mSegmentInputType = object.mSegmentInputType;
            mWaypointTitle = object.mWaypointTitle;
            mWaypointDescription = object.mWaypointDescription;
            mWaypointIconName = object.mWaypointIconName;
            mWaypoint = object.mWaypoint;
            mAddress = object.mAddress;
            mCoordinateItems = object.mCoordinateItems;
        }

        @JsonProperty("index")
        public Builder index(int index) { mIndex = index; return this; }

        @JsonProperty("segmentId")
        public Builder segmentId(String segmentId) { mSegmentId = segmentId; return this; }

        @JsonProperty("segmentInputType")
        public Builder segmentInputType(InputType segmentInputType) { mSegmentInputType = segmentInputType; return this; }

        @JsonProperty("waypointTitle")
        public Builder waypointTitle(String waypointTitle) { mWaypointTitle = waypointTitle; return this; }

        @JsonProperty("waypointDescription")
        public Builder waypointDescription(String waypointDescription) { mWaypointDescription = waypointDescription; return this; }

        @JsonProperty("waypointIconName")
        public Builder waypointIconName(String waypointIconName) { mWaypointIconName = waypointIconName; return this; }

        @JsonProperty("waypoint")
        public Builder waypoint(Waypoint waypoint) { mWaypoint = waypoint; return this; }

        @JsonProperty("address")
        public Builder address(Address address) { mAddress = address; return this; }

        /**
         * Stores the given list as is; null is allowed and reads back as an empty list through the
         * getter.
         */
        @JsonProperty("coordinateItems")
        public Builder coordinateItems(List<CoordinatesItem> coordinateItems) { mCoordinateItems = coordinateItems; return this; }

        public SegmentSnippetData build() { return new SegmentSnippetData(this); }
    }
}
