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

    /** The unit fresh snow is given in: cm, or in in the imperial system. */
    fun snowfallUnitText(): String = if (unitSystem == UnitSystem.IMPERIAL) "in" else "cm"

    /** The unit rain is given in: mm, or in in the imperial system. */
    fun rainfallUnitText(): String = if (unitSystem == UnitSystem.IMPERIAL) "in" else "mm"

    /** An amount of fresh snow given in cm. */
    fun formatSnowfall(centimeters: Number): FormattedValue = if (unitSystem == UnitSystem.IMPERIAL) {
        FormattedValue(formatNumber(locale, centimeters.toDouble() / 2.54, 1), snowfallUnitText())
    } else {
        FormattedValue(formatNumber(locale, centimeters.toDouble(), 0), snowfallUnitText())
    }

    /** An amount of rain given in mm. */
    fun formatRainfall(millimeters: Number): FormattedValue = if (unitSystem == UnitSystem.IMPERIAL) {
        FormattedValue(formatNumber(locale, millimeters.toDouble() / 25.4, 2), rainfallUnitText())
    } else {
        FormattedValue(formatNumber(locale, millimeters.toDouble(), 1), rainfallUnitText())
    }

    /** The height of the snow line, given in meters. */
    fun formatSnowLine(meters: Number): FormattedValue = format(meters)
}
