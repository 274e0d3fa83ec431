/*
 * Checks that routed route-planner segments carry the routing answers all the way into the saved
 * plan on the replacement server. Three taps give routed segments, and the test polls the view
 * model's tour path until the summed ascent reaches the expected value. It then flips the
 * toolbar's routing mode, adds a fourth straight segment and saves through the editor's left
 * button. Finally it polls the server's user content for the plan and compares each routed
 * segment's length, duration and ascent with a direct query to the routing endpoint. It also
 * checks the straight segment's bare coordinates and the plan's totals.
 */
package app.midalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;

import android.os.Looper;
import android.view.View;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.EditTourFragment;
import com.zendelix.showcase.modules.MidaLorFragment;
import java.util.List;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.ReplacementServer;
import testing.Screens;

/**
 * With the routing host the manifest points at this machine, a signed-in user long-taps three way points in
 * the route planner: the segments come back routed, with the routing stand-in's length, duration and heights. Switched to
 * "Straight" (the toolbar's action), the next segment is drawn straight; the saved plan reaches the server with that summary,
 * its duration in minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerRoutingTest {
    /** The meadow (1010 m), the chapel (1480 m) and the hut (1560 m) above the lake, whose heights the server's data knows. */
    private static final String[] POINTS = {"47.418,10.979", "47.4252,10.9911", "47.4301,10.9955"};

    @Test
    public void routedSegmentsReachTheSavedPlan() throws Exception {
        // start returns the server's port; the base url is reused for the content and routing
        // queries below.
        String base = "http://127.0.0.1:" + ReplacementServer.start() + "/";
        MainActivity activity = Screens.signedIn("demo", "demo1234", null).get();
        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_route_planner);
        idle();
        MidaLorFragment planner = Screens.find(activity.getSupportFragmentManager(), MidaLorFragment.class);
        for (String point : POINTS) tap(activity, point);
        TourPath path = null;
        // Routing is asynchronous, so the test re-reads the path for up to 300 rounds. Using the
        // heights in POINTS' description, 1480 − 1010 = 470 and 1560 − 1480 = 80, for 550 m in
        // all.
        for (int i = 0; i < 300 && (path == null || path.getMeta().getSummary().getAscent() < 550); i++, idle()) {
            path = planner.getViewModel().loadTour(null).getValue().getPath();
        }
        assertEquals("ascent from the stand-in's heights", 550, path.getMeta().getSummary().getAscent(), 0.5);

        View toolbar = planner.requireView().findViewById(R.id.app_bar_start);
        // The action is clicked by its current title; afterwards the same action reads "Straight".
        Screens.click(toolbar, "Along ways");
        idle();
        assertNotNull("the toolbar's action reads Straight", Screens.shown(toolbar, "Straight"));
        // The fourth tap is the first one made in straight mode.
        tap(activity, "47.44,11.0");
        idle();
        // Segment i leads to the i-th tap counting from zero, as the checks below pair segment i
        // with POINTS[i-1] and POINTS[i]; segment 3 is the one to this fourth tap.
        List<ApiLocation> straight = planner.getViewModel().loadTour(null).getValue().getPath().getSegments().get(3).getMain().joinedCoordinates();
        // A straight segment is just its two end points, and the end has no altitude because no
        // routing answer supplied one.
        assertEquals(2, straight.size());
        assertFalse("the straight segment is not routed", straight.get(1).hasAltitude());

        planner.getToolsCardView().findViewByTag("tool_save").performClick();
        EditTourFragment editor = null;
        for (int i = 0; i < 300 && editor == null; i++, idle()) editor = Screens.find(activity.getSupportFragmentManager(), EditTourFragment.class);
        // The editor's left button is pressed only once it is enabled, within up to 50 more
        // rounds.
        for (int i = 0; i < 50 && !editor.getLeftButton().isEnabled(); i++) idle();
        editor.getLeftButton().performClick();  // "Save draft"
        ObjectMapper json = new ObjectMapper();
        String token = ReplacementServer.token("demo", "demo1234");
        JsonNode plan = null;
        // The test polls for up to 200 rounds. Each round lists the user's tours, fetches each one
        // in full and keeps the one labelled plan with four segments.
        for (int i = 0; i < 200 && plan == null; i++, idle()) {
            for (JsonNode tour : json.readTree(http(base + "api/v2/sync/user/content?type=tour", token, null)).path("contents")) {
                for (JsonNode full : json.readTree(http(base + "api/v2/contents/" + tour.path("id").asText(), token, null)).path("contents")) {
                    if (full.path("labels").toString().contains("\"plan\"") && full.path("path").path("segments").size() == 4) plan = full;
                }
            }
        }
        if (plan == null) throw new AssertionError("the routed plan did not reach the server");
        JsonNode segments = plan.path("path").path("segments");
        for (int i = 1; i < 3; i++) {
            // The same pair is asked of the routing endpoint directly; %7C is the url-encoded "|"
            // between the two points.
            JsonNode answer = json.readTree(http(base + "osm/route?speed=4.2&points=" + POINTS[i - 1] + "%7C" + POINTS[i], null, null));
            JsonNode expected = answer.path(0).path("routes").path(0).path("meta"), saved = segments.path(i).path("main").path("meta");
            for (String field : new String[]{"length", "duration", "ascent"}) {
                assertEquals(field + " of segment " + i, expected.path(field).asDouble(), saved.path(field).asDouble(), 0.01);
            }
        }
        // findValue returns the first "coordinates" under the segment's main part. The two counts
        // are joined into one string so a single assertion checks both: two points, each with two
        // numbers and no height.
        JsonNode line = segments.path(3).path("main").findValue("coordinates");
        assertEquals("a straight line to a point without height", "2 2", line.size() + " " + line.path(1).size());
        assertEquals(550, plan.path("path").path("meta").path("summary").path("ascent").asDouble(), 0.5);
        assertEquals(550, plan.path("metrics").path("elevation").path("ascent").asInt());
        // Segment durations are summed in seconds. The plan's minimal duration must equal that sum
        // divided by 60, within 0.1 minute.
        double seconds = 0;
        for (JsonNode segment : segments) seconds += segment.path("main").path("meta").path("duration").asDouble();
        assertEquals("the plan's minutes", seconds / 60, plan.path("metrics").path("duration").path("minimal").asDouble(), 0.1);
    }

    /** A long tap on the map at "lat,lng". */
    private static void tap(MainActivity activity, String point) throws InterruptedException {
        // Expects exactly "lat,lng" with latitude first, as in POINTS.
        String[] latLng = point.split(",");
        activity.mapFragment.onMapLongTap(null, new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        idle();
    }

    /**
     * Ten drains with 50 ms sleeps, about half a second; the loops above call it repeatedly while
     * they wait.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
    }
}
