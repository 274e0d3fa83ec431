/*
 * Decides whether to show the paywall at app start, using timestamps kept in a private
 * SharedPreferences file, and records when it was shown. shouldShowPaywall refuses for other
 * package names, disabled purchases or Pro members, then compares the current time with the
 * last-shown time. recordPaywallShown must be called after display: until then every check counts
 * as a first launch and returns true.
 */
package com.zendelix.showcase.settings

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.User
import de.alpstein.alpregio.HistorischesWeserbergland.R
import purchase.PurchaseSettings
import java.util.concurrent.TimeUnit

class PaywallPreferences(private val context: Context) {

    companion object {
        private val PAYWALL_APP_INSTALL_TIME = "paywall_app_install_time"
        private val PAYWALL_SHOWN_LAST_TIME = "paywall_shown_last_time"
    }

    private val preferences = context.getSharedPreferences("paywall_appstart_preferences", Context.MODE_PRIVATE)

    fun shouldShowPaywall(user: User?): Boolean {
        if (context.packageName != context.getString(R.string.oa_app_package_name)) {
            return false
        }

        if (!PurchaseSettings.isPurchasesEnabled(context)) {
            return false
        }

        user?.membership?.let { membership ->
            if (membership.isProUser) {
                return false
            }
        }

        val lastLaunchTime = preferences.getLong(PAYWALL_SHOWN_LAST_TIME, -1)
        val appInstallTime = preferences.getLong(PAYWALL_APP_INSTALL_TIME, -1)

        // First launch
        if (lastLaunchTime == -1L) {
            // The install time is written only on this branch, that is, while no showing has been
            // recorded.
            preferences.edit().putLong(PAYWALL_APP_INSTALL_TIME, System.currentTimeMillis()).apply()
            return true
        }

        // Show once a day within the first 14 days
        if (lastLaunchTime - appInstallTime <= TimeUnit.DAYS.toMillis(14)
            && System.currentTimeMillis() - lastLaunchTime > TimeUnit.DAYS.toMillis(1)
        ) {
            return true
        }

        // Show again after 7 days
        if (System.currentTimeMillis() - lastLaunchTime > TimeUnit.DAYS.toMillis(7)) {
            return true
        }

        // The offers flag allows a 12-hour interval. It is checked last because the longer
        // intervals have already returned.
        user?.let {
            if (it.showOffersPaywall == true) {
                if (System.currentTimeMillis() - lastLaunchTime > TimeUnit.HOURS.toMillis(12)) {
                    return true
                }
            }
        }

        return false
    }


    fun recordPaywallShown() {
        preferences.edit().putLong(PAYWALL_SHOWN_LAST_TIME, System.currentTimeMillis()).apply()
    }

}
