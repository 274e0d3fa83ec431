// Stand-in for the map renderer, whose native library has no JVM build: the map's state kept as data
// (camera, zoom limits, style, markers, info windows) with its listeners called when it changes.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {
    private static final double MAX_ZOOM = 25.5;
    private static final float MARKER_TOUCH_DP = 24f;

    private final MapView mapView;
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent;
    private CameraPosition cameraPosition;
    private double minZoom = 0;
    private double maxZoom = MAX_ZOOM;
    private Style style;
    private final List<Style.OnStyleLoaded> styleCallbacks = new ArrayList<>();
    private boolean debugActive;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private long nextMarkerId;
    private View infoWindow;

    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnMoveListener> gestureMoveListeners = new ArrayList<>();
    private final List<OnRotateListener> rotateListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private InfoWindowAdapter infoWindowAdapter;

    MapboxMap(MapView mapView, MapboxMapOptions options) {
        this.mapView = mapView;
        CameraPosition camera = options != null ? options.getCamera() : null;
        cameraPosition = new CameraPosition(camera != null && camera.target != null ? camera.target : new LatLng(),
                camera != null && camera.zoom >= 0 ? camera.zoom : 0, camera != null && camera.tilt >= 0 ? camera.tilt : 0,
                camera != null && camera.bearing >= 0 ? camera.bearing : 0, camera != null && camera.padding != null ? camera.padding : new double[4]);
        // Only the camera and the compass flag are taken from the options, while the SDK also
        // applies the zoom limits, gesture switches and the other settings the options carry.
        if (options != null) uiSettings.setCompassEnabled(options.getCompassEnabled());
        locationComponent = new LocationComponent(this);
    }

    int getWidth() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    int getHeight() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : mapView.getResources().getDisplayMetrics().heightPixels;
    }

    float getPixelRatio() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    // camera

    private LatLngBounds cameraTargetBounds;

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void setCameraPosition(CameraPosition position) { moveCamera(map -> position); }

    public void moveCamera(CameraUpdate update) { moveCamera(update, null); }

    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update);
        if (callback != null) callback.onFinish();
    }

    /** There is no animation: the camera is set at once and the callback finishes. */
    public void animateCamera(CameraUpdate update) { moveCamera(update, null); }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) { moveCamera(update, callback); }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) { moveCamera(update, callback); }

    public void easeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) { moveCamera(update, callback); }

    /**
     * Nothing is cancelled and no CancelableCallback.onCancel is ever called here, while the SDK
     * stops running camera transitions and reports them cancelled.
     */
    public void cancelTransitions() {
    }

    public void resetNorth() {
        applyCamera(map -> new CameraPosition.Builder(cameraPosition).bearing(0).build());
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition requested = update.getCameraPosition(this);
        if (requested == null) return;
        CameraPosition.Builder builder = new CameraPosition.Builder(cameraPosition);
        if (requested.target != null) builder.target(clampTarget(requested.target));
        if (requested.zoom >= 0) builder.zoom(Math.max(minZoom, Math.min(maxZoom, requested.zoom)));
        if (requested.tilt >= 0) builder.tilt(requested.tilt);
        if (requested.bearing >= 0) builder.bearing(requested.bearing);
        if (requested.padding != null) builder.padding(requested.padding);
        CameraPosition moved = builder.build();
        // As the renderer does, a camera that does not change is no move and reports nothing.
        if (moved.equals(cameraPosition)) return;
        cameraPosition = moved;
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) listener.onCameraMove();
        if (gesture) movedInGesture = true;
        else for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
        placeInfoWindow();
    }

    /** The camera that shows the whole box inside the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = Math.max(1, getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, getHeight() - padding[1] - padding[3]);
        double ws = Projection.worldSize(0, getPixelRatio());
        double[] ne = Projection.project(bounds.getNorthEast(), ws), sw = Projection.project(bounds.getSouthWest(), ws);
        double spanX = Math.max(1e-9, Math.abs(ne[0] - sw[0])), spanY = Math.max(1e-9, Math.abs(ne[1] - sw[1]));
        double zoom = Math.log(Math.min(width / spanX, height / spanY)) / Math.log(2);
        LatLng center = Projection.unproject((ne[0] + sw[0]) / 2, (ne[1] + sw[1]) / 2, ws);
        return new CameraPosition.Builder(cameraPosition).target(center).zoom(Math.max(minZoom, Math.min(maxZoom, zoom)))
                .padding(padding[0], padding[1], padding[2], padding[3]).build();
    }

    /** Keeps the camera target inside the bounds from now on; null lifts the restriction. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
        if (bounds != null) applyCamera(map -> cameraPosition);
    }

    private LatLng clampTarget(LatLng target) {
        LatLngBounds bounds = cameraTargetBounds;
        if (bounds == null || bounds.contains(target)) return target;
        return new LatLng(Math.max(bounds.getLatSouth(), Math.min(bounds.getLatNorth(), target.getLatitude())),
                Math.max(bounds.getLonWest(), Math.min(bounds.getLonEast(), target.getLongitude())));
    }

    public void setMinZoomPreference(double minZoom) { this.minZoom = Math.max(0, minZoom); }

    public void setMaxZoomPreference(double maxZoom) { this.maxZoom = Math.min(MAX_ZOOM, maxZoom); }

    public double getMinZoomLevel() { return minZoom; }

    public double getMaxZoomLevel() { return maxZoom; }

    public Projection getProjection() { return projection; }

    public UiSettings getUiSettings() { return uiSettings; }

    public LocationComponent getLocationComponent() { return locationComponent; }

    /**
     * The flag is only stored, while the SDK draws its debug overlays when it is set.
     */
    public void setDebugActive(boolean debugActive) { this.debugActive = debugActive; }

    public boolean isDebugActive() { return debugActive; }

    // style

    public Style getStyle() { return style; }

    /** Calls back at once when a style is loaded, else when the next one is. */
    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null && style.isFullyLoaded()) callback.onStyleLoaded(style);
        else styleCallbacks.add(callback);
    }

    public void setStyle(String uri) { setStyle(new Style.Builder().fromUri(uri), null); }

    public void setStyle(Style.Builder builder) { setStyle(builder, null); }

    /** The style is built at once and reported loaded on the next main-loop turn, as a renderer would. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.setFullyLoaded(false);
        final Style newStyle = builder.build();
        style = newStyle;
        if (callback != null) styleCallbacks.add(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (style != newStyle || mapView.isDestroyed()) return;
            newStyle.setFullyLoaded(true);
            List<Style.OnStyleLoaded> callbacks = new ArrayList<>(styleCallbacks);
            styleCallbacks.clear();
            for (Style.OnStyleLoaded loaded : callbacks) loaded.onStyleLoaded(newStyle);
            mapView.onStyleLoaded();
        });
    }

    /** Point features of the given layers' custom sources that lie on screen inside the box. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        // Features of sources other than custom geometry sources, and features that are not
        // points, never come back here, while the SDK returns whatever it has rendered inside the
        // box.
        List<Feature> result = new ArrayList<>();
        if (style == null || !style.isFullyLoaded()) return result;
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(projection.fromScreenLocation(new PointF(box.left, box.top)))
                .include(projection.fromScreenLocation(new PointF(box.right, box.bottom))).build();
        List<String> wanted = Arrays.asList(layerIds);
        List<String> seenSources = new ArrayList<>();
        for (Layer layer : style.getLayers()) {
            if (!wanted.isEmpty() && !wanted.contains(layer.getId())) continue;
            Source source = layer.getSourceId() != null ? style.getSource(layer.getSourceId()) : null;
            if (!(source instanceof CustomGeometrySource) || seenSources.contains(source.getId())) continue;
            seenSources.add(source.getId());
            for (Feature feature : ((CustomGeometrySource) source).querySourceFeatures(bounds, (int) cameraPosition.zoom)) {
                if (feature.geometry() instanceof Point) {
                    Point point = (Point) feature.geometry();
                    PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                    if (box.contains(screen.x, screen.y)) result.add(feature);
                }
            }
        }
        return result;
    }

    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        // The point is widened to a square of 24 dp per side, for example 72 px at a pixel ratio
        // of 3, while the SDK queries at the point itself.
        float slop = MARKER_TOUCH_DP * getPixelRatio() / 2;
        return queryRenderedFeatures(new RectF(point.x - slop, point.y - slop, point.x + slop, point.y + slop), layerIds);
    }

    // markers

    public Marker addMarker(MarkerOptions options) {
        // Markers are kept only as data, and nothing draws them, while the SDK draws each one with
        // its icon.
        Marker marker = options.getMarker();
        marker.setId(nextMarkerId++);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        if (selectedMarkers.contains(marker)) deselectMarker(marker);
        markers.remove(marker);
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public void clear() {
        deselectMarkers();
        markers.clear();
    }

    public void selectMarker(Marker marker) {
        if (!markers.contains(marker) || selectedMarkers.contains(marker)) return;
        deselectMarkers();
        selectedMarkers.add(marker);
        // With no adapter no window appears, while the SDK shows its default info window built
        // from the marker's title and snippet.
        if (infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow != null) {
                infoWindow.setOnClickListener(v -> {
                    if (infoWindowClickListener == null || !infoWindowClickListener.onInfoWindowClick(marker)) deselectMarker(marker);
                });
                // as the map lays out an info window: its own size, above the marker
                mapView.addView(infoWindow, new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                placeInfoWindow();
            }
        }
    }

    public void deselectMarker(Marker marker) {
        if (!selectedMarkers.remove(marker)) return;
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindow = null;
        }
        if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(marker);
    }

    public void deselectMarkers() {
        for (Marker marker : new ArrayList<>(selectedMarkers)) deselectMarker(marker);
    }

    public List<Marker> getSelectedMarkers() { return new ArrayList<>(selectedMarkers); }

    /**
     * The window sits a fixed 24 dp above the marker's point, while the SDK places it by the
     * marker icon's size and the window's own offsets.
     */
    private void placeInfoWindow() {
        if (infoWindow == null || selectedMarkers.isEmpty()) return;
        PointF point = projection.toScreenLocation(selectedMarkers.get(0).getPosition());
        infoWindow.setX(point.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setY(point.y - infoWindow.getMeasuredHeight() - MARKER_TOUCH_DP * getPixelRatio());
    }

    // touch input from the view

    /** A tap selects the nearest marker within reach, else goes to the click listeners. */
    boolean onTap(PointF point) {
        if (locationComponent.onTap(point, getPixelRatio())) return true;
        Marker hit = null;
        // A marker counts as hit when its point lies within 24 dp of the tap, and the nearest one
        // wins, while the SDK tests the tap against the marker icon's area.
        double best = MARKER_TOUCH_DP * getPixelRatio();
        for (Marker marker : markers) {
            PointF screen = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(screen.x - point.x, screen.y - point.y);
            if (distance <= best) {
                best = distance;
                hit = marker;
            }
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) selectMarker(hit);
            return true;
        }
        deselectMarkers();
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(latLng)) return true;
        }
        return false;
    }

    boolean onLongPress(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : new ArrayList<>(longClickListeners)) {
            if (listener.onMapLongClick(latLng)) return true;
        }
        return false;
    }

    /** A pan or rotation under way: as the renderer does, the camera becomes idle once the gesture ends, not at each step. */
    private boolean gesture, movedInGesture;

    private void endGesture() {
        gesture = false;
        if (movedInGesture) for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
        movedInGesture = false;
    }

    void onMoveBegin(MoveGestureDetector detector) {
        gesture = true;
        locationComponent.onUserGesture();
        for (OnMoveListener listener : new ArrayList<>(gestureMoveListeners)) listener.onMoveBegin(detector);
    }

    /** Pans by the finger's travel: the point under the finger stays under it. */
    void onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
        PointF center = projection.toScreenLocation(cameraPosition.target);
        LatLng target = projection.fromScreenLocation(new PointF(center.x + distanceX, center.y + distanceY));
        applyCamera(map -> new CameraPosition.Builder(cameraPosition).target(target).build());
        for (OnMoveListener listener : new ArrayList<>(gestureMoveListeners)) listener.onMove(detector);
    }

    void onMoveEnd(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(gestureMoveListeners)) listener.onMoveEnd(detector);
        endGesture();
    }

    void onRotateBegin(RotateGestureDetector detector) {
        gesture = true;
        for (OnRotateListener listener : new ArrayList<>(rotateListeners)) listener.onRotateBegin(detector);
    }

    void onRotate(RotateGestureDetector detector, float degreesSinceLast) {
        applyCamera(map -> new CameraPosition.Builder(cameraPosition).bearing(cameraPosition.bearing - degreesSinceLast).build());
        for (OnRotateListener listener : new ArrayList<>(rotateListeners)) listener.onRotate(detector);
    }

    void onRotateEnd(RotateGestureDetector detector) {
        for (OnRotateListener listener : new ArrayList<>(rotateListeners)) listener.onRotateEnd(detector);
        endGesture();
    }

    // listeners

    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.remove(listener); }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) { moveListeners.add(listener); }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) { moveListeners.remove(listener); }

    public void addOnMoveListener(OnMoveListener listener) { gestureMoveListeners.add(listener); }

    public void removeOnMoveListener(OnMoveListener listener) { gestureMoveListeners.remove(listener); }

    public void addOnRotateListener(OnRotateListener listener) { rotateListeners.add(listener); }

    public void removeOnRotateListener(OnRotateListener listener) { rotateListeners.remove(listener); }

    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

    public void removeOnMapClickListener(OnMapClickListener listener) { clickListeners.remove(listener); }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) { longClickListeners.add(listener); }

    public void removeOnMapLongClickListener(OnMapLongClickListener listener) { longClickListeners.remove(listener); }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) { infoWindowCloseListener = listener; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /**
     * An image of the map as it is drawn now, handed over on the next main-loop turn as a renderer
     * would. Here the map view draws itself into a bitmap of its size (at least 1 x 1 px).
     */
    public void snapshot(SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap snapshot = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888);
            mapView.draw(new Canvas(snapshot));
            callback.onSnapshotReady(snapshot);
        });
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnRotateListener {
        void onRotateBegin(RotateGestureDetector detector);

        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
