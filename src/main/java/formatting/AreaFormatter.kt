package formatting

import java.util.Locale
import units.UnitSystem

/** Formats areas given in square meters as km² (or mi² in the imperial system), with one decimal. */
class AreaFormatter(private val locale: Locale, private val unitSystem: UnitSystem) {

    fun format(squareMeters: Number): FormattedValue = if (unitSystem == UnitSystem.IMPERIAL) {
        val mile = DistanceFormatter.METERS_PER_MILE
        FormattedValue(formatNumber(locale, squareMeters.toDouble() / (mile * mile), 1), "mi²")
    } else {
        FormattedValue(formatNumber(locale, squareMeters.toDouble() / 1_000_000, 1), "km²")
    }

    fun squareKilometers(squareKilometers: Number): FormattedValue = format(squareKilometers.toDouble() * 1_000_000)
}
