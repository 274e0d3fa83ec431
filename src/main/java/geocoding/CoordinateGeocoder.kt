package geocoding

import android.location.Location

/**
 * A simple (offline) Geocoder service that uses the static Location data as it is, ignoring the
 * value of `radiusInMeters`.
 */
class CoordinateGeocoder : Geocoder {

  /**
   * @inheritDoc
   */
  override fun reverseGeocode(location: Location, radiusInMeters: Int): GeocodedAddress? {
    val address = GeocodedAddress(location)
    // Out-of-range or NaN coordinates give null rather than an invalid address.
    return if (address.isValid()) address else null
  }

}
