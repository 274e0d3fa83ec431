package formatting

import java.util.Locale
import units.UnitSystem

/** Formats temperatures given in °C as whole degrees, in °F in the imperial system. */
class TemperatureFormatter(private val locale: Locale, private val unitSystem: UnitSystem) {

    fun format(celsius: Number): FormattedValue = if (unitSystem == UnitSystem.IMPERIAL) {
        FormattedValue(formatNumber(locale, celsius.toDouble() * 9 / 5 + 32, 0) + "°", "F", "")
    } else {
        FormattedValue(formatNumber(locale, celsius.toDouble(), 0) + "°", "C", "")
    }
}
