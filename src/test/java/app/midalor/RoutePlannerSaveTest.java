/*
 * Saves a three-point plan from the route planner and follows it through three places. It checks
 * the local tour repository, where the editor's arguments point at the stored tour. It then checks
 * the editor's "Save draft" button and finally the replacement server's user content, which is
 * polled until a plan-labelled tour appears. Long taps on the map fragment add the points, and the
 * idle helper drains the main looper so each asynchronous step finishes before the next one
 * starts.
 */
package app.midalor;

import static testing.ReplacementServer.http;

import android.os.Looper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.EditTourFragment;
import com.zendelix.showcase.modules.MidaLorFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import testing.Screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user plans three way points and saves them: a plan is stored locally, opens in the editor and syncs to the server. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerSaveTest {
    @Test
    public void savedPlanSyncs() throws Exception {
        // The port is kept to build the server's API base url further down.
        int port = testing.ReplacementServer.start();
        MainActivity activity = Screens.signedIn("demo", "demo1234", null).get();
        RepositoryManager repositories = RepositoryManager.instance(RuntimeEnvironment.getApplication());
        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_route_planner);
        idle();
        MidaLorFragment planner = Screens.find(activity.getSupportFragmentManager(), MidaLorFragment.class);
        // Each tap is followed by idling so the points are added one after another.
        for (LatLng point : new LatLng[]{new LatLng(47.0, 11.0), new LatLng(47.01, 11.0), new LatLng(47.01, 11.01)}) {
            activity.mapFragment.onMapLongTap(null, point);
            idle();
        }
        planner.getToolsCardView().findViewByTag("tool_save").performClick();
        EditTourFragment editor = null;
        // Opening the editor is asynchronous; the wait allows up to 300 rounds, about 150 s.
        for (int i = 0; i < 300 && editor == null; i++, idle()) editor = Screens.find(activity.getSupportFragmentManager(), EditTourFragment.class);
        if (editor == null) throw new AssertionError("the saved plan did not open in the editor");
        // The editor's "ooi_id" argument names the tour that saving stored. Loading it from the
        // repository confirms the plan exists locally before any sync.
        Tour stored = repositories.getTours().load(editor.requireArguments().getString("ooi_id")).sync();
        assertTrue("stored as a plan", stored.hasLabel(com.zendelix.sdk.objects.ooi.Label.PLAN));
        // One segment per tapped point, so three taps give three segments.
        assertEquals(3, stored.getPath().getSegments().size());
        // The draft button is pressed only once enabled, within up to 50 more rounds.
        for (int i = 0; i < 50 && !editor.getLeftButton().isEnabled(); i++) idle();
        editor.getLeftButton().performClick();  // "Save draft"
        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        // Returns as soon as any of the user's tours carries the plan label. The label is found by
        // searching the labels' JSON text for "plan" in quotes.
        for (int i = 0; i < 200; i++, idle()) {
            for (JsonNode tour : json.readTree(http(base + "sync/user/content?type=tour", token, null)).path("contents")) {
                for (JsonNode full : json.readTree(http(base + "contents/" + tour.path("id").asText(), token, null)).path("contents")) {
                    if (full.path("labels").toString().contains("\"plan\"")) return;
                }
            }
        }
        // Reached only after all 200 rounds pass without a plan on the server.
        throw new AssertionError("no plan of the user's reached the server");
    }


    /**
     * Ten looper drains with 50 ms sleeps, about half a second per call.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
    }
}
