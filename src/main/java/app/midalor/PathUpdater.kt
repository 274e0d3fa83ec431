package app.midalor

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.RoutingSpeed
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment

/**
 * Builds the geometry ("main") of edited segments together with the statistics block ("meta":
 * length, ascent, descent, altitudes and the duration at the given speed in km/h) that the path
 * summary reads.
 */
object PathUpdater {

    /** The feature as a segment geometry, its duration taken at [speed] km/h. */
    @JvmStatic
    fun fromFeatures(feature: GeoJsonFeature, speed: Double): GeoJsonFeatureCollection {
        val coordinates = feature.joinedCoordinates().orEmpty()
        val length = GeoJsonUtils.length(feature)
        var ascent = 0.0
        var descent = 0.0
        var minAltitude: Double? = null
        var maxAltitude: Double? = null
        for ((index, coordinate) in coordinates.withIndex()) {
            if (!coordinate.hasAltitude()) continue
            minAltitude = minOf(minAltitude ?: coordinate.altitude, coordinate.altitude)
            maxAltitude = maxOf(maxAltitude ?: coordinate.altitude, coordinate.altitude)
            val before = coordinates.getOrNull(index - 1)
            if (before != null && before.hasAltitude()) {
                ascent += (coordinate.altitude - before.altitude).coerceAtLeast(0.0)
                descent += (before.altitude - coordinate.altitude).coerceAtLeast(0.0)
            }
        }
        // Without a usable speed there is no duration.
        val duration = if (speed > 0.0) length / 1000.0 / speed * 3600.0 else 0.0

        val meta = hashMapOf(
            "length" to length,
            "ascent" to ascent,
            "descent" to descent,
            "duration" to duration,
            "minAltitude" to minAltitude,
            "maxAltitude" to maxAltitude
        )
        return GeoJsonFeatureCollection.builder()
            .features(listOf(feature))
            .set("meta", meta)
            .build()
    }

    /**
     * Like [fromFeatures]; when [speed] is not positive, the default speed of the routing category
     * (or the general default) is used instead.
     */
    @JvmStatic
    fun fromFeaturesWithCategories(
        feature: GeoJsonFeature,
        speed: Double,
        routingCategoryTree: CategoryTree?
    ): GeoJsonFeatureCollection {
        val effectiveSpeed = if (speed > 0.0) {
            speed
        } else {
            routingCategoryTree?.routing?.speed?.default ?: RoutingSpeed.DEFAULT.default
        }
        return fromFeatures(feature, effectiveSpeed)
    }

    /** A line through the coordinates as a segment geometry, its duration taken at [speed] km/h. */
    @JvmStatic
    fun fromCoordinates(coordinates: List<ApiLocation>, speed: Double): GeoJsonFeatureCollection {
        return fromFeatures(LineString.builder().coordinates(coordinates).build().asFeature(), speed)
    }

    /** A segment can be split when its geometry has at least one line piece (two coordinates). */
    @JvmStatic
    fun isSplittable(segment: Segment?): Boolean {
        return (segment?.main?.joinedCoordinates()?.size ?: 0) >= 2
    }
}
