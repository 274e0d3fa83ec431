package app.settings

import android.content.Context
import util.SingletonHolder
import com.zendelix.sdk.ResultListener

/**
 * Helper whose service lookup is not available; [fetchString] always yields `null`.
 */
class ServiceHelper private constructor(private val context: Context) {
    /**
     * Dispatches a `null` value to the listener.
     */
    fun fetchString(listener: ResultListener<String?>) {
        // The listener is called synchronously, before fetchString returns.
        listener.onResult(null)
    }

    fun reset() {
        // Left empty.
    }

    /**
     * Instances come only through this SingletonHolder, because the constructor is private.
     */
    companion object : SingletonHolder<ServiceHelper, Context>(::ServiceHelper) {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun isAvailable(context: Context): Boolean {
            // Returns false for any context.
            return false
        }
    }
}
