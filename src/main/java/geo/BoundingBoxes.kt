package geo

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import mymap.tiles.SnippetTypes

/**
 * The smallest box holding every snippet's box (or point); null when no snippet has a position.
 */
fun boundingBoxOf(snippets: List<OoiSnippet>): BoundingBox? {
    val boxes = snippets.mapNotNull { SnippetTypes.boundingBoxOf(it) }
    if (boxes.isEmpty()) {
        return null
    }
    return BoundingBox.builder()
        .southWest(ApiLocation(boxes.minOf { it.latSouth }, boxes.minOf { it.lonWest }))
        .northEast(ApiLocation(boxes.maxOf { it.latNorth }, boxes.maxOf { it.lonEast }))
        .build()
}
