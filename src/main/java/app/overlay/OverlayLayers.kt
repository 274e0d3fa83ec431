/*
 * Decides which map style layers show which points of interest (OOIs) from an id-list answer, and
 * styles them. The constructor keeps only the OOIs whose type the given overlay supports and
 * records their ids and map symbols per halo layer. applyLayerFilters then uses those records to
 * show, hide, filter and colour the halo layers, and toggles the plain symbol layers according to
 * the chosen FilterOption. The companion object maps each OOI type to its layer ids and each
 * overlay name to the types it supports.
 */
package app.overlay

import android.graphics.Color
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.HeatmapLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OoiType.CROSS_COUNTRY_SKI_RUN
import com.zendelix.sdk.objects.ooi.snippet.OoiType.MOUNTAIN_LIFT
import com.zendelix.sdk.objects.ooi.snippet.OoiType.SKI_RUN
import com.zendelix.sdk.objects.ooi.snippet.OoiType.SLEDGING_TRACK
import com.zendelix.sdk.objects.ooi.snippet.OoiType.SNOW_SHOEING_TRACK
import com.zendelix.sdk.objects.ooi.snippet.OoiType.WINTER_HIKING_TRACK
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import de.alpstein.alpregio.HistorischesWeserbergland.R
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.zendelix.sdk.objects.geojson.GeoJsonFeature as Item
import android.graphics.RectF
import androidx.annotation.DrawableRes

/**
 * Both arguments are optional; without an overlay or data, no ids are recorded and every halo
 * layer is later hidden.
 */
class OverlayLayers(overlay: BaseMapOverlay? = null, data: Pair<IdListAnswer?, List<OoiSnippet>>? = null) {

    /**
     * Maps a halo layer id to the OOI ids it may show; an OOI listed twice is appended twice.
     */
    val idsByLayer = mutableMapOf<String, List<String>>()
    /**
     * Maps a halo layer id to a map from OOI id to its "mapSymbol" value; a repeated OOI id keeps
     * the last symbol.
     */
    val symbolPropertiesByLayer = mutableMapOf<String, Map<String, String>>()

    private var snippetGroupsCache: Map<OoiSnippet, List<Item>>? = null
    /**
     * Built on first read by pairing every kept snippet with an empty item list, then reused.
     */
    val snippetGroups: Map<OoiSnippet, List<Item>>
        get() {
            if (snippetGroupsCache == null) {
                snippetGroupsCache = snippets.associateWith { emptyList() }
            }

            return snippetGroupsCache ?: HashMap()
        }

