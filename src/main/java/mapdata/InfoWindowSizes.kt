package mapdata

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import mymap.tiles.SnippetTypes

/**
 * How far above a snippet's point its info window opens: the height of the marker the map draws
 * there, a pin for content items and a smaller dot for other markers.
 */
object InfoWindowSizes {
    private const val PIN_HEIGHT_DP = 40f
    private const val DOT_HEIGHT_DP = 24f

    @JvmStatic
    fun getHeight(context: Context, snippet: OoiSnippet): Int {
        val dp = if (SnippetTypes.isOoiSnippet(snippet)) PIN_HEIGHT_DP else DOT_HEIGHT_DP
        return Math.round(dp * context.resources.displayMetrics.density)
    }
}
