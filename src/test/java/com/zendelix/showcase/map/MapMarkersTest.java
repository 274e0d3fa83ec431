package com.zendelix.showcase.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import testing.ReplacementServer;
import testing.Screens;
import testing.StartupProviders;

/** The map's items: after a move, "Search this area" draws the server's items there as markers; a tap selects one and opens its snippet; locate-me centres the map. */
@RunWith(RobolectricTestRunner.class)
public class MapMarkersTest {

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    /** The ids of the markers the map draws over the whole view, waited for within 10 s. */
    private static Set<String> markers(MapboxMap map, MapView view, int expected) throws InterruptedException {
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < 50 && ids.size() < expected; i++) {
            idle(200);
            ids.clear();
            for (Feature f : map.queryRenderedFeatures(new RectF(0, 0, view.getWidth(), view.getHeight()))) ids.add(f.id());
        }
        return ids;
    }

    @Test
    public void searchThisAreaShowsMarkersATapSelectsOneAndLocateMeCentres() throws Exception {
        ReplacementServer.start();
        StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        MapView mapView = (MapView) ((ViewGroup) controller.get().findViewById(R.id.map_fragment).findViewById(R.id.root_layout)).getChildAt(0); // the map fragment's map
        AtomicReference<MapboxMap> ready = new AtomicReference<>();
        mapView.getMapAsync(ready::set);
        idle(300);
        MapboxMap map = ready.get();

        // The user moves the map over the lake (the ridge walk, the chapel, the viewpoint, the hut and a running challenge lie there) and searches this area
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(47.44, 11.0, 47.41, 10.97), 0));
        idle(1000);
        Screens.click(controller.get().getWindow().getDecorView(), "Search this area");
        assertEquals(new TreeSet<>(Arrays.asList("1001", "2001", "2002", "3001", "7001")), markers(map, mapView, 5));

        // A tap on the viewpoint's marker selects it: the map zooms to it
        PointF point = map.getProjection().toScreenLocation(new LatLng(47.418, 10.979));
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle(1000);
        assertEquals(47.418, map.getCameraPosition().target.getLatitude(), 1e-4);
        assertEquals(10.979, map.getCameraPosition().target.getLongitude(), 1e-4);
        // ... and opens its snippet with the item's title
        Screens.await(controller, MapSnippetFragment.class, "Lake viewpoint");

        // With a position from the device, the locate-me button centres the map on it
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.43);
        here.setLongitude(10.99);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        controller.get().findViewById(R.id.button_location).performClick();
        idle(1500);
        assertEquals(47.43, map.getCameraPosition().target.getLatitude(), 1e-4);
        assertEquals(10.99, map.getCameraPosition().target.getLongitude(), 1e-4);
    }
}
