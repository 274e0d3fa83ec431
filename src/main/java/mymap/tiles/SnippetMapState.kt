package mymap.tiles

import android.content.Context
import android.graphics.PointF
import androidx.lifecycle.LifecycleOwner
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import logging.AppLog
import mapdata.SnippetLoadMode
import mapdata.SnippetResult

/**
 * What the map shows: the snippets, detailed items and markers the map screens put on it (changed
 * through [edit]) and the layers the map content live data fills (alerts, webcams, buddy beacons ...,
 * changed through [beginTransaction]). Changes are collected in a [MapInteractionBuilder] and take
 * effect when it is applied; [applyPendingChanges] then hands all features to the [Source] that draws
 * them. Every feature carries the id of its item, so a tap on the map finds the item again ([query]).
 */
class SnippetMapState @JvmOverloads constructor(private val source: Source? = null) {

    /** Draws the state's features on the map (e.g. as a GeoJSON source of the map style). */
    interface Source {
        fun update(context: Context, features: List<GeoJsonFeature>)
    }

    /** The layers the map content live data fills; [CONTENT] holds what the map screens put on the map. */
    enum class Layer {
        CONTENT,
        ALERTS,
        AUDIO_GUIDES,
        AVALANCHE_REPORTS,
        BUDDY_BEACONS,
        IMAGES,
        INTERACTIVE_ELEMENTS,
        NEARBY,
        OFFLINE_MAPS,
        RECOMMENDED,
        WEBCAMS
    }

    /** One item on the map: its snippet or its detailed form, and the features drawn for it. */
    class Entry(val id: String, val snippet: OoiSnippet?, val detailed: OoiDetailed?, val features: List<GeoJsonFeature>)

    private val lock = Any()
    private val layers: MutableMap<Layer, LinkedHashMap<String, Entry>> = LinkedHashMap()
    private var selectedId: String? = null
    private var pendingChanges = false

    /** Every snippet on the map, the content first, then the layers. */
    val allSnippets: List<OoiSnippet>
        get() = synchronized(lock) {
            layers.values.flatMap { layer -> layer.values.mapNotNull { it.snippet } }.distinctBy { it.id }
        }

    /** The id of the selected snippet, if any. */
    val selectedSnippetId: String?
        get() = synchronized(lock) { selectedId }

    fun getSnippet(id: String?): OoiSnippet? {
        id ?: return null
        return synchronized(lock) { layers.values.firstNotNullOfOrNull { it[id]?.snippet } }
    }

    fun getDetailed(id: String?): OoiDetailed? {
        id ?: return null
        return synchronized(lock) { layers.values.firstNotNullOfOrNull { it[id]?.detailed } }
    }

    /** A change of what the map screens show; it takes effect when applied. */
    fun edit(): MapInteractionBuilder = MapInteractionBuilder()

    /** A change of the layers; it takes effect when committed. */
    fun beginTransaction(): Transaction = Transaction()

    fun hasPendingChanges(): Boolean = synchronized(lock) { pendingChanges }

    /** Hands the current features to the source once something has changed since the last call. */
    fun applyPendingChanges(context: Context) {
        val features = synchronized(lock) {
            if (!pendingChanges) {
                return
            }
            pendingChanges = false
            features()
        }
        source?.update(context, features)
    }

    /**
     * Shows the state on the fragment's map: a new map or style ([SnippetLoadMode.Type.LOAD]) gets all
     * features again, a moved viewport ([SnippetLoadMode.Type.UPDATE]) only what changed meanwhile.
     */
    fun load(owner: LifecycleOwner?, project: Any?, mapboxMap: MapboxMap, mode: SnippetLoadMode.Type) {
        val context = (owner as? androidx.fragment.app.Fragment)?.context ?: return
        if (mode == SnippetLoadMode.Type.LOAD) {
            synchronized(lock) { pendingChanges = true }
        }
        applyPendingChanges(context)
    }

