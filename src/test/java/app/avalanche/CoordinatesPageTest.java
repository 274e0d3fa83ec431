/*
 * Drives the app under Robolectric against a local replacement server. A deep link opens a POI
 * page, and its "Plan your approach" action leads to the getting-there page, whose coordinate rows
 * are checked. The test then opens the coordinates-entry screen for the Irish and Swiss grid rows,
 * types and confirms values, and reads the point back from the map activity that was started. A
 * second test signs in a Pro member and checks that the British grid row is laid out with a
 * nonzero width. The helpers openRow and enter read the activity field, so they work only after
 * the first test assigns it.
 */
package app.avalanche;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import android.view.*;
import android.widget.TextView;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.CoordinatesEntryFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import app.coordinates.*;
import app.detail.GettingThereFragment;
import testing.Screens;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A POI's page lists its position in each format (for a Pro member, also in its national grid); Irish and Swiss grid references open their places. */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesPageTest {
    /**
     * Assigned only by the first test after setup; openRow and enter dereference it, so calling
     * them before that assignment throws NullPointerException.
     */
    private MainActivity activity;

    @Test
    public void positionInEachFormatAndGridReferencesOpenTheirPlaces() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        // setup() takes the activity through create, start and resume, so the deep link to POI
        // 2002 is handled before the first await.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/2002"))).setup();
        activity = controller.get();
        // click searches the fragment's whole view tree for a clickable view carrying this label;
        // its boolean result is ignored here.
        click(Screens.await(controller, OoiDetailsFragment.class, "Lake viewpoint", "Plan your approach").getView(), "Plan your approach");
        // Each expected string pairs a coordinate value with its format label, so a value shown
        // under the wrong label would not satisfy the wait.
        Screens.await(controller, GettingThereFragment.class, "47.418, 10.979|Decimal degrees",
                "47°25'04.8\" N 10°58'44.4\" E|Degrees, minutes, seconds", "32T 649275 5253515|Universal Transverse Mercator");
        // Drains every started-activity intent queued so far, so the getNextStartedActivity in
        // enter returns only the map launch caused by confirming an entry.
        while (shadowOf(activity).getNextStartedActivity() != null) { }   // the start's permission request
        CoordinateEntryRow irish = openRow(IrishGridView.class);
        // Confirming with a blank field starts no activity, so enter returns null; the row's
        // error_message view must then hold the invalid-coordinate string.
        assertNull(enter(irish, "O", "15904", ""));                        // no northing
        assertEquals(activity.getString(R.string.coordinates_invalidcoordinate), ((TextView) irish.findViewById(R.id.error_message)).getText().toString());
        assertShown(enter(irish, "O", "15904", "34671"), 53.34979, -6.26025);   // the Spire, Dublin (ITM 715830 734697)
        // The Swiss row has four edit texts, and enter fills them in child order with these four
        // strings.
        assertShown(enter(openRow(SwissGridView.class), "600", "000", "200", "000"), 46.95108, 7.43864);   // LV95 origin, Bern
    }

    @Test
    public void proMemberSeesTheBritishGridOfAPlaceInBritain() throws Exception {   // its type had no grid name
        testing.ReplacementServer.membership("member", "{\"title\":\"Pro\",\"level\":1,\"isProUser\":true}"); // Mia bought Pro
        ActivityController<MainActivity> controller = Screens.signedIn("member", "member1234", "showcase-app://ooi/2005");
        click(Screens.await(controller, OoiDetailsFragment.class, "Harbour lighthouse", "Plan your approach").getView(), "Plan your approach");
        View page = Screens.await(controller, GettingThereFragment.class, "|British National Grid", "|Universal Transverse Mercator").requireView();
        // The main looper is paused, so advancing its clock by 100 ms runs posted layout work;
        // before that, getWidth() can still be 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame is laid out
        assertTrue("the grid's row has room", Screens.shown(page, "British National Grid").getWidth() > 0);
    }

    /**
     * Depth first, children before parents: the deepest matching view is clicked and a true result
     * stops the search. A view matches only if it has a click listener, its texts include the
     * label and performClick succeeds; no match returns false.
     */
    private static boolean click(View view, String text) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return view.hasOnClickListeners() && Screens.texts(view).contains(text) && view.performClick();
    }

    /** The coordinates screen as the search's "enter coordinates" suggestion opens it for a pro member. */
    private CoordinateEntryRow openRow(Class<? extends CoordinateEntryRow> type) throws InterruptedException {
        // Every call opens a new entry fragment, so the Irish and Swiss rows are each found on
        // their own screen.
        activity.openFragment(CoordinatesEntryFragment.newInstance(CoordinatesEntryFragment.ActionType.SHOW_ON_MAP, null), null);
        // Polls up to 50 times, sleeping 100 ms between passes (about 5 s), idling the looper so
        // the fragment transaction and list fill run; rows stays null until the fragment's view
        // exists.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup rows = activity.findViewById(R.id.coordinates_list);
            for (int j = 0; rows != null && j < rows.getChildCount(); j++) {
                if (type.isInstance(rows.getChildAt(j))) return (CoordinateEntryRow) rows.getChildAt(j);
            }
        }
        // Reached only when all 50 passes found no child of the requested row type.
        throw new AssertionError("no " + type.getSimpleName() + " row");
    }

    /** Types the fields of the row's line, confirms, and gives the map activity started for the place, if any. */
    private Intent enter(CoordinateEntryRow row, String... fields) {
        // Only the row's first coordinate line is filled.
        ViewGroup line = row.getCoordinateViewFirst();
        // i visits every child, while j advances only on CoordinateEditText children, so the
        // strings fill the edit texts in order. Extra strings are ignored, and too few throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0, j = 0; i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof CoordinateEditText) {
                line.getChildAt(i).requestFocus();
                ((CoordinateEditText) line.getChildAt(i)).setText(fields[j++]);
            }
        }
        // The idle after the click runs the confirm's posted work, so the started activity is
        // recorded before it is read.
        activity.findViewById(R.id.standard_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the confirm started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Tolerance 0.00005° per axis: at latitude 53.35, one degree of latitude is about 111 km, so
     * 0.00005° is about 5.6 m. A null intent throws NullPointerException here rather than failing
     * an assertion.
     */
    private static void assertShown(Intent shown, double latitude, double longitude) {   // within about 5 m
        ApiLocation place = ((OoiSnippetWrapper) shown.getParcelableExtra("ooi_snippet")).value().getPoint();
        assertArrayEquals(new double[]{latitude, longitude}, new double[]{place.getLatitude(), place.getLongitude()}, 0.00005);
    }
}
