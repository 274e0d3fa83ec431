/*
 * Exposes tracking calls that all do nothing, so callers can invoke init, sign-up tracking and the
 * tracking switch without effect.
 */
package app.settings

import android.app.Application

object UsageTracker {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun init(application: Application) {
        // No-op.
    }

    @Suppress("UNUSED_PARAMETER")
    fun trackSignUp(signUpMethod: String) {
        // No-op.
    }

    @Suppress("UNUSED_PARAMETER")
    fun setTracking(active: Boolean) {
        // No-op.
    }
}
