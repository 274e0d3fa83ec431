package statistics

import android.location.Location
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import kotlin.math.ceil

/**
 * Figures of a line of locations for profile drawing: altitude range, length and the distance along
 * the line at each point, and densifying of short lines so a profile has enough points.
 */
object MetricsCalculator {

    /**
     * The figures of [locations]. Altitude range and length come from [locations]; the distances
     * are given for each point of [pointsForDistances] (or of [locations] when null), measured along
     * that list from its first point.
     */
    @JvmStatic
    fun calculate(locations: List<ApiLocation>, pointsForDistances: List<ApiLocation>?): Metrics {
        var minAltitude: Double? = null
        var maxAltitude: Double? = null
        for (location in locations) {
            if (!location.hasAltitude()) continue
            minAltitude = minOf(minAltitude ?: location.altitude, location.altitude)
            maxAltitude = maxOf(maxAltitude ?: location.altitude, location.altitude)
        }
        val length = if (locations.size >= 2) cumulativeDistances(locations).last() else null
        return Metrics(minAltitude, maxAltitude, length, cumulativeDistances(pointsForDistances ?: locations))
    }

    /**
     * [locations] with points added in between (altitude interpolated) so that neighbours are at
     * most [maxStepMeters] apart, while the result stays within [maxPoints] points. A step below 1 m
     * counts as 1 m; lines of fewer than two points come back unchanged.
     */
    @JvmStatic
    fun densify(locations: List<ApiLocation>, maxPoints: Int, maxStepMeters: Int): List<ApiLocation> {
        if (locations.size < 2 || locations.size >= maxPoints) return locations
        val totalLength = cumulativeDistances(locations).last()
        // The step grows when the line is too long for maxPoints points at the requested step.
        val step = maxOf(maxStepMeters.toDouble(), 1.0, totalLength / (maxPoints - 1))
        val result = ArrayList<ApiLocation>()
        result.add(locations[0])
        for (i in 1 until locations.size) {
            val start = locations[i - 1]
            val end = locations[i]
            val segment = distance(start, end)
            val pieces = ceil(segment / step).toInt()
            for (piece in 1 until pieces) {
                if (result.size >= maxPoints - (locations.size - i)) break
                result.add(interpolate(start, end, piece.toDouble() / pieces))
            }
            result.add(end)
        }
        return result
    }

    private fun interpolate(start: ApiLocation, end: ApiLocation, fraction: Double): ApiLocation {
        val latitude = start.latitude + (end.latitude - start.latitude) * fraction
        val longitude = start.longitude + (end.longitude - start.longitude) * fraction
        return if (start.hasAltitude() && end.hasAltitude()) {
            ApiLocation(latitude, longitude, start.altitude + (end.altitude - start.altitude) * fraction)
        } else {
            ApiLocation(latitude, longitude)
        }
    }

    private fun cumulativeDistances(locations: List<ApiLocation>): List<Double> {
        val distances = ArrayList<Double>(locations.size)
        var total = 0.0
        for ((index, location) in locations.withIndex()) {
            if (index > 0) total += distance(locations[index - 1], location)
            distances.add(total)
        }
        return distances
    }

    /** The area of [boundingBox] in square kilometres, its west side times its south side. */
    @JvmStatic
    fun calculateArea(boundingBox: BoundingBox): Double {
        val southWest = boundingBox.southWest
        val westSide = distance(southWest, ApiLocation(boundingBox.latNorth, boundingBox.lonWest))
        val southSide = distance(southWest, ApiLocation(boundingBox.latSouth, boundingBox.lonEast))
        return westSide / 1000.0 * (southSide / 1000.0)
    }

    private fun distance(start: ApiLocation, end: ApiLocation): Double {
        val results = FloatArray(1)
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results)
        return results[0].toDouble()
    }

    /**
     * The figures of a line: lowest and highest altitude and length in metres (each null when the
     * line has none) and the distance in metres along the line at each point.
     */
    class Metrics(
        private val minAltitudeOrNull: Double?,
        private val maxAltitudeOrNull: Double?,
        private val lengthOrNull: Double?,
        val distanceCalculation: List<Double>
    ) {
        val minAltitude: Double get() = minAltitudeOrNull ?: 0.0
        val maxAltitude: Double get() = maxAltitudeOrNull ?: 0.0
        val length: Double get() = lengthOrNull ?: 0.0

        fun hasMinAltitude(): Boolean = minAltitudeOrNull != null
        fun hasMaxAltitude(): Boolean = maxAltitudeOrNull != null
        fun hasLength(): Boolean = lengthOrNull != null
    }
}
