/*
 * Checks that BoundsCameraUpdate moves a Mapbox map so that a given box fits inside the visible
 * region with padding, and that the zoom never goes past the maximum it is given. A MapView is
 * built on the Robolectric application, and its map is fetched asynchronously before any camera
 * move.
 */
package mapdata;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BoundsCameraUpdateTest {

    @Test
    public void fitsTheBoxIntoTheMapWithinTheZoomLimit() {
        Application app = RuntimeEnvironment.getApplication();
        MapView view = new MapView(app);
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        view.getMapAsync(map::set);
        // getMapAsync hands over the map through a posted callback, so the main looper must run
        // before map.get() holds a value.
        ShadowLooper.idleMainLooper();

        // A box around the Allgäu, about 60 km wide
        LatLngBounds box = LatLngBounds.from(47.8, 10.6, 47.3, 9.9);
        // LatLngBounds.from takes north, east, south, west, so this box spans latitudes 47.3 to
        // 47.8 and longitudes 9.9 to 10.6.
        map.get().moveCamera(new BoundsCameraUpdate(box, 40, 40, 40, 40, 16.0));

        CameraPosition camera = map.get().getCameraPosition();
        LatLngBounds visible = map.get().getProjection().getVisibleRegion(true).latLngBounds;
        assertTrue(visible.contains(box));
        assertTrue(camera.zoom > 5 && camera.zoom <= 16.0);

        // A single point is not zoomed in past the limit
        LatLng point = new LatLng(47.5, 10.2);
        // A box only 0.0001 degree wide would need a very high zoom to fill the view, so it tests
        // the 16.0 cap.
        map.get().moveCamera(new BoundsCameraUpdate(LatLngBounds.from(47.5, 10.2001, 47.4999, 10.2), 0, 0, 0, 0, 16.0));
        assertTrue(map.get().getCameraPosition().zoom <= 16.0);
        assertTrue(map.get().getProjection().getVisibleRegion(true).latLngBounds.contains(point));
    }
}
