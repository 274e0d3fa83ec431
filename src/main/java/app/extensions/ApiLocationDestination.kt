package app.extensions

import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Mean earth radius in metres, as used for great-circle distances. */
private const val EARTH_RADIUS_METERS = 6_371_008.8

/**
 * The point reached from this one after [distance] metres along a great circle that starts at [bearing]
 * degrees (0 = north, 90 = east). For example, 1000 m at 90° from 47°N 10°E gives about 47°N 10.0132°E.
 */
fun ApiLocation.destinationPoint(distance: Double, bearing: Double): ApiLocation {
    val angularDistance = distance / EARTH_RADIUS_METERS
    val bearingRad = Math.toRadians(bearing)
    val lat1 = Math.toRadians(latitude)
    val lon1 = Math.toRadians(longitude)
    val lat2 = asin(sin(lat1) * cos(angularDistance) + cos(lat1) * sin(angularDistance) * cos(bearingRad))
    val lon2 = lon1 + atan2(
        sin(bearingRad) * sin(angularDistance) * cos(lat1),
        cos(angularDistance) - sin(lat1) * sin(lat2)
    )
    // The longitude is normalised back into -180..180.
    val longitude2 = (Math.toDegrees(lon2) + 540.0) % 360.0 - 180.0
    return ApiLocation(Math.toDegrees(lat2), longitude2)
}
