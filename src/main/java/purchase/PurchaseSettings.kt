/*
 * Keeps in-app purchase flags in a private preferences file. fetchSettings loads the CMS project
 * settings asynchronously and stores whether the PREMIUM and PRO points of sale are listed. The
 * activation checks combine those stored flags with live app-service flags and a build resource
 * switch. Each companion helper builds a fresh instance over the same preferences file, so all of
 * them share this state. recordPurchases stores the purchase unlock separately.
 */
package purchase

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.showcase.OAApplication

/**
 * A class to handle the in-app purchase settings.
 */
class PurchaseSettings(private val context: Context) {

    companion object {

        @JvmStatic
        fun isProUpgradesEnabled(context: Context): Boolean {
            return PurchaseSettings(context).isProUpgradesActivated()
        }

        @JvmStatic
        fun isPurchasesEnabled(context: Context): Boolean {
            return PurchaseSettings(context).isPurchasesActivated()
        }

        /**
         * Whether the user has unlocked the paid features with a purchase of their own: true only
         * once a purchased and acknowledged product has been recorded with [recordPurchases]. The
         * billing stand-in reports no purchases, so this stays false.
         */
        @JvmStatic
        fun isUnlocked(context: Context): Boolean {
            return PurchaseSettings(context).isUnlockedByPurchase()
        }

        @JvmStatic
        fun refreshSettings(context: Context) {
            refreshSettingsWithCallback(context)
        }

        @JvmStatic
        fun refreshSettingsWithCallback(context: Context, callback: ((Boolean) -> Unit)? = null) {
            val purchaseSettings = PurchaseSettings(context)
            purchaseSettings.fetchSettings(callback)
        }
    }

    private val preferences: SharedPreferences = context.getSharedPreferences("purchase_settings", Context.MODE_PRIVATE)

    fun isProUpgradesActivated(): Boolean {
        // The stored flag is true until a fetch writes a value. An enabled pro point of sale from
        // the app services overrides a stored false, but the resource switch turns the feature off
        // in every case.
        val proUpgradesActivated = preferences.getBoolean("pro_account_upgrades_activated", true)
        val proPosEnabled =
            OAApplication.getAppServices(context)?.isProPosEnabled() ?: false
        return (proPosEnabled || proUpgradesActivated) && context.resources.getBoolean(R.bool.in_app_purchases__enable_pro_account_upgrades)
    }

    fun isPurchasesActivated(): Boolean {
        val purchasesActivated =
            preferences.getBoolean("purchases_activated", true)
        val premiumPosEnabled =
            OAApplication.getAppServices(context)?.isPremiumPosEnabled() ?: false
        return (premiumPosEnabled || purchasesActivated) && context.resources.getBoolean(R.bool.in_app_purchases__enabled)
    }

    fun isUnlockedByPurchase(): Boolean {
        return preferences.getBoolean("unlocked_by_purchase", false)
    }

    /**
     * Records the purchases the billing client reports: a product that is purchased and
     * acknowledged unlocks the paid features; a list without one locks them again.
     */
    fun recordPurchases(purchases: List<BillingViewModel.SubscriptionData>) {
        // One entry that is both purchased and acknowledged is enough, and an empty list stores
        // false. apply writes to disk in the background.
        preferences.edit()
            .putBoolean("unlocked_by_purchase", purchases.any { it.purchased && it.acknowledged })
            .apply()
    }

    fun fetchSettings(callback: ((Boolean) -> Unit)?) {
        // When the resource disables purchases, the callback gets false at once and no request is
        // made.
        if (context.resources.getBoolean(R.bool.in_app_purchases__enabled)) {
            OAX(context).projectX()
                .cmsProjectSettings()
                .async { settings ->
                    onSettingsLoaded(callback, settings)
                }
        } else {
            callback?.invoke(false)
        }
    }

    private fun onSettingsLoaded(function: ((Boolean) -> Unit)?, settings: CmsProjectSettings?) {
        // A null result leaves the stored flags unchanged and reports false. Otherwise both flags
        // are overwritten, so a point of sale missing from the list turns its flag off.
        if (settings != null) {
            preferences.edit()
                .putBoolean(
                    "purchases_activated",
                    settings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PREMIUM)
                )
                .putBoolean(
                    "pro_account_upgrades_activated",
                    settings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PRO)
                )
                .apply()
            function?.invoke(true)
        } else {
            function?.invoke(false)
        }
    }

}
