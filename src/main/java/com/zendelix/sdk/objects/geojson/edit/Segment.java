/*
 * Represents one part of an editable path as a feature collection plus a Meta that describes its
 * origin, routing and waypoint data, and both classes are built through Builders that Jackson also
 * uses to read JSON. Length and ascent are not stored on the segment. Instead they run the same
 * summarize() code as a whole path, on a one-element list, so a segment and a path choose between
 * recorded and measured values in the same way.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Address;

import java.util.Collections;
import java.util.UUID;

/**
 * One part of an edited path: its geometry ("main") and how it was made (meta). A segment built
 * without an id gets a new random one.
 */
@JsonDeserialize(builder = Segment.Builder.class)
public class Segment
{
    /**
     * Never null after construction.
     */
    private final String mId;
    private final GeoJsonFeatureCollection mMain;
    /**
     * May be null, in which case getPoint() falls back to the geometry and summarize finds no
     * routing speed for this segment.
     */
    private final Meta mMeta;

    private Segment(Builder builder)
    {
        // Because the id is generated here, every build() without id(...) gives a different id,
        // and so does each JSON read of data that has no id. newBuilder() passes the id on, so a
        // rebuilt segment keeps it.
        mId = builder.mId != null ? builder.mId : UUID.randomUUID().toString();
        mMain = builder.mMain;
        mMeta = builder.mMeta;
    }

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("main")
    public GeoJsonFeatureCollection getMain()
    {
        return mMain;
    }

    @JsonProperty("meta")
    public Meta getMeta()
    {
        return mMeta;
    }

    /** The point of the segment: the one set in its meta, else its first position. */
    @JsonIgnore
    public ApiLocation getPoint()
    {
        if (mMeta != null && mMeta.getPoint() != null)
        {
            return mMeta.getPoint();
        }
        // Gives null when neither a meta point nor any geometry is set.
        return mMain != null ? mMain.getPoint() : null;
    }

    /** The length in meters: the recorded one from the geometry's "meta" block, else measured. */
    @JsonIgnore
    public double getLength()
    {
        // Each call builds a full summary over all positions, so the cost grows with the size of
        // the geometry. Null is passed as the previous summary because crop times play no part in
        // the length.
        return TourPath.summarize(Collections.singletonList(this), null).getLength();
    }

    /** The ascent in meters: the recorded one, else summed from the altitudes of the positions. */
    @JsonIgnore
    public double getAscent()
    {
        // The recorded ascent is used only when the geometry has a "meta" map, and within such a
        // map a missing "ascent" counts as 0 rather than falling back to the positions. Example
        // without a map: altitudes 100, 120, 110 give an ascent of 20.
        return TourPath.summarize(Collections.singletonList(this), null).getAscent();
    }

    public Builder newBuilder()
    {
        // The geometry goes back through from(), so it is normalized once more on each rebuild.
        return new Builder().id(mId).from(mMain).meta(mMeta);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mId;
        private GeoJsonFeatureCollection mMain;
        private Meta mMeta;

        @JsonProperty("id")
        public Builder id(String id)
        {
            mId = id;
            return this;
        }

        /** Sets the geometry; anything but a feature collection is wrapped into one. */
        @JsonProperty("main")
        public Builder from(GeoJson geoJson)
        {
            // Null clears the geometry. A segment without geometry is skipped by summarize and
            // adds no features to TourPath.asGeoJson().
            mMain = geoJson != null ? GeoJsonUtils.normalize(geoJson) : null;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta)
        {
            mMeta = meta;
            return this;
        }

        public Segment build()
        {
            return new Segment(this);
        }
    }

    /**
     * How a segment was made and what it stands for: start point, input type, routing, the
     * object it belongs to, and its waypoint.
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta
    {
        /**
         * Every field is optional and may be null, and the constructor stores each one as set
         * without checks or defaults.
         */
        private final ApiLocation mPoint;
        private final InputType mInputType;
        private final Routing mRouting;
        private final IdObject mOoi;
        private final String mTitle;
        private final Address mAddress;
        private final String mWaypointIcon;
        private final String mWaypointDescription;
        /**
         * Kept as a Boolean so that an absent value stays null through newBuilder(). Only the
         * getter turns null into false.
         */
        private final Boolean mIsPauseSegment;

