package app.offline

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle

/**
 * The user's choice of base map, its style and the overlays switched on for each map, kept in
 * preferences. Only maps, styles and overlays the user has access to are handed out.
 */
class MapSelectionStore private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stored map, else the preselected one, else the first the user may use. */
    fun selectedMap(selector: MapSelector): BaseMap? {
        val accessible = selector.maps.filter { selector.hasAccess(it.proFeature, it.payFeature) }
        return accessible.firstOrNull { it.name == prefs.getString(KEY_MAP, null) }
            ?: accessible.firstOrNull { it.isPreselected }
            ?: accessible.firstOrNull()
    }

    /** The stored style of the selected map, else its first style the user may use. */
    fun selectedStyle(selector: MapSelector): BaseMapStyle? {
        val map = selectedMap(selector) ?: return null
        val styles = map.styles.orEmpty().filter { selector.hasProLevel(it.proFeature) }
        val stored = prefs.getString(styleKey(map.name), null)
        return styles.firstOrNull { it.styleName?.rawValue == stored } ?: styles.firstOrNull()
    }

    /** The overlays of the map switched on by the user that fit the style and the user's level. */
    fun selectedOverlays(selector: MapSelector, baseMap: BaseMap, baseMapStyle: BaseMapStyle?): List<BaseMapOverlay> {
        val enabled = prefs.getStringSet(overlaysKey(baseMap.name), emptySet()).orEmpty()
        return availableOverlays(selector, baseMap, baseMapStyle).filter { it.overlayName?.rawValue in enabled }
    }

    fun getAvailableOverlays(selector: MapSelector): List<BaseMapOverlay> {
        val map = selectedMap(selector) ?: return emptyList()
        return availableOverlays(selector, map, selectedStyle(selector))
    }

    fun getActiveOverlays(selector: MapSelector): List<BaseMapOverlay> {
        val map = selectedMap(selector) ?: return emptyList()
        return selectedOverlays(selector, map, selectedStyle(selector))
    }

    /** The overlays to offer: the active ones first, then the other available ones. */
    fun getOverlays(selector: MapSelector, available: List<BaseMapOverlay>, active: List<BaseMapOverlay>): List<BaseMapOverlay> =
        active + available.filter { it !in active }

    /** Selects the map and style; false when the map is unknown or not accessible. */
    fun setBaseMapStyle(selector: MapSelector, baseMapName: String, style: BaseMapStyle.Name?): Boolean {
        val map = selector.findMapByName(baseMapName) ?: return false
        if (!selector.hasAccess(map.proFeature, map.payFeature)) return false
        prefs.edit().putString(KEY_MAP, baseMapName).putString(styleKey(baseMapName), style?.rawValue).apply()
        return true
    }

    fun setOverlayEnabled(selector: MapSelector, name: BaseMapOverlay.Name, enable: Boolean) {
        val map = selectedMap(selector) ?: return
        val enabled = prefs.getStringSet(overlaysKey(map.name), emptySet()).orEmpty().toMutableSet()
        if (enable) enabled += name.rawValue else enabled -= name.rawValue
        prefs.edit().putStringSet(overlaysKey(map.name), enabled).apply()
    }

    /** Forgets the stored map, styles and overlays. */
    fun clear() = prefs.edit().clear().apply()

    private fun availableOverlays(selector: MapSelector, baseMap: BaseMap, baseMapStyle: BaseMapStyle?): List<BaseMapOverlay> =
        baseMap.overlays.orEmpty().filter {
            selector.hasProLevel(it.proFeature) && (baseMapStyle == null || it.isAvailableOnMapStyle(baseMapStyle.styleName))
        }

    companion object {
        private const val PREFS = "map_selection"
        private const val KEY_MAP = "base_map"

        private fun styleKey(mapName: String?) = "base_map_style_$mapName"
        private fun overlaysKey(mapName: String?) = "overlays_$mapName"

        @Volatile
        private var instance: MapSelectionStore? = null

        @JvmStatic
        fun getInstance(context: Context): MapSelectionStore =
            instance ?: synchronized(this) {
                instance ?: MapSelectionStore(context.applicationContext ?: context).also { instance = it }
            }

        /** The listener hears every change of the selection. */
        @JvmStatic
        fun register(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            getInstance(context).prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregister(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            getInstance(context).prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
