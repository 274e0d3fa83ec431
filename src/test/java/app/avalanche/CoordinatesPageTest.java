package app.avalanche;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.CoordinatesEntryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.coordinates.CoordinateEditText;
import app.coordinates.CoordinateEntryRow;
import app.coordinates.IrishGridView;
import app.coordinates.SwissGridView;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: Irish and Swiss grid references typed on the coordinates screen open their places on the map. */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesPageTest {

    private MainActivity activity;

    @Test
    public void irishAndSwissReferencesOpenTheirPlaces() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) { }   // the start's permission request

        CoordinateEntryRow irish = openRow(IrishGridView.class);
        enter(irish, "O", "15904", "");                        // no northing
        assertEquals(activity.getString(R.string.coordinates_invalidcoordinate),
                ((TextView) irish.findViewById(R.id.error_message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertShown(enter(irish, "O", "15904", "34671"), 53.34979, -6.26025);   // the Spire, Dublin (ITM 715830 734697)

        CoordinateEntryRow swiss = openRow(SwissGridView.class);
        assertShown(enter(swiss, "600", "000", "200", "000"), 46.95108, 7.43864);   // LV95 origin, Bern
    }

    private CoordinateEntryRow openRow(Class<? extends CoordinateEntryRow> type) throws InterruptedException {
        // Opened as the search's "enter coordinates" suggestion opens it for a pro member.
        activity.openFragment(CoordinatesEntryFragment.newInstance(CoordinatesEntryFragment.ActionType.SHOW_ON_MAP, null), null);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup rows = activity.findViewById(R.id.coordinates_list);
            for (int j = 0; rows != null && j < rows.getChildCount(); j++) {
                if (type.isInstance(rows.getChildAt(j))) return (CoordinateEntryRow) rows.getChildAt(j);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " row");
    }

    private Intent enter(CoordinateEntryRow row, String... fields) {
        ViewGroup line = row.getCoordinateViewFirst();
        for (int i = 0, j = 0; i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof CoordinateEditText) {
                line.getChildAt(i).requestFocus();
                ((CoordinateEditText) line.getChildAt(i)).setText(fields[j++]);
            }
        }
        activity.findViewById(R.id.standard_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertShown(Intent shown, double latitude, double longitude) {
        assertNotNull("the place is opened on the map", shown);
        OoiSnippet place = ((OoiSnippetWrapper) shown.getParcelableExtra("ooi_snippet")).value();
        assertEquals(latitude, place.getPoint().getLatitude(), 0.00005);
        assertEquals(longitude, place.getPoint().getLongitude(), 0.00005);
    }
}
