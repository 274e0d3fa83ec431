package mapdata

import android.content.Context
import com.mapbox.geojson.Feature
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * The map items found at a tapped point. Empty when the tap hit none; otherwise [load] gives the
 * first match: one snippet, a path segment, or several snippets (a cluster) with the hit feature.
 */
class SnippetResult(private val matches: List<Match>) {

    class Match(
        private val snippet: OoiSnippet?,
        private val segment: Segment?,
        private val snippets: List<OoiSnippet>?,
        private val properties: Feature
    ) {
        fun getSnippet(): OoiSnippet? = snippet
        fun getSegment(): Segment? = segment
        fun getSnippets(): List<OoiSnippet>? = snippets
        /** The hit map feature with its drawn properties (e.g. marker-symbol). */
        fun getProperties(): Feature = properties
    }

    fun isEmpty(): Boolean = matches.isEmpty()

    /** One match: the single hit, or for several snippets a cluster of them. */
    fun load(context: Context): BaseRequest<Match?> {
        val match = when {
            matches.isEmpty() -> null
            matches.size == 1 -> matches[0]
            else -> {
                val snippets = matches.mapNotNull { it.getSnippet() }
                if (snippets.size < 2) matches.firstOrNull { it.getSnippet() != null } ?: matches[0]
                else Match(null, null, snippets, matches[0].getProperties())
            }
        }
        return RequestFactory.createResultRequest(match)
    }
}
