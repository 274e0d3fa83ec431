/*
 * Keeps a copy of the reports and maps each one to the features built by
 * TrackTemplates.createFeatures, computed on the first features call and reused after.
 */
package mapdata

import android.content.Context
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import mymap.tiles.TrackTemplates

/**
 * The current avalanche reports, each drawn with its marker.
 */
class AvalancheReportData(reports: List<AvalancheReportSnippet> = emptyList()) {

    private val reports = CollectionUtils.safeCopy(reports)
    private var features: Map<OoiSnippet, List<GeoJsonFeature>>? = null

    /**
     * Later calls ignore the context and return the cached map; a report whose features come back
     * null is left out.
     */
    fun features(context: Context): Map<OoiSnippet, List<GeoJsonFeature>> {
        if (features == null) {
            val map = mutableMapOf<OoiSnippet, List<GeoJsonFeature>>()
            reports.forEach { report ->
                TrackTemplates.createFeatures(context, report, null, false, true)?.let { map[report] = it }
            }
            features = map
        }
        return features ?: mutableMapOf()
    }
}