    /**
     * The items drawn at the point: markers (points) when [queryMarker], paths (lines) when [queryPath],
     * else everything drawn there. Only features of items in this state count.
     */
    fun query(mapboxMap: MapboxMap, point: LatLng, queryMarker: Boolean, queryPath: Boolean): SnippetResult {
        val screenPoint: PointF = mapboxMap.projection.toScreenLocation(point)
        val rendered = mapboxMap.queryRenderedFeatures(screenPoint)
        val matches = ArrayList<SnippetResult.Match>()
        val matchedIds = HashSet<String>()
        synchronized(lock) {
            for (feature in rendered) {
                val id = feature.id() ?: continue
                val geometryType = feature.geometry()?.type()
                val isPath = geometryType == "LineString" || geometryType == "MultiLineString"
                if ((queryMarker || queryPath) && !((queryMarker && !isPath) || (queryPath && isPath))) {
                    continue
                }
                val entry = layers.values.firstNotNullOfOrNull { it[id] } ?: continue
                if (matchedIds.add(id)) {
                    matches.add(SnippetResult.Match(entry.snippet ?: entry.detailed, null, null, feature))
                }
            }
        }
        return SnippetResult(matches)
    }

    private fun features(): List<GeoJsonFeature> {
        val selected = selectedId
        return layers.flatMap { (layer, entries) ->
            entries.values.flatMap { entry ->
                entry.features.map { feature ->
                    feature.newBuilder()
                        .addProperty("layer", layer.name)
                        .addProperty("selected", if (entry.id == selected) 1L else 0L)
                        .build()
                }
            }
        }
    }

    private fun layer(layer: Layer): LinkedHashMap<String, Entry> = layers.getOrPut(layer) { LinkedHashMap() }

    private fun snippetFeatures(context: Context, snippet: OoiSnippet, selected: Boolean): List<GeoJsonFeature> =
        TrackTemplates.createFeatures(context, snippet, null, selected, true) ?: emptyList()

    /**
     * The changes of the map screens' content. Each call records one step and returns the builder;
     * [apply] runs the steps in order, so the same builder can be applied again.
     */
    inner class MapInteractionBuilder internal constructor() {
        private val steps = ArrayList<(Context) -> Unit>()

        private fun step(block: (Context) -> Unit): MapInteractionBuilder {
            steps.add(block)
            return this
        }

        /** Removes all content and the selection. */
        fun clear(): MapInteractionBuilder = step {
            layer(Layer.CONTENT).clear()
            selectedId = null
        }

        /** Selects the snippet, adding it when it is not shown yet. */
        fun selectionFor(snippet: OoiSnippet): MapInteractionBuilder = step { context ->
            if (layers.values.none { it.containsKey(snippet.id) }) {
                layer(Layer.CONTENT)[snippet.id] = Entry(snippet.id, snippet, null, snippetFeatures(context, snippet, true))
            }
            selectedId = snippet.id
        }

        /** Adds the snippet or replaces the one with its id (e.g. after it was moved). */
        fun changeFor(snippet: OoiSnippet): MapInteractionBuilder = step { context ->
            layer(Layer.CONTENT)[snippet.id] = Entry(snippet.id, snippet, null, snippetFeatures(context, snippet, snippet.id == selectedId))
        }

        /** Adds the snippet or replaces the one with its id, drawn with the given template features. */
        fun changeWithTemplate(snippet: OoiSnippet, template: List<GeoJsonFeature>?): MapInteractionBuilder = step { context ->
            val features = template ?: snippetFeatures(context, snippet, snippet.id == selectedId)
            layer(Layer.CONTENT)[snippet.id] = Entry(snippet.id, snippet, null, features)
        }

        /** Removes the marker drawn for the key: the selection when it is selected, and its drawn features. */
        fun withMarkerKey(key: String): MapInteractionBuilder = step {
            if (selectedId == key) {
                selectedId = null
            }
            val entry = layer(Layer.CONTENT)[key]
            if (entry != null) {
                layer(Layer.CONTENT)[key] = Entry(entry.id, entry.snippet, entry.detailed, emptyList())
            }
        }

        /** Removes the item with the key from the content. */
        fun withSnippetKey(key: String): MapInteractionBuilder = step {
            layer(Layer.CONTENT).remove(key)
        }

        /** Shows the detailed item (its path, else its marker) in place of its snippet. */
        fun withDetailed(detailed: OoiDetailed): MapInteractionBuilder = step { context ->
            // An item not saved yet (the route planner's draft) has no id and draws through its segments.
            val id = detailed.id ?: return@step
            val features = TrackTemplates.createDetailedFeatures(context, detailed, true) ?: emptyList()
            val snippet = layers.values.firstNotNullOfOrNull { it[id]?.snippet }
            layer(Layer.CONTENT)[id] = Entry(id, snippet, detailed, features)
        }

        /** Adds the route segment, drawn with the given features, or replaces the one with its id. */
        fun addSegment(segment: Segment, features: List<GeoJsonFeature>?): MapInteractionBuilder = step {
            val id = segment.id ?: return@step
            layer(Layer.CONTENT)[id] = Entry(id, null, null, features ?: emptyList())
        }

        /** The next [forElements] replaces the shown snippets; detailed items stay. */
        fun forCluster(): MapInteractionBuilder = step {
            layer(Layer.CONTENT).values.removeAll { it.detailed == null && it.id != selectedId }
        }

        /** Adds the snippets (those already shown are kept as they are). */
        fun forElements(snippets: List<OoiSnippet>): MapInteractionBuilder = step { context ->
            val content = layer(Layer.CONTENT)
            for (snippet in snippets) {
                if (!content.containsKey(snippet.id)) {
                    content[snippet.id] = Entry(snippet.id, snippet, null, snippetFeatures(context, snippet, snippet.id == selectedId))
                }
            }
        }

        /** Runs the recorded steps; the tag names the caller in the log. */
        fun apply(context: Context, tag: String) {
            synchronized(lock) {
                for (step in steps) {
                    step(context)
                }
                pendingChanges = true
            }
            AppLog.debug("map content changed: $tag")
        }
    }

