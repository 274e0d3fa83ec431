/*
 * Checks that a GPX file opened with the app becomes a new tour. The tour editor must open, the
 * stored tour must carry the file's name and points, and saving must send it to the test server.
 * The test marks the network online, signs in, writes a four-point GPX into the files dir and
 * launches the main activity with a content uri of the GPX mime type. It polls the fragment
 * manager for the editor and loads the tour named by the editor's "ooi_id" argument to flatten its
 * path coordinates. Then it taps save and polls the server's list of the user's tours for the
 * title.
 */
package app.settings;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import androidx.core.content.FileProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.EditTourFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import static org.junit.Assert.assertEquals;
import static testing.ReplacementServer.http;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user opens a GPX file of four track points with the app: it is imported as a new tour, opened in the tour editor and saved to the server. */
@RunWith(RobolectricTestRunner.class)
public class GpxImportTest {
    @Test
    public void openedGpxFileBecomesANewTour() throws Exception {
        // The returned port forms the base url for the direct HTTP checks at the end.
        int port = testing.ReplacementServer.start();
        testing.StartupProviders.start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class); // online: else the import reports a network error
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        RepositoryManager.instance(app).getTours().getOA().communityX().user().login("demo", "demo1234").sync();
        File file = new File(app.getFilesDir(), "lakeside.gpx");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>Lakeside loop</name><trkseg>"
                + "<trkpt lat=\"47.41\" lon=\"10.97\"/><trkpt lat=\"47.412\" lon=\"10.975\"/>"
                + "<trkpt lat=\"47.415\" lon=\"10.978\"/><trkpt lat=\"47.418\" lon=\"10.981\"/>"
                + "</trkseg></trk></gpx>").getBytes("UTF-8"));
        // a file manager hands the file over as a content uri with the GPX type
        Uri uri = FileProvider.getUriForFile(app, "com.example.regionguide.files", file);
        // setDataAndType is needed here because Intent.setData clears any type and setType clears
        // any data, so setting them one after the other would lose one.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml")).setup().get();
        EditTourFragment editor = null;
        // Waits up to 150 rounds of about 100 ms. The editor must be both added and have created
        // its view before its arguments and buttons are used.
        for (int i = 0; i < 150 && (editor == null || editor.getView() == null); i++) {
            idle();
            editor = testing.Screens.find(activity.getSupportFragmentManager(), EditTourFragment.class);
        }
        // The latest toast text is attached to the failure to show what the app reported instead
        // of opening the editor.
        if (editor == null) throw new AssertionError("the import opened no tour editor; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(EditTourFragment.Origin.IMPORT, editor.requireArguments().getSerializable("arg_origin"));
        Tour tour = RepositoryManager.instance(app).getTours().load(editor.requireArguments().getString("ooi_id")).sync();
        assertEquals("Lakeside loop", tour.getTitle());
        List<String> points = new ArrayList<>();
        // Converts the path to a JSON tree and gathers every "coordinates" field. Each holds
        // position arrays with longitude first and latitude second, for example [10.97, 47.41]
        // gives "10.97,47.41".
        for (JsonNode line : ObjectMappers.getSharedMapper().valueToTree(tour.getPath()).findValues("coordinates"))
            for (JsonNode c : line) points.add(c.path(0).asDouble() + "," + c.path(1).asDouble());
        assertEquals(List.of("10.97,47.41", "10.975,47.412", "10.978,47.415", "10.981,47.418"), points);
        // saved from the editor, the tour reaches the server among demo's tours
        editor.requireView().findViewById(R.id.button_left).performClick();
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        // idle runs after each round. Each round lists the user's tour ids and fetches each
        // content, returning as soon as a body holds the quoted title. After 150 rounds without a
        // hit, the test fails.
        for (int i = 0; i < 150; i++, idle())
            for (JsonNode id : ObjectMappers.getSharedMapper().readTree(http(base + "sync/user/content?type=tour", token, null)).path("contents"))
                if (http(base + "contents/" + id.path("id").asText(), token, null).contains("\"Lakeside loop\"")) return;
        throw new AssertionError("the server holds no tour Lakeside loop of demo's");
    }

    /**
     * One waiting step: runs queued main-looper tasks, then sleeps 100 ms so background threads
     * can post more.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
