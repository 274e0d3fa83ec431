/*
 * Wraps the offline-map snippets and the current base-map selection to answer overlay questions:
 * which snippets are downloaded, which cover a box for a tile URL, which royalties match a URL,
 * and which map an OOI belongs to. A snippet counts as downloaded when it is an OtherSnippet whose
 * data is OfflineMapSnippetData with a non-null localOfflineMapId, and every download check goes
 * through isDownloaded. Overlay features are built once and cached, so a later change of the
 * selected base map does not recolor them. Equality and hash depend only on the snippet list.
 */
package app.overlay

import app.offline.MapSelection

import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapRoyalty

import com.zendelix.sdk.objects.geojson.GeoJsonFeature as Item
import mymap.tiles.TrackTemplates

import java.util.Objects

class OfflineMapOverlay(
    private val selectedMap: MapSelection,
    private val offlineMapSnippets: List<OoiSnippet>,
    val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
) {
    val snippets: List<OoiSnippet> get() = offlineMapSnippets

    /**
     * Null until the first buildOverlayFeatures call and never reset afterwards.
     */
    private var featuresCache: Map<OoiSnippet, List<Item>>? = null

    /**
     * Builds the features of all downloaded offline maps. Maps of the currently selected
     * base map are highlighted.
     */
    fun buildOverlayFeatures(): Map<OoiSnippet, List<Item>> {
        if (featuresCache == null) {
            // Read once per build; a snippet whose map config name equals it is highlighted, and
            // when both names are null they also count as equal.
            val currentMapName = selectedMap.getBaseMap()?.name

            val map = mutableMapOf<OoiSnippet, List<Item>>()
            offlineMapSnippets.forEach { snippet ->
                isDownloaded(snippet).let {
                    if (it) {
                        val mapConfigName = (snippet as? OtherSnippet)
                            ?.data?.let { data -> (data as? OfflineMapSnippetData)?.offlineMap?.mapConfig?.name }

                        // Example: with base map "A" selected, a snippet of map "A" gets #DC2017
                        // at alpha 0.6, and any other downloaded snippet gets #707070 at alpha
                        // 0.25.
                        val color = if (mapConfigName != currentMapName) "#707070" else "#DC2017"
                        val alpha = if (mapConfigName != currentMapName) 0.25f else 0.6f

                        val features =
                            TrackTemplates.createOfflineMapFeatures(snippet, color, alpha)
                        features?.let { list ->
                            val itemSet = mutableListOf<Item>()
                            // Ids include the base map name, so features built under different
                            // selections get different ids; with no base map, the text "null"
                            // appears in the id.
                            list.forEachIndexed { index, item ->
                                val feature = item.newBuilder()
                                    .id("${snippet.id}_${currentMapName}_$index")
                                    .build()
                                itemSet.add(feature)
                            }
                            map[snippet] = itemSet
                        }
                    }
                }
            }
            featuresCache = map
        }

        return featuresCache ?: mutableMapOf()
    }

    /**
     * Holds the base map name, its optional style and the snippet's bounding box.
     */
    class OfflineMapInfo(val baseMapName: String, val baseMapStyleName: BaseMapStyle.Name?, val bbox: BoundingBox)

    /**
     * Returns a list containing the [OfflineMapInfo] of all [OoiSnippet]s.
     * @param downloadedOnly If `true`, only includes snippets that have been downloaded.
     *                       If `false`, includes all snippets regardless of download status.
     */
    fun getOfflineMapInfos(
        downloadedOnly: Boolean = true
    ): List<OfflineMapInfo> {
        val snippetsToProcess = if (downloadedOnly) {
            getDownloadedSnippets()
        } else {
            offlineMapSnippets
        }

        return snippetsToProcess
            .mapNotNull { snippet ->
                // Skip non-downloaded snippets if filtering is enabled
                if (downloadedOnly && !isDownloaded(snippet)) {
                    return@mapNotNull null
                }

                // A snippet is dropped unless it is an OtherSnippet with a bbox,
                // OfflineMapSnippetData and a map config name; the style may still be null.
                val bbox = (snippet as? OtherSnippet)?.bbox
                    ?: return@mapNotNull null

                val offlineMapSnippetData = (snippet as? OtherSnippet)
                    ?.data as? OfflineMapSnippetData
                    ?: return@mapNotNull null

                val offlineMap = offlineMapSnippetData.offlineMap
                val baseMapName = offlineMap?.mapConfig?.name
                    ?: return@mapNotNull null

                OfflineMapInfo(baseMapName, offlineMap?.mapConfig?.style, bbox)
            }
    }

    /**
     * A snippet matches when one of its offline map's bounding boxes intersects the given box and
     * one of its local source patterns occurs anywhere in templateUrl; its download state is not
     * checked.
     */
    fun findOfflineSnippetsFor(templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
        val snippets = mutableListOf<OoiSnippet>()

        offlineMapSnippets.forEach {
            val otherSnippet = it as? OtherSnippet ?: return@forEach
            if (otherSnippet.data?.type != OtherSnippetData.Type.OFFLINE_MAP) {
                return@forEach
            }

            val offlineMapSnippetData = otherSnippet.data as? OfflineMapSnippetData
                ?: return@forEach

            val offlineMap = offlineMapSnippetData.offlineMap

            // The found box only serves as a filter; a null or empty box list skips the snippet.
            val bbox = offlineMap?.boundingBoxes
                ?.firstOrNull { it.intersects(boundingBox) } ?: return@forEach

            val templateUrlMatch = offlineMapSnippetData.localOfflineMapSourcesRegularExpressions
                ?.firstOrNull {
                    // Patterns are compiled case-insensitively on every call for every snippet,
                    // and an invalid pattern throws PatternSyntaxException.
                    Regex(it, RegexOption.IGNORE_CASE).containsMatchIn(
                        templateUrl
                    )
                }

            if (templateUrlMatch != null) {
                snippets.add(it)
            }
        }

        return snippets
    }

    fun getRoyaltiesForUrl(templateUrl: String): List<MapRoyalty> {
        // Patterns are tried in the iteration order of getSourceRoyalties, and the first match
        // wins; no match gives an empty list.
        for ((pattern, royalties) in selectedMap.getSourceRoyalties()) {
            if (Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(templateUrl)) {
                return royalties
            }
        }
        return emptyList()
    }

    fun getDownloadedSnippets(): List<OoiSnippet> {
        val snippets = mutableListOf<OoiSnippet>()

        offlineMapSnippets.forEach {
            if (isDownloaded(it)) {
                snippets.add(it)
            }
        }

        return snippets
    }

    fun isDownloaded(snippet: OoiSnippet) =
        ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId != null

    /**
     * Returns whether the offline map with the given [id] is downloaded.
     */
    fun isOfflineMapDownloaded(id: String): Boolean {
        // Only the first snippet with this id counts, and an unknown id gives false.
        val snippet = offlineMapSnippets.firstOrNull { it.id == id }
        return snippet?.let { isDownloaded(it) } ?: false
    }

    /**
     * Returns whether the OOI identified by [ooiId] is part of a downloaded offline map,
     * using the `offlineIdCollection` mapping.
     */
    fun isOoiInDownloadedMap(ooiId: String): Boolean {
        // An OOI with no map in the collection counts as not downloaded.
        val mapId = offlineIdCollection.getMapId(ooiId) ?: return false
        return isOfflineMapDownloaded(mapId)
    }

    /**
     * Returns the local offline map ID for the given OOI ID, using the `offlineIdCollection`
     * mapping, or `null` if the OOI does not belong to a downloaded offline map.
     */
    fun getLocalOfflineMapId(ooiId: String): String? {
        // Gives null when the OOI has no map, when the map is not among the snippets, or when it
        // has no local id.
        val mapId = offlineIdCollection.getMapId(ooiId) ?: return null
        val snippet = offlineMapSnippets.firstOrNull { it.id == mapId } ?: return null
        return ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId
    }

    fun getCount(downloadedOnly: Boolean): Int {
        val list = if (downloadedOnly) {
            getDownloadedSnippets()
        } else {
            // The full snippet list, downloaded or not.
            snippets
        }

        return list.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as OfflineMapOverlay
        // Only the snippets are compared, so two overlays with the same snippets but a different
        // selection or id collection are equal.
        return offlineMapSnippets == that.offlineMapSnippets
    }

    override fun hashCode(): Int {
        return Objects.hash(offlineMapSnippets)
    }
}
