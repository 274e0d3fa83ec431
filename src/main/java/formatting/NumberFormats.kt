package formatting

import java.text.NumberFormat
import java.util.Locale

/** A number in the locale's notation with at most [maxDecimals] decimals. */
internal fun formatNumber(locale: Locale, value: Double, maxDecimals: Int): String =
    NumberFormat.getNumberInstance(locale).apply {
        maximumFractionDigits = maxDecimals
        minimumFractionDigits = 0
    }.format(value)
