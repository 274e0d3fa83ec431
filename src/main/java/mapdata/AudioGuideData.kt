/*
 * Keeps a copy of the given audio guides and, on the first features call, turns each one into its
 * detailed map features through TrackTemplates, keeping that map for every later call.
 */
package mapdata

import android.content.Context
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import mymap.tiles.TrackTemplates

/**
 * The audio guides of a map area: the starting points that have an audio guide.
 */
class AudioGuideData(audioGuides: List<OoiDetailed> = emptyList()) {

    private val audioGuides = CollectionUtils.safeCopy(audioGuides)
    private var features: Map<OoiDetailed, List<GeoJsonFeature>>? = null

    val guides: List<OoiDetailed>
        get() = audioGuides

    /**
     * Later calls ignore the context and return the cached map; a guide for which TrackTemplates
     * gives null gets no entry.
     */
    fun features(context: Context): Map<OoiDetailed, List<GeoJsonFeature>> {
        if (features == null) {
            val map = mutableMapOf<OoiDetailed, List<GeoJsonFeature>>()
            audioGuides.forEach { guide ->
                TrackTemplates.createDetailedFeatures(context, guide, true)?.let { map[guide] = it }
            }
            features = map
        }
        return features ?: mutableMapOf()
    }
}
