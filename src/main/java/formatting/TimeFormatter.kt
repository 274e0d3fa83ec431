package formatting

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Formats durations as hours and minutes ("2:05 h", or "45 min" under an hour) and times of day. Durations of
 * content come in minutes, as the API gives them; recorded durations in milliseconds.
 */
class TimeFormatter(private val locale: Locale) {

    /** A duration given in minutes. */
    fun format(minutes: Number): FormattedValue = formatMillis((minutes.toDouble() * 60_000).toLong())

    /** A duration given in milliseconds. */
    fun formatMillis(millis: Long): FormattedValue {
        val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(millis)
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours == 0L) FormattedValue(minutes.toString(), "min")
        else FormattedValue(String.format(locale, "%d:%02d", hours, minutes), "h")
    }

    fun formatDuration(millis: Long): FormattedValue = formatMillis(millis)

    /** A duration given in hours, e.g. hours of sunshine. */
    fun formatHours(hours: Number): FormattedValue = formatMillis((hours.toDouble() * 3_600_000).toLong())

    /** The time of day of an epoch millisecond value, in the locale's short notation. */
    fun formatTime(millis: Long): FormattedValue =
        FormattedValue(DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(Date(millis)), "")
}
