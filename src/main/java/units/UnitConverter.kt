package units

import java.util.concurrent.TimeUnit

/** Converts measurements between units: lengths (metric and imperial), speeds and durations. */
object UnitConverter {

    private const val METERS_PER_FOOT = 0.3048

    @JvmStatic fun getInstance() = Lengths
    @JvmStatic fun instance() = Lengths
    @JvmStatic fun speed() = Speeds
    @JvmStatic fun time() = Durations
    @JvmStatic fun duration() = Durations

    /** Lengths between meters and feet, and whole days of a duration. */
    object Lengths {
        fun metersToFeet(meters: Double): Double = meters / METERS_PER_FOOT
        fun feetToMeters(feet: Double): Double = feet * METERS_PER_FOOT

        /** A length read in imperial units (feet), such as on the elevation chart, in meters. */
        fun convertValue(feet: Double): Double = feetToMeters(feet)

        /** An imperial length (feet) in metric units (meters). */
        fun toMetric(feet: Double): Double = feetToMeters(feet)

        fun toDays(millis: Long): Long = TimeUnit.MILLISECONDS.toDays(millis)

        /** The step values are rounded up to: the given step, or 1 when it is not positive. */
        fun getRoundingStep(step: Double): Double = if (step > 0) step else 1.0
    }

    /** Speeds between km/h and m/s. */
    object Speeds {
        /** km/h to m/s. */
        fun convert(kilometersPerHour: Double): Double = kilometersPerHour / 3.6
        fun toKilometersPerHour(metersPerSecond: Double): Double = metersPerSecond * 3.6
    }

    /** Durations between milliseconds and seconds. */
    object Durations {
        fun millisToSeconds(millis: Long): Double = (millis / 1000).toDouble()
        fun millisToExactSeconds(millis: Long): Double = millis / 1000.0
        fun toSeconds(millis: Long): Double = millisToExactSeconds(millis)
        fun secondsToMillis(seconds: Double): Long = (seconds * 1000).toLong()
    }
}
