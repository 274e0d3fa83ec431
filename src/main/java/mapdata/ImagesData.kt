package mapdata

import android.content.Context
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import mymap.tiles.TrackTemplates

/**
 * The images of a map area, each drawn with its marker where it was taken.
 */
class ImagesData(images: List<ImageSnippet> = emptyList()) {

    private val images = CollectionUtils.safeCopy(images)
    private var features: Map<OoiSnippet, List<GeoJsonFeature>>? = null

    /**
     * Built on the first call and cached; later calls ignore the context and return the same map.
     * Images without a point get no entry.
     */
    fun features(context: Context): Map<OoiSnippet, List<GeoJsonFeature>> {
        if (features == null) {
            val map = mutableMapOf<OoiSnippet, List<GeoJsonFeature>>()
            images.forEach { image ->
                TrackTemplates.createFeatures(context, image, null, false, true)?.let { map[image] = it }
            }
            features = map
        }
        return features ?: mutableMapOf()
    }
}
