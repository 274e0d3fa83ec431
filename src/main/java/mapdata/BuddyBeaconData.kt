package mapdata

import android.content.Context
import app.snippet.pelvaNixSnippet
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.utils.CollectionUtils
import mymap.tiles.TrackTemplates

/**
 * The buddies' beacons: each buddy's last position, and where a location history was loaded the
 * line of the buddy's earlier positions.
 */
class BuddyBeaconData(beacons: List<PelvaNix>? = null, history: List<PelvaNixMessage>? = null) {

    private val beacons = CollectionUtils.safeCopy(beacons ?: emptyList())
    private val history = CollectionUtils.safeCopy(history ?: emptyList())
    private var features: Map<OoiSnippet, List<GeoJsonFeature>>? = null

    /**
     * Built on the first call and cached; later calls ignore the context and return the same map.
     * Beacons without a position get no entry. The history line of a buddy needs two positions.
     */
    fun features(context: Context): Map<OoiSnippet, List<GeoJsonFeature>> {
        if (features == null) {
            val map = mutableMapOf<OoiSnippet, List<GeoJsonFeature>>()
            beacons.forEach { beacon ->
                val snippet = pelvaNixSnippet(beacon)
                val marker = TrackTemplates.createFeatures(context, snippet, null, false, true) ?: return@forEach
                val buddyId = beacon.message.buddy?.id
                val points = history
                    .filter { buddyId != null && it.buddy?.id == buddyId }
                    .mapNotNull { it.point }
                val historyLine = if (points.size >= 2) {
                    listOf(
                        GeoJsonFeature.builder()
                            .id(snippet.id + "_history")
                            .geometry(LineString.builder().coordinates(points).build())
                            .addProperty("type", "history")
                            .build()
                    )
                } else {
                    emptyList()
                }
                map[snippet] = historyLine + marker
            }
            features = map
        }
        return features ?: mutableMapOf()
    }
}
