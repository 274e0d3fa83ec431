// Stand-in for the map renderer, whose native library has no JVM build: a plain view that shows a
// solid placeholder colour, keeps a MapboxMap as data and turns touches into taps, pans and turns
// through the gestures library.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);
    private static final String STATE_CAMERA = "mapbox_cameraPosition";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapboxMap mapboxMap;
    private final List<OnDidFinishLoadingStyleListener> styleListeners = new ArrayList<>();
    private final AndroidGesturesManager gestures;
    private boolean destroyed;
    private int maximumFps;

    public MapView(Context context) {
        this(context, (MapboxMapOptions) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes reach only the frame layout, while the SDK builds its map options from
        // the XML map attributes.
        mapboxMap = new MapboxMap(this, null);
        gestures = createGestures(context);
    }

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        mapboxMap = new MapboxMap(this, options);
        gestures = createGestures(context);
    }

    private AndroidGesturesManager createGestures(Context context) {
        setBackgroundColor(PLACEHOLDER_COLOR);
        setClickable(true);
        AndroidGesturesManager manager = new AndroidGesturesManager(context);
        // Only taps, long presses, one-finger pans and rotation are handled, with no pinch or
        // double-tap zoom, tilt or fling, all of which the SDK's gestures drive.
        manager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return mapboxMap.onTap(new PointF(event.getX(), event.getY()));
            }

            @Override
            public void onLongPress(MotionEvent event) {
                mapboxMap.onLongPress(new PointF(event.getX(), event.getY()));
            }
        });
        manager.setMoveGestureListener(new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {
                if (!mapboxMap.getUiSettings().isScrollGesturesEnabled()) return false;
                mapboxMap.onMoveBegin(detector);
                return true;
            }

            @Override
            public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                mapboxMap.onMove(detector, distanceX, distanceY);
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                mapboxMap.onMoveEnd(detector);
            }
        });
        manager.setRotateGestureListener(new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                if (!mapboxMap.getUiSettings().isRotateGesturesEnabled()) return false;
                mapboxMap.onRotateBegin(detector);
                return true;
            }

            @Override
            public boolean onRotate(RotateGestureDetector detector, float degreesSinceLast, float degreesSinceFirst) {
                mapboxMap.onRotate(detector, degreesSinceLast);
                return true;
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector, float velocityX, float velocityY, float angularVelocity) {
                mapboxMap.onRotateEnd(detector);
            }
        });
        return manager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void onCreate(Bundle savedInstanceState) {
        CameraPosition camera = savedInstanceState != null ? savedInstanceState.getParcelable(STATE_CAMERA) : null;
        if (camera != null) mapboxMap.setCameraPosition(camera);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_CAMERA, mapboxMap.getCameraPosition());
    }

    /**
     * The lifecycle calls from onStart to onLowMemory do nothing here, while in the SDK they drive
     * the renderer.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        styleListeners.clear();
    }

    public boolean isDestroyed() { return destroyed; }

    /** Hands the map over on the next main-loop turn, as the renderer does once its surface is up. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) callback.onMapReady(mapboxMap);
        });
    }

    /**
     * The value is stored, but nothing reads it, while the SDK caps its frame rate with it.
     */
    public void setMaximumFps(int maximumFps) { this.maximumFps = maximumFps; }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) { styleListeners.add(listener); }

    public void removeOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) { styleListeners.remove(listener); }

    void onStyleLoaded() {
        for (OnDidFinishLoadingStyleListener listener : new ArrayList<>(styleListeners)) listener.onDidFinishLoadingStyle();
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }
}
