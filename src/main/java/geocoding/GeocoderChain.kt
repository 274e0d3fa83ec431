/*
 * Asks each added geocoder in turn and returns the first non-null address. An empty chain, or one
 * where every geocoder returns null or throws, returns null.
 */
package geocoding

import android.location.Location

/**
 * A chain of geocoders: each lookup asks them in the order added and returns the first address found.
 */
class GeocoderChain private constructor() : Geocoder {

  private val geocoders = mutableListOf<Geocoder>()

  fun add(geocoder: Geocoder): GeocoderChain {
    geocoders.add(geocoder)
    return this
  }

  fun withGeocoder(geocoder: Geocoder): GeocoderChain = add(geocoder)

  /**
   * Uses a 100 m radius.
   */
  fun reverseGeocode(location: Location): GeocodedAddress? = reverseGeocode(location, DEFAULT_RADIUS_METERS)

  override fun reverseGeocode(location: Location, radiusInMeters: Int): GeocodedAddress? {
    for (geocoder in geocoders) {
      val address = try {
        geocoder.reverseGeocode(location, radiusInMeters)
      } catch (e: RuntimeException) {
        e.printStackTrace()
        null
      }
      if (address != null) return address
    }
    return null
  }

  companion object {
    const val DEFAULT_RADIUS_METERS = 100

    @JvmStatic
    fun create(): GeocoderChain = GeocoderChain()

    @JvmStatic
    fun builder(): GeocoderChain = GeocoderChain()
  }
}
