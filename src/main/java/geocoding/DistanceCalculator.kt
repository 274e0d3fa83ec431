package geocoding

import android.location.Location

/**
 * Calculates the distances between two Location objects.
 */
interface DistanceCalculator {

  /**
   * @param loc1 Some location (must not be `null`).
   * @param loc2 Some other location (must not be `null`).
   * @return Distance between the two locations in meters.
   */
  fun distanceBetween(loc1: Location, loc2: Location): Double

}
