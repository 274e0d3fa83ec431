package formatting

import android.content.Context
import android.text.format.DateUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats points in time for the locale. Takes epoch milliseconds, [Date], [Calendar] or an ISO 8601 text
 * (as the API sends them) and gives a [FormattedDate].
 */
class DateFormatter(private val context: Context, private val locale: Locale) {

    /** The medium date of [value] in the locale, e.g. "Mar 5, 2024"; empty when it can't be read. */
    fun format(value: Any?): String = from(value).toText()

    fun from(value: Any?): FormattedDate = FormattedDate(context, locale, toMillis(value))

    fun parse(value: Any?): FormattedDate = from(value)

    fun date(value: Any?): FormattedDate = from(value)

    fun forDate(value: Any?): FormattedDate = from(value)

    fun forTimestamp(value: Any?): FormattedDate = from(value)

    fun fromTimestamp(value: Any?): FormattedDate = from(value)

    fun formatDate(value: Any?): FormattedDate = from(value)

    fun fromMillis(millis: Long): FormattedDate = from(millis)

    fun parseTimestamp(value: Any?): FormattedDate = from(value)

    fun formatMillis(millis: Long): FormattedDate = from(millis)

    /** The time of day of [value] in the locale's short notation, e.g. "14:05" or "2:05 PM". */
    fun formatTime(value: Any?): String =
        toMillis(value)?.let { DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(Date(it)) } ?: ""

    /** [value] to be shown in the time zone [timeZoneId], e.g. a time of day with DateUtils.FORMAT_SHOW_TIME. */
    fun formatTime(value: Any?, timeZoneId: String): FormattedDate = FormattedDate(context, locale, toMillis(value), timeZoneId)

    companion object {
        @JvmStatic
        fun toMillis(value: Any?): Long? = when (value) {
            null -> null
            is Long -> value
            is Number -> value.toLong()
            is Date -> value.time
            is Calendar -> value.timeInMillis
            is CharSequence -> parseTimestamp(value.toString())
            else -> parseTimestamp(value.toString())
        }
    }
}

/** A point in time that can be shown in several forms. [millis] is null when the input could not be read. */
class FormattedDate(
    private val context: Context,
    private val locale: Locale,
    val millis: Long?,
    private val timeZoneId: String? = null
) {

    /** Formats with the [DateUtils] FORMAT_* flags, in [timeZoneId] when one was given. */
    fun format(flags: Int): String = millis?.let {
        if (timeZoneId == null) DateUtils.formatDateTime(context, it, flags)
        else DateUtils.formatDateRange(context, java.util.Formatter(StringBuilder(), locale), it, it, flags, timeZoneId).toString()
    } ?: ""

    /** Formats with the [DateUtils] FORMAT_* flags in the time zone [timeZoneId] (the device zone when null). */
    fun format(flags: Int, timeZoneId: String?): String = millis?.let { DateUtils.formatDateRange(context, java.util.Formatter(StringBuilder(), locale), it, it, flags, timeZoneId).toString() } ?: ""

    fun asString(flags: Int): String = format(flags)

    fun toText(): String = millis?.let { DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(it)) } ?: ""

    fun text(): String = toText()

    fun formatted(): String = toText()

    /** ISO 8601 in UTC, as the API takes it. */
    fun toApiString(): String = millis?.let { isoFormat().format(Date(it)) } ?: ""

    override fun toString(): String = toText()
}

private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/**
 * Reads an ISO 8601 date or timestamp ("2024-03-05", "2024-03-05T14:05:00Z", with or without fractions of a
 * second, "Z" or an offset such as "+01:00") into epoch milliseconds; null when it is not one.
 */
fun parseTimestamp(text: String?): Long? {
    if (text.isNullOrBlank()) return null
    val match = ISO.matchEntire(text.trim()) ?: return null
    val (date, time, fraction, zone) = match.destructured
    val pattern = if (time.isEmpty()) "yyyy-MM-dd" else "yyyy-MM-dd'T'HH:mm:ss"
    val format = SimpleDateFormat(pattern, Locale.US)
    format.timeZone = TimeZone.getTimeZone(
        when {
            zone.isEmpty() || zone == "Z" -> "UTC"
            else -> "GMT$zone"
        }
    )
    format.isLenient = false
    val base = try {
        format.parse(if (time.isEmpty()) date else "${date}T${if (time.length == 5) "$time:00" else time}")
    } catch (e: java.text.ParseException) {
        null
    } ?: return null
    val millisPart = if (fraction.isEmpty()) 0L else (fraction + "00").substring(0, 3).toLong()
    return base.time + millisPart
}

private val ISO = Regex("""(\d{4}-\d{2}-\d{2})(?:[T ](\d{2}:\d{2}(?::\d{2})?)(?:\.(\d+))?)?(Z|[+-]\d{2}:?\d{2})?""")
