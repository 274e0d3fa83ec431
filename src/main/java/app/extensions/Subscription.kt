/*
 * Classifies subscriptions by billing platform and state and computes the days left until expiry.
 * isExpiringSoon combines the platform check with getDaysUntilExpiry, which parses expiresAt with
 * the app's date formatter.
 */
package app.extensions

import android.content.Context
import formatting.TextFormatter as FormatterFactory
import units.UnitConverter
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.Subscription

/**
 * True only for Google Play billing purchases whose buyPlace equals this app's project id string.
 */
fun Subscription.isGooglePlayForThisApp(context: Context): Boolean =
    (platform == Subscription.Platform.GOOGLE_PLAY_BILLING) &&
        (buyPlace == context.getString(R.string.app__project_id))

fun Subscription.getDaysUntilExpiry(context: Context): Int {
    // A missing expiresAt or null parsed millis falls back to -1. A past expiry gives a difference
    // of zero or less, so both cases return -1.
    val expiresTime = expiresAt?.let {
        FormatterFactory.builder(context).dateFormatter().parse(it).millis
            ?.minus(System.currentTimeMillis())
    } ?: -1L

    return if (expiresTime > 0L) {
        UnitConverter.instance().toDays(expiresTime).toInt()
    } else {
        -1
    }
}

/**
 * Cancelled means an expiry exists but no next billing date is set.
 */
fun Subscription.isCancelled(): Boolean = (this.expiresAt != null && this.nextBillingDate == null)

fun Subscription.isBrainTreeOrVoucher(): Boolean =
    (platform == Subscription.Platform.BRAIN_TREE) || (platform == Subscription.Platform.VOUCHER)

/**
 * The window is 0 to 7 days inclusive, and the -1 result excludes a missing or passed expiry.
 */
fun Subscription.isExpiringSoon(context: Context): Boolean =
    isBrainTreeOrVoucher() && getDaysUntilExpiry(context) >= 0 && getDaysUntilExpiry(context) <= 7
