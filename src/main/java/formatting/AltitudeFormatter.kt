package formatting

import java.util.Locale
import units.UnitSystem

/** Formats heights and height differences given in meters as whole m, or ft in the imperial system. */
class AltitudeFormatter(private val locale: Locale, private val unitSystem: UnitSystem) {

    fun format(meters: Number): FormattedValue = if (unitSystem == UnitSystem.IMPERIAL) {
        FormattedValue(formatNumber(locale, meters.toDouble() / DistanceFormatter.METERS_PER_FOOT, 0), "ft")
    } else {
        FormattedValue(formatNumber(locale, meters.toDouble(), 0), "m")
    }

    fun formatAltitude(meters: Number): FormattedValue = format(meters)

    fun formatDifference(meters: Number): FormattedValue = format(meters)

    /** The height in the unit system's height unit (m or ft) as a number, see [DistanceValue.value]. */
    fun convert(meters: Number): DistanceValue =
        DistanceValue(meters.toDouble(), locale, unitSystem).withUnit(units.DistanceUnit.SHORT_DISTANCE)

    fun unitLabel(): String = if (unitSystem == UnitSystem.IMPERIAL) "ft" else "m"
}
