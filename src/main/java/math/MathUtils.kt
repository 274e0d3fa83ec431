package math

/** Rounding helpers; halves round up, as Math.round does. */
object MathUtils {

    /** The nearest whole number; NaN gives 0. */
    @JvmStatic
    fun roundToInt(value: Double): Int = Math.round(value).toInt()

    /** The nearest whole number; NaN gives 0. */
    @JvmStatic
    fun roundToInt(value: Float): Int = Math.round(value)

    /** The nearest whole number; NaN gives 0. */
    @JvmStatic
    fun roundToLong(value: Double): Long = Math.round(value)

    /** A percentage rounded to a whole number and kept within 0..100; NaN gives 0. */
    @JvmStatic
    fun roundPercentage(percentage: Double): Int =
        if (percentage.isNaN()) 0 else roundToInt(percentage).coerceIn(0, 100)
}
