/*
 * Offers static crash-reporting entry points that all do nothing, except produceCrash, which
 * always throws a RuntimeException so a crash can be forced on demand.
 */
package app.settings

import android.app.Application
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * No op implementation of CrashlyticsAccess.
 */
object CrashlyticsAccess {

    @JvmStatic
    fun init(application: Application) { }

    @JvmStatic
    fun logMessage(message: String) { }

    @JvmStatic
    fun logException(message: String) { }

    @JvmStatic
    fun setUser(user: User?){ }

    @JvmStatic
    fun produceCrash() {
        throw RuntimeException("Forced crash via CrashlyticsAccess#produceCrash()")
    }
}
