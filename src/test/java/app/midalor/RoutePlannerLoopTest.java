/*
 * Places three way points by long taps on the map fragment and checks the way point list after
 * each edit. The edits are the close-loop button and then deleting the second row. It reuses
 * RoutePlannerEditTest.wayPoints to read the row texts plus the length, and
 * RoutePlannerEditTest.row to reach a row's delete button. The local click and idle helpers drain
 * the main looper after every action so each assertion sees the updated list.
 */
package app.midalor;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.MidaLorFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import testing.Screens;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user places three way points, closes the loop and removes the middle point; list and length follow. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerLoopTest {
    /**
     * The three points as the list formats them, with five decimals and latitude first.
     */
    private static final String A = "47.00000, 11.00000", B = "47.01000, 11.00000", C = "47.01000, 11.01000";

    @Test
    public void placesThreePointsAndClosesTheLoop() throws Exception {
        MainActivity activity = Screens.signedIn("demo", "demo1234", null).get();
        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_route_planner);
        idle();
        MidaLorFragment planner = Screens.find(activity.getSupportFragmentManager(), MidaLorFragment.class);
        activity.mapFragment.onMapLongTap(null, new LatLng(47.0, 11.0));
        activity.mapFragment.onMapLongTap(null, new LatLng(47.01, 11.0));
        idle();
        activity.mapFragment.onMapLongTap(null, new LatLng(47.01, 11.01));  // the third point needs the signed-in user waited for above
        idle();
        click(planner.getToolsCardView().findViewByTag("tool_way_points"));
        assertEquals(Arrays.asList(A, B, C, "1.2 mi"), RoutePlannerEditTest.wayPoints(planner));
        // Closing the loop appends the first point A again, so the length grows from 1.2 mi to 2
        // mi.
        click(planner.requireView().findViewById(R.id.button_close_loop));
        assertEquals(Arrays.asList(A, B, C, A, "2 mi"), RoutePlannerEditTest.wayPoints(planner));
        // Row 1 holds B; removing it leaves A, C, A and the length falls to 1.7 mi.
        click(RoutePlannerEditTest.row(planner, 1).findViewById(R.id.delete_item));
        assertEquals(Arrays.asList(A, C, A, "1.7 mi"), RoutePlannerEditTest.wayPoints(planner));
    }

    private static void click(View view) throws InterruptedException { view.performClick(); idle(); }

    /**
     * Twenty looper drains with 50 ms sleeps, about one second per call.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
    }
}
