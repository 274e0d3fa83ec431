/*
 * Models an editable path as an ordered list of Segments, a Meta that holds its summary, and an
 * optional OriginalPath snapshot. Edits go through a Builder. newBuilder() copies the current
 * state, the segment mutators mark the list as changed, and build() then recomputes the summary
 * with summarize() unless the meta is fixed. Crop times are carried over from the previous
 * summary. Geometry queries join all segment features into a fresh collection on every call.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The editable path of a tour or track: its segments, a summary of them, and the path before a
 * crop. When the segments are changed through the builder the summary is computed anew, unless
 * the meta was given a fixed summary.
 */
@JsonDeserialize(builder = TourPath.Builder.class)
public class TourPath
{
    private final String mId;
    private final List<Segment> mSegments;
    private final Meta mMeta;
    private final OriginalPath mOriginal;
    /**
     * A stored flag only: none of the builder's segment mutators sets it, so callers must call
     * isModified(true) themselves.
     */
    private final boolean mIsModified;

    private TourPath(Builder builder, Meta meta)
    {
        mId = builder.mId;
        // The builder's list is copied and wrapped, so later edits on the same builder do not
        // reach this path and getSegments() cannot be modified.
        mSegments = Collections.unmodifiableList(new ArrayList<>(builder.mSegments));
        // The meta is passed in by build() rather than read from the builder, because build() may
        // have replaced it with one that holds a fresh summary.
        mMeta = meta;
        mOriginal = builder.mOriginal;
        mIsModified = builder.mIsModified;
    }

    @JsonProperty("id")
    public String getId()
    {
        return mId;
    }

    @JsonProperty("segments")
    public List<Segment> getSegments()
    {
        return mSegments;
    }

    @JsonProperty("meta")
    public Meta getMeta()
    {
        return mMeta;
    }

    @JsonProperty("original")
    public OriginalPath getOriginal()
    {
        return mOriginal;
    }

    @JsonProperty("isModified")
    public boolean isModified()
    {
        return mIsModified;
    }

    /** The point of the first segment that has one. */
    @JsonIgnore
    public ApiLocation getPoint()
    {
        // Segments are checked in order, and a segment with neither a meta point nor geometry is
        // passed over. The result is null when no segment has a point, including for an empty
        // path.
        for (Segment segment : mSegments)
        {
            if (segment.getPoint() != null)
            {
                return segment.getPoint();
            }
        }
        return null;
    }

    /** The box around all segments, or null for an empty path. */
    @JsonIgnore
    public BoundingBox getBbox()
    {
        return asGeoJson().getBbox();
    }

    /** Whether no segment holds a feature, the case in which getBbox() gives null. */
    @JsonIgnore
    public boolean isEmpty()
    {
        return asGeoJson().getFeatures().isEmpty();
    }

    /** The features of all segments, in order, as one collection. */
    public GeoJsonFeatureCollection asGeoJson()
    {
        // The features are gathered into a new list, so later changes to the segment list do not
        // affect the result, but the feature objects themselves are shared.
        List<GeoJsonFeature> features = new ArrayList<>();
        for (Segment segment : mSegments)
        {
            if (segment.getMain() != null)
            {
                features.addAll(segment.getMain().getFeatures());
            }
        }
        return GeoJsonFeatureCollection.builder().features(features).build();
    }

