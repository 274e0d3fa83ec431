/*
 * Turns subscription data into the text shown on a paywall purchase button: the product name, then
 * either the price text or an error message on the following line. buildPriceText writes the
 * price, any introductory offer and any free trial by filling string templates with the two period
 * helpers. It hands off to buildErrorText when the final price or final period is missing. Both
 * builders shrink everything after the product name with a RelativeSizeSpan, which is 0.7 below a
 * button width of 300 and 0.9 otherwise.
 */
package app.paywall

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import com.zendelix.navigation.R
import purchase.BillingViewModel
import purchase.IsoPeriod

/**
 * Utility class to build price strings.
 */
object PriceFormatter {

    /**
     * Builds the length of a span of time, such as an offer or trial, from the parsed years,
     * months and days. Each positive part becomes its numbered plural string with {value}
     * replaced. The parts are joined with spaces, and trim drops the leading one. Only these three
     * parts are read, so if none is positive the result is an empty string.
     */
    private fun formatDuration(periodString: String, count: Int, context: Context): String {
        val period = IsoPeriod()
        period.parseIso8601(periodString)

        // Only a count above 1 calls multiplyBy, so a count of 0, 1 or below leaves the parsed
        // period as it is.
        if (count > 1) {
            period.multiplyBy(count)
        }

        val sb = StringBuilder()
        if (period.years > 0) {
            var string = context.resources.getQuantityString(
                R.plurals.year_quantity, period.years)
            string = string.replace("{value}", period.years.toString())
            sb.append(" $string")
        }
        if (period.months > 0) {
            var string = context.resources.getQuantityString(
                R.plurals.month_quantity, period.months)
            string = string.replace("{value}", period.months.toString())
            sb.append(" $string")
        }
        if (period.days > 0) {
            var string = context.resources.getQuantityString(
                R.plurals.day_quantity, period.days)
            string = string.replace("{value}", period.days.toString())
            sb.append(" $string")
        }

        return sb.toString().trim()
    }

    /**
     * Unlike formatDuration, this applies no count, and a part equal to exactly 1 uses the plain
     * R.string word instead of the numbered plural. That gives the unit text placed after a price
     * and slash; other positive values fall back to the numbered plural.
     */
    private fun formatPeriod(periodString: String, context: Context): String {
        val period = IsoPeriod()
        period.parseIso8601(periodString)

        val sb = StringBuilder()
        if (period.years > 0) {
            val string = if (period.years == 1) context.getString(R.string.year) else
                context.resources.getQuantityString(R.plurals.year_quantity, period.years)
                    .replace("{value}", period.years.toString())
            sb.append(" $string")
        }
        if (period.months > 0) {
            val string = if (period.months == 1) context.getString(R.string.month) else
                context.resources.getQuantityString(
                    R.plurals.month_quantity, period.months).replace("{value}", period.months.toString())
            sb.append(" $string")
        }
        if (period.days > 0) {
            val string = (if (period.days == 1) context.getString(R.string.day) else
                context.resources.getQuantityString(
                    R.plurals.day_quantity, period.days).replace("{value}", period.days.toString()))
            sb.append(" $string")
        }

        return sb.toString().trim()
    }

