package mymap.tiles

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * Turns map content into the GeoJSON features the map draws: a marker point for an item (with its
 * type, title, colour and category icon as properties), the path of a tour or track, and the
 * outline of an offline map area, and the beeline to the route while navigating.
 */
object TrackTemplates {

    private const val DEFAULT_COLOR = "#DC2017"

    /** The marker of a snippet, and for tours and tracks nothing more: their path needs the details. */
    @JvmStatic
    fun createFeatures(context: Context, ooi: OoiSnippet, color: String?, selected: Boolean, withIcon: Boolean): List<GeoJsonFeature>? {
        val point = ooi.point ?: return null
        return listOf(marker(ooi.id, ooi.type.rawValue, ooi.title, point, color, if (withIcon) ooi.category?.icon?.url else null, selected))
    }

    /** The path of a tour or track, else the item's marker. */
    @JvmStatic
    fun createDetailedFeatures(context: Context, ooi: OoiDetailed, withIcon: Boolean): List<GeoJsonFeature>? {
        val path = when (ooi) {
            is Tour -> ooi.path?.asGeoJson()
            is Track -> ooi.path?.asGeoJson()
            else -> null
        }
        if (path != null) return createTemplate(path).map { it.newBuilder().addProperty("type", ooi.type.rawValue).build() }
        val point = ooi.point ?: return null
        return listOf(marker(ooi.id, ooi.type.rawValue, ooi.title, point, null, if (withIcon) ooi.category?.icon?.url else null, false))
    }

    /** The template items of a snippet of the OTHER type (buddy, location, waypoint, offline map...). */
    @JvmStatic
    fun createItems(context: Context, color: String?, snippet: OoiSnippet): List<GeoJsonFeature>? =
        createTemplate(context, color, snippet)

    @JvmStatic
    fun createTemplate(context: Context, color: String?, snippet: OoiSnippet): List<GeoJsonFeature>? {
        val data = (snippet as? OtherSnippet)?.data
        if (data is OfflineMapSnippetData) return createOfflineMapFeatures(snippet, color ?: DEFAULT_COLOR, 0.6f)
        return createFeatures(context, snippet, color, false, true)
    }

    @JvmStatic
    fun createTemplates(context: Context, ooi: OoiDetailed?, type: TemplateType, withIcon: Boolean): List<GeoJsonFeature>? {
        ooi ?: return null
        return createDetailedFeatures(context, ooi, withIcon)?.map { it.newBuilder().addProperty("template", type.name).build() }
    }

    /** The marker of an image taken along a recorded track, tagged with the template type that draws it. */
    @JvmStatic
    fun createImageMarker(context: Context, image: OoiSnippet, type: TemplateType): List<GeoJsonFeature>? =
        createFeatures(context, image, null, false, true)?.map { it.newBuilder().addProperty("template", type.name).build() }

    /**
     * The straight line from the measured to the matched location while navigating: in the default
     * colour when off the route, half transparent when drawn on the route (developer setting).
     */
    @JvmStatic
    fun createBeeline(from: ApiLocation, to: ApiLocation, onRoute: Boolean): List<GeoJsonFeature> =
        listOf(
            GeoJsonFeature.builder()
                .geometry(LineString.builder().coordinates(listOf(from, to)).build())
                .addProperty("color", DEFAULT_COLOR)
                .addProperty("opacity", if (onRoute) 0.5 else 1.0)
                .build()
        )

    /** The features of a GeoJSON collection as they are, e.g. a path. */
    @JvmStatic
    fun createTemplate(geoJson: GeoJsonFeatureCollection): List<GeoJsonFeature> = geoJson.features ?: emptyList()

    /** Outlines of the areas an offline map covers, drawn in the colour at the opacity. */
    @JvmStatic
    fun createOfflineMapFeatures(snippet: OoiSnippet, color: String, alpha: Float): List<GeoJsonFeature>? {
        val offlineMap = ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap ?: return null
        val boxes = (offlineMap.boundingBoxes ?: emptyList()).ifEmpty { listOfNotNull(snippet.bbox) }
        if (boxes.isEmpty()) return null
        return boxes.map { box ->
            GeoJsonFeature.builder()
                .id(snippet.id)
                .geometry(LineString.builder().coordinates(outline(box)).build())
                .addProperty("color", color)
                .addProperty("opacity", alpha.toDouble())
                .build()
        }
    }

    /** A point item whose category has an icon: the marker shows the icon. */
    @JvmStatic
    fun categoryMarker(context: Context, snippet: OoiSnippet): List<GeoJsonFeature>? = createFeatures(context, snippet, null, false, true)

    /** A point item with the plain marker in the colour (the default colour when null). */
    @JvmStatic
    fun defaultMarker(context: Context, color: String?, snippet: OoiSnippet): List<GeoJsonFeature>? =
        createFeatures(context, snippet, color ?: DEFAULT_COLOR, false, false)

    private fun marker(id: String?, type: String, title: String?, point: ApiLocation, color: String?, iconUrl: String?, selected: Boolean): GeoJsonFeature {
        val builder = GeoJsonFeature.builder()
            .id(id)
            .geometry(Point.builder().coordinates(point).build())
            .addProperty("type", type)
            .addProperty("color", color ?: DEFAULT_COLOR)
            .addProperty("selected", if (selected) 1L else 0L)
        title?.let { builder.addProperty("title", it) }
        iconUrl?.let { builder.addProperty("icon", it) }
        return builder.build()
    }

    private fun outline(box: BoundingBox): List<ApiLocation> {
        val sw = box.southWest
        val ne = box.northEast
        val nw = ApiLocation(ne.latitude, sw.longitude)
        val se = ApiLocation(sw.latitude, ne.longitude)
        return listOf(sw, se, ne, nw, sw)
    }
}
