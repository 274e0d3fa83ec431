package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Line simplification (Douglas-Peucker) for coordinate lists: a point is dropped when it lies
 * closer than the tolerance to the line between the points kept around it.
 */
object GeoJsonSimplification {

    /** Tolerance in meters used when the caller gives none. */
    const val DEFAULT_EPSILON_METERS: Double = 1.0

    private const val METERS_PER_DEGREE = 111_320.0

    /**
     * The kept points of [locations], in their order; the first and last point are always kept.
     * Lists of fewer than three points are returned as a copy.
     *
     * @param epsilon the tolerance in meters
     */
    @JvmStatic
    @JvmOverloads
    fun simplify(locations: List<ApiLocation>, epsilon: Double = DEFAULT_EPSILON_METERS): List<ApiLocation> {
        if (locations.size < 3) {
            return ArrayList(locations)
        }

        val keep = BooleanArray(locations.size)
        keep[0] = true
        keep[locations.size - 1] = true

        // Ranges still to look at, as pairs of first and last index
        val ranges = ArrayDeque<Pair<Int, Int>>()
        ranges.addLast(0 to locations.size - 1)
        while (ranges.isNotEmpty()) {
            val (first, last) = ranges.removeLast()
            var maxDistance = 0.0
            var maxIndex = -1
            for (i in first + 1 until last) {
                val distance = distanceToSegment(locations[i], locations[first], locations[last])
                if (distance > maxDistance) {
                    maxDistance = distance
                    maxIndex = i
                }
            }
            if (maxIndex != -1 && maxDistance > epsilon) {
                keep[maxIndex] = true
                ranges.addLast(first to maxIndex)
                ranges.addLast(maxIndex to last)
            }
        }

        return locations.filterIndexed { index, _ -> keep[index] }
    }

    /**
     * Distance in meters from [point] to the segment [start]-[end], on a plane laid through
     * [start] (good enough for the short distances between neighbouring track points).
     */
    private fun distanceToSegment(point: ApiLocation, start: ApiLocation, end: ApiLocation): Double {
        val metersPerDegreeLongitude = METERS_PER_DEGREE * cos(Math.toRadians(start.latitude))
        val px = (point.longitude - start.longitude) * metersPerDegreeLongitude
        val py = (point.latitude - start.latitude) * METERS_PER_DEGREE
        val ex = (end.longitude - start.longitude) * metersPerDegreeLongitude
        val ey = (end.latitude - start.latitude) * METERS_PER_DEGREE

        val lengthSquared = ex * ex + ey * ey
        val t = if (lengthSquared == 0.0) 0.0 else ((px * ex + py * ey) / lengthSquared).coerceIn(0.0, 1.0)
        val dx = px - t * ex
        val dy = py - t * ey
        return sqrt(dx * dx + dy * dy)
    }
}
