package units

import kotlin.math.roundToLong

/**
 * Conversions between the internal units: milliseconds and seconds, metres per second and kilometres per hour.
 */
object UnitConverter {

    private const val MILLIS_PER_SECOND = 1000.0
    private const val KMH_PER_MPS = 3.6

    @JvmStatic
    fun duration(): Time = Time

    @JvmStatic
    fun time(): Time = Time

    @JvmStatic
    fun speed(): Speed = Speed

    object Time {
        fun toSeconds(millis: Long): Double = millis / MILLIS_PER_SECOND

        fun millisToExactSeconds(millis: Long): Double = millis / MILLIS_PER_SECOND

        /** Whole seconds. */
        fun millisToSeconds(millis: Long): Double = (millis / 1000L).toDouble()

        fun secondsToMillis(seconds: Double): Long = (seconds * MILLIS_PER_SECOND).roundToLong()
    }

    object Speed {
        /** Kilometres per hour to metres per second. */
        fun convert(kilometersPerHour: Double): Double = kilometersPerHour / KMH_PER_MPS

        fun toKilometersPerHour(metersPerSecond: Double): Double = metersPerSecond * KMH_PER_MPS
    }
}
