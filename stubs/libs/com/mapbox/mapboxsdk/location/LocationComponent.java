// Stand-in for the map renderer, whose native library has no JVM build: the user's location on the
// map. It keeps the last forced location and moves the camera to it in the tracking modes.
package com.mapbox.mapboxsdk.location;

import android.graphics.PointF;
import android.location.Location;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public final class LocationComponent implements CompassListener {
    private static final float TOUCH_DP = 24f;

    private final MapboxMap map;
    private LocationComponentActivationOptions activation;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;
    private CompassEngine compassEngine;
    private double[] trackingPadding;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new ArrayList<>();
    private final List<OnLocationClickListener> clickListeners = new ArrayList<>();

    public LocationComponent(MapboxMap map) {
        this.map = map;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        // Only the options are stored: no location engine is started and no puck is drawn, whereas
        // the SDK starts its default engine when asked and adds the location layers to the style.
        activation = options;
    }

    public boolean isLocationComponentActivated() { return activation != null; }

    public void setLocationComponentEnabled(boolean enabled) {
        // Only this method checks activation here, and it throws IllegalStateException, while the
        // SDK checks it in its other methods too and throws its own not-initialized exception.
        if (activation == null) {
            throw new IllegalStateException("The LocationComponent has to be activated first.");
        }
        this.enabled = enabled;
    }

    public boolean isLocationComponentEnabled() { return enabled; }

    public void setCompassEngine(CompassEngine engine) {
        if (compassEngine != null) compassEngine.removeCompassListener(this);
        compassEngine = engine;
        if (engine != null) engine.addCompassListener(this);
    }

    public CompassEngine getCompassEngine() { return compassEngine; }

    public void forceLocationUpdate(Location location) {
        lastLocation = location;
        if (enabled && location != null && isTracking()) {
            CameraPosition.Builder builder = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()));
            if (cameraMode == CameraMode.TRACKING_GPS && location.hasBearing()) builder.bearing(location.getBearing());
            if (cameraMode == CameraMode.TRACKING_GPS_NORTH) builder.bearing(0);
            if (trackingPadding != null) builder.padding(trackingPadding);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        }
    }

    public Location getLastKnownLocation() { return lastLocation; }

    /**
     * NONE_GPS is left out, so a GPS bearing never turns the camera in that mode, although the SDK
     * rotates the camera to it there.
     */
    private boolean isTracking() {
        return cameraMode == CameraMode.TRACKING || cameraMode == CameraMode.TRACKING_COMPASS
                || cameraMode == CameraMode.TRACKING_GPS || cameraMode == CameraMode.TRACKING_GPS_NORTH;
    }

    public int getCameraMode() { return cameraMode; }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) listener.onCameraTrackingChanged(cameraMode);
        forceLocationUpdate(lastLocation);
    }

    public int getRenderMode() { return renderMode; }

    public void setRenderMode(int renderMode) { this.renderMode = renderMode; }

    /** Padding used for the camera while it follows the location. */
    public void paddingWhileTracking(double[] padding) {
        trackingPadding = padding;
        if (isTracking()) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().padding(padding).build()));
        }
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) { trackingListeners.add(listener); }

    public void removeOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) { trackingListeners.remove(listener); }

    public void addOnLocationClickListener(OnLocationClickListener listener) { clickListeners.add(listener); }

    public void removeOnLocationClickListener(OnLocationClickListener listener) { clickListeners.remove(listener); }

    @Override
    public void onCompassChanged(float userHeading) {
        if (enabled && (cameraMode == CameraMode.TRACKING_COMPASS || cameraMode == CameraMode.NONE_COMPASS)) {
            map.moveCamera(CameraUpdateFactory.bearingTo(userHeading));
        }
    }

    @Override
    public void onCompassAccuracyChange(int compassStatus) {
    }

    /** A user pan ends camera tracking, as the renderer's gesture handling does. */
    public void onUserGesture() {
        if (isTracking()) {
            cameraMode = CameraMode.NONE;
            for (OnCameraTrackingChangedListener listener : new ArrayList<>(trackingListeners)) {
                listener.onCameraTrackingDismissed();
                listener.onCameraTrackingChanged(cameraMode);
            }
        }
    }

    /** True when the tap hit the drawn location; the click listeners are then told. */
    public boolean onTap(PointF point, float pixelRatio) {
        if (!enabled || lastLocation == null || clickListeners.isEmpty()) return false;
        PointF puck = map.getProjection().toScreenLocation(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        if (Math.hypot(puck.x - point.x, puck.y - point.y) > TOUCH_DP * pixelRatio) return false;
        for (OnLocationClickListener listener : new ArrayList<>(clickListeners)) listener.onLocationComponentClick();
        return true;
    }
}
