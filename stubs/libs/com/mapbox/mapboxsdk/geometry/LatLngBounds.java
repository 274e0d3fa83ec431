// Stand-in for the map renderer, whose native library has no JVM build: a north/east/south/west box.
package com.mapbox.mapboxsdk.geometry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds implements Parcelable {
    private final double latitudeNorth;
    private final double longitudeEast;
    private final double latitudeSouth;
    private final double longitudeWest;

    LatLngBounds(double north, double east, double south, double west) {
        this.latitudeNorth = north;
        this.longitudeEast = east;
        this.latitudeSouth = south;
        this.longitudeWest = west;
    }

    /** Arguments are north, east, south and west in that order. */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        // Only north below south is rejected here, while the SDK's check also rejects NaN
        // latitudes and latitudes outside -90 to 90.
        if (latNorth < latSouth) {
            throw new IllegalArgumentException("latNorth cannot be less than latSouth");
        }
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public static LatLngBounds world() {
        return new LatLngBounds(90.0, 180.0, -90.0, -180.0);
    }

    public double getLatNorth() { return latitudeNorth; }

    public double getLatSouth() { return latitudeSouth; }

    public double getLonEast() { return longitudeEast; }

    public double getLonWest() { return longitudeWest; }

    public LatLng getNorthEast() { return new LatLng(latitudeNorth, longitudeEast); }

    public LatLng getSouthWest() { return new LatLng(latitudeSouth, longitudeWest); }

    public LatLng getNorthWest() { return new LatLng(latitudeNorth, longitudeWest); }

    public LatLng getSouthEast() { return new LatLng(latitudeSouth, longitudeEast); }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2.0, (longitudeEast + longitudeWest) / 2.0);
    }

    public double getLatitudeSpan() { return Math.abs(latitudeNorth - latitudeSouth); }

    public double getLongitudeSpan() { return Math.abs(longitudeEast - longitudeWest); }

    public boolean isEmptySpan() { return getLatitudeSpan() == 0.0 || getLongitudeSpan() == 0.0; }

    public boolean contains(LatLng point) {
        double lat = point.getLatitude(), lon = point.getLongitude();
        return lat <= latitudeNorth && lat >= latitudeSouth && lon <= longitudeEast && lon >= longitudeWest;
    }

    public boolean contains(LatLngBounds other) {
        return contains(other.getNorthEast()) && contains(other.getSouthWest());
    }

    public LatLngBounds union(LatLngBounds other) {
        return new LatLngBounds(Math.max(latitudeNorth, other.latitudeNorth), Math.max(longitudeEast, other.longitudeEast),
                Math.min(latitudeSouth, other.latitudeSouth), Math.min(longitudeWest, other.longitudeWest));
    }

    /** The overlap of both boxes, or null when they do not meet. */
    public LatLngBounds intersect(LatLngBounds other) {
        double north = Math.min(latitudeNorth, other.latitudeNorth), south = Math.max(latitudeSouth, other.latitudeSouth);
        double east = Math.min(longitudeEast, other.longitudeEast), west = Math.max(longitudeWest, other.longitudeWest);
        return north >= south && east >= west ? new LatLngBounds(north, east, south, west) : null;
    }

    public LatLng[] toLatLngs() {
        return new LatLng[]{getNorthEast(), getSouthWest()};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds b = (LatLngBounds) o;
        return latitudeNorth == b.latitudeNorth && latitudeSouth == b.latitudeSouth
                && longitudeEast == b.longitudeEast && longitudeWest == b.longitudeWest;
    }

    @Override
    public int hashCode() {
        return (int) (latitudeNorth + 90 + (latitudeSouth + 90) * 1000 + (longitudeEast + 180) * 1000000 + (longitudeWest + 180) * 1000000000);
    }

    @Override
    public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitudeNorth);
        out.writeDouble(longitudeEast);
        out.writeDouble(latitudeSouth);
        out.writeDouble(longitudeWest);
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        @Override
        public LatLngBounds createFromParcel(Parcel in) {
            return new LatLngBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public LatLngBounds[] newArray(int size) { return new LatLngBounds[size]; }
    };

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder include(LatLng point) {
            points.add(point);
            return this;
        }

        public Builder includes(List<LatLng> latLngs) {
            points.addAll(latLngs);
            return this;
        }

        public LatLngBounds build() {
            if (points.size() < 2) {
                throw new IllegalStateException("Cannot create a LatLngBounds from " + points.size() + " items");
            }
            double north = -90, south = 90, east = -Double.MAX_VALUE, west = Double.MAX_VALUE;
            for (LatLng p : points) {
                north = Math.max(north, p.getLatitude());
                south = Math.min(south, p.getLatitude());
                east = Math.max(east, p.getLongitude());
                west = Math.min(west, p.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
