package com.zendelix.navigation

import android.location.Location
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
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

    /** True once the location is on the route within [FINISH_DISTANCE_METERS] of its end. */
    val finishReached: Boolean
        get() = onRoute && remainingDistance <= FINISH_DISTANCE_METERS

    companion object {
        const val FINISH_DISTANCE_METERS = 30.0
    }
}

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
