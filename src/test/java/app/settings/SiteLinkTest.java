package app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A link to the map page of the app's web site, as the app shares a place, opens the app's map at the link's position and zoom. */
@RunWith(RobolectricTestRunner.class)
public class SiteLinkTest {

    @Test
    public void aSiteMapLinkOpensTheMapAtItsCamera() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://showcase.example/map/?wt=(49.51,8.01)#zc=14,8.01,49.51"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> apps = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertEquals("the manifest hands the site's links to the app", MainActivity.class.getName(), apps.get(0).activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        for (int i = 0; i < 100 && (map.get() == null || map.get().getCameraPosition().zoom != 14); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
            android.view.View view = ((ViewGroup) activity.findViewById(R.id.map_fragment).findViewById(R.id.root_layout)).getChildAt(0);
            if (view instanceof MapView) ((MapView) view).getMapAsync(map::set);
        }
        CameraPosition camera = map.get().getCameraPosition();
        assertEquals(49.51, camera.target.getLatitude(), 1e-6);
        assertEquals(8.01, camera.target.getLongitude(), 1e-6);
        assertEquals(14, camera.zoom, 1e-6);
    }
}
