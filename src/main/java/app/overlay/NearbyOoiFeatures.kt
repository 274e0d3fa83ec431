/*
 * Turns a fixed list of detailed OOIs into map features. The features are built on the first call
 * to buildNearbyFeatures and then cached for the object's lifetime, so later calls ignore the
 * context they pass in. Each OOI's features get ids made of the OOI id, an underscore and the
 * feature's position.
 */
package app.overlay

import android.content.Context

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils

import com.zendelix.sdk.objects.geojson.GeoJsonFeature as Item
import mymap.tiles.TrackTemplates

class NearbyOoiFeatures constructor(nearbyOois: List<OoiDetailed> = emptyList()) {

    private val nearbyOois = CollectionUtils.safeCopy(nearbyOois)
    private var features: Map<OoiDetailed, List<Item>>? = null

    fun buildNearbyFeatures(context: Context): Map<OoiDetailed, List<Item>> {
        if (features == null) {
            val map = mutableMapOf<OoiDetailed, List<Item>>()
            var snippetCount = 0
            nearbyOois.forEach { ooi ->
                // The first 24 OOIs get the snippet based features, the rest the detailed ones
                val features = if (snippetCount++ < 24) {
                    // The post-increment compares the old count, so OOIs at positions 0 to 23 take
                    // this branch and position 24 onward takes the else branch.
                    TrackTemplates.createFeatures(context, ooi, null, false, true)
                } else {
                    TrackTemplates.createDetailedFeatures(context, ooi, true)
                }

                // An OOI whose template call returns null gets no map entry at all, so the result
                // can hold fewer keys than the input list.
                features?.let {
                    val itemSet = mutableListOf<Item>()
                    it.forEachIndexed { index, item ->
                        val feature = item.newBuilder()
                            // Set id to ooiId + index
                            .id(ooi.id + "_" + index)
                        itemSet.add(feature.build())
                    }
                    map[ooi] = itemSet
                }
            }
            // The map is stored even when it is empty, so the build runs at most once per
            // instance.
            features = map
        }

        return features ?: mutableMapOf()
    }
}
