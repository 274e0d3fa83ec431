/*
 * Builds map features for a fixed list of recommended OOIs once and caches them, so later calls
 * reuse the result regardless of the context passed. Every OOI uses the same template call, and
 * each feature id is the OOI id, an underscore and the feature index, such as "abc_0" and "abc_1".
 */
package app.overlay

import android.content.Context

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils

import com.zendelix.sdk.objects.geojson.GeoJsonFeature as Item
import mymap.tiles.TrackTemplates

class RecommendedOoiFeatures(recommendedOois: List<OoiDetailed> = emptyList()) {

    /**
     * Pairs each recommendation category with a raw string key.
     */
    enum class RecommendationCategory(val rawValue: String) {
        WAYPOINTS("relatedPois"),
        REST_STOPS("reststopPois"),
        TIPS("recommends"),
        RECOMMENDATIONS("classifiedPois"),
    }

    private val recommendedOois = CollectionUtils.safeCopy(recommendedOois)
    private var features: Map<OoiDetailed, List<Item>>? = null

    fun buildRecommendedFeatures(context: Context): Map<OoiDetailed, List<Item>> {
        if (features == null) {
            val map = mutableMapOf<OoiDetailed, List<Item>>()
            recommendedOois.forEach { ooi ->
                val features = TrackTemplates.createFeatures(context, ooi, null, false, true)
                // A null template result leaves that OOI out of the map.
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
            // An empty map is cached too, so the build never repeats.
            features = map
        }

        return features ?: mutableMapOf()
    }

}
