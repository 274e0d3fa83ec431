package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Plumbs (drops a perpendicular from) a point onto a line of coordinates. Unlike [RouteMatcher] it
 * keeps no progress: every call looks at the whole line.
 */
object RouteMatching {

    private const val METERS_PER_DEGREE = 111_319.49

    /**
     * Where the perpendicular from a point meets a line.
     *
     * @property location the plumb point on the line (altitude interpolated when both candidates have one).
     * @property index the index of the line piece start: the plumb lies between the coordinates at
     * index (candidate A) and index + 1 (candidate B).
     * @property distanceToCandidateA metres between the plumb point and the coordinate at index.
     * @property distanceToCandidateB metres between the plumb point and the coordinate at index + 1.
     * @property distanceToLine metres between the given point and the plumb point.
     */
    class PlumbLocation(
        val location: Location,
        val index: Int,
        val distanceToCandidateA: Double,
        val distanceToCandidateB: Double,
        val distanceToLine: Double
    )

    /**
     * The plumb of [point] on the nearest line piece of [coordinates], or null when there are fewer
     * than two coordinates.
     */
    @JvmStatic
    fun calculatePlumb(coordinates: List<ApiLocation>, point: ApiLocation): PlumbLocation? {
        if (coordinates.size < 2) {
            return null
        }

        var bestIndex = -1
        var bestDistance = Double.MAX_VALUE
        var bestFraction = 0.0

        for (i in 1 until coordinates.size) {
            val projection = project(coordinates[i - 1], coordinates[i], point.latitude, point.longitude)
            if (projection.distance < bestDistance) {
                bestIndex = i - 1
                bestDistance = projection.distance
                bestFraction = projection.fraction
            }
        }

        val candidateA = coordinates[bestIndex]
        val candidateB = coordinates[bestIndex + 1]
        val plumb = Location("")
        plumb.latitude = candidateA.latitude + bestFraction * (candidateB.latitude - candidateA.latitude)
        plumb.longitude = candidateA.longitude + bestFraction * (candidateB.longitude - candidateA.longitude)
        if (candidateA.hasAltitude() && candidateB.hasAltitude()) {
            plumb.altitude = candidateA.altitude + bestFraction * (candidateB.altitude - candidateA.altitude)
        }

        return PlumbLocation(
            plumb,
            bestIndex,
            distance(plumb, candidateA),
            distance(plumb, candidateB),
            bestDistance
        )
    }

    /** Where a point falls on the piece from [start] to [end]: fraction along it (0..1), metres to it, piece length. */
    internal class SegmentProjection(val fraction: Double, val distance: Double, val length: Double)

    /** Projects the point onto the piece in a local flat projection around [start] (metres east/north). */
    internal fun project(start: ApiLocation, end: ApiLocation, latitude: Double, longitude: Double): SegmentProjection {
        val metersPerDegreeLongitude = METERS_PER_DEGREE * cos(Math.toRadians(start.latitude))
        val ex = (end.longitude - start.longitude) * metersPerDegreeLongitude
        val ey = (end.latitude - start.latitude) * METERS_PER_DEGREE
        val px = (longitude - start.longitude) * metersPerDegreeLongitude
        val py = (latitude - start.latitude) * METERS_PER_DEGREE
        val lengthSquared = ex * ex + ey * ey
        val t = if (lengthSquared > 0.0) ((px * ex + py * ey) / lengthSquared).coerceIn(0.0, 1.0) else 0.0
        val dx = px - t * ex
        val dy = py - t * ey
        return SegmentProjection(t, sqrt(dx * dx + dy * dy), sqrt(lengthSquared))
    }

    private fun distance(location: Location, coordinate: ApiLocation): Double {
        val results = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, coordinate.latitude, coordinate.longitude, results)
        return results[0].toDouble()
    }
}
