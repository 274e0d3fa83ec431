/*
 * Sends each message to android.util.Log at info, debug, warning or error level and turns a null
 * message into an empty string; warning and logWarning just call warn.
 */
package app.snippet

import android.util.Log

/** The app's static logger: writes to the platform log under the caller's tag. */
object Logger2 {

    @JvmStatic
    fun log(tag: String?, message: String?) {
        Log.i(tag, message.orEmpty())
    }

    @JvmStatic
    fun debug(tag: String?, message: String?) {
        Log.d(tag, message.orEmpty())
    }

    @JvmStatic
    fun warn(tag: String?, message: String?) {
        Log.w(tag, message.orEmpty())
    }

    @JvmStatic
    fun warning(tag: String?, message: String?) = warn(tag, message)

    @JvmStatic
    fun logWarning(tag: String?, message: String?) = warn(tag, message)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String?, message: String?, throwable: Throwable? = null) {
        // JvmOverloads also gives Java callers a two-argument form, which passes a null throwable.
        Log.e(tag, message.orEmpty(), throwable)
    }
}
