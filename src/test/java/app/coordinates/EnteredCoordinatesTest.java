/*
 * Runs the coordinate entry screen from start to finish for a signed-in Pro member. Both tests go
 * through enter, which opens search, picks "Enter coordinates", waits for the row of the requested
 * type and types the given fields into its edit texts in order. The first test then waits for the
 * intent that sends the place to the map, hands it back to the activity and follows the map
 * snippet to the coordinates page. The second clicks the same action button with a latitude of 95
 * and expects the range message on the entry screen.
 */
package app.coordinates;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Objects;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.map.MapSnippetFragment;
import com.zendelix.showcase.modules.CoordinatesEntryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.avalanche.CoordinatesFragment;
import testing.Screens;

import static org.robolectric.Shadows.shadowOf;

/** A Pro member's coordinates typed after search → "Enter coordinates" show their place on the map, whose snippet opens its coordinates. */
@RunWith(RobolectricTestRunner.class)
public class EnteredCoordinatesTest {

    @Test
    public void irishReferenceShowsItsPlaceWhoseSnippetOpensItsCoordinates() throws Exception {
        // The membership is set on the replacement server before signing in, so the session that
        // signedIn opens already carries the Pro level.
        testing.ReplacementServer.membership("member", "{\"title\":\"Pro\",\"level\":1,\"isProUser\":true}"); // Mia bought Pro
        ActivityController<MainActivity> controller = Screens.signedIn("member", "member1234", null);
        settle();
        enter(controller, IrishGridView.class, "O", "15904", "34671");   // the Spire, Dublin
        controller.get().findViewById(R.id.standard_action_button).performClick();
        Intent shown = null;
        // Polls up to 50 times, 100 ms apart, so about 5 s, for the activity start that the action
        // button triggers; earlier starts were already drained at the end of enter.
        for (int i = 0; i < 50 && shown == null; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(controller.get()).getNextStartedActivity();
        }
        // The map intent is handed back to the same MainActivity as a new intent rather than
        // started as a separate activity; if no intent came, the test stops here with the given
        // message.
        controller.newIntent(Objects.requireNonNull(shown, "the place is not sent to the map"));
        settle();
        MapSnippetFragment snippet = Screens.await(controller, MapSnippetFragment.class, "Waypoint");
        Screens.click(snippet.requireView(), "Waypoint");
        // The coordinates page must list the decimal, Irish grid and UTM forms of the place that
        // the snippet opened.
        Screens.await(controller, CoordinatesFragment.class, "53.3498, -6.26025|Decimal degrees", "|Irish National Grid", "|Universal Transverse Mercator");
    }

    @Test
    public void latitudeOutOfRangeIsRefusedInPlainWords() throws Exception {
        testing.ReplacementServer.membership("member", "{\"title\":\"Pro\",\"level\":1,\"isProUser\":true}"); // Mia bought Pro
        ActivityController<MainActivity> controller = Screens.signedIn("member", "member1234", null);
        enter(controller, CoordinatesEditor.class, "95", "0", "10", "0");
        controller.get().findViewById(R.id.standard_action_button).performClick();
        // A refused latitude keeps the user on the entry screen, where the message is expected.
        Screens.await(controller, CoordinatesEntryFragment.class, "Latitude must be between -90 and 90");
    }

    /** Five seconds pass, as on a device: the map's batched updates arrive. */
    private static void settle() throws InterruptedException {
        // Each of the 10 rounds moves the main looper's clock by 500 ms, so 5 s of device time
        // pass, plus 100 ms of real time for background work.
        for (int i = 0; i < 10; i++, Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Search → "Enter coordinates", and the fields of the row of the type typed. */
    private static void enter(ActivityController<MainActivity> controller, Class<? extends CoordinateEntryRow> type, String... fields) throws InterruptedException {
        // The "Enter coordinates" entry is chosen from the search screen's suggestion list.
        Screens.click(Screens.search(controller, null).findViewById(R.id.suggest_list), "Enter coordinates");
        ViewGroup rows = Screens.await(controller, CoordinatesEntryFragment.class, "Show on map").requireView().findViewById(R.id.coordinates_list);
        CoordinateEntryRow row = null;
        // Polls about 5 s for the row. The inner loop checks every child, so if several rows
        // match, the last one is kept.
        for (int i = 0; i < 50 && row == null; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < rows.getChildCount(); j++) if (type.isInstance(rows.getChildAt(j))) row = (CoordinateEntryRow) rows.getChildAt(j);
        }
        ViewGroup line = row.getCoordinateViewFirst();
        // i walks all children of the row's first line, while j counts only the edit texts, so
        // labels in between are skipped. With "O", "15904", "34671" the three edit texts get the
        // letter, the easting and the northing in that order.
        for (int i = 0, j = 0; i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof CoordinateEditText) {
                // Each field is focused before its text is set, as a tap into it would do.
                line.getChildAt(i).requestFocus();
                ((CoordinateEditText) line.getChildAt(i)).setText(fields[j++]);
            }
        }
        // Discards every activity start queued so far, so the later poll sees only the start
        // caused by the action button.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) { }   // the start's permission request
    }
}