    /**
     * Returns the product name, a newline and a scaled message picked from skuData.availability. A
     * null skuData gives not_available.
     */
    fun buildErrorText(
        productName: String, skuData: BillingViewModel.SkuData?,
        buttonWidth: Float, context: Context): Spannable {
        val line1 = StringBuilder()
            .append(productName)
        val errMsg = SpannableStringBuilder()

        if (skuData == null) {
            errMsg.append(context.getString(R.string.not_available))

        } else {
            errMsg.append(when (skuData.availability) {
                BillingViewModel.Availability.AVAILABLE -> {
                    // buildPriceText comes here only when finalPrice or finalPeriod is null, so
                    // from that path AVAILABLE always yields "Prices missing"; unknown_error
                    // appears only when a caller passes complete prices directly.
                    if (skuData.finalPrice != null && skuData.finalPeriod != null)
                        context.getString(R.string.unknown_error) else
                            "Prices missing"
                }
                BillingViewModel.Availability.CURRENTLY_NOT_AVAILABLE ->
                    context.getString(R.string.error_price)
                BillingViewModel.Availability.NOT_SUPPORTED -> {
                    context.getString(R.string.not_available)
                }
                BillingViewModel.Availability.BILLING_CLIENT_ERROR -> {
                    if (skuData.errorDetails != null && skuData.errorDetails == "3")
                        "Error: Play Store billing not available" else
                            "Play Store billing error"
                }
                BillingViewModel.Availability.USER_NOT_LOGGED_IN -> {
                    "not logged in"
                }
                BillingViewModel.Availability.ALREADY_OWNS_PRODUCT -> {
                    "Error: you already own this"
                }
            })

            // Any error detail is appended in brackets after the chosen message, whatever the
            // availability; for example, details "3" add " [3]".
            if (skuData.errorDetails != null) {
                errMsg.append(" [").append(skuData.errorDetails).append("]")
            }
        }
        errMsg.setSpan(
            RelativeSizeSpan(if (buttonWidth < 300) 0.7f else 0.9f),
            0, errMsg.length, 0)

        return SpannableStringBuilder()
            .append(line1.toString())
            .append("\n")
            .append(errMsg)
    }

    /**
     * Despite the names, line2 holds the product name and line1 holds the price text, and the
     * result appends line1 after line2.
     */
    fun buildPriceText(
        productName: String, skuData: BillingViewModel.SkuData,
        buttonWidth: Float, context: Context): Spannable {
        if (skuData.finalPrice != null && skuData.finalPeriod != null) {
            val line1 = StringBuilder()
            val line2 = StringBuilder()
                .append(productName)
            val introductoryOfferTemplate = context.getString(R.string.paywall_offer_message)
            val freeTrialTemplate = context.getString(
                R.string.paywall_proplus_trial_message)

            // In an introductory offer, with reducedPeriod P1M and reducedCycleCount 3,
            // {reducedprice} becomes reducedPrice, "/" and formatPeriod of P1M, and
            // {reducedduration} becomes formatDuration of P1M with count 3. With a count of 1,
            // {reducedprice} is the bare reducedPrice.
            if (skuData.reducedPeriod != null && skuData.reducedPrice != null) {
                line1.append("\n")
                line1.append(introductoryOfferTemplate
                    .replace("{reducedprice}",
                        if (skuData.reducedCycleCount > 1) "${skuData.reducedPrice}/${formatPeriod(
                            skuData.reducedPeriod!!, context)}" else skuData.reducedPrice!!)
                    .replace("{reducedduration}",
                        formatDuration(skuData.reducedPeriod!!, skuData.reducedCycleCount, context))
                    .replace("{finalprice}",
                        skuData.finalPrice!!)
                    .replace("{finalperiod}", formatPeriod(skuData.finalPeriod!!, context)))
            } else {
                // Without an offer, a pending free trial keeps the price on the product-name line
                // after a space, and the trial text takes the next line. Without a trial, the
                // price gets its own line: name, newline, price/period.
                if (skuData.freeTrialPeriod == null) {
                    line1.append("\n")
                } else {
                    line1.append(" ")
                }
                line1.append("${skuData.finalPrice}/${formatPeriod(skuData.finalPeriod!!, context)}")
            }

            if (skuData.freeTrialPeriod != null) {
                // Both branches above have already written to line1, so the trial message always
                // starts on a new line.
                if (line1.isNotEmpty()) {
                    line1.append("\n")
                }
                line1.append(freeTrialTemplate.replace("{value}",
                    formatDuration(skuData.freeTrialPeriod!!, 1, context)))
            }
            val l2Spannable = SpannableString(line2.toString())

            val l1Spannable = SpannableString(line1.toString())

            // The span covers all of line1, including its leading newline, and leaves the product
            // name at full size.
            l1Spannable.setSpan(
                RelativeSizeSpan(if (buttonWidth < 300) 0.7f else 0.9f),
                0, l1Spannable.length, 0)

            return SpannableStringBuilder()
                .append(l2Spannable)
                .append(l1Spannable)
                .let { SpannableString.valueOf(it) }

        } else {
            // missing prices -> error
            return buildErrorText(productName, skuData, buttonWidth, context)
        }
    }

}
