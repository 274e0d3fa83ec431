package formatting

import java.util.Locale
import units.UnitSystem

/**
 * Formats distances given in meters in the unit system's units: metric as m below 1 km, else km (one decimal
 * below 100 km); imperial as ft below a tenth of a mile, else mi (one decimal below 100 mi).
 */
class DistanceFormatter(private val locale: Locale, private val unitSystem: UnitSystem) {

    fun format(meters: Number): FormattedValue {
        val m = meters.toDouble()
        return if (unitSystem == UnitSystem.IMPERIAL) {
            val miles = m / METERS_PER_MILE
            if (miles < 0.1) FormattedValue(formatNumber(locale, m / METERS_PER_FOOT, 0), "ft")
            else FormattedValue(formatNumber(locale, miles, if (miles < 100) 1 else 0), "mi")
        } else {
            if (m < 1000) FormattedValue(formatNumber(locale, m, 0), "m")
            else FormattedValue(formatNumber(locale, m / 1000, if (m < 100_000) 1 else 0), "km")
        }
    }

    fun formatDistance(meters: Number): FormattedValue = format(meters)

    fun formatLength(meters: Number): FormattedValue = format(meters)

    /** The unit of short lengths in the unit system: "ft" for imperial, else "m". */
    fun shortUnit(): String = if (unitSystem == UnitSystem.IMPERIAL) "ft" else "m"

    /** The distance as a value to express in a chosen unit (see [DistanceValue.withUnit]). */
    fun fromMeters(meters: Number): DistanceValue = DistanceValue(meters.toDouble(), locale, unitSystem)

    fun fromKilometers(kilometers: Number): DistanceValue = fromMeters(kilometers.toDouble() * 1000)

    fun fromMiles(miles: Number): DistanceValue = fromMeters(miles.toDouble() * METERS_PER_MILE)

    fun fromFeet(feet: Number): DistanceValue = fromMeters(feet.toDouble() * METERS_PER_FOOT)

    companion object {
        const val METERS_PER_MILE = 1609.344
        const val METERS_PER_FOOT = 0.3048
    }
}
