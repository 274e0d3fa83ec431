package duration

import java.util.Locale
import kotlin.math.roundToLong

/** Formats a duration given in minutes (as the API gives content durations): "2:05 h", or "2 h 5 min" spelled out. */
class DurationFormatter private constructor(minutes: Double) {

    /** How a screen wants durations written. */
    enum class Option { SHORT, VERBOSE }

    private val totalSeconds = (minutes * 60).roundToLong()
    private val hours = totalSeconds / 3600
    private val minutes = totalSeconds % 3600 / 60
    private val seconds = totalSeconds % 60

    /** "2:05 h", or "45 min" under an hour. */
    fun format(): String =
        if (hours == 0L) "$minutes min" else String.format(Locale.ROOT, "%d:%02d h", hours, minutes)

    /** "2 h 5 min", with the seconds ("2 h 5 min 30 s") if [withSeconds] is set. */
    fun formatVerbose(withSeconds: Boolean): String = buildList {
        if (hours > 0) add("$hours h")
        if (minutes > 0 || hours == 0L) add("$minutes min")
        if (withSeconds && seconds > 0) add("$seconds s")
    }.joinToString(" ")

    fun format(option: Option): String = if (option == Option.VERBOSE) formatVerbose(false) else format()

    companion object {
        @JvmStatic
        fun of(minutes: Number) = DurationFormatter(minutes.toDouble())
    }
}
