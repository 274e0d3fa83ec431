package com.zendelix.showcase.modules;

import android.content.Intent;
import android.net.Uri;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.zendelix.showcase.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static com.zendelix.showcase.modules.OfflineListTest.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

/** A user with offline access saves the tour of the category Cycling from its page (without its images), and the user's own POI (a point) and recorded track, both without an area in the data, with the map around them; the map's Offline mode lists them. (A class of its own: the saved tour stays saved for the next test of the same JVM.) */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {
    @Test
    public void savedCyclingTourListedInOfflineMode() throws Exception {
        online();
        testing.ReplacementServer.featureFlags("explorer", "[\"offlineStorage\"]");
        ActivityController<MainActivity> tour = signedIn("explorer", "explorer1234", "showcase-app://ooi/1002");
        MaterialDialog ask = OfflineFromPageTest.ask(tour, "Valley cycle path");
        com.afollestad.materialdialogs.checkbox.DialogCheckboxExtKt.getCheckBoxPrompt(ask).performClick(); // without its images
        DialogActionExtKt.getActionButton(ask, WhichButton.POSITIVE).performClick(); idle();
        run(Robolectric.buildService(com.zendelix.showcase.offline.SaveOfflineService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create());
        tour.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/2003"))); // Erik's own POI: a point, its data without an area
        save(tour, "Picnic table by the quarry");
        tour.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1502"))); // and Erik's recorded track
        save(tour, "Morning walk along the lake");
        // the map's speed dial → Offline mode lists the saved tour of the category Cycling, the POI and the track
        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class).setup();
        map.get().mapFragment.additionalOptionsButton.performClick();
        click(await(map, com.zendelix.showcase.framework.SpeedDialFragment.class, "Offline mode").requireView(), "Offline mode");
        OfflineModeFragment screen = await(map, OfflineModeFragment.class, "Valley cycle path", "Picnic table by the quarry", "Morning walk along the lake");
        String maps = texts(screen.getChildFragmentManager().findFragmentByTag("offline_maps_fragment").requireView());
        assertTrue("the maps of the POI and the track are saved: " + maps, maps.contains("Picnic table by the quarry") && maps.contains("Morning walk along the lake"));
    }
}
