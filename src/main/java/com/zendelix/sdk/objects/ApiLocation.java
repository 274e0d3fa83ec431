/*
 * Holds an immutable latitude and longitude with an optional altitude, stored as NaN when unknown.
 * Jackson reads it through the nested builder, whose altitude setter turns a missing or null value
 * back into NaN. It writes through the getters, where the nullable altitude getter lets the
 * NON_NULL rule drop the field. Distance, validity, equality and text form all work on the three
 * stored doubles.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** A WGS84 position; the altitude is NaN when unknown. */
@JsonDeserialize(builder = ApiLocation.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiLocation implements Validatable {
    /**
     * Earth radius in meters used by distanceTo.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;

    public ApiLocation(double latitude, double longitude) {
        this(latitude, longitude, Double.NaN);
    }

    public ApiLocation(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
    }

    @JsonProperty("latitude")
    public double getLatitude() { return mLatitude; }

    @JsonProperty("longitude")
    public double getLongitude() { return mLongitude; }

    /**
     * Boxing NaN to null means an unknown altitude is left out of the JSON rather than written as
     * NaN.
     */
    @JsonProperty("altitude")
    public Double getAltitudeOrNull() { return hasAltitude() ? mAltitude : null; }

    @JsonIgnore
    public double getAltitude() { return mAltitude; }

    public boolean hasAltitude() { return !Double.isNaN(mAltitude); }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // NaN fails every comparison, so NaN coordinates are rejected; the altitude is not
        // checked.
        return mLatitude >= -90 && mLatitude <= 90 && mLongitude >= -180 && mLongitude <= 180
                && !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude);
    }

    /** Great-circle distance in meters. */
    public float distanceTo(ApiLocation other) {
        double lat1 = Math.toRadians(mLatitude), lat2 = Math.toRadians(other.mLatitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(other.mLongitude - mLongitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine formula. The root is capped at 1 so that asin stays defined when rounding
        // pushes it just over 1. Example: (0,0) to (0,1) gives a ≈ 7.6e-5, so 2 × 6371008.8 ×
        // asin(0.0087266) ≈ 111195 m.
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiLocation)) return false;
        ApiLocation other = (ApiLocation) o;
        // Double.compare treats two NaN altitudes as equal, so locations without altitude match
        // when their coordinates do.
        return Double.compare(mLatitude, other.mLatitude) == 0 && Double.compare(mLongitude, other.mLongitude) == 0
                && Double.compare(mAltitude, other.mAltitude) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mLatitude, mLongitude, mAltitude);
    }

    @Override
    public String toString() {
        // Example: "47.5,11.2" without altitude, "47.5,11.2,800.0" with it.
        return mLatitude + "," + mLongitude + (hasAltitude() ? "," + mAltitude : "");
    }

    public Builder newBuilder() { return new Builder().latitude(mLatitude).longitude(mLongitude).altitude(mAltitude); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private double mLatitude;
        private double mLongitude;
        /**
         * Latitude and longitude default to 0 when JSON omits them, while altitude defaults to
         * unknown.
         */
        private double mAltitude = Double.NaN;

        @JsonProperty("latitude")
        public Builder latitude(double latitude) { mLatitude = latitude; return this; }

        @JsonProperty("longitude")
        public Builder longitude(double longitude) { mLongitude = longitude; return this; }

        @JsonProperty("altitude")
        public Builder altitude(Double altitude) { mAltitude = altitude != null ? altitude : Double.NaN; return this; }

        public ApiLocation build() { return new ApiLocation(mLatitude, mLongitude, mAltitude); }
    }
}
