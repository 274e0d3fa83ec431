package formatting

import java.util.Locale
import units.UnitSystem

/** Formats speeds given in km/h as km/h, or mph in the imperial system. */
class SpeedFormatter(private val locale: Locale, private val unitSystem: UnitSystem) {

    fun format(kilometersPerHour: Number): FormattedValue = if (unitSystem == UnitSystem.IMPERIAL) {
        FormattedValue(formatNumber(locale, kilometersPerHour.toDouble() * 1000 / DistanceFormatter.METERS_PER_MILE, 0), "mph")
    } else {
        FormattedValue(formatNumber(locale, kilometersPerHour.toDouble(), 0), "km/h")
    }

    fun formatSpeed(kilometersPerHour: Number): FormattedValue = format(kilometersPerHour)
}
