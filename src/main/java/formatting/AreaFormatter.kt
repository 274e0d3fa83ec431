package formatting

import java.util.Locale
import units.UnitSystem

/** Formats areas given in square kilometers as km² (or mi² in the imperial system), with one decimal. */
class AreaFormatter(private val locale: Locale, private val unitSystem: UnitSystem) {

    fun format(squareKilometers: Number): FormattedValue = if (unitSystem == UnitSystem.IMPERIAL) {
        val mile = DistanceFormatter.METERS_PER_MILE / 1000
        FormattedValue(formatNumber(locale, squareKilometers.toDouble() / (mile * mile), 1), "mi²")
    } else {
        FormattedValue(formatNumber(locale, squareKilometers.toDouble(), 1), "km²")
    }

    fun squareKilometers(squareKilometers: Number): FormattedValue = format(squareKilometers)
}
