package com.zendelix.showcase.modules;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.Screens;

/** After a search that found nothing the next one works: a text search lists its hits with the List/Map switch, and on the map a move searches the new area, while "End search" ends it. */
@RunWith(RobolectricTestRunner.class)
public class SearchAfterNothingFoundTest {

    @Test
    public void theNextTextSearchShowsItsListAndTheSwitch() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View search = Screens.search(controller, "qqqxx");
        Screens.await(controller, SearchModuleFragment.class, "No results");
        idle(2000);
        Screens.search(controller, "bench");
        Screens.await(controller, SearchModuleFragment.class, "Bench 1", "Bench 2");
        idle(2000);
        assertTrue("the hits are listed", search.findViewById(R.id.fragment_container_list).isShown());
        assertTrue("the List/Map switch shows", search.findViewById(R.id.map_list_switch).isShown());
    }

    @Test
    public void movingTheMapSearchesTheNewAreaAndEndSearchEndsIt() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3000);
        MapView mapView = (MapView) ((ViewGroup) controller.get().findViewById(R.id.map_fragment).findViewById(R.id.root_layout)).getChildAt(0);
        AtomicReference<MapboxMap> ready = new AtomicReference<>();
        mapView.getMapAsync(ready::set);
        idle(300);
        // the user searches an area just east of the benches (8.000-8.018 E): nothing there
        ready.get().moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.from(49.52, 8.07, 49.50, 8.03), 0));
        idle(1000);
        View screen = controller.get().getWindow().getDecorView();
        Screens.click(screen, "Search this area");
        Screens.await(controller, SearchModuleFragment.class, "Nothing found in this map area");

        // ... and drags the map to the east by nine tenths of its width, which brings the benches in
        long now = SystemClock.uptimeMillis();
        float y = mapView.getHeight() / 2f, step = mapView.getWidth() * 0.09f;
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, 10 + step * i, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 10 + step * 10, y, 0));
        for (int i = 0; i < 100 && !benchShown(ready.get(), mapView); i++) idle(100);
        assertTrue("the moved area is searched: its benches show", benchShown(ready.get(), mapView));
        assertNull(Screens.shown(screen, "Nothing found in this map area"));

        Screens.click(screen, "End search");
        Screens.await(controller, SearchModuleFragment.class, "Search this area");
        assertNull(Screens.shown(screen, "End search"));
        assertNull(Screens.shown(screen, "Nothing found in this map area"));
    }

    private static boolean benchShown(MapboxMap map, MapView view) {
        for (Feature f : map.queryRenderedFeatures(new RectF(0, 0, view.getWidth(), view.getHeight()))) if (String.valueOf(f.id()).startsWith("21")) return true;
        return false;
    }

    /** Runs the main looper for the time, as frames and animations pass. */
    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }
}
