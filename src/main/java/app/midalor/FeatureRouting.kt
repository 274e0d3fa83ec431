package app.midalor

import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.util.DurationCalculator
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import kotlin.math.roundToLong

/**
 * Returns this feature with its "times" estimated for a trip at [speed] km/h on [routingCategory].
 * Each step takes the time the category's gradient/velocity function gives, scaled from the
 * category's default speed to [speed]; without such a function a step takes its length at [speed].
 * The first position keeps its time, or starts at 0 when the feature has none. Without positions or
 * a positive speed the feature is returned unchanged.
 */
fun GeoJsonFeature.updateRouting(speed: Double, routingCategory: CategoryTree): GeoJsonFeature {
    val coordinates = joinedCoordinates()
    if (coordinates.isEmpty() || speed.isNaN() || speed <= 0.0) {
        return this
    }

    // The gradient/velocity function is given for the default speed of the category.
    val defaultSpeed = routingCategory.routing?.speed?.default
        ?: RoutingModule.DEFAULT_ROUTING.speed.default.toDouble()
    val start = properties?.path("times")?.path(0)?.takeIf { it.isNumber }?.asLong() ?: 0L

    val times = ObjectMappers.getSharedMapper().createArrayNode()
    var elapsedMillis = 0.0
    coordinates.forEachIndexed { index, location ->
        if (index > 0) {
            val previous = coordinates[index - 1]
            val gvSeconds = DurationCalculator.calculateDuration(listOf(previous, location), routingCategory)
            val seconds = if (gvSeconds > 0.0) {
                gvSeconds * defaultSpeed / speed
            } else {
                previous.distanceTo(location) / (speed / 3.6)
            }
            elapsedMillis += seconds * 1000.0
        }
        times.add(start + elapsedMillis.roundToLong())
    }

    return newBuilder()
        .removeProperty("times")
        .addProperty("times", times)
        .build()
}
