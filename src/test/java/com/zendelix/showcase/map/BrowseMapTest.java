package com.zendelix.showcase.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.view.*;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.sdk.*;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import java.util.concurrent.atomic.AtomicReference;

/** Browsing the map from the start: the server's preselected base map shows, the layer button switches it, the compass opens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseMapTest {
    private static MapView findMap(View view) {
        MapView found = view instanceof MapView ? (MapView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found = findMap(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** The map shown in the map area, once the view hands it over. */
    private static MapboxMap shownMap(MainActivity activity) throws InterruptedException {
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        findMap(activity.findViewById(R.id.map_fragment)).getMapAsync(map::set);
        idle(500);
        return map.get();
    }

    private static boolean shows(androidx.fragment.app.FragmentManager manager, Class<?> type) {
        for (androidx.fragment.app.Fragment f : manager.getFragments()) if (type.isInstance(f) || shows(f.getChildFragmentManager(), type)) return true;
        return false;
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    @Test
    public void showsTheMapAndSwitchesTheBaseMap() throws Exception {
        testing.ReplacementServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        // The map area shows the map with the preselected base map of the server's map configuration
        assertTrue(shownMap(activity).getStyle().getUri().contains("/map/styles/outdoor"));

        // The layer button offers the base maps; choosing the satellite map shows it
        activity.findViewById(R.id.button_map_layer_selection).performClick();
        idle(500);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int satellite = -1;
        for (int i = 0; i < choices.getCount(); i++) if (String.valueOf(choices.getItemAtPosition(i)).startsWith("satellite")) satellite = i;
        choices.performItemClick(choices.getChildAt(satellite), satellite, satellite);
        idle(1500);
        assertTrue(shownMap(activity).getStyle().getUri().contains("/map/styles/satellite"));

        // The compass button opens the compass
        activity.findViewById(R.id.button_compass).performClick();
        idle(500);
        assertTrue(shows(activity.getSupportFragmentManager(), CompassDialog.class));
    }
}
