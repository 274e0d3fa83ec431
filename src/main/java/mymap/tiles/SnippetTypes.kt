package mymap.tiles

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion

/**
 * Where map items lie: the box the camera moves to for a snippet, a detailed item or a search
 * suggestion (its own box, else a box of no span around its point), and which snippets are
 * content items.
 */
object SnippetTypes {

    @JvmStatic
    fun boundingBoxOf(snippet: OoiSnippet?): BoundingBox? = snippet?.let { it.bbox ?: pointBox(it.point) }

    @JvmStatic
    fun boundingBoxOf(detailed: OoiDetailed?): BoundingBox? {
        val pathBox = when (detailed) {
            is Tour -> detailed.path?.bbox
            is Track -> detailed.path?.bbox
            else -> null
        }
        return pathBox ?: pointBox(detailed?.point)
    }

    @JvmStatic
    fun coordinateBounds(suggestion: CoordinateSuggestion): BoundingBox? = suggestion.bbox ?: pointBox(suggestion.point)

    @JvmStatic
    fun locationBounds(suggestion: LocationSuggestion): BoundingBox? = suggestion.bbox ?: pointBox(suggestion.point)

    /** Content items, as opposed to the map's other markers (buddies, images, places). */
    @JvmStatic
    fun isOoiSnippet(snippet: OoiSnippet?): Boolean = snippet != null && snippet.type != OoiType.OTHER

    private fun pointBox(point: ApiLocation?): BoundingBox? =
        point?.let { BoundingBox.builder().southWest(it).northEast(it).build() }
}
