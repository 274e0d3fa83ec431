package snippet

import android.util.Log

/**
 * Static verbose logging for the loaders.
 */
object Logger {

    @JvmStatic
    fun verbose(tag: String, message: String) {
        Log.v(tag, message)
    }
}
