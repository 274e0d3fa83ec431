/*
 * Drives the coordinates entry screen under Robolectric against the replacement server. Each test
 * builds the main activity, opens the entry fragment in show-on-map mode, and polls the main
 * looper until the rows list holds the UTM input row. The first test types a reference with no
 * zone and expects the row's error text and no started activity. It then types a valid reference
 * and reads the place's latitude and longitude from the intent that the action button starts. The
 * second test puts a link on the clipboard, pastes it into the UTM row's first field and expects
 * the invalid-coordinate toast.
 */
package com.zendelix.showcase.modules;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;
import com.zendelix.showcase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import app.coordinates.CoordinateEditText;
import app.coordinates.CoordinateEntryRow;
import app.coordinates.UtmInputView;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A grid reference typed on the coordinates screen opens that place on the map. */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesEntryTest {

    @Test
    public void utmReferenceOpensItsPlaceAndAMalformedOneIsRefused() throws Exception {
        testing.ReplacementServer.start();

        // setup() runs create, start and resume, and the idle after it runs the main-looper tasks
        // those posted, so the activity is ready to take a fragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opened as the search's "enter coordinates" suggestion opens it for a pro member.
        activity.openFragment(CoordinatesEntryFragment.newInstance(CoordinatesEntryFragment.ActionType.SHOW_ON_MAP, null), null);
        ViewGroup rows = null;
        // Polls up to 50 times, about 5 seconds, because the rows are added after the fragment's
        // view is built; the loop ends as soon as the list exists and has a child.
        for (int i = 0; i < 50 && (rows == null || rows.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            rows = activity.findViewById(R.id.coordinates_list);
        }
        assertNotNull(rows);
        CoordinateEntryRow utm = null;
        // Scans every row and keeps the last UTM input view found; the cast relies on that view
        // being a CoordinateEntryRow.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof UtmInputView) utm = (CoordinateEntryRow) rows.getChildAt(i);
        }
        assertNotNull(utm);
        View button = activity.findViewById(R.id.standard_action_button);
        // Empties Robolectric's queue of started activities, so the assertNull below can only see
        // a start caused by the click.
        while (shadowOf(activity).getNextStartedActivity() != null) { }   // the start's permission request

        // The three strings go, in order, to the edit texts of the row's first coordinate line.
        type(utm, "U", "448252", "5411939");      // no zone number
        button.performClick();
        // The click's validation result arrives through the main looper, so the looper is idled
        // before the error text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = utm.findViewById(R.id.error_message);
        assertEquals(activity.getString(R.string.coordinates_invalidutm), error.getText().toString());
        // A refused reference must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(utm, "31U", "448252", "5411939");    // the Eiffel Tower, 48.85826 N 2.29450 E
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the place is opened on the map", shown);
        OoiSnippet place = ((OoiSnippetWrapper) shown.getParcelableExtra("ooi_snippet")).value();
        // The 0.00005 degree tolerance allows for rounding in the grid conversion, about 5.5
        // metres of latitude.
        assertEquals(48.85826, place.getPoint().getLatitude(), 0.00005);
        assertEquals(2.29450, place.getPoint().getLongitude(), 0.00005);
    }

    @Test
    public void aCopiedLinkPastedIntoAFieldIsRefusedAsACoordinate() throws Exception {
        testing.ReplacementServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.openFragment(CoordinatesEntryFragment.newInstance(CoordinatesEntryFragment.ActionType.SHOW_ON_MAP, null), null);
        CoordinateEditText field = null;
        // Each retry idles, looks for the UTM row, and takes the first child of its first
        // coordinate line as the field; the update clause sleeps 100 ms, up to 50 times.
        for (int i = 0; i < 50 && field == null; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup rows = activity.findViewById(R.id.coordinates_list);
            for (int j = 0; rows != null && j < rows.getChildCount(); j++) {
                if (rows.getChildAt(j) instanceof UtmInputView) field = (CoordinateEditText) ((UtmInputView) rows.getChildAt(j)).getCoordinateViewFirst().getChildAt(0);
            }
        }
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://example.org/place")));

        // Focus and a long click come before the paste, as they would for a user, and
        // onTextContextMenuItem with the platform paste id then pastes the clipboard's clip into
        // the field.
        field.requestFocus();
        field.performLongClick();
        field.onTextContextMenuItem(android.R.id.paste);
        shadowOf(Looper.getMainLooper()).idle();
        // The link must be turned down with the invalid-coordinate toast rather than entered as a
        // coordinate.
        assertEquals(activity.getString(R.string.coordinates_invalidcoordinate), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills the row's first coordinate line: each CoordinateEditText child, in view order, gets
     * focus and then the next string from fields, and other children are skipped. fields needs at
     * least as many entries as there are edit texts, or the index runs past its end.
     */
    private static void type(CoordinateEntryRow row, String... fields) {
        int j = 0;
        ViewGroup line = row.getCoordinateViewFirst();
        for (int i = 0; i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof CoordinateEditText) {
                line.getChildAt(i).requestFocus();
                ((CoordinateEditText) line.getChildAt(i)).setText(fields[j++]);
            }
        }
    }
}
