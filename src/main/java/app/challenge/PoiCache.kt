/*
 * Keeps a spatial index from POI ids to padded rectangles around each POI, and answers which POIs
 * cover a given location. The tree is created lazily, replaced on every insert and dropped by
 * clearCache, and its creation and release are reported to a single listener.
 */
package app.challenge

import android.content.Context
import app.extensions.snippetNotificationDistance
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.github.davidmoten.rtree2.Entry
import com.github.davidmoten.rtree2.RTree
import com.github.davidmoten.rtree2.geometry.Geometries
import com.github.davidmoten.rtree2.geometry.Geometry
import util.SingletonHolder

/**
 * A cache holding all relevant POI snippets for finding POI hits at a location.
 */
class PoiCache private constructor(private val context: Context) {

    companion object : SingletonHolder<PoiCache, Context>(::PoiCache)

    /**
     * RTree is immutable, so each add returns a new tree that must be stored back. Null means the
     * tree has been released.
     */
    private var cache: RTree<String, Geometry>? = null
    private var listener: PoiCacheListener? = null

    interface PoiCacheListener {
        fun onCacheReleased()
        fun onCacheCreated()
    }

    init {
        ensureCache()
    }

    /**
     * Adds the given snippets to the cache.
     */
    internal fun addSnippets(snippetList: List<OoiSnippet>) {
        if (cache == null) {
            ensureCache()
        }
        for (snippet in snippetList) {
            // The POI point, grown by the snippet's notification distance, becomes the area in
            // which a location counts as a hit.
            val box: BoundingBox = BoundingBox.builder()
                .points(listOf(snippet.point))
                .padding(snippet.snippetNotificationDistance().toDouble())
                .build()
            cache = cache?.add(snippet.id, Geometries.rectangleGeographic(
                box.southWest.longitude,
                box.southWest.latitude,
                box.northEast.longitude,
                box.northEast.latitude
            ))
        }
    }

    /**
     * Returns the ids of the POIs near the given location.
     */
    fun getPoiIdsNear(location: ApiLocation): List<String> {
        // Extracts the ids of the matching entries, skipping null values and turning a missing
        // tree into an empty list.
        fun result(entries: Iterable<Entry<String, Geometry>>?): List<String> {
            return if (entries != null) {
                buildList {
                    entries.forEach { entry ->
                        if (entry.value() != null) {
                            add(entry.value())
                        }
                    }
                }
            } else {
                emptyList()
            }
        }

        // A point search returns every rectangle that contains the location, so overlapping POIs
        // all count as hits. With no tree, entries is null.
        val entries = cache?.search(Geometries.pointGeographic(location.longitude, location.latitude))
        return result(entries)
    }

    private fun ensureCache() {
        // Fires onCacheCreated only when a new tree is made, not when one already exists.
        if (cache == null) {
            cache = RTree.create()
            listener?.onCacheCreated()
        }
    }

    /**
     * Notifies the listener even if the tree was already null.
     */
    fun clearCache() {
        cache = null
        listener?.onCacheReleased()
    }

    /**
     * Only one listener is kept. A listener set while a tree exists is told at once, because it
     * missed the creation event.
     */
    fun setListener(listener: PoiCacheListener) {
        this.listener = listener
        if (cache != null) {
            listener.onCacheCreated()
        }
    }
}
