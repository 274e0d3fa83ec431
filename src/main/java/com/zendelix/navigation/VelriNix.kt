package com.zendelix.navigation

import android.location.Location
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import kotlin.math.abs
import tracking.LocationTracker

/**
 * The state of following a route at one moment: the route, how the latest location matched it,
 * and the tracker state and figures at the time of the match.
 */
class VelriNix(
    val route: GeoJson,
    val locationMatch: LocationMatch,
    val state: LocationTracker.TrackingState,
    val dataCollectorBundle: DataCollectorBundle
) {

    val onRoute: Boolean
        get() = locationMatch.onRoute

    /** Metres along the route from its start to the matched point. */
    val coveredDistance: Double
        get() = locationMatch.coveredDistance

    /** The length of the route in metres. */
    val routeDistance: Double
        get() = locationMatch.routeDistance

    /** Metres left along the route from the matched point to its end. */
    val remainingDistance: Double
        get() = (routeDistance - coveredDistance).coerceAtLeast(0.0)

    /**
     * Estimated milliseconds to the end of the route at the recording's average moving speed, or
     * null while there is no average speed yet.
     */
    val remainingTimeMillis: Long?
        get() {
            val metersPerMinute = dataCollectorBundle.averageMetersPerMinute
            if (metersPerMinute <= 0.0) return null
            return (remainingDistance / metersPerMinute * 60_000).toLong()
        }

    /** True once the location is on the route within [FINISH_DISTANCE_METERS] of its end. */
    val finishReached: Boolean
        get() = onRoute && remainingDistance <= FINISH_DISTANCE_METERS

    /** Whether a match before this one was on the route (false until [continueFrom] links it). */
    var wasEverOnRouteBefore: Boolean = false
        private set

    /** Whether the match just before this one was on the route. */
    var previousMatchWasOnRoute: Boolean = false
        private set

    /** Whether the match just before this one was heading the wrong way along the route. */
    var previousMatchWasWrongDirection: Boolean = false
        private set

    /** Location time (ms) of the first match of the current stretch off the route, null while on it. */
    private var offRouteSinceMillis: Long? = if (locationMatch.onRoute) null else locationMatch.rawLocation.time

    /** How long (ms) the location has been off the route without a break, 0 while on it. */
    val offRouteMillis: Long
        get() = offRouteSinceMillis?.let { (locationMatch.rawLocation.time - it).coerceAtLeast(0L) } ?: 0L

    /**
     * Links this course to the one before it on the same route, so the history flags above describe
     * the course so far. Only the previous course's flags are read, so no chain of courses is kept.
     */
    fun continueFrom(previous: VelriNix?) {
        if (previous == null || previous.route !== route) return
        wasEverOnRouteBefore = previous.wasEverOnRouteBefore || previous.onRoute
        previousMatchWasOnRoute = previous.onRoute
        previousMatchWasWrongDirection = previous.wrongDirection
        if (!onRoute) {
            offRouteSinceMillis = previous.offRouteSinceMillis ?: offRouteSinceMillis
        }
    }

    /**
     * Whether the location moves against the route's direction: on the route, with a measured
     * bearing and speed, and more than [WRONG_DIRECTION_ANGLE] degrees off the route's bearing at
     * the matched point.
     */
    val wrongDirection: Boolean by lazy {
        val raw = locationMatch.rawLocation
        if (!onRoute || !raw.hasBearing() || !raw.hasSpeed() || raw.speed < MIN_MOVING_SPEED_MPS) {
            false
        } else {
            val routeBearing = routeBearingAt(coveredDistance)
            routeBearing != null && angleBetween(raw.bearing, routeBearing) > WRONG_DIRECTION_ANGLE
        }
    }

    /** The absolute bearing (degrees from north) from the location to the nearest route point, null on the route. */
    val directionToRoute: Float?
        get() = if (onRoute || locationMatch.distanceToRoute <= 0f) null
        else locationMatch.rawLocation.bearingTo(locationMatch.matchedLocation)

    /**
     * The first crossing with speech ahead of the matched point, announced when navigation starts:
     * off the route any (its distance tells where the route starts), on it one within
     * [START_CROSSING_METERS] (a crossing further ahead is announced when it is reached).
     */
    val startCrossing: RouteCrossing?
        get() = nextCrossing(OutputChannel.SPEECH)?.takeIf { !onRoute || it.distance <= START_CROSSING_METERS }

    /** The next crossing ahead of the matched point that has something for [channel], or null. */
    fun nextCrossing(channel: OutputChannel): RouteCrossing? =
        crossings.firstOrNull { it.distanceFromStart >= coveredDistance - PASSED_CROSSING_METERS && NavigationUtils.isCrossingFeature(it.feature, channel) }
            ?.let { RouteCrossing(it.featureIndex, it.crossing, (it.distanceFromStart - coveredDistance).coerceAtLeast(0.0)) }

    /** Milliseconds to reach [crossing] at the current speed, or null when not moving. */
    fun approximatedMillisTo(crossing: RouteCrossing): Long? {
        val raw = locationMatch.rawLocation
        if (!raw.hasSpeed() || raw.speed < MIN_MOVING_SPEED_MPS) return null
        return (crossing.distance / raw.speed * 1000).toLong()
    }

    /** Whether [crossing] is close enough for its "at the crossing" speech. */
    fun shouldAnnounceAtCrossing(crossing: RouteCrossing): Boolean = crossing.distance <= AT_CROSSING_METERS

    /** Whether [crossing] is close enough for its "in x metres" speech, but not yet for the one at it. */
    fun shouldAnnounceBeforeCrossing(crossing: RouteCrossing): Boolean =
        crossing.distance > AT_CROSSING_METERS && crossing.distance <= BEFORE_CROSSING_METERS

    /** A crossing on the route: its feature's index, its announcement and the metres left to it. */
    class RouteCrossing(val featureIndex: Int, val crossing: Crossing, val distance: Double)

    private class RouteCrossingFeature(val featureIndex: Int, val feature: GeoJsonFeature, val crossing: Crossing, val distanceFromStart: Double)

    private val features: List<GeoJsonFeature>
        get() = (route as? GeoJsonFeatureCollection)?.features.orEmpty()

    /** Metres from the route start to the first point of each feature, as the route matcher counts them. */
    private val featureStartDistances: DoubleArray by lazy {
        val distances = DoubleArray(features.size)
        var total = 0.0
        features.forEachIndexed { index, feature ->
            distances[index] = total
            total += length(feature.joinedCoordinates().orEmpty())
        }
        distances
    }

    private val crossings: List<RouteCrossingFeature> by lazy {
        features.mapIndexedNotNull { index, feature ->
            if (!NavigationUtils.isCrossingFeature(feature, null)) return@mapIndexedNotNull null
            val crossing = runCatching {
                ObjectMappers.getSharedMapper().treeToValue(feature.properties, Crossing::class.java)
            }.getOrNull() ?: return@mapIndexedNotNull null
            RouteCrossingFeature(index, feature, crossing, featureStartDistances[index])
        }
    }

    /** The bearing of the route segment that holds the point [distance] metres from the start. */
    private fun routeBearingAt(distance: Double): Float? {
        features.forEachIndexed { index, feature ->
            val coordinates = feature.joinedCoordinates().orEmpty()
            var covered = featureStartDistances[index]
            for (i in 1 until coordinates.size) {
                val start = coordinates[i - 1].asLocation()
                val end = coordinates[i].asLocation()
                val length = start.distanceTo(end)
                if (length > 0f && distance <= covered + length) {
                    return start.bearingTo(end)
                }
                covered += length
            }
        }
        return null
    }

    private fun length(coordinates: List<ApiLocation>): Double {
        var total = 0.0
        for (i in 1 until coordinates.size) {
            total += coordinates[i - 1].asLocation().distanceTo(coordinates[i].asLocation())
        }
        return total
    }

    companion object {
        const val FINISH_DISTANCE_METERS = 30.0

        /** A crossing at most this far ahead gets its "at the crossing" speech. */
        const val AT_CROSSING_METERS = 30.0

        /** On the route, a crossing at most this far ahead is the start crossing. */
        const val START_CROSSING_METERS = 100.0

        /** A crossing at most this far ahead gets its "in x metres" speech. */
        const val BEFORE_CROSSING_METERS = 200.0

        /** A crossing counts as still ahead until this many metres past it. */
        private const val PASSED_CROSSING_METERS = 5.0

        /** Below this speed (m/s) a bearing or time estimate is not trusted. */
        private const val MIN_MOVING_SPEED_MPS = 0.5f

        /** Heading more than this many degrees off the route counts as the wrong direction. */
        private const val WRONG_DIRECTION_ANGLE = 120f

        private fun angleBetween(first: Float, second: Float): Float {
            val difference = abs(first - second) % 360f
            return if (difference > 180f) 360f - difference else difference
        }
    }
}

/**
 * The heading of a location in degrees clockwise from true north (0..360). Bearings of platform
 * locations already refer to true north, so only the range is normalised.
 */
fun getTrueNorthBearing(location: Location): Float = ((location.bearing % 360f) + 360f) % 360f

/** A platform location at this coordinate (with its altitude, if it has one). */
internal fun ApiLocation.asLocation(): Location {
    val location = Location("")
    location.latitude = latitude
    location.longitude = longitude
    if (hasAltitude()) {
        location.altitude = altitude
    }
    return location
}