    public Builder newBuilder()
    {
        Builder builder = new Builder().id(mId).meta(mMeta).original(mOriginal).isModified(mIsModified);
        // Segments are added straight to the list rather than through segments(...), so
        // mSegmentsChanged stays false and an unchanged rebuild keeps the existing summary instead
        // of recomputing it.
        builder.mSegments.addAll(mSegments);
        return builder;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mId;
        private final List<Segment> mSegments = new ArrayList<>();
        private Meta mMeta;
        private OriginalPath mOriginal;
        private boolean mIsModified;
        /**
         * Set only by the public segment mutators. It makes build() recompute the summary even
         * when the meta already has one.
         */
        private boolean mSegmentsChanged;

        @JsonProperty("id")
        public Builder id(String id)
        {
            mId = id;
            return this;
        }

        public Builder segments(List<Segment> segments)
        {
            setSegments(segments);
            mSegmentsChanged = true;
            return this;
        }

        @JsonProperty("segments")
        private void setSegments(List<Segment> segments)
        {
            mSegments.clear();
            if (segments != null)
            {
                mSegments.addAll(segments);
            }
        }

        public Builder add(Segment segment)
        {
            mSegments.add(segment);
            mSegmentsChanged = true;
            return this;
        }

        /**
         * The index must be between 0 and the current size, or ArrayList throws
         * IndexOutOfBoundsException before the changed flag is set.
         */
        public Builder add(int index, Segment segment)
        {
            mSegments.add(index, segment);
            mSegmentsChanged = true;
            return this;
        }

        public Builder replace(int index, Segment segment)
        {
            mSegments.set(index, segment);
            mSegmentsChanged = true;
            return this;
        }

        public Builder remove(int index)
        {
            mSegments.remove(index);
            mSegmentsChanged = true;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta)
        {
            mMeta = meta;
            return this;
        }

        @JsonProperty("original")
        public Builder original(OriginalPath original)
        {
            mOriginal = original;
            return this;
        }

        @JsonProperty("isModified")
        public Builder isModified(boolean isModified)
        {
            mIsModified = isModified;
            return this;
        }

        public TourPath build()
        {
            // A fixed meta is kept untouched, even after edits. Otherwise a new summary is
            // computed when the segments changed, when there is no meta, or when the meta has no
            // summary. Example: newBuilder().build() with a summary present keeps that summary,
            // while newBuilder().remove(0).build() recomputes it.
            Meta meta = mMeta;
            boolean fixed = meta != null && meta.mSummaryFixed;
            if (!fixed && (mSegmentsChanged || meta == null || meta.getSummary() == null))
            {
                // Keeps the routing, input type and original tour id of an existing meta. The
                // one-argument summary() used below leaves the meta not fixed.
                Meta.Builder metaBuilder = meta != null ? meta.newBuilder() : Meta.builder();
                // The old summary is passed in so that its crop start and end times survive the
                // recomputation.
                meta = metaBuilder.summary(summarize(mSegments, meta != null ? meta.getSummary() : null)).build();
            }
            return new TourPath(this, meta);
        }
    }

    /**
     * Sums up the segments. A segment that carries recorded statistics (a "meta" block in its
     * geometry) counts with those; otherwise length, climbs and altitudes come from its positions
     * and the duration from its routing speed. Crop times are kept from the previous summary.
     */
    static TourPathSummary summarize(List<Segment> segments, TourPathSummary previous)
    {
        double length = 0;
        double trackDistance = 0;
        double ascent = 0;
        double descent = 0;
        double duration = 0;
        // Stays null, not 0, until a recorded segment supplies a numeric movingTime. It is in
        // seconds and summed without conversion.
        Double movingTime = null;
        Double minAltitude = null;
        Double maxAltitude = null;
        Double maxSpeed = null;
        for (Segment segment : segments)
        {
            GeoJsonFeatureCollection main = segment.getMain();
            if (main == null)
            {
                continue;
            }
            List<ApiLocation> coordinates = main.joinedCoordinates();
            // The measured length is added to trackDistance for every segment that has geometry,
            // recorded or not, so trackDistance can differ from length.
            double geometricLength = GeoJsonUtils.length(main);
            trackDistance += geometricLength;
            Object metaValue = main.getAdditionalProperties().get("meta");
            // A "meta" map among the geometry's additional properties switches the segment to
            // recorded values. Any other type there, or no entry, falls through to measuring.
            if (metaValue instanceof Map)
            {
                Map<?, ?> recorded = (Map<?, ?>) metaValue;
                // A missing or non-numeric recorded length falls back to the measured one, while a
                // missing ascent, descent or duration counts as 0. Example: a duration of 5400
                // adds 90 minutes.
                length += number(recorded.get("length"), geometricLength);
                ascent += number(recorded.get("ascent"), 0);
                descent += number(recorded.get("descent"), 0);
                duration += number(recorded.get("duration"), 0) / 60; // the segments count seconds, the summary minutes
                if (recorded.get("movingTime") instanceof Number)
                {
                    movingTime = (movingTime != null ? movingTime : 0) + number(recorded.get("movingTime"), 0);
                }
                minAltitude = min(minAltitude, recorded.get("minAltitude"));
                maxAltitude = max(maxAltitude, recorded.get("maxAltitude"));
                maxSpeed = max(maxSpeed, recorded.get("maxSpeed"));
                continue;
            }
            length += geometricLength;
            for (int i = 0; i < coordinates.size(); i++)
            {
                // Positions whose altitude is NaN are left out of the min, the max and the climbs.
                double altitude = coordinates.get(i).getAltitude();
                if (Double.isNaN(altitude))
                {
                    continue;
                }
                minAltitude = min(minAltitude, altitude);
                maxAltitude = max(maxAltitude, altitude);
                // Climbs are counted only between neighbouring positions that both have altitudes,
                // so a NaN between them breaks the chain. Example: 100, 110, NaN, 105, 100 gives
                // an ascent of 10 and a descent of 5, and the drop from 110 to 105 is not counted.
                double before = i > 0 ? coordinates.get(i - 1).getAltitude() : Double.NaN;
                if (!Double.isNaN(before))
                {
                    ascent += Math.max(0, altitude - before);
                    descent += Math.max(0, before - altitude);
                }
            }
            Routing routing = segment.getMeta() != null ? segment.getMeta().getRouting() : null;
            if (routing != null && routing.getSpeed() != null && routing.getSpeed() > 0)
            {
                // Meters divided by 1000 give km, dividing by km/h gives hours, and multiplying by
                // 60 gives minutes. Example: 3000 m at 12 km/h adds 15 minutes.
                duration += geometricLength / 1000.0 / routing.getSpeed() * 60.0;
            }
        }
        // Meters per second times 3.6 gives km/h. Example: 3600 m over 1200 s is 3 m/s, or 10.8
        // km/h. The result is null when movingTime is null or 0, which also avoids dividing by
        // zero.
        Double averageSpeed = movingTime != null && movingTime > 0 ? length / movingTime * 3.6 : null;
        TourPathSummary.Builder builder = TourPathSummary.builder()
            .length(length)
            .trackDistance(trackDistance)
            .ascent(ascent)
            .descent(descent)
            .duration(duration)
            .movingTime(movingTime)
            .minAltitude(minAltitude)
            .maxAltitude(maxAltitude)
            .maxSpeed(maxSpeed)
            .averageSpeed(averageSpeed);
        if (previous != null)
        {
            // Crop times cannot be derived from the segments, so they are taken from the previous
            // summary, and with no previous summary they stay null.
            builder.cutStartTime(previous.getCutStartTime()).cutEndTime(previous.getCutEndTime());
        }
        return builder.build();
    }

