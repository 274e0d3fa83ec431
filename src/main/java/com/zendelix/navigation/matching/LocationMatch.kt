package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.InputType

/**
 * The result of matching one location against a route.
 *
 * @property rawLocation the location as it was measured.
 * @property matchedLocation the nearest point on the route (with the time, altitude and bearing of
 * the raw location).
 * @property distanceToRoute metres between the raw location and the route.
 * @property onRoute whether the raw location lies close enough to the route to count as on it.
 * @property coveredDistance metres along the route from its start to the matched point.
 * @property routeDistance the length of the whole route in metres.
 * @property inputType how the matched part of the route was made (manual, routing, ...), if known.
 * @property skippedFeatures route features passed over entirely since the previous match.
 */
class LocationMatch(
    val rawLocation: Location,
    val matchedLocation: Location,
    val distanceToRoute: Float,
    val onRoute: Boolean,
    val coveredDistance: Double,
    val routeDistance: Double,
    val inputType: InputType?,
    val skippedFeatures: List<GeoJsonFeature>
) {

    /** The location to record: the matched one while on the route, the raw one otherwise. */
    val location: Location
        get() = if (onRoute) matchedLocation else rawLocation
}
