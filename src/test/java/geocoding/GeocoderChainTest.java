/*
 * Exercises GeocoderChain, which the tests expect to try its geocoders in the order they were
 * added and to return the first address one yields, with CoordinateGeocoder as the last resort.
 * One test puts a geocoder that returns null and one that throws ahead of it. The other puts a
 * parsed Nominatim reply in front, and checks that out-of-range coordinates give no address.
 */
package geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeocoderChainTest {

    private static Location location(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void fallsBackFromFailingGeocodersToCoordinates() {
        Geocoder nothingFound = (location, radius) -> null;
        Geocoder offline = (location, radius) -> {
            throw new IllegalStateException("offline");
        };
        // Both add and withGeocoder append to the chain here. The throwing geocoder must not end
        // the lookup, so the fallback returns the coordinates unchanged and no town.
        GeocodedAddress address = GeocoderChain.create().add(nothingFound).withGeocoder(offline)
                .add(new CoordinateGeocoder()).reverseGeocode(location(47.55, 10.22));
        assertEquals(47.55, address.getLatitude(), 0.0);
        assertEquals(10.22, address.getLongitude(), 0.0);
        assertNull(address.getTown());
    }

    @Test
    public void takesFirstAddressFoundAndRejectsInvalidCoordinates() {
        // Only parseResponse is called on this geocoder, with a prepared JSON reply, so no request
        // is sent from the test.
        NominatimGeocoder parser = new NominatimGeocoder(new TimeoutProvider() {
            @Override public int getConnectTimeout() { return 1; }
            @Override public int getReadTimeout() { return 1; }
        });
        String json = "{\"lat\":\"47.5\",\"lon\":\"10.2\",\"display_name\":\"Alpe, Hauptstr., Dorf\","
                + "\"address\":{\"road\":\"Hauptstr.\",\"village\":\"Dorf\",\"country\":\"Land\"}}";
        GeocodedAddress parsed = parser.parseResponse(json.getBytes());
        // The 400 is the radius argument; the lambda ignores it and returns the parsed address, so
        // the chain never reaches CoordinateGeocoder.
        GeocodedAddress address = GeocoderChain.builder().add((l, r) -> parsed).add(new CoordinateGeocoder())
                .reverseGeocode(location(1, 2), 400);
        assertEquals("Dorf", address.getTown());
        // The title is expected to be the first comma-separated part of display_name, "Alpe".
        assertEquals("Alpe", address.getTitle());
        // Latitude 95 lies outside the ±90 range, so even the coordinate fallback is expected to
        // give null.
        assertNull(GeocoderChain.create().add(new CoordinateGeocoder()).reverseGeocode(location(95, 2)));
    }
}
