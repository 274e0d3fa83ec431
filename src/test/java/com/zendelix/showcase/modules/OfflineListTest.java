/*
 * Drives the offline storage flow for a user with offline access. A tour is saved from its page,
 * then a second main activity, opened on the application-preferences intent, walks Settings →
 * Storage to the Offline content and Offline maps lists. The first test removes the saved area
 * from its details and later clears everything through the clear service. The second cancels a map
 * update and checks that the earlier map stays. Robolectric does not run the services the app
 * starts, so the static helpers, also imported by the other offline tests, build each service from
 * its started intent and poll until its download ends.
 */
package com.zendelix.showcase.modules;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import app.dialog.AlertDialogFragment;
import app.weather.OfflineMapDetailsFragment;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.offline.*;
import com.zendelix.showcase.settings.SettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;
/** A user with offline access saves a tour; Settings → Storage lists it under Offline content and its area, with its size, under Offline maps; the area's "Remove from device" takes it off both lists; saved again, "Delete offline data" empties both. */
@RunWith(RobolectricTestRunner.class)
public class OfflineListTest {
    @Test
    public void savedTourIsListedRemovedAndCleared() throws Exception {
        online();
        testing.ReplacementServer.featureFlags("explorer", "[\"offlineStorage\"]"); // Erik bought offline storage
        ActivityController<MainActivity> tour = signedIn("explorer", "explorer1234", "showcase-app://ooi/1001");
        save(tour, "Ridge walk above the lake");
        // The settings screens live in their own MainActivity, built from
        // ACTION_APPLICATION_PREFERENCES, beside the tour's activity.
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_APPLICATION_PREFERENCES)).setup();
        click(settings, R.string.preference_key_app_storage_screen);
        assertLists(settings, "Ridge walk above the lake", "0 B", "0.6\u00a0mi²"); // the saved area, with its size and area
        View maps = await(settings, OfflineDownloadFragment.class).requireView(); // its row tapped where it shows, until the details open
        opened(settings, () -> { if (shown(maps, "Ridge walk above the lake") != null) testing.Screens.click(maps, "Ridge walk above the lake"); }, OfflineMapDetailsFragment.class);
        // The details show the area again; the remove button opens a confirm dialog, which is
        // answered on the next line.
        await(settings, OfflineMapDetailsFragment.class, "Ridge walk above the lake", "Area: 0.6\u00a0mi²").requireView().findViewById(R.id.button_remove_from_device).performClick(); idle();
        // The removal dialog is found in the activity's fragment manager, and its positive button
        // confirms.
        DialogActionExtKt.getActionButton((MaterialDialog) find(settings.get().getSupportFragmentManager(), AlertDialogFragment.class).getDialog(), WhichButton.POSITIVE).performClick(); idle();
        // Two backs leave the details and the maps list and return to Storage, whose preferences
        // assertLists looks up.
        back(settings); back(settings);
        assertLists(settings, "No routes yet", "No offline maps yet");
        // assertLists leaves Offline maps open, so it is closed first; the second save runs on the
        // tour's activity.
        back(settings);
        save(tour, "Ridge walk above the lake");
        assertLists(settings, "Ridge walk above the lake", "Ridge walk above the lake");
        back(settings);
        click(settings, R.string.preference_key_app_storage_clear_offline_content);
        // The clear preference only starts ClearOfflineDatabaseService, so the test builds the
        // service from that started intent and runs its start command with start id 1.
        Robolectric.buildService(ClearOfflineDatabaseService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertLists(settings, "No routes yet", "No offline maps yet");
    }
    @Test
    public void cancelledUpdateKeepsTheSavedMap() throws Exception {
        online();
        testing.ReplacementServer.featureFlags("explorer", "[\"offlineStorage\"]");
        save(signedIn("explorer", "explorer1234", "showcase-app://ooi/1001"), "Ridge walk above the lake");
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_APPLICATION_PREFERENCES)).setup();
        click(settings, R.string.preference_key_app_storage_screen);
        click(settings, R.string.preference_key_app_storage_offline_maps);
        View maps = await(settings, OfflineDownloadFragment.class, "Ridge walk above the lake").requireView();
        opened(settings, () -> { if (shown(maps, "Ridge walk above the lake") != null) testing.Screens.click(maps, "Ridge walk above the lake"); }, OfflineMapDetailsFragment.class);
        await(settings, OfflineMapDetailsFragment.class, "Update map data").requireView().findViewById(R.id.button_reload_data).performClick(); idle();
        Intent update = null;
        // Other services may start around the update, so started intents are taken one by one, for
        // up to 100 rounds, until the save service's intent turns up.
        for (int i = 0; i < 100 && (update == null || !update.getComponent().getClassName().endsWith("SaveOfflineService")); i++) { idle(); update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); }
        // Region ids before the update; an id outside this set later shows that the update's
        // download has begun.
        java.util.Set<Long> saved = regionIds();
        ServiceController<SaveOfflineService> service = Robolectric.buildService(SaveOfflineService.class, update).create();
        service.startCommand(0, 1);
        // Waits up to 30 seconds until regionIds holds an id missing from the earlier set.
        for (int i = 0; i < 300 && saved.containsAll(regionIds()); i++) Thread.sleep(100); // the new area's download runs
        // A second start, carrying the cancel extra and start id 2, goes to the running service.
        service.withIntent(new Intent().putExtra("cancel", true)).startCommand(0, 2); // the user cancels it
        for (int i = 0; i < 600 && SaveOfflineService.isDownloadInProgress(); i++) idle();
        service.destroy();
        // A newly built settings activity reads the lists afresh after the service is destroyed.
        ActivityController<MainActivity> after = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_APPLICATION_PREFERENCES)).setup();
        click(after, R.string.preference_key_app_storage_screen);
        assertLists(after, "Ridge walk above the lake", "Ridge walk above the lake"); // the map saved before is still on the device
    }
    static java.util.Set<Long> regionIds() {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        // Each region the callback lists adds its id; onError adds nothing.
        com.mapbox.mapboxsdk.offline.OfflineManager.getInstance(RuntimeEnvironment.getApplication()).listOfflineRegions(new com.mapbox.mapboxsdk.offline.OfflineManager.ListOfflineRegionsCallback() {
            public void onList(com.mapbox.mapboxsdk.offline.OfflineRegion[] regions) { for (com.mapbox.mapboxsdk.offline.OfflineRegion r : regions) ids.add(r.getId()); }
            public void onError(String error) { }
        });
        return ids;
    }
    /** Saves the shown object (titled so) offline from its detail menu and runs the save service the app starts. */
    static void save(ActivityController<MainActivity> controller, String title) throws Exception {
        run(Robolectric.buildService(SaveOfflineService.class, saveIntent(controller, title)).create());
    }
    /** Taps the download button of the shown object (titled so) until the app starts the save service: that start. */
    static Intent saveIntent(ActivityController<MainActivity> controller, String title) throws Exception {
        Toolbar toolbar = await(controller, OoiDetailsFragment.class, title).requireView().findViewById(R.id.toolbar);
        Intent save = null;
        // Each round takes one started service, up to 300 rounds. The download item is tapped
        // again every 40 rounds, about 4 seconds, in case an earlier tap came before the page
        // could act on it. If no save service starts, the last intent taken, null when none was
        // left, is returned.
        for (int i = 0; i < 300 && (save == null || !save.getComponent().getClassName().endsWith("SaveOfflineService")); i++) {
            if (i % 40 == 0) toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_download, 0);
            idle(); save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return save;
    }
    /** Runs the created save service's start to the end of its download. */
    static void run(ServiceController<SaveOfflineService> service) throws InterruptedException {
        // Start id 1 marks the service's first start; Robolectric leaves calling it to the test.
        service.startCommand(0, 1);
        // Polls up to 600 rounds, about a minute, on the service's static in-progress flag.
        for (int i = 0; i < 600 && SaveOfflineService.isDownloadInProgress(); i++) idle();
        service.destroy(); // done, it stops itself
    }
    /** Offline content shows the first text; Offline maps, which stays open, the others. */
    static void assertLists(ActivityController<MainActivity> settings, String content, String... maps) throws InterruptedException {
        // Opening Offline content, awaiting its text and going back leaves Storage shown again, so
        // the maps preference can be found.
        click(settings, R.string.preference_key_app_storage_offline_content);
        await(settings, OfflineDownloadFragment.class, content);
        back(settings);
        click(settings, R.string.preference_key_app_storage_offline_maps);
        // await passes only once every given text shows in the maps list.
        await(settings, OfflineDownloadFragment.class, maps);
    }
    /**
     * Looks the preference up by its key string in the settings fragment's preference fragment,
     * clicks it and idles so the next screen can open.
     */
    static void click(ActivityController<MainActivity> settings, int key) throws InterruptedException {
        ((Preference) find(settings.get().getSupportFragmentManager(), SettingsFragment.class).preferenceFragment.findPreference(settings.get().getString(key))).performClick(); idle();
    }
    /**
     * Goes back through the activity's back-press dispatcher, as the system back button would,
     * then idles.
     */
    static void back(ActivityController<MainActivity> settings) throws InterruptedException { settings.get().getOnBackPressedDispatcher().onBackPressed(); idle(); }
    /**
     * Runs the due main-looper tasks and then sleeps 100 ms, giving background work time between
     * polls.
     */
    static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
}
