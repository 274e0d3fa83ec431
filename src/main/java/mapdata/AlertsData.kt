package mapdata

import android.content.Context
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import mymap.tiles.TrackTemplates

/**
 * The alerts of a map area. From [detailZoomLevel] on an alert is drawn with its whole shape
 * (e.g. the closed stretch of a path); below it only with its marker.
 */
class AlertsData(alerts: List<OoiDetailed> = emptyList(), private val zoomLevel: Int, private val detailZoomLevel: Int) {

    private val alerts = CollectionUtils.safeCopy(alerts)
    private var features: Map<OoiDetailed, List<GeoJsonFeature>>? = null

    /**
     * Built on the first call and cached; later calls ignore the context and return the same map.
     * Alerts without a point or path get no entry.
     */
    fun features(context: Context): Map<OoiDetailed, List<GeoJsonFeature>> {
        if (features == null) {
            val map = mutableMapOf<OoiDetailed, List<GeoJsonFeature>>()
            val showDetails = zoomLevel >= detailZoomLevel
            alerts.forEach { alert ->
                val alertFeatures = TrackTemplates.createDetailedFeatures(context, alert, true)
                    ?.filter { showDetails || it.geometry is Point }
                if (!alertFeatures.isNullOrEmpty()) {
                    map[alert] = alertFeatures
                }
            }
            features = map
        }
        return features ?: mutableMapOf()
    }
}
