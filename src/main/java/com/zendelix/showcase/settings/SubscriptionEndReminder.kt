package com.zendelix.showcase.settings

import android.app.Application
import android.content.Context
import app.extensions.isProPlusUser
import app.livedata.UserDataSource
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.Subscription
import purchase.BillingViewModel
import purchase.ProLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Checks if a subscription is ending in 21 days
 * or less. If it does, this class will provide the
 * SKU id of the subscription.
 */
class SubscriptionEndReminder(private val context: Context) {

    companion object {
        private const val PREFERENCES_NAME = "subscription_end_reminder_preferences"
        private const val PREF_SHOWN_LAST_TIME = "shown_last_time"
    }

    /**
     * Checks if the reminder should be shown
     */
    fun shouldShowReminder(application: Application): Boolean {
        // only show the reminder from the third app start on
        val dialogSettings = DialogSettingsStore(context)
        if (dialogSettings.getAppStartCount() < 3) {
            return false
        }

        // is pro user?
        val user = UserDataSource.FACTORY
            .getInstance(application)
            .value ?: return false

        // Either pro or pro-plus membership qualifies. A user not yet loaded means no reminder.
        if (!user.membership.isProUser &&
            !user.membership.isProPlusUser
        ) return false

        // only show the reminder once within 18 hours
        val preferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // The default of -1 makes the difference exceed 18 hours, so the first check passes.
        val lastTimeShown = preferences.getLong(PREF_SHOWN_LAST_TIME, -1L)

        // The comparison is strict: exactly 18 hours after markReminderShown still returns false.
        return (System.currentTimeMillis() - lastTimeShown) > TimeUnit.HOURS.toMillis(18L)
    }

    /**
     * Tries to get the SKU id of the sub
     * ending in 21 days or less. This value must
     * correspond to backend data (server subs).
     * Returns null if no sub is ending in 21 days
     * or less or if the sku id could not be obtained
     * for any reason.
     */
    fun getExpiringSubscriptionId(
        playStoreSubscriptions: List<BillingViewModel.SubscriptionData>?,
        serverSubscriptions: List<Subscription>?
    ): String? {
        // only work if one active playstore sub exists.
        if (playStoreSubscriptions != null && playStoreSubscriptions.size == 1) {
            // Exactly one Play Store subscription is required; null, empty or several give null.
            val activePlayStoreSubscription = playStoreSubscriptions[0]
            if (!activePlayStoreSubscription.purchased ||
                !activePlayStoreSubscription.acknowledged
            ) return null

            // an auto renewing sub is not ending
            if (activePlayStoreSubscription.autoRenewing) return null

            // find matching server raw sub
            var serverSubscription: Subscription? = null
            var serverSubscriptionSku: String? = null

            val subscriptionDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())

            // there may be several subs (e.g. 2 expired, 1 active). use the latest
            var expirationDate: Date? = null

            // there could be several subscriptions with same sku id, e.g. one expired
            // and one active, so find the relevant one as latest expiry
            serverSubscriptions?.forEach {
                // An unrecognised payedContentId returns null from the whole function, not just
                // from this entry, because return inside forEach is non-local.
                val proLevel = ProLevel.fromId(it.payedContentId) ?: return null
                val activePlayStoreSkuId = proLevel.getSkuId(context)
                // A matching entry whose status is neither ACTIVE nor CANCELLED also ends the
                // lookup with null.
                if (activePlayStoreSubscription.id == activePlayStoreSkuId) {
                    // the sub must be active or cancelled
                    if (it.status == Subscription.Status.ACTIVE ||
                        it.status == Subscription.Status.CANCELLED
                    ) {
                        var subscriptionDate: Date? = null
                        // expiresAt is preferred, and nextBillingDate covers entries without it. A
                        // string that does not match the pattern makes parse throw ParseException.
                        val stringDate = it.expiresAt ?: it.nextBillingDate
                        if (stringDate != null) {
                            subscriptionDate = subscriptionDateFormat.parse(stringDate)
                            // The entry with the latest date is kept, and on a tie the first one
                            // stays.
                            if (expirationDate == null ||
                                subscriptionDate?.after(expirationDate) == true
                            ) {
                                serverSubscription = it
                                serverSubscriptionSku = activePlayStoreSkuId
                                expirationDate = subscriptionDate
                            }
                        }
                    } else {
                        return null
                    }
                }
            }

            if (serverSubscription == null) return null

            if (expirationDate == null) return null

            // server sub must have been bought in this app
            if (serverSubscription!!.buyPlace != context.getString(R.string.app__project_id))
                return null

            // The conversion truncates toward zero. For example, 21 days 20 hours left gives 21
            // and qualifies, and 12 hours past expiry gives 0 and still qualifies. 22 days gives
            // 22 and does not.
            val remainingDays = TimeUnit.DAYS.convert(
                expirationDate!!.time - Date().time,
                TimeUnit.MILLISECONDS
            )

            if (remainingDays <= 21 && remainingDays > -1) return serverSubscriptionSku
        }

        return null
    }

    /**
     * Stores that the reminder was shown
     */
    fun markReminderShown() {
        val preferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // shouldShowReminder measures its 18 hours from this stored time.
        preferences.edit().putLong(PREF_SHOWN_LAST_TIME, System.currentTimeMillis()).apply()
    }
}
