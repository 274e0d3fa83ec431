package formatting

import java.text.NumberFormat
import java.util.Locale

/** Formats a share given in percent (0 to 100) in the locale's percent notation, e.g. "45 %" or "45%". */
class PercentFormatter(private val locale: Locale) {

    fun format(percent: Number): FormattedValue =
        FormattedValue(NumberFormat.getPercentInstance(locale).format(percent.toDouble() / 100), "")

    fun formatPercent(percent: Number): FormattedValue = format(percent)

    fun value(percent: Number): FormattedValue = format(percent)
}
