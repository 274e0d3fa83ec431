package extensions

import java.util.Locale

/** The number rounded to a whole number, e.g. 1234.6 -> "1235" (NaN and infinities as "NaN"/"Infinity"). */
fun Double.formatRounded(): String = String.format(Locale.US, "%.0f", this)

/** The number with exactly [decimals] decimal places, e.g. 7.2345.formatDecimals(2) -> "7.23". */
fun Double.formatDecimals(decimals: Int): String = String.format(Locale.US, "%.${decimals}f", this)
