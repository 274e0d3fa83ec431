/*
 * Derives subscription status and billing date texts for a membership. The current subscription is
 * the one whose id matches subscriptionId. The date functions read its billing fields, parse them
 * with the context's date formatter and turn them into text. getValidityText joins the last-billed
 * and next-billing texts into one range.
 */
package app.extensions

import android.content.Context
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Subscription
import formatting.TextFormatter
import java.util.Calendar
import java.util.Date

internal fun Membership.getValidityText(context: Context): String {
    // A membership that is not pro gets the hyphen resource at once, without any subscription
    // being looked at.
    if (!isProUser()) return context.getString(R.string.no_value_hyphen)

    val lastBilledText = getLastBilledText(context)
    val nextBillingText = getNextBillingText(context)

    // The range needs both ends; if either is null, the literal "-" is returned.
    return if (lastBilledText != null && nextBillingText != null) {
        StringBuilder(lastBilledText)
            .append(" - ")
            .append(nextBillingText)
            .toString()
    } else {
        "-"
    }
}

internal fun Membership.getActiveSubscription(context: Context): Subscription? {
    val validSubscription = findValidSubscription(context)
    return if (validSubscription?.isCancelled() == true) {
        validSubscription
    } else {
        null
    }
}

internal fun Membership.isBasic(): Boolean {
    // Only level 0 counts as basic.
    return level == 0
}

internal fun Membership.findValidSubscription(context: Context): Subscription? {
    val currentSubscription = findCurrentSubscription()
    if (currentSubscription != null) {
        val expiresAt = currentSubscription.expiresAt
        if (expiresAt != null) {
            val formatter = TextFormatter.build(context).dateFormatter()
            val calendarDateTime = formatter.parse(expiresAt)
            // A parsed date without millis ends the search with null. Otherwise the subscription
            // counts only while its expiry is later than now, and one without expiresAt never
            // counts.
            val expiresAtDate = Date(calendarDateTime.millis ?: return null)
            if (expiresAtDate.after(Calendar.getInstance().time)) {
                return findCurrentSubscription()
            }
        }
    }

    return null
}

internal fun Membership.getNextBillingText(context: Context): String? {
    val currentSubscription = findCurrentSubscription()
    var nextBillingText: String? = null
    val formatter = TextFormatter.build(context).dateFormatter()
    if (currentSubscription?.nextBillingDate != null) {
        // The billing date is shown one day earlier, so a next billing on the 15th gives the 14th.
        // Without a billing date the expiry date is shown unchanged, and with neither the result
        // is null.
        val nextBillingDateTimeMillis = formatter.parse(currentSubscription.nextBillingDate).millis ?: return null
        val calendar = Calendar.getInstance().also { it.time = Date(nextBillingDateTimeMillis) }
        calendar.add(Calendar.DATE, -1) // reset to one day earlier
        nextBillingText = formatter.formatMillis(calendar.timeInMillis).toText()
    } else if (currentSubscription?.expiresAt != null) {
        nextBillingText = formatter.parse(currentSubscription.expiresAt).toText()
    }
    return nextBillingText
}

internal fun Membership.getLastBilledText(context: Context): String? {
    // lastBilledAt is preferred, and createdAt is used only when lastBilledAt is null. With
    // neither, the text is null.
    val lastBillingText = if (findCurrentSubscription()?.lastBilledAt != null) {
        findCurrentSubscription()?.lastBilledAt
    } else if (findCurrentSubscription()?.createdAt != null) {
        findCurrentSubscription()?.createdAt
    } else {
        null
    }
    return lastBillingText?.let {
        TextFormatter.build(context).dateFormatter().parse(it).toText()
    }
}

internal fun Membership.isProOrProPlus(): Boolean {
    return isProUser() || isProPlusUser()
}

internal fun Membership.findCurrentSubscription(): Subscription? {
    return subscriptions.firstOrNull { it?.id == subscriptionId }
}
