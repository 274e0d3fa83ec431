/*
 * Opens the route planner from the bottom bar and long-taps two points on the map fragment. It
 * opens the way point list and checks the order before and after the reverse button. The planner
 * is found by scanning the activity's fragments. The list is read by binding each adapter position
 * into a fresh view holder, so no layout is needed. idle drains the main looper after every action
 * so posted UI work has finished before reading.
 */
package app.midalor;

import android.os.Looper;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A user opens the route planner from the bottom bar, long-taps two points on the map and reverses the route. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    /**
     * Twenty looper drains with 50 ms sleeps between them, about one second.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void placesTwoWayPointsAndReversesThem() throws Exception {
        MainActivity activity = testing.Screens.signedIn("demo", "demo1234", null).get();
        idle();
        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_route_planner);
        idle();
        MidaLorFragment planner = null;
        // If more than one planner fragment were attached, the last one in the manager's list is
        // used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MidaLorFragment) planner = (MidaLorFragment) f;
        }
        assertNotNull(planner);
        activity.mapFragment.onMapLongTap(null, new LatLng(47.0, 11.0));
        idle();
        activity.mapFragment.onMapLongTap(null, new LatLng(47.01, 11.0));
        idle();
        planner.getToolsCardView().findViewByTag("tool_way_points").performClick();
        idle();
        // Only the first two rows are compared, so any further row the adapter shows is ignored.
        assertEquals(Arrays.asList("47.00000, 11.00000", "47.01000, 11.00000"), wayPoints(planner).subList(0, 2));
        // Reversing swaps the two points, so B now comes first.
        planner.requireView().findViewById(R.id.button_reverse_track).performClick();
        idle();
        assertEquals(Arrays.asList("47.01000, 11.00000", "47.00000, 11.00000"), wayPoints(planner).subList(0, 2));
    }

    /** The texts of the way point list's rows, as the user reads them. */
    private static List<String> wayPoints(MidaLorFragment planner) {
        RecyclerView list = planner.requireView().findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // The rows as the list's adapter binds them (Robolectric lays the nested list out with no height).
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a new holder of its own view type and is bound as the adapter
            // would bind it. This does not depend on which rows the list has laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(R.id.text_segment);
            // Rows without a text_segment view add nothing, so the result can be shorter than the
            // adapter's item count.
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }
}
