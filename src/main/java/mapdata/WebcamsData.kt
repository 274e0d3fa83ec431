package mapdata

import android.content.Context
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.utils.CollectionUtils
import mymap.tiles.TrackTemplates

/**
 * The webcams of a map area, each drawn with its marker.
 */
class WebcamsData(webcams: List<WebcamSnippet> = emptyList()) {

    private val webcams = CollectionUtils.safeCopy(webcams)
    private var features: Map<OoiSnippet, List<GeoJsonFeature>>? = null

    /**
     * Built on the first call and cached; later calls ignore the context and return the same map.
     * Webcams without a point get no entry.
     */
    fun features(context: Context): Map<OoiSnippet, List<GeoJsonFeature>> {
        if (features == null) {
            val map = mutableMapOf<OoiSnippet, List<GeoJsonFeature>>()
            webcams.forEach { webcam ->
                TrackTemplates.createFeatures(context, webcam, null, false, true)?.let { map[webcam] = it }
            }
            features = map
        }
        return features ?: mutableMapOf()
    }
}
