package geocoding

import android.location.Location

/**
 * Bounding box describes a rectangle region, where the edges run along lines of constant latitude and
 * longitude. All angles are in degrees.
 *
 */
class GeoBounds(private val locationFactory: LocationFactory,
                    private val north: Double, private val south: Double, private val east: Double, private val west: Double) {

  /**
   * Gets the center in *latitude-longitude* coordinates.
   *
   * @return Center of this bounding box.
   */
  fun getCenter(): Location {
    // The midpoint is south plus half the span: south 10 and north 20 give 15. Each getter builds
    // a fresh Location through the factory.
    val lat = south + (north - south) / 2.0
    val lon = west + (east - west) / 2.0
    return createLocation(lat, lon)
  }

  /**
   * Creates a new Location object with the given coordinates.
   *
   * @param latitude The latitude.
   * @param longitude The longitude.
   * @return A new Location object.
   */
  private fun createLocation(latitude: Double, longitude: Double): Location {
    return locationFactory.createLocation(latitude, longitude)
  }

  /**
   * @return North West location.
   */
  fun getNorthWest(): Location {
    // Corners pass latitude first, here north with west.
    return createLocation(north, west)
  }

  /**
   * @return South East location.
   */
  fun getSouthEast(): Location {
    return createLocation(south, east)
  }

  /**
   * @return South West location.
   */
  fun getSouthWest(): Location {
    return createLocation(south, west)
  }

}
