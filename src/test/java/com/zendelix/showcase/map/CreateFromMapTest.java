package com.zendelix.showcase.map;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.modules.CreateLocationFragment;
import com.zendelix.showcase.modules.EditPoiModuleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import testing.Screens;

/** Creating content from the map, signed in as demo: a long tap's place sheet and the map's add-location button. */
@RunWith(RobolectricTestRunner.class)
public class CreateFromMapTest {

    /** A long tap shows the place's sheet, laid out, and its actions; "Create point of interest" opens the POI editor. */
    @Test
    public void longTapSheetOpensThePoiEditor() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", null);
        Screens.find(controller.get().getSupportFragmentManager(), MapFragment.class).onMapLongTap(null, new LatLng(47.43, 10.99));
        // the map draws the place after its batching delay (250 ms), then selects it: its sheet and its actions show
        View screen = controller.get().getWindow().getDecorView();
        for (int i = 0; i < 100 && Screens.shown(screen, "Create point of interest") == null; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        Screens.await(controller, MapSnippetFragment.class, "DD 47.43, 10.99");
        Screens.click(screen, "Create point of interest");
        Screens.await(controller, EditPoiModuleFragment.class);
    }

    /**
     * The map's add-location button (shown where the destination management flag dms__enabled is on; here it is off,
     * so the test taps the hidden button) opens "Create location" with its toolbar.
     */
    @Test
    public void addLocationButtonOpensCreateLocation() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", null);
        Screens.find(controller.get().getSupportFragmentManager(), MapFragment.class).facilityButton.performClick();
        CreateLocationFragment screen = Screens.await(controller, CreateLocationFragment.class, "Create location");
        if (screen.requireView().findViewById(R.id.toolbar) == null) throw new AssertionError("no toolbar");
    }
}
