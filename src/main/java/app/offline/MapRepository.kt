package app.offline

import android.content.Context

/**
 * The map data kept for the user: the choice of base map, style and overlays.
 */
class MapRepository private constructor(private val context: Context) {

    /**
     * Forgets the user's map choice, so the map preselected for the user's current level is
     * shown next.
     */
    fun reset() {
        MapSelectionStore.getInstance(context).clear()
    }

    companion object {
        @Volatile
        private var instance: MapRepository? = null

        @JvmStatic
        fun instance(context: Context): MapRepository =
            instance ?: synchronized(this) {
                instance ?: MapRepository(context.applicationContext ?: context).also { instance = it }
            }
    }
}
