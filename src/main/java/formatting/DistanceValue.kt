package formatting

import java.util.Locale
import units.DistanceUnit
import units.UnitSystem

/**
 * A distance in metres, expressed in a [DistanceUnit] of the unit system: [number] gives the amount
 * in that unit (for scales and calculations), [formatWithUnit]/[formatWithoutUnit] the text.
 */
class DistanceValue(
    private val meters: Double,
    private val locale: Locale,
    private val unitSystem: UnitSystem,
    private val unit: DistanceUnit = DistanceUnit.SCALED_DISTANCE
) {

    /** The same distance expressed in [unit]. */
    fun withUnit(unit: DistanceUnit): DistanceValue = DistanceValue(meters, locale, unitSystem, unit)

    /** The amount in the chosen unit and whether that unit is the long one. */
    fun result(): Result {
        val imperial = unitSystem == UnitSystem.IMPERIAL
        val isLong = when (unit) {
            DistanceUnit.SHORT_DISTANCE -> false
            DistanceUnit.LONG_DISTANCE -> true
            DistanceUnit.SCALED_DISTANCE -> if (imperial) meters / DistanceFormatter.METERS_PER_MILE >= 0.1 else meters >= 1000
        }
        return when {
            imperial && isLong -> Result(meters / DistanceFormatter.METERS_PER_MILE, true, "mi")
            imperial -> Result(meters / DistanceFormatter.METERS_PER_FOOT, false, "ft")
            isLong -> Result(meters / 1000, true, "km")
            else -> Result(meters, false, "m")
        }
    }

    /** The amount in the chosen unit. */
    fun number(): Double = result().amount()

    /** Same as [number]. */
    fun value(): Double = number()

    /** The amount as text without the unit: whole short units, long units with one decimal below 100. */
    fun formatWithoutUnit(): String {
        val result = result()
        val decimals = if (result.isLongDistance() && result.amount() < 100) 1 else 0
        return formatNumber(locale, result.amount(), decimals)
    }

    /** The amount as text with its unit, e.g. "2,5 km". */
    fun formatWithUnit(): String = FormattedValue(formatWithoutUnit(), result().unit()).text()

    override fun toString(): String = formatWithUnit()

    /** A distance in one unit: the amount, whether the unit is the long one, and the unit's label. */
    class Result(private val amount: Double, private val longDistance: Boolean, private val unit: String) {
        fun amount(): Double = amount
        fun isLongDistance(): Boolean = longDistance
        fun unit(): String = unit
    }
}
