/*
 * Navigation counts as enabled when the boolean resource flag is set, or otherwise when app
 * services exist and force navigation; null services give no override.
 */
package app.navigation2

import android.content.Context
import com.zendelix.navigation.R
import com.zendelix.showcase.OAApplication

object NavigationEnabler {

    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean {
        val appServices = OAApplication.getAppServices(context)
        return context.resources.getBoolean(R.bool.navigation__enabled)
                || appServices != null && appServices.isForceNavigation()
    }
}
