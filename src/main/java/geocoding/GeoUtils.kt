package geocoding

import android.location.Location

/**
 * Helper/Utility collection for Geo-Location.
 */
object GeoUtils {

  /**
   * Calculates the surface area from a given bounds.
   *
   * @param bounds The bounds.
   * @return the surface area in square meters.
   */
  @JvmStatic
  fun getBoundsArea(bounds: GeoBounds): Double {
    return getBoundsArea(createDistanceCalculator(), bounds)
  }

  /**
   * Calculates the surface area from a given bounds (using the given distance calculator).
   *
   * @param distanceCalculator DistanceCalculator used for the actual calculation.
   * @param bounds             The bounds.
   * @return the surface area in square meters.
   */
  @JvmStatic
  fun getBoundsArea(distanceCalculator: DistanceCalculator, bounds: GeoBounds): Double {
    val southWest = bounds.getSouthWest()
    val northWest = bounds.getNorthWest()
    val southEast = bounds.getSouthEast()

    // Doesn't look right at first glance, but we aren't interested in the direction
    // of the calculated distance here:
    val westSideLength = distanceCalculator.distanceBetween(southWest, northWest)
    val southSideLength = distanceCalculator.distanceBetween(
      southWest,
      southEast
    )
    // This treats the box as a flat rectangle: a 2000 m west side times a 3000 m south side gives
    // 6,000,000 m². If a corner is out of range, the default calculator returns Double.MAX_VALUE
    // and the product becomes positive infinity.
    return westSideLength * southSideLength
  }

  /**
   * Calculates the air distance (in meters) between two Location objects.
   *
   * @param loc1 One location.
   * @param loc2 Other location.
   * @return The distance in meters as double.
   */
  @JvmStatic
  fun getDistance(loc1: Location, loc2: Location): Double {
    return getDistance(createDistanceCalculator(), loc1, loc2)
  }

  /**
   * Calculates the air distance (in meters) between two Location objects.
   *
   * @param distanceCalculator DistanceCalculator used for the actual calculation.
   * @param loc1               One location.
   * @param loc2               Other location.
   * @return The distance in meters as double.
   */
  @JvmStatic
  fun getDistance(distanceCalculator: DistanceCalculator, loc1: Location, loc2: Location): Double {
    return distanceCalculator.distanceBetween(loc1, loc2)
  }

  /**
   * Approximates the radius of a given bounds.
   *
   * @param bounds The bounds.
   * @return The estimated radius in meters.
   */
  @JvmStatic
  fun getBoundsRadius(bounds: GeoBounds): Double {
    return getBoundsRadius(createDistanceCalculator(), bounds)
  }

  /**
   * Approximates the radius of a given bounds (using the given distance calculator).
   *
   * @param distanceCalculator DistanceCalculator used for the actual calculation.
   * @param bounds             The bounds.
   * @return The estimated radius in meters.
   */
  @JvmStatic
  fun getBoundsRadius(distanceCalculator: DistanceCalculator, bounds: GeoBounds): Double {
    val distance = distanceCalculator.distanceBetween(bounds.getNorthWest(), bounds.getSouthEast())
    // The radius is half the north-west to south-east diagonal, so a 1000 m diagonal gives 500 m.
    return distance / 2
  }

  /**
   * @return The default distance calculator used to calculate distances
   * between two locations.
   */
  fun createDistanceCalculator(): DistanceCalculator {
    // Each call returns a new instance. The default calculator holds no state.
    return DefaultDistanceCalculator()
  }

  /**
   * @param loc The location to check (must not be `null`).
   * @return `true` if the location has valid coordinates.
   */
  private fun hasValidCoordinates(loc: Location): Boolean {
    // The range checks are inclusive, and NaN fails them.
    return loc.latitude >= -90 && loc.latitude <= 90 &&
      loc.longitude >= -180 && loc.longitude <= 180
  }

  private class DefaultDistanceCalculator : DistanceCalculator {

    /**
     * @inheritDoc
     */
    override fun distanceBetween(loc1: Location, loc2: Location): Double {
      // Out-of-range input yields Double.MAX_VALUE instead of a distance, so it compares as
      // farther than any real distance.
      return if (hasValidCoordinates(loc1) && hasValidCoordinates(loc2)) {
        // Location.distanceTo returns a Float in meters, which is widened here.
        loc1.distanceTo(loc2).toDouble()
      } else {
        // Return the largest possible value here
        Double.MAX_VALUE
      }
    }
  }
}