    private static double number(Object value, double fallback)
    {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    private static Double min(Double current, Object value)
    {
        // A non-numeric value leaves the current minimum unchanged, and the first number seen
        // becomes the minimum. Double arguments arrive here boxed.
        if (!(value instanceof Number))
        {
            return current;
        }
        double number = ((Number) value).doubleValue();
        return current == null ? number : Math.min(current, number);
    }

    private static Double max(Double current, Object value)
    {
        if (!(value instanceof Number))
        {
            return current;
        }
        double number = ((Number) value).doubleValue();
        return current == null ? number : Math.max(current, number);
    }

    /**
     * The summary of a path and how it was made.
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta
    {
        private final TourPathSummary mSummary;
        private final Routing mRouting;
        private final InputType mInputType;
        private final String mOriginalTourId;
        /**
         * This flag has no JSON property, and the JSON setter passes false, so a meta read from
         * JSON is never fixed. Only summary(summary, true) sets it.
         */
        private final boolean mSummaryFixed;

        private Meta(Builder builder)
        {
            mSummary = builder.mSummary;
            mRouting = builder.mRouting;
            mInputType = builder.mInputType;
            mOriginalTourId = builder.mOriginalTourId;
            mSummaryFixed = builder.mSummaryFixed;
        }

        @JsonProperty("summary")
        public TourPathSummary getSummary()
        {
            return mSummary;
        }

        @JsonProperty("routing")
        public Routing getRouting()
        {
            return mRouting;
        }

        @JsonProperty("inputType")
        public InputType getInputType()
        {
            return mInputType;
        }

        @JsonProperty("originalTourId")
        public String getOriginalTourId()
        {
            return mOriginalTourId;
        }

        public Builder newBuilder()
        {
            Builder builder = new Builder().routing(mRouting).inputType(mInputType).originalTourId(mOriginalTourId);
            // The fixed flag is carried over, so a rebuilt fixed meta still blocks recomputation.
            return builder.summary(mSummary, mSummaryFixed);
        }

        public static Builder builder()
        {
            return new Builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static final class Builder
        {
            private TourPathSummary mSummary;
            private Routing mRouting;
            private InputType mInputType;
            private String mOriginalTourId;
            private boolean mSummaryFixed;

            @JsonProperty("summary")
            public Builder summary(TourPathSummary summary)
            {
                // Calling this clears a fixed flag set earlier on the same builder.
                return summary(summary, false);
            }

            /** With fixed set, the path keeps this summary instead of computing it from its segments. */
            public Builder summary(TourPathSummary summary, boolean fixed)
            {
                mSummary = summary;
                mSummaryFixed = fixed;
                return this;
            }

            @JsonProperty("routing")
            public Builder routing(Routing routing)
            {
                mRouting = routing;
                return this;
            }

            @JsonProperty("inputType")
            public Builder inputType(InputType inputType)
            {
                mInputType = inputType;
                return this;
            }

            @JsonProperty("originalTourId")
            public Builder originalTourId(String originalTourId)
            {
                mOriginalTourId = originalTourId;
                return this;
            }

            public Meta build()
            {
                return new Meta(this);
            }
        }
    }
}
