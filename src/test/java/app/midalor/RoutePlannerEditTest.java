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

/**
 * A signed-in user places two way points and reads the route's length, adds the same way back and removes the middle
 * point; the list and the length follow each change.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerEditTest {
    private static final String A = "47.00000, 11.00000", B = "47.01000, 11.00000";

    @Test
    public void plansAndEditsRoute() throws Exception {
        MainActivity activity = Screens.signedIn("demo", "demo1234", null).get();
        idle();
        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_route_planner);
        idle();
        MidaLorFragment planner = Screens.find(activity.getSupportFragmentManager(), MidaLorFragment.class);
        activity.mapFragment.onMapLongTap(null, new LatLng(47.0, 11.0));
        activity.mapFragment.onMapLongTap(null, new LatLng(47.01, 11.0));
        click(planner.getToolsCardView().findViewByTag("tool_way_points"));
        assertEquals(Arrays.asList(A, B, "0.7 mi"), wayPoints(planner));
        click(planner.requireView().findViewById(R.id.button_same_way_back));
        assertEquals(Arrays.asList(A, B, A, "1.4 mi"), wayPoints(planner));
        click(row(planner, 1).findViewById(R.id.delete_item));
        assertEquals(Arrays.asList(A, A, "0 ft"), wayPoints(planner));
    }

    private static void click(View view) throws InterruptedException {
        view.performClick();
        idle();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at the position, laid out as on a phone screen. */
    static View row(MidaLorFragment planner, int position) {
        RecyclerView list = planner.requireView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);  // Robolectric gives the nested list no height of its own
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The way points the list shows (without the hint row for the next point), then the route's length. */
    static List<String> wayPoints(MidaLorFragment planner) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = planner.requireView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            texts.add(((TextView) row(planner, i).findViewById(R.id.text_segment)).getText().toString());
        }
        TextView length = planner.requireView().findViewById(R.id.text_length);
        if (length.getVisibility() == View.VISIBLE) texts.add(length.getText().toString().replace('\u00A0', ' '));
        return texts;
    }
}
