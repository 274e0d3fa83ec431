/*
 * Runs the route planner's GPX import from start to finish under Robolectric. The replacement
 * server is started and the user signed in through the SDK before the startup providers run. The
 * network is then marked as having internet, a four-point GPX route is written to the app's files,
 * and the activity is built and switched to the planner tab. The document picker's request is
 * answered with a content uri for that file. The test then polls the way point list through
 * RoutePlannerEditTest.wayPoints until four points and the length row show, and the local click
 * and idle helpers drain the main looper after each step.
 */
package app.midalor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import androidx.core.content.FileProvider;
import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.MidaLorFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import testing.Screens;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user opens the planner's way point list, imports a GPX route of four points and sees four way points. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerImportTest {
    @Test
    public void importedGpxGivesFourWayPoints() throws Exception {
        // Started before the sign-in below, which talks to it and waits for the answer.
        testing.ReplacementServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The user is signed in directly through the SDK, so the activity built below can be
        // created plainly instead of through Screens.signedIn.
        new OAX(app).communityX().user().login("demo", "demo1234").sync();
        testing.StartupProviders.start();
        // the device is online: the import reports a network error without one
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The capabilities are attached to the network that getActiveNetwork reports, which is the
        // network the app will query.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The four route points run (47.0, 11.0), (47.01, 11.0), (47.01, 11.01), (47.0, 11.01),
        // the same order the list must show them in.
        File file = new File(app.getFilesDir(), "four.gpx");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<rte><name>Four points</name><rtept lat=\"47.0\" lon=\"11.0\"/><rtept lat=\"47.01\" lon=\"11.0\"/>"
                + "<rtept lat=\"47.01\" lon=\"11.01\"/><rtept lat=\"47.0\" lon=\"11.01\"/></rte></gpx>").getBytes("UTF-8"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_route_planner);
        idle();
        MidaLorFragment planner = Screens.find(activity.getSupportFragmentManager(), MidaLorFragment.class);
        click(planner.getToolsCardView().findViewByTag("tool_way_points"));
        // The import button starts the document picker for a result, which the shadow activity
        // records instead of launching.
        click(planner.requireView().findViewById(R.id.button_import_gpx_track));
        // the document picker hands back the chosen file as a content uri
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult hands back RESULT_OK for that exact picker intent, so the planner's result
        // handler sees the file's uri.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "com.example.regionguide.files", file)));
        // The import finishes asynchronously; each round is about one second of idling, and size 5
        // means four way points plus the visible length.
        for (int i = 0; i < 300 && RoutePlannerEditTest.wayPoints(planner).size() < 5; i++) idle();
        assertEquals(Arrays.asList("47.00000, 11.00000", "47.01000, 11.00000", "47.01000, 11.01000", "47.00000, 11.01000",
                "1.9 mi"), RoutePlannerEditTest.wayPoints(planner));
    }

    private static void click(View view) throws InterruptedException {
        view.performClick();
        idle();
    }

    /**
     * Twenty passes of draining the main looper with 50 ms sleeps, about one second, so work
     * posted back from background threads also lands.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
    }
}
