package geocoding

import android.location.Location

/**
** The interface that defines a reverse geocoder service.
*/
interface Geocoder {

  /**
   * This method executes the reverse geocoding operation for the given
   * location, returning a GeocodedAddress object for the geocoded location
   * or `null` if an error occurs.
   *
   * @param location Location to reverse geocode (must not be `null`).
   *
   * @param radiusInMeters The search radius in meters.
   *
   * @return The address object
   * or `null`, when nothing was found (or there was an error).
   */
  fun reverseGeocode(location: Location, radiusInMeters: Int): GeocodedAddress?
}
