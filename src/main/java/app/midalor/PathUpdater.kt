package app.midalor

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.RoutingSpeed
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.LegendEntry
import com.zendelix.sdk.objects.ooi.WayTypeInfo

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

    /**
     * The path with its way points completed from [cache]: a segment point without altitude takes
     * the cached altitude (or its own, which the cache then keeps), and a segment without address
     * takes the cached address. Segments whose line carries no statistics block get one, its duration taken at the default
     * speed of [routingCategoryTree].
     */
    @JvmStatic
    fun updatePath(path: TourPath, cache: AddressAltitudeCache, routingCategoryTree: CategoryTree?): TourPath {
        val builder = path.newBuilder()
        path.segments.forEachIndexed { index, segment ->
            val meta = segment.meta
            val point = segment.point
            val (address, altitude) = cache.lookup(point)
            val newPoint = if (point != null && !point.hasAltitude() && altitude != null) {
                point.newBuilder().altitude(altitude.toDouble()).build()
            } else {
                point
            }
            val newMeta = (meta?.newBuilder() ?: Segment.Meta.builder())
                .point(newPoint)
                .address(meta?.address ?: address)
                .build()
            val main = segment.main
            val feature = main?.features?.singleOrNull()
            val newMain = if (main != null && feature != null && main.additionalProperties?.get("meta") == null && main.joinedCoordinates().size >= 2) {
                fromFeaturesWithCategories(feature, 0.0, routingCategoryTree)
            } else {
                main
            }
            builder.replace(index, segment.newBuilder().from(newMain).meta(newMeta).build())
        }
        return builder.build()
    }

    /** A segment can be split when its geometry has at least one line piece (two coordinates). */
    @JvmStatic
    fun isSplittable(segment: Segment?): Boolean {
        return (segment?.main?.joinedCoordinates()?.size ?: 0) >= 2
    }

    /**
     * The way types along a line, read from the "wayType" property (and an optional "color") of its
     * features: one element per feature with its share of the length (from/to as fractions of the
     * whole line), and one legend entry per way type with its total length. Features without a way
     * type count as unknown; a line without any way type gives an empty info.
     */
    @JvmStatic
    fun createWayTypeInfo(context: Context, geoJson: GeoJson?): WayTypeInfo {
        val features = (geoJson as? GeoJsonFeatureCollection)?.features.orEmpty()
        if (features.none { it.properties?.hasNonNull(WAY_TYPE_PROPERTY) == true }) {
            return WayTypeInfo.builder().elements(emptyList()).legend(emptyList()).build()
        }
        val lengths = features.map { GeoJsonUtils.length(it) }
        val total = lengths.sum()
        if (total <= 0.0) {
            return WayTypeInfo.builder().elements(emptyList()).legend(emptyList()).build()
        }
        val unknown = context.getString(com.zendelix.skyline.R.string.unknown)
        val elements = ArrayList<LegendEntry>()
        val legend = LinkedHashMap<String, LegendEntry>()
        var covered = 0.0
        features.forEachIndexed { index, feature ->
            val title = feature.properties?.get(WAY_TYPE_PROPERTY)?.asText()?.takeIf { it.isNotBlank() } ?: unknown
            val color = feature.properties?.get(COLOR_PROPERTY)?.asText()?.takeIf { it.isNotBlank() }
                ?: legend[title]?.color
                ?: WAY_TYPE_COLORS[legend.size % WAY_TYPE_COLORS.size]
            val length = lengths[index]
            elements.add(
                LegendEntry.builder().title(title).color(color).length(length)
                    .from(covered / total).to((covered + length) / total).build()
            )
            covered += length
            val entry = legend[title]
            legend[title] = LegendEntry.builder().title(title).color(entry?.color ?: color)
                .length((entry?.length ?: 0.0) + length).build()
        }
        return WayTypeInfo.builder().elements(elements).legend(legend.values.toList()).build()
    }

    private const val WAY_TYPE_PROPERTY = "wayType"
    private const val COLOR_PROPERTY = "color"

    /** Distinct, readable line colours for way types without their own colour. */
    private val WAY_TYPE_COLORS = listOf("#3F3F3F", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#E53935", "#00897B")
}
