package units

/**
 * The unit a distance is expressed in, for the unit system in use: SHORT_DISTANCE is metres (feet
 * in the imperial system), LONG_DISTANCE kilometres (miles), and SCALED_DISTANCE picks the short
 * unit below 1 km (a tenth of a mile) and the long unit from there on.
 */
enum class DistanceUnit {
    SHORT_DISTANCE,
    LONG_DISTANCE,
    SCALED_DISTANCE
}
