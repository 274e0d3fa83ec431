/*
 * Checks that exporting a tour as GPX from its detail page writes a file and offers it through a
 * share chooser. The file's track points must match the tour's line on the test server. The test
 * marks the active network as online, signs in through the repository's community user, deep-links
 * to tour 1001 and waits for its title. It then fires the toolbar's export item and polls the
 * activities the activity started until a chooser appears. It reads the shared file from the app's
 * GPX folder and collects each track point as lon,lat for comparison.
 */
package app.settings;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import androidx.appcompat.widget.Toolbar;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user exports a tour from its detail page as GPX: the file is written and offered to share; its track points are the tour's. */
@RunWith(RobolectricTestRunner.class)
public class GpxExportTest {
    @Test
    public void exportedTourGpxHoldsTheTourTrack() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        // the device is online: the export refuses to start without a network
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A Robolectric capabilities object carrying only the internet capability. Setting it on
        // the active network makes a connectivity check see the device as online.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // signed in through the SDK the sync's repositories use, which runs the export
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).getTours().getOA().communityX().user().login("demo", "demo1234").sync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        OoiDetailsFragment tour = testing.Screens.await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
        Toolbar toolbar = tour.requireView().findViewById(R.id.toolbar);
        assertTrue("export is offered", toolbar.getMenu().findItem(R.id.ooi_menu_export_gpx).isVisible());
        // performIdentifierAction runs the menu item's handler as a tap would. The export finishes
        // asynchronously, which is why the loop below polls.
        toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_export_gpx, 0);
        Intent chooser = null;
        // Runs until a started intent is a chooser, at most 300 rounds of about 100 ms.
        // getNextStartedActivity consumes each intent, so any intent that is not a chooser is
        // passed over.
        for (int i = 0; i < 300 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); i++) {
            idle();
            chooser = shadowOf(controller.get()).getNextStartedActivity();
        }
        // Comparing actions instead of only asserting non-null gives a readable failure when no
        // chooser came. It also guards the dereferences below.
        assertEquals("the exported file is offered to share", Intent.ACTION_CHOOSER, chooser == null ? null : chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(stream), stream.getLastPathSegment().endsWith(".gpx"));
        // The file is looked up by the stream uri's last path segment in the external files dir's
        // GPX folder. This works only if the shared file keeps its on-disk name.
        File file = new File(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "GPX"), stream.getLastPathSegment());
        String gpx = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        List<String> points = new ArrayList<>();
        // Group 1 captures lat and group 2 captures lon, in that attribute order. A trkpt written
        // with lon first would not match at all.
        Matcher m = Pattern.compile("<trkpt lat=\"([^\"]+)\" lon=\"([^\"]+)\"").matcher(gpx);
        while (m.find()) points.add(m.group(2) + "," + m.group(1));
        // the tour's line in the server data: lon,lat of each point
        assertEquals(List.of("10.985,47.421", "10.9911,47.4252", "10.9955,47.4301", "10.979,47.418", "10.985,47.421"), points);
    }

    /**
     * One waiting step: runs the main looper's queued tasks, then sleeps 100 ms so background work
     * can post more.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
