// Stand-in for the map renderer, whose native library has no JVM build: Web Mercator maths between
// coordinates and view pixels for the current camera (512-pixel tiles, bearing applied, tilt ignored).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    static final double TILE_SIZE = 512.0;
    static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;
    static final double MAX_LATITUDE = 85.051128779806;

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    static double worldSize(double zoom, float pixelRatio) {
        return TILE_SIZE * Math.pow(2, zoom) * pixelRatio;
    }

    static double[] project(LatLng latLng, double worldSize) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.getLatitude()));
        double sin = Math.sin(Math.toRadians(lat));
        double x = (latLng.getLongitude() + 180.0) / 360.0 * worldSize;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        return new double[]{x, y};
    }

    static LatLng unproject(double x, double y, double worldSize) {
        double lon = x / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(Math.max(-90, Math.min(90, lat)), lon);
    }

    private double[] center(CameraPosition camera, boolean ignorePadding) {
        double[] p = camera.padding != null && !ignorePadding ? camera.padding : new double[4];
        float w = map.getWidth(), h = map.getHeight();
        return new double[]{p[0] + (w - p[0] - p[2]) / 2.0, p[1] + (h - p[1] - p[3]) / 2.0};
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double ws = worldSize(camera.zoom, map.getPixelRatio());
        double[] target = project(camera.target, ws), point = project(location, ws), c = center(camera, false);
        double dx = point[0] - target[0], dy = point[1] - target[1];
        // Only the bearing turns the offset. The camera's tilt is never read, so a tilted camera
        // places points as on a flat map, unlike the real renderer, which projects them in
        // perspective.
        double angle = Math.toRadians(-camera.bearing);
        double rx = dx * Math.cos(angle) - dy * Math.sin(angle), ry = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new PointF((float) (c[0] + rx), (float) (c[1] + ry));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double ws = worldSize(camera.zoom, map.getPixelRatio());
        double[] target = project(camera.target, ws), c = center(camera, false);
        double dx = point.x - c[0], dy = point.y - c[1];
        double angle = Math.toRadians(camera.bearing);
        double rx = dx * Math.cos(angle) - dy * Math.sin(angle), ry = dx * Math.sin(angle) + dy * Math.cos(angle);
        return unproject(target[0] + rx, target[1] + ry, ws);
    }

    /** Meters covered by one view pixel at the given latitude and the current zoom. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        double ws = worldSize(map.getCameraPosition().zoom, map.getPixelRatio());
        return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / ws;
    }

    public VisibleRegion getVisibleRegion() {
        return getVisibleRegion(true);
    }

    /** With ignorePadding false only the part of the view inside the camera padding counts. */
    public VisibleRegion getVisibleRegion(boolean ignorePadding) {
        // The four corners come from the top and bottom edges of an untilted view. So the region
        // is always the view rectangle turned by the bearing, whereas under tilt the real renderer
        // gives a far edge wider than the near one.
        CameraPosition camera = map.getCameraPosition();
        double[] p = camera.padding != null && !ignorePadding ? camera.padding : new double[4];
        float left = (float) p[0], top = (float) p[1];
        float right = map.getWidth() - (float) p[2], bottom = map.getHeight() - (float) p[3];
        LatLng farLeft = fromScreenLocation(new PointF(left, top));
        LatLng farRight = fromScreenLocation(new PointF(right, top));
        LatLng nearLeft = fromScreenLocation(new PointF(left, bottom));
        LatLng nearRight = fromScreenLocation(new PointF(right, bottom));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }
}
