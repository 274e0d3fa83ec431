/*
 * Checks that a rename made through the replacement server's API reaches the My routes list after
 * a community sync. The test opens My routes, edits tour 1003 with a GET and then a PUT of its
 * JSON, requests a sync, goes back and opens the list again. openMyRoutes finds the row by its
 * string-resource text, and the local http helper sends each request with a bearer token.
 */
package sync;

import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.MyPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

/** A signed-in user opens My page from the bottom bar and sees the tour they wrote under "My routes"; renamed on the server (as from a second device), it shows its new name there after the next sync. */
@RunWith(RobolectricTestRunner.class)
public class ServerChangeSyncTest {

    @Test
    public void aTourRenamedOnTheServerShowsItsNewNameAfterTheNextSync() throws Exception {
        // The server is started first, since its port builds the API base URL used later.
        int port = testing.ReplacementServer.start();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", null);
        RepositoryManager repositories = RepositoryManager.instance(RuntimeEnvironment.getApplication());
        openMyRoutes(controller);
        testing.Screens.await(controller, MapListModuleFragment.class, "Summit trail to the north peak");

        // a second device renames the tour through the server's API
        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        // The whole tour JSON is read and only its title is changed, so the PUT sends every other
        // field as it was.
        ObjectNode tour = (ObjectNode) json.readTree(http(base + "contents/1003", "GET", token, null)).path("contents").get(0);
        http(base + "tour/1003", "PUT", token, tour.put("title", "Ridge loop to the north cross").toString());
        repositories.requestCommunitySync();
        // Leaves the list and reopens it; the await then polls until the new title appears.
        controller.get().onBackPressed();
        openMyRoutes(controller);
        testing.Screens.await(controller, MapListModuleFragment.class, "Ridge loop to the north cross");
    }

    private static void openMyRoutes(ActivityController<MainActivity> controller) throws InterruptedException {
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The label comes from the string resources, so it matches the text the screen shows.
        // Awaiting it first makes sure the view exists before the search.
        testing.Screens.await(controller, MyPageFragment.class, controller.get().getString(R.string.myTours)).requireView().findViewsWithText(found, controller.get().getString(R.string.myTours), View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws if no view holds the text. The loop below climbs to the first
        // ancestor with a click listener.
        View routes = found.get(0);
        while (!routes.hasOnClickListeners()) routes = (View) routes.getParent();
        routes.performClick();
    }

    private static String http(String url, String method, String token, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // setDoOutput(true) is needed before getOutputStream, which fails otherwise.
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes("UTF-8")); }
        // getInputStream throws on an error status such as 404, so a failed request fails the
        // test.
        try (java.io.InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }
}
