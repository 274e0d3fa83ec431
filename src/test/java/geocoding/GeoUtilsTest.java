/*
 * Checks that GeoUtils.getDistance gives the straight-line distance between two Android Location
 * points built by the at helper, run under Robolectric so that Location works off a device.
 */
package geocoding;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {
    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void airDistanceBetweenTwoCities() {
        // Munich to Berlin, about 504 km apart
        double meters = GeoUtils.getDistance(at(48.1372, 11.5756), at(52.5200, 13.4050));
        // A delta of 3,000 m accepts any result from 501 km to 507 km.
        assertEquals(504_000, meters, 3_000);
    }
}
