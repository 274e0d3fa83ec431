/*
 * A Robolectric test that signs in as the demo user, opens tour 1003's edit screen from its
 * toolbar, changes its season, technique and duration, and saves. It then reads the tour back from
 * the replacement server until the edit arrives. Each wait is a bounded polling loop around
 * idle(), so a step that never happens fails an assertion instead of hanging.
 */
package com.zendelix.showcase.modules;

import static testing.ReplacementServer.http;

import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import androidx.appcompat.widget.Toolbar;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.views.DurationPickerDialog;
import app.edit2.TourEditDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in demo user opens his tour 1003, edits its details (June as season, 6 h 15 min, technique 4) and saves; the server's tour has them. */
@RunWith(RobolectricTestRunner.class)
public class TourDetailsEditTest {
    @Test
    public void editedTourDetailsReachTheServer() throws Exception {
        int port = testing.ReplacementServer.start();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/1003");
        Toolbar toolbar = testing.Screens.await(controller, OoiDetailsFragment.class).requireView().findViewById(R.id.toolbar); MenuItem item = null;
        // Polls up to 150 times (about 15 s, since each idle sleeps 100 ms) until the edit item
        // exists and is visible.
        for (int i = 0; i < 150 && (item == null || !item.isVisible()); i++, idle()) item = toolbar.getMenu().findItem(R.id.ooi_menu_edit);
        assertTrue("no edit item", item != null && item.isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_edit, 0);
        EditTourFragment editor = testing.Screens.await(controller, EditTourFragment.class);
        TourEditDetailsFragment details = null;
        // The details button is clicked again on every pass, up to 300 times, so a click that
        // opens nothing is retried.
        for (int i = 0; i < 300 && details == null; i++, idle()) {
            editor.requireView().findViewById(R.id.selection_button_details).performClick();
            idle();
            details = testing.Screens.find(editor.getChildFragmentManager(), TourEditDetailsFragment.class);
        }
        if (details == null) throw new AssertionError("the details page did not open");
        // Waiting for this text ensures the details page has loaded before its controls are
        // touched.
        testing.Screens.await(controller, TourEditDetailsFragment.class, "5:30\u00A0h"); // the path's calculated duration
        // June becomes a recommended month, technique gets four of six dots, the duration is picked
        ((ViewGroup) ((ViewGroup) details.requireView().findViewById(R.id.edit_tour_best_season)).getChildAt(1)).getChildAt(5).performClick();
        ((ViewGroup) details.requireView().findViewById(R.id.edit_tour_technique)).getChildAt(4).performClick();
        details.requireView().findViewById(R.id.duration_input).performClick();
        idle();
        DurationPickerDialog picker = testing.Screens.find(details.getChildFragmentManager(), DurationPickerDialog.class);
        // The picked 6 h 15 min should reach the server as 375 minutes (6 × 60 + 15).
        picker.setSelectedValues(0, 6, 15);
        picker.requireView().findViewById(R.id.ok_button).performClick();
        idle();
        // Save stays disabled until the edits register, so this waits up to 50 idles for it.
        for (int i = 0; i < 50 && !editor.getLeftButton().isEnabled(); i++) idle();
        editor.getLeftButton().performClick();
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        JsonNode tour = null;
        for (int i = 0; i < 200; i++, idle()) {
            // path() yields missing nodes rather than null, so an empty reply reads as "" and the
            // loop keeps polling.
            tour = json.readTree(http(base + "contents/1003", token, null)).path("contents").path(0);
            if (tour.path("season").path("june").asText().equals("yes")) break;
        }
        // The regex accepts 375, 375.0 or 375 closing an object, but not 3750.
        assertTrue("server tour: " + tour, tour.path("season").path("june").asText().equals("yes")
                && tour.path("ratingInfo").path("technique").asInt() == 4
                && tour.toString().matches(".*\"minimal\":375[.,}].*"));
    }
    /**
     * Runs the main looper's pending tasks, then sleeps so background threads can progress.
     */
    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
}
