package mapcontent

import android.app.Application
import android.content.Context
import app.offline.MapSelection
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.CustomGeometrySource
import com.mapbox.mapboxsdk.style.sources.GeometryTileProvider
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import logging.AppLog
import mymap.tiles.SnippetMapState
import java.lang.ref.WeakReference

/**
 * Draws the features of a [SnippetMapState] on the selected map: a geometry source named
 * [SOURCE_ID] in the map's style, whose features are replaced on every update, shown by a line
 * layer (paths, in their "color") and a circle layer (markers) on top. While stopped the source
 * and its layers are not part of the style.
 */
class MapContentSource(private val application: Application) : SnippetMapState.Source, GeometryTileProvider {

    companion object {
        const val SOURCE_ID = "map_content"
        const val PATH_LAYER_ID = "map_content_paths"
        const val MARKER_LAYER_ID = "map_content_markers"
    }

    private var selectedMap: MapSelection? = null
    private var mapboxMapReference: WeakReference<MapboxMap>? = null
    private var geometrySource: CustomGeometrySource? = null
    private var isStarted = false

    @Volatile
    private var features: List<Feature> = emptyList()

    /**
     * A new map or style: the source is added to it (when started), so the features show there.
     */
    fun setMap(selectedMap: MapSelection, mapboxMap: MapboxMap) {
        this.selectedMap = selectedMap
        mapboxMapReference = WeakReference(mapboxMap)
        geometrySource = null
        if (isStarted) {
            attach()
        }
    }

    fun start() {
        isStarted = true
        attach()
    }

    fun stop() {
        isStarted = false
        val style = mapboxMapReference?.get()?.style
        style?.removeLayer(MARKER_LAYER_ID)
        style?.removeLayer(PATH_LAYER_ID)
        style?.removeSource(SOURCE_ID)
        geometrySource = null
    }

    override fun update(context: Context, features: List<GeoJsonFeature>) {
        // GeoJsonFeature writes standard GeoJSON, which the map's feature type reads back.
        this.features = features.mapNotNull { feature ->
            try {
                Feature.fromJson(ObjectMappers.sharedMapper.writeValueAsString(feature))
            } catch (e: Exception) {
                AppLog.debug("map content feature not drawn: ${feature.id}")
                null
            }
        }
        invalidate()
    }

    override fun getFeaturesForBounds(bounds: LatLngBounds, zoomLevel: Int): FeatureCollection {
        return FeatureCollection.fromFeatures(features)
    }

    private fun attach() {
        val style = mapboxMapReference?.get()?.style ?: return
        val existing = style.getSource(SOURCE_ID) as? CustomGeometrySource
        geometrySource = existing ?: CustomGeometrySource(SOURCE_ID, this).also { style.addSource(it) }
        if (style.getLayer(PATH_LAYER_ID) == null) {
            style.addLayer(LineLayer(PATH_LAYER_ID, SOURCE_ID).apply { setProperties(PropertyFactory.lineColor(Expression.get("color"))) })
        }
        if (style.getLayer(MARKER_LAYER_ID) == null) {
            style.addLayer(CircleLayer(MARKER_LAYER_ID, SOURCE_ID))
        }
        invalidate()
    }

    private fun invalidate() {
        geometrySource?.invalidateRegion(LatLngBounds.world())
    }
}