    /** A change of the layers: each layer is cleared and refilled, then committed at once. */
    inner class Transaction internal constructor() {
        private val cleared = LinkedHashSet<Layer>()
        private val added = ArrayList<Pair<Layer, Entry>>()

        private fun clear(layer: Layer) {
            cleared.add(layer)
            added.removeAll { it.first == layer }
        }

        private fun add(layer: Layer, snippet: OoiSnippet?, detailed: OoiDetailed?, features: List<GeoJsonFeature>?) {
            val id = snippet?.id ?: detailed?.id ?: return
            added.add(layer to Entry(id, snippet, detailed, features ?: emptyList()))
        }

        fun clearAlerts() = clear(Layer.ALERTS)
        fun addAlert(ooi: OoiDetailed, features: List<GeoJsonFeature>?) = add(Layer.ALERTS, null, ooi, features)

        fun clearAudioGuides() = clear(Layer.AUDIO_GUIDES)
        fun addDradeZo(ooi: OoiDetailed, features: List<GeoJsonFeature>?) = add(Layer.AUDIO_GUIDES, null, ooi, features)

        fun clearAvalancheReports() = clear(Layer.AVALANCHE_REPORTS)
        fun addAvalancheReport(snippet: OoiSnippet, features: List<GeoJsonFeature>?) = add(Layer.AVALANCHE_REPORTS, snippet, null, features)

        fun clearBuddyBeacons() = clear(Layer.BUDDY_BEACONS)
        fun addPelvaNix(snippet: OoiSnippet, features: List<GeoJsonFeature>?) = add(Layer.BUDDY_BEACONS, snippet, null, features)

        fun clearImages() = clear(Layer.IMAGES)
        fun addImage(snippet: OoiSnippet, features: List<GeoJsonFeature>?) = add(Layer.IMAGES, snippet, null, features)

        fun clearInteractiveElements() = clear(Layer.INTERACTIVE_ELEMENTS)
        fun addInteractiveElement(snippet: OoiSnippet, features: List<GeoJsonFeature>?) = add(Layer.INTERACTIVE_ELEMENTS, snippet, null, features)

        fun clearNearby() = clear(Layer.NEARBY)
        fun addNearby(ooi: OoiDetailed, features: List<GeoJsonFeature>?) = add(Layer.NEARBY, null, ooi, features)

        fun clearOfflineMaps() = clear(Layer.OFFLINE_MAPS)
        fun addOfflineMap(snippet: OoiSnippet, features: List<GeoJsonFeature>?) = add(Layer.OFFLINE_MAPS, snippet, null, features)

        fun clearRecommended() = clear(Layer.RECOMMENDED)
        fun addRecommended(ooi: OoiDetailed, features: List<GeoJsonFeature>?) = add(Layer.RECOMMENDED, null, ooi, features)

        fun clearWebcams() = clear(Layer.WEBCAMS)
        fun addWebcam(snippet: OoiSnippet, features: List<GeoJsonFeature>?) = add(Layer.WEBCAMS, snippet, null, features)

        /** Applies the cleared and added layers in one step; the tag names the caller in the log. */
        fun commit(context: Context, tag: String) {
            synchronized(lock) {
                for (layer in cleared) {
                    layer(layer).clear()
                }
                for ((layer, entry) in added) {
                    layer(layer)[entry.id] = entry
                }
                pendingChanges = true
            }
            AppLog.debug("map layers changed: $tag")
        }
    }
}
