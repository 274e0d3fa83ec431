/*
 * Signs in a user with offline access, taps the tour's download action and captures the
 * SaveOfflineService intent that results. It waits for the repository to initialize, checks the
 * tour is not yet cached and then runs the service directly with that intent. It polls until the
 * download finishes and confirms the tour is stored. A fresh MainActivity then opens the Offline
 * mode screen to check that the offline content pane lies below the offline maps pane and lists
 * the tour. Finally the server is stopped and the tour's deep link still opens its page.
 */
package app.avalanche;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import com.zendelix.showcase.offline.SaveOfflineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

/** A user with offline access (the server's "explorer", given the offline storage feature flag) saves a tour offline from its toolbar; the map's Offline mode screen lists it under Offline content, below Offline maps; it opens with the server stopped. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAccessTest {
    @Test
    public void savedTourOpensWithTheServerStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        testing.Screens.online();
        testing.ReplacementServer.featureFlags("explorer", "[\"offlineStorage\"]"); // Erik bought offline storage
        ActivityController<MainActivity> controller = testing.Screens.signedIn("explorer", "explorer1234", "showcase-app://ooi/1001");
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
        Intent save = null;
        for (int i = 0; i < 200 && save == null; i++) {
            // Re-triggers the download action on passes 0, 40, 80, 120 and 160, so up to five taps
            // over the polling window.
            if (i % 40 == 0) ((Toolbar) tour.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_download, 0);
            idle();
            // Robolectric records started services instead of running them. Any recorded intent
            // that is not for SaveOfflineService is discarded on the next line, and polling
            // continues.
            save = shadowOf(app).getNextStartedService();
            if (save != null && !SaveOfflineService.class.getName().equals(save.getComponent().getClassName())) save = null;
        }
        // With no captured intent this compares null with "1001" and fails with a message; the
        // assertion throws before the getBooleanExtra on the next line can hit null.
        assertEquals("the tour's download starts", "1001", save == null ? null : save.getStringExtra("ooi_id"));
        assertTrue("details and images are saved", save.getBooleanExtra("should_save_media", false));
        AtomicBoolean ready = new AtomicBoolean();
        // ready becomes true only when the callback's result is Boolean.TRUE; null or false leave
        // it false.
        RepositoryManager.instance(app).waitFullyInitialized(r -> ready.set(Boolean.TRUE.equals(r)));
        for (int i = 0; i < 300 && !ready.get(); i++) idle();
        // Establishes that the tour was not cached before the service runs, so the later check
        // proves this download stored it.
        assertFalse("not stored before", RepositoryManager.instance(app).getOffline().loadCachedIds().contains("1001"));
        // Creates the service and delivers the captured intent with flags 0 and startId 1, doing
        // by hand what Robolectric does not do itself.
        Robolectric.buildService(SaveOfflineService.class, save).create().startCommand(0, 1);
        // Polls the service's static in-progress flag for at most 600 passes; the next assertion
        // decides the outcome either way.
        for (int i = 0; i < 600 && SaveOfflineService.isDownloadInProgress(); i++) idle();
        assertTrue("the tour is stored offline", RepositoryManager.instance(app).getOffline().loadCachedIds().contains("1001"));
        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class).setup();
        map.get().mapFragment.additionalOptionsButton.performClick();
        testing.Screens.click(await(map, com.zendelix.showcase.framework.SpeedDialFragment.class, "Offline mode").requireView(), "Offline mode");
        com.zendelix.showcase.modules.OfflineModeFragment screen = await(map, com.zendelix.showcase.modules.OfflineModeFragment.class, "Offline content", "Ridge walk above the lake");
        android.view.View maps = screen.getChildFragmentManager().findFragmentByTag("offline_maps_fragment").requireView(), content = screen.getChildFragmentManager().findFragmentByTag("offline_content_fragment").requireView();
        // Requiring a nonzero maps height stops an unlaid-out pair of views (all coordinates 0)
        // from passing the ordering check.
        assertTrue("Offline content lies below Offline maps", maps.getHeight() > 0 && content.getTop() >= maps.getBottom() && testing.Screens.texts(content).contains("Ridge walk above the lake"));
        // With the server stopped, the next activity can show the tour only from what the service
        // stored.
        testing.ReplacementServer.stop();
        ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        await(offline, OoiDetailsFragment.class, "Ridge walk above the lake");
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