        private Meta(Builder builder)
        {
            mPoint = builder.mPoint;
            mInputType = builder.mInputType;
            mRouting = builder.mRouting;
            mOoi = builder.mOoi;
            mTitle = builder.mTitle;
            mAddress = builder.mAddress;
            mWaypointIcon = builder.mWaypointIcon;
            mWaypointDescription = builder.mWaypointDescription;
            mIsPauseSegment = builder.mIsPauseSegment;
        }

        @JsonProperty("point")
        public ApiLocation getPoint()
        {
            return mPoint;
        }

        @JsonProperty("inputType")
        public InputType getInputType()
        {
            return mInputType;
        }

        /**
         * Its speed is what summarize uses to estimate the duration of a segment that has no
         * recorded statistics.
         */
        @JsonProperty("routing")
        public Routing getRouting()
        {
            return mRouting;
        }

        @JsonProperty("ooi")
        public IdObject getOoi()
        {
            return mOoi;
        }

        @JsonProperty("title")
        public String getTitle()
        {
            return mTitle;
        }

        @JsonProperty("address")
        public Address getAddress()
        {
            return mAddress;
        }

        @JsonProperty("waypointIcon")
        public String getWaypointIcon()
        {
            return mWaypointIcon;
        }

        @JsonProperty("waypointDescription")
        public String getWaypointDescription()
        {
            return mWaypointDescription;
        }

        /** True for a segment recorded while paused. */
        @JsonProperty("isPauseSegment")
        public boolean isPauseSegment()
        {
            // Because null counts as false, callers of this getter cannot tell an unset flag from
            // an explicit false.
            return mIsPauseSegment != null && mIsPauseSegment;
        }

        public Builder newBuilder()
        {
            // Copies all nine fields. A field added to Meta must be added here too, or it is lost
            // whenever a segment is rebuilt.
            return new Builder().point(mPoint).inputType(mInputType).routing(mRouting).ooi(mOoi).title(mTitle)
                .address(mAddress).waypointIcon(mWaypointIcon).waypointDescription(mWaypointDescription)
                .isPauseSegment(mIsPauseSegment);
        }

        public static Builder builder()
        {
            return new Builder();
        }

        /**
         * Unknown JSON keys are ignored, setters store their values unchecked, and a later call
         * overwrites an earlier one.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static final class Builder
        {
            private ApiLocation mPoint;
            private InputType mInputType;
            private Routing mRouting;
            private IdObject mOoi;
            private String mTitle;
            private Address mAddress;
            private String mWaypointIcon;
            private String mWaypointDescription;
            private Boolean mIsPauseSegment;

            @JsonProperty("point")
            public Builder point(ApiLocation point)
            {
                mPoint = point;
                return this;
            }

            @JsonProperty("inputType")
            public Builder inputType(InputType inputType)
            {
                mInputType = inputType;
                return this;
            }

            @JsonProperty("routing")
            public Builder routing(Routing routing)
            {
                mRouting = routing;
                return this;
            }

            @JsonProperty("ooi")
            public Builder ooi(IdObject ooi)
            {
                mOoi = ooi;
                return this;
            }

            @JsonProperty("title")
            public Builder title(String title)
            {
                mTitle = title;
                return this;
            }

            @JsonProperty("address")
            public Builder address(Address address)
            {
                mAddress = address;
                return this;
            }

            @JsonProperty("waypointIcon")
            public Builder waypointIcon(String waypointIcon)
            {
                mWaypointIcon = waypointIcon;
                return this;
            }

            @JsonProperty("waypointDescription")
            public Builder waypointDescription(String waypointDescription)
            {
                mWaypointDescription = waypointDescription;
                return this;
            }

            @JsonProperty("isPauseSegment")
            public Builder isPauseSegment(Boolean isPauseSegment)
            {
                mIsPauseSegment = isPauseSegment;
                return this;
            }

            public Meta build()
            {
                return new Meta(this);
            }
        }
    }
}
