/*
 * Represents an immutable rectangle in degrees by its south-west and north-east corners, with
 * spans, centre, containment and overlap derived from the four corner values. Boxes come either
 * from create, which takes a flat west-south-east-north array, or from the builder. The builder
 * can fit the corners around points and widen them by meters before building. Longitudes are
 * compared as plain numbers, so the checks hold when west is not greater than east. The corner
 * getters dereference both corners, so they need them set; isValid checks for null first.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/** A latitude/longitude rectangle given by its south-west and north-east corners. */
@JsonDeserialize(builder = BoundingBox.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BoundingBox implements Validatable {
    /**
     * Approximate meters per degree of latitude, also used per degree of longitude at the equator.
     */
    private static final double METERS_PER_DEGREE = 111320.0;

    private final ApiLocation mSouthWest;
    private final ApiLocation mNorthEast;

    private BoundingBox(ApiLocation southWest, ApiLocation northEast) {
        mSouthWest = southWest;
        mNorthEast = northEast;
    }

    /** From [west, south, east, north], the GeoJSON order that {@link #asFlatArray()} writes. */
    public static BoundingBox create(double[] array) {
        // Example: {11.0, 47.0, 12.0, 48.0} gives south-west (47, 11) and north-east (48, 12). The
        // array needs at least four entries.
        return new BoundingBox(new ApiLocation(array[1], array[0]), new ApiLocation(array[3], array[2]));
    }

    @JsonProperty("southWest")
    public ApiLocation getSouthWest() { return mSouthWest; }

    @JsonProperty("northEast")
    public ApiLocation getNorthEast() { return mNorthEast; }

    @JsonIgnore
    public double getLatSouth() { return mSouthWest.getLatitude(); }

    @JsonIgnore
    public double getLatNorth() { return mNorthEast.getLatitude(); }

    @JsonIgnore
    public double getLonWest() { return mSouthWest.getLongitude(); }

    @JsonIgnore
    public double getLonEast() { return mNorthEast.getLongitude(); }

    @JsonIgnore
    public double getLatitudeSpan() { return Math.abs(getLatNorth() - getLatSouth()); }

    @JsonIgnore
    public double getLongitudeSpan() { return Math.abs(getLonEast() - getLonWest()); }

    @JsonIgnore
    public ApiLocation getCenter() {
        // Midpoint of the corner values, e.g. corners (47, 11) and (48, 12) give (47.5, 11.5).
        return new ApiLocation((getLatSouth() + getLatNorth()) / 2, (getLonWest() + getLonEast()) / 2);
    }

    public double[] asFlatArray() {
        return new double[]{getLonWest(), getLatSouth(), getLonEast(), getLatNorth()};
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // The null checks run first so the corner getters are not reached with a missing corner;
        // longitude order is not checked.
        return mSouthWest != null && mNorthEast != null && mSouthWest.isValid() && mNorthEast.isValid()
                && getLatSouth() <= getLatNorth();
    }

    @JsonIgnore
    public boolean isEmptySpan() {
        // True when the box has no height or no width, as points() gives for a single point.
        return getLatSouth() == getLatNorth() || getLonWest() == getLonEast();
    }

    public boolean contains(ApiLocation location) {
        // Points on an edge count as inside.
        return location != null && location.getLatitude() >= getLatSouth() && location.getLatitude() <= getLatNorth()
                && location.getLongitude() >= getLonWest() && location.getLongitude() <= getLonEast();
    }

    public boolean intersects(BoundingBox other) {
        // Boxes that only touch along an edge count as intersecting.
        return other != null && other.getLatSouth() <= getLatNorth() && other.getLatNorth() >= getLatSouth()
                && other.getLonWest() <= getLonEast() && other.getLonEast() >= getLonWest();
    }

    /** The box both boxes cover, or null when they do not overlap. */
    public BoundingBox intersect(BoundingBox other) {
        // Example: latitudes 0..10 and 5..15 with the same longitudes yield latitudes 5..10. Boxes
        // that only touch yield a zero-span box, which isEmptySpan reports.
        if (!intersects(other)) return null;
        return new BoundingBox(
                new ApiLocation(Math.max(getLatSouth(), other.getLatSouth()), Math.max(getLonWest(), other.getLonWest())),
                new ApiLocation(Math.min(getLatNorth(), other.getLatNorth()), Math.min(getLonEast(), other.getLonEast())));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundingBox)) return false;
        BoundingBox other = (BoundingBox) o;
        // Compares corners with ApiLocation.equals, and two null corners also match.
        return java.util.Objects.equals(mSouthWest, other.mSouthWest) && java.util.Objects.equals(mNorthEast, other.mNorthEast);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mSouthWest, mNorthEast);
    }

    /**
     * Only the corners are copied, because padding is a builder setting and is not stored in the
     * box.
     */
    public Builder newBuilder() { return new Builder().southWest(mSouthWest).northEast(mNorthEast); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private ApiLocation mSouthWest;
        private ApiLocation mNorthEast;
        /**
         * Uniform padding in meters; 0 means none.
         */
        private double mPadding;
        /**
         * Per-side padding, held only when a four-entry array was given.
         */
        private long[] mSidePadding;

        @JsonProperty("southWest")
        public Builder southWest(ApiLocation southWest) { mSouthWest = southWest; return this; }

        @JsonProperty("northEast")
        public Builder northEast(ApiLocation northEast) { mNorthEast = northEast; return this; }

        /** Sets the corners to the smallest box around the given points (null entries skipped). */
        public Builder points(List<ApiLocation> points) {
            // NaN marks that no point has been seen yet. If the list holds no non-null point, the
            // corners already set stay unchanged.
            double s = Double.NaN, n = Double.NaN, w = Double.NaN, e = Double.NaN;
            for (ApiLocation p : points) {
                if (p == null) continue;
                if (Double.isNaN(s)) { s = n = p.getLatitude(); w = e = p.getLongitude(); continue; }
                s = Math.min(s, p.getLatitude()); n = Math.max(n, p.getLatitude());
                w = Math.min(w, p.getLongitude()); e = Math.max(e, p.getLongitude());
            }
            if (!Double.isNaN(s)) { mSouthWest = new ApiLocation(s, w); mNorthEast = new ApiLocation(n, e); }
            return this;
        }

        /** Grows the box by the given distance in meters on every side when built. */
        public Builder padding(double meters) { mPadding = meters; return this; }

        /** Grows the box by a distance in meters per side when built, in the order start (west), top (north), end (east), bottom (south). */
        public Builder padding(long[] meters) { mSidePadding = meters != null && meters.length == 4 ? meters : null; return this; }

        /**
         * Per-side padding wins when set, and otherwise the uniform padding applies. Either way
         * the corners are clamped to ±90 latitude and ±180 longitude.
         */
        public BoundingBox build() {
            if (mSidePadding != null && mSouthWest != null && mNorthEast != null) {
                double mid = Math.toRadians((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2);
                // A degree of longitude shrinks with the cosine of the middle latitude. The 0.01
                // floor keeps the divisor above zero near the poles.
                double metersPerLon = METERS_PER_DEGREE * Math.max(0.01, Math.cos(mid));
                // Array order is [0] west, [1] north, [2] east, [3] south.
                return new BoundingBox(
                        new ApiLocation(Math.max(-90, mSouthWest.getLatitude() - mSidePadding[3] / METERS_PER_DEGREE), Math.max(-180, mSouthWest.getLongitude() - mSidePadding[0] / metersPerLon)),
                        new ApiLocation(Math.min(90, mNorthEast.getLatitude() + mSidePadding[1] / METERS_PER_DEGREE), Math.min(180, mNorthEast.getLongitude() + mSidePadding[2] / metersPerLon)));
            }
            // With no padding or a missing corner, the corners are returned as given.
            if (mPadding == 0 || mSouthWest == null || mNorthEast == null) return new BoundingBox(mSouthWest, mNorthEast);
            double dLat = mPadding / METERS_PER_DEGREE;
            double mid = Math.toRadians((mSouthWest.getLatitude() + mNorthEast.getLatitude()) / 2);
            // Example: 1000 m around a box centred at 60° gives dLat = 1000 / 111320 ≈ 0.00898°
            // and dLon = 1000 / (111320 × 0.5) ≈ 0.01797°.
            double dLon = mPadding / (METERS_PER_DEGREE * Math.max(0.01, Math.cos(mid)));
            return new BoundingBox(
                    new ApiLocation(Math.max(-90, mSouthWest.getLatitude() - dLat), Math.max(-180, mSouthWest.getLongitude() - dLon)),
                    new ApiLocation(Math.min(90, mNorthEast.getLatitude() + dLat), Math.min(180, mNorthEast.getLongitude() + dLon)));
        }
    }
}
