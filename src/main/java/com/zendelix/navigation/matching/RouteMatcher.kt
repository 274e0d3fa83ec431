/*
 * Finds the point on the route nearest to each location and how far along the route it lies. The
 * constructor adds up feature lengths once, so each feature's start distance is known. Each match
 * checks every segment from the last matched feature to the end, using RouteMatching.project for
 * the distance to each segment. A match within ON_ROUTE_DISTANCE_METERS moves currentFeatureIndex
 * forward and lists any features jumped over. Matches run under @Synchronized because they share
 * that index.
 */
package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.InputType

/**
 * Matches locations against a route, one feature (route part) after another. The matcher keeps the
 * progress along the route, so a match never goes back to a feature before the one last matched.
 */
class RouteMatcher(val route: GeoJsonFeatureCollection) {

    private val features: List<GeoJsonFeature> = route.features.orEmpty()
    /**
     * A feature without coordinates gets an empty list, so it adds no length and is never matched.
     */
    private val featureCoordinates: List<List<ApiLocation>> = features.map { it.joinedCoordinates().orEmpty() }

    /** Metres from the route start to the first coordinate of each feature. */
    private val featureStartDistances: DoubleArray
    private val routeDistance: Double

    private var currentFeatureIndex = 0

    /**
     * Running sums of feature lengths: with lengths 100 and 50, the starts are [0, 100] and
     * routeDistance is 150.
     */
    init {
        featureStartDistances = DoubleArray(features.size)
        var total = 0.0
        featureCoordinates.forEachIndexed { index, coordinates ->
            featureStartDistances[index] = total
            total += length(coordinates)
        }
        routeDistance = total
    }

    @Synchronized
    fun match(location: Location): LocationMatch {
        var bestFeature = -1
        var bestDistance = Double.MAX_VALUE
        var bestLatitude = location.latitude
        var bestLongitude = location.longitude
        var bestCovered = 0.0

        // The search includes the current feature, so a location can stay on it. Only the features
        // before it are excluded.
        for (featureIndex in currentFeatureIndex until featureCoordinates.size) {
            val coordinates = featureCoordinates[featureIndex]
            var covered = featureStartDistances[featureIndex]
            // A single-point feature has no segment, so the straight distance to that point is
            // used, with covered equal to the feature's start.
            if (coordinates.size == 1) {
                val distance = distance(location.latitude, location.longitude, coordinates[0].latitude, coordinates[0].longitude)
                if (distance < bestDistance) {
                    bestFeature = featureIndex
                    bestDistance = distance
                    bestLatitude = coordinates[0].latitude
                    bestLongitude = coordinates[0].longitude
                    bestCovered = covered
                }
            }
            for (i in 1 until coordinates.size) {
                val start = coordinates[i - 1]
                val end = coordinates[i]
                val projection = RouteMatching.project(start, end, location.latitude, location.longitude)
                val t = projection.fraction
                val distance = projection.distance
                val segmentLength = projection.length
                // A strict comparison keeps the earlier feature or segment when two are equally
                // close.
                if (distance < bestDistance) {
                    bestFeature = featureIndex
                    bestDistance = distance
                    // The matched point is placed on the segment by interpolating latitude and
                    // longitude with the same fraction t.
                    bestLatitude = start.latitude + t * (end.latitude - start.latitude)
                    bestLongitude = start.longitude + t * (end.longitude - start.longitude)
                    // The segment's start distance plus its matched share: covered 100, t 0.4 and
                    // a 50 m segment give 120 m.
                    bestCovered = covered + t * segmentLength
                }
                covered += segmentLength
            }
        }

        // The copy keeps the raw location's time, bearing and accuracy; only the position is
        // replaced.
        val matchedLocation = Location(location)
        matchedLocation.latitude = bestLatitude
        matchedLocation.longitude = bestLongitude

        // Without any coordinate to match against, the location counts as off the route.
        val onRoute = bestFeature >= 0 && bestDistance <= ON_ROUTE_DISTANCE_METERS

        var skippedFeatures = emptyList<GeoJsonFeature>()
        var inputType: InputType? = null
        if (bestFeature >= 0) {
            inputType = inputTypeOf(features[bestFeature])
        }
        if (onRoute) {
            // Features between the previous and the newly matched one were passed without a match.
            if (bestFeature > currentFeatureIndex + 1) {
                skippedFeatures = features.subList(currentFeatureIndex + 1, bestFeature).toList()
            }
            // An off-route match leaves the index unchanged, so a distant nearest feature cannot
            // move progress forward.
            currentFeatureIndex = bestFeature
        }

        // With no coordinates at all, distanceToRoute is Float.MAX_VALUE and coveredDistance is 0.
        return LocationMatch(
            location,
            matchedLocation,
            if (bestFeature >= 0) bestDistance.toFloat() else Float.MAX_VALUE,
            onRoute,
            if (bestFeature >= 0) bestCovered else 0.0,
            routeDistance,
            inputType,
            skippedFeatures
        )
    }

    private fun inputTypeOf(feature: GeoJsonFeature): InputType? {
        // Gives null when the feature has no properties or no inputType entry.
        val value = feature.properties?.get("inputType")?.asText() ?: return null
        return InputType.from(value)
    }

    private fun length(coordinates: List<ApiLocation>): Double {
        var total = 0.0
        for (i in 1 until coordinates.size) {
            total += distance(
                coordinates[i - 1].latitude, coordinates[i - 1].longitude,
                coordinates[i].latitude, coordinates[i].longitude
            )
        }
        return total
    }

    private fun distance(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Double {
        val results = FloatArray(1)
        // distanceBetween writes the distance in metres into results[0].
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results)
        return results[0].toDouble()
    }

    companion object {
        /** A location at most this far from the route counts as on it. */
        const val ON_ROUTE_DISTANCE_METERS = 30.0
    }
}
