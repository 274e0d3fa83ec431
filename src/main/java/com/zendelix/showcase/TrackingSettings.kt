/*
 * Wraps a Context with consent hooks; the Factory companion hands SingletonHolder the constructor
 * reference, and isAvailable answers without touching the context.
 */
package com.zendelix.showcase

import android.content.Context
import util.SingletonHolder

class TrackingSettings(val context: Context) {

    enum class ConsentMode(val rawValue: String) {
        COMBINED("combined"),
        SEPARATE("separate")
    }

    /**
     * The callback is neither stored nor invoked.
     */
    fun registerCallback(callback: (String) -> Unit) {

    }

    // Always reports no value
    fun notifyCallback(callback: (String?) -> Unit) {
        callback(null)
    }

    companion object Factory : SingletonHolder<TrackingSettings, Context>(::TrackingSettings) {

        // Tracking is never available in this build
        @JvmStatic
        fun isAvailable(context: Context): Boolean {
            return false
        }
    }
}
