package maps

import android.content.Context
import com.mapbox.mapboxsdk.storage.FileSource
import java.io.File

/**
 * Prepares the map renderer once the application starts: makes sure the folder that holds the
 * map cache and offline data exists.
 */
class MapInitializer(private val context: Context) {

    fun initialize(): Boolean {
        val folder = File(FileSource.getResourcesCachePath(context))
        return folder.isDirectory || folder.mkdirs()
    }
}
