package watch

import android.content.Context
import com.mapbox.mapboxsdk.maps.Style

/**
 * Keeps the map style the phone shows for a connected watch: the style's URL or JSON is stored in
 * the "watch_sync" preferences, from where the watch connection sends it.
 */
object WatchSyncHelper {

    private const val PREFERENCES = "watch_sync"
    private const val KEY_STYLE_URI = "map_style_uri"
    private const val KEY_STYLE_JSON = "map_style_json"

    @JvmStatic
    fun syncMapStyle(context: Context, style: Style.Builder) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_STYLE_URI, style.uri)
            .putString(KEY_STYLE_JSON, style.json)
            .apply()
    }
}