    init {
        // This block runs before the snippets initializer below because Kotlin runs initializers
        // in declaration order, so idsByLayer is already filled when snippets is filtered.
        data?.first?.contents?.forEach { ooi ->

            val type = OoiType.from(ooi["type"] as? String) ?: return@forEach

            // check if the map overlay supports the type of OOI first
            overlay?.overlayName?.let { overlayName ->
                overlayTypesByName[overlayName]?.let { types ->

                    if (type in types) {

                        // An OOI is added to every halo layer of its type, e.g. a MOUNTAIN_LIFT id
                        // lands in all five lift layers, including the icon layers.
                        haloLayersByType[type]?.forEach { layerId ->

                            // add OOI id to layer
                            idsByLayer[layerId] = (idsByLayer[layerId] ?: emptyList()).toMutableList() + ooi.id

                            // add symbol property (if not null) to layer (according to OOI id)
                            (ooi["mapSymbol"] as? String)?.let { mapSymbol ->
                                symbolPropertiesByLayer[layerId] =
                                    (symbolPropertiesByLayer[layerId] ?: emptyMap()).toMutableMap() + (ooi.id to mapSymbol)
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * Keeps only snippets whose id was recorded for some layer, so snippets of unsupported types
     * or of an unsupported overlay are dropped.
     */
    val snippets = data?.second?.filter { it.id in idsByLayer.values.flatten() }
        ?: emptyList()

    /**
     * Call again whenever the filter or selection changes; a null filterOption leaves every layer
     * with recorded ids visible.
     */
    fun applyLayerFilters(
        mapboxMap: MapboxMap,
        style: Style,
        filterOption: FilterOption?,
        selectedId: String?
    ) {
        // Nothing is changed until the style is fully loaded, so a call made earlier has no effect
        // and must be repeated.
        if (!style.isFullyLoaded) return

        // Halo layers get a data filter and styling; the symbol layers handled in the loop further
        // down only get their visibility toggled.
        haloLayerIds().forEach { layerId ->

            val layer = style.getLayer(layerId) ?: return@forEach
            val ids = idsByLayer[layerId]

            // A halo layer with no recorded ids is hidden rather than left showing every feature.
            if (ids == null) {
                layer.setProperties(PropertyFactory.visibility("none"))
                return@forEach
            }

            if (filterOption != null && layerId !in filterOption.enabledLayers) {
                layer.setProperties(PropertyFactory.visibility("none"))
                return@forEach
            }

            // prefer the status id of a feature over its plain id
            val statusStyleExpression = Expression.switchCase(
                Expression.has("dms_id_status"), Expression.get("dms_id_status"),
                Expression.get("dms_id"),
            )

            layer.setProperties(PropertyFactory.visibility("visible"))
            val filter = Expression.`in`(statusStyleExpression, Expression.literal(ids.toTypedArray()))

            when (layer) {
                is CircleLayer -> layer.setFilter(filter)
                is FillExtrusionLayer -> layer.setFilter(filter)
                is FillLayer -> layer.setFilter(filter)
                is HeatmapLayer -> layer.setFilter(filter)
                is LineLayer -> {
                    layer.setFilter(filter)

                    // Selection is matched on dms_id only, not on dms_id_status.
                    val selectedIds = findSelectedIds(mapboxMap, selectedId)
                    when (layerId) {
                        "lifts_dms_funicular", "lifts_dms_big_lines", "lifts_dms_small_lines" -> {
                            // Features in the selection are drawn in yellow and all other lift
                            // lines in dark grey.
                            layer.setProperties(
                                PropertyFactory.lineColor(
                                        Expression.switchCase(
                                        Expression.`in`(Expression.get("dms_id"), Expression.literal(selectedIds.toTypedArray())),
                                        Expression.literal("#f3f34c"),
                                        Expression.literal("#3f3f3f")
                                    )
                                )
                            )
                        }
                        "downhill_halo", "pists-nordic-halo", "snowshoe_halo", "winterhiking_halo", "pists-sled_halo" -> {
                            // Features in the selection are drawn in yellow and all other run or
                            // track halos in white.
                            layer.setProperties(
                                PropertyFactory.lineColor(
                                        Expression.switchCase(
                                        Expression.`in`(Expression.get("dms_id"), Expression.literal(selectedIds.toTypedArray())),
                                        Expression.literal("#f3f34c"),
                                        Expression.literal("#ffffff")
                                    )
                                )
                            )
                        }
                    }

                }
                is SymbolLayer -> {
                    layer.setFilter(filter)

                    // Each feature's icon is picked by its dms_id from the recorded symbols; an
                    // unknown id falls back to the empty icon name.
                    symbolPropertiesByLayer[layerId]?.let { symbolProperties ->
                        layer.setProperties(
                                PropertyFactory.iconImage(
                                Expression.match(
                                    Expression.get("dms_id"),
                                    *symbolProperties.flatMap { listOf(Expression.literal(it.key), Expression.literal(it.value)) }.toTypedArray(),
                                    Expression.literal("")
                                )
                            )
                        )
                    } ?: run {
                        // With no recorded symbols, every feature in this layer gets the empty
                        // icon name.
                        layer.setProperties(PropertyFactory.iconImage(Expression.literal("")))
                    }
                }
            }

        }

        // Plain symbol layers are not filtered by id, so they show all their features whenever the
        // filter option enables them or none is set.
        symbolLayerIds().forEach { layerId ->
            val layer = style.getLayer(layerId) ?: return@forEach

            if (filterOption != null && layerId !in filterOption.enabledLayers) {
                layer.setProperties(PropertyFactory.visibility("none"))
                return@forEach
            }

            layer.setProperties(PropertyFactory.visibility("visible"))
        }
    }

    /**
     * Returns the full dms_id strings of rendered line features that contain the selected id,
     * without duplicates, or an empty list when nothing is selected or the style is not ready.
     */
    private fun findSelectedIds(mapboxMap: MapboxMap, selectedId: String?): List<String> {
        if (selectedId == null) return emptyList()
        if (mapboxMap.style == null) return emptyList()
        if (mapboxMap.style?.isFullyLoaded != true) return emptyList()

		// Only line layers are queried, matching the layers coloured in applyLayerFilters.
		val layersAll = arrayOf(
            "downhill_halo",
            "pists-nordic-halo",
            "pists-sled_halo",
            "snowshoe_halo",
            "winterhiking_halo",
            "lifts_dms_big_lines",
            "lifts_dms_small_lines",
            "lifts_dms_funicular",
        )

        // The visible bounds are turned into a screen rectangle from the north-west corner to the
        // south-east corner, and rendered features are queried inside it.
        return mapboxMap
            .projection
            .visibleRegion.latLngBounds
            .let { mapboxMap.projection.toScreenLocation(it.northWest) to mapboxMap.projection.toScreenLocation(it.southEast) }
            .let { (corner1, corner2) -> mapboxMap.queryRenderedFeatures(RectF(corner1.x, corner1.y, corner2.x, corner2.y), *layersAll) }
            // a feature may carry several ids joined by "+"
            .filter { feat ->
                feat.hasProperty("dms_id") && feat.getStringProperty("dms_id") != null &&
                    (if (feat.getStringProperty("dms_id").contains("+")) feat.getStringProperty("dms_id").split("+").contains(selectedId)
                    else feat.getStringProperty("dms_id") == selectedId)}
            .mapNotNull { feat -> feat.getStringProperty("dms_id") }
            .toSet()
            .toList()
    }

    /**
     * defaultSelection is an index into options; 0 picks the first option, which enables every
     * layer.
     */
    data class FilterOptions(
        @DrawableRes val icon: Int,
        val options: List<FilterOption>,
        val defaultSelection: Int
    )

    /**
     * enabledLayers holds both halo and symbol layer ids; a layer not listed here is hidden while
     * this option is active.
     */
    data class FilterOption(
        @DrawableRes val icon: Int,
        val contentDescription: String?,
        val color: Int,
        val enabledLayers: List<String>
    )

    /**
     * Only the WINTER_ALPINE overlay gets filter options; each option besides the first pairs the
     * lift layers with the layers of one sport.
     */
    val filterOptions: FilterOptions? = when (overlay?.overlayName) {
        BaseMapOverlay.Name.WINTER_ALPINE -> FilterOptions(
            R.drawable.ic_snowflake_24dp,
            listOf(
                FilterOption(R.drawable.ic_snowflake_24dp, null, Color.parseColor("#39bcdb"), allLayerIds()),
                FilterOption(R.drawable.ic_ski_trail_cross_country, null, Color.parseColor("#347cb3"), allLayerIds(MOUNTAIN_LIFT, CROSS_COUNTRY_SKI_RUN)),
                FilterOption(R.drawable.ic_ski_alpine, null, Color.parseColor("#3451b3"), allLayerIds(MOUNTAIN_LIFT, SKI_RUN)),
                FilterOption(R.drawable.ic_sledging, null, Color.parseColor("#4134b3"), allLayerIds(MOUNTAIN_LIFT, SLEDGING_TRACK)),
                FilterOption(R.drawable.ic_winter_hiking, null, Color.parseColor("#c73588"), allLayerIds(MOUNTAIN_LIFT, WINTER_HIKING_TRACK))
            ),
            0
        )
        else -> null
    }

    companion object LayerIds {

        /**
         * Halo layers are the ones applyLayerFilters filters by OOI id and styles.
         */
        val haloLayersByType = mapOf(
            CROSS_COUNTRY_SKI_RUN to listOf(
                "pists-nordic-halo-outline",
                "pists-nordic-halo",
                "skitrail_crosscountry_dms_category_symbol",
            ),
            MOUNTAIN_LIFT to listOf(
                "lifts_dms_big_lines",
                "lifts_dms_small_lines",
                "lifts_dms_icon",
                "lifts_dms_funicular",
                "lifts_dms_funicular_icon",
            ),
            SLEDGING_TRACK to listOf(
                "pists-sled_halo_outline",
                "pists-sled_halo",
                "sledging_dms_Symbol",
            ),
            SKI_RUN to listOf(
                "downhill_halo_outline",
                "downhill_halo",
                "downhill_dms_icon",
            ),
            SNOW_SHOEING_TRACK to listOf(
                "snowshoe_halo_outline",
                "snowshoe_halo",
                "snowshoe_dms_Symbol",
            ),
            WINTER_HIKING_TRACK to listOf(
                "winterhiking_halo_outline",
                "winterhiking_halo",
                "winterHiking_dms_Symbol",
            ),
        )

        /**
         * Symbol layers here are only shown or hidden, never filtered by id.
         */
        val symbolLayersByType = mapOf(
            CROSS_COUNTRY_SKI_RUN to listOf(
                "pists-nordic",
                "pists-nordic-middle-line",
                "pists-nordic-label",
                "skitrail_crosscountry_symbol",
            ),
            MOUNTAIN_LIFT to listOf(
                "lifts_big_lines",
                "lifts_small_lines",
                "lifts_icon",
                "lifts_big_icon",
                "lifts_small_icon",
                "lifts_funicular",
                "lifts_funicular_icon",
                "lifts_small_lines_magic_carpet",
                "lifts_small_icon_magic_carpet"
            ),
            SLEDGING_TRACK to listOf(
                "pists-sled",
                "pists-sled-label",
                "sledging_Symbol",
            ),
            SKI_RUN to listOf(
                "downhill_skiroute_halo",
                "downhill_skiroute",
                "downhill_advanced",
                "downhill_intermediate",
                "downhill_easy",
                "pists-downhill-label",
            ),
            SNOW_SHOEING_TRACK to listOf(
                "snowshoe",
                "snowshoehiking_Symbol",
            ),
            WINTER_HIKING_TRACK to listOf(
                "winterhiking",
                "winterHiking_Symbol",
            )
        )

        /**
         * Overlays not listed here record no OOIs, so their halo layers stay hidden.
         */
        val overlayTypesByName = mapOf(
            BaseMapOverlay.Name.CYCLING to listOf(MOUNTAIN_LIFT),
            BaseMapOverlay.Name.HIKING to listOf(MOUNTAIN_LIFT),
            BaseMapOverlay.Name.HORSE to listOf(MOUNTAIN_LIFT),
            BaseMapOverlay.Name.MTB to listOf(MOUNTAIN_LIFT),
            BaseMapOverlay.Name.WINTER_ALPINE to listOf(
                MOUNTAIN_LIFT,
                CROSS_COUNTRY_SKI_RUN,
                SLEDGING_TRACK,
                SKI_RUN,
                SNOW_SHOEING_TRACK,
                WINTER_HIKING_TRACK,
            )
        )

        /**
         * With no types, the ids of all types are returned; otherwise the order follows the map's
         * declaration order, not the order of the arguments.
         */
        private fun haloLayerIds(vararg types: OoiType): List<String> =
            if (types.isEmpty()) haloLayersByType.values.flatten()
            else haloLayersByType.filterKeys { types.contains(it) }.values.flatten()

        /**
         * Halo layer ids come first, followed by the symbol layer ids of the same types.
         */
        private fun allLayerIds(vararg types: OoiType): List<String> =
            haloLayerIds(*types) + symbolLayerIds(*types)

        private fun symbolLayerIds(vararg types: OoiType): List<String> =
            if (types.isEmpty()) symbolLayersByType.values.flatten()
            else symbolLayersByType.filterKeys { types.contains(it) }.values.flatten()

    }

}
