package geocoding

import android.location.Location

/**
 * A factory interface for creating new Location objects.
 */
interface LocationFactory {

  /**
   * Creates a Location from the given coordinates.
   *
   * @param latitude Latitude in decimal degrees.
   * @param longitude Longitude in decimal degrees.
   * @return A new Location object.
   */
  fun createLocation(latitude: Double, longitude: Double): Location

}
