package logging

import android.util.Log

/** Debug output of the app to the platform log; a message without a tag goes under "App". */
object AppLog {

    @JvmStatic
    fun debug(message: String?) = debug("App", message)

    @JvmStatic
    fun debug(tag: String?, message: String?) {
        Log.d(tag, message.orEmpty())
    }
}

/** Debug output of the app to the platform log. */
object DebugLog {

    @JvmStatic
    fun log(tag: String?, message: String?) {
        Log.d(tag, message.orEmpty())
    }
}
