package com.zendelix.sdk.utils

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** ISO 8601 timestamps in UTC, as the API writes them (e.g. "2020-01-01T10:00:00Z"). */
object TimestampUtils {

    /** The timestamp of now. */
    @JvmStatic
    fun iso8601Timestamp(): String = iso8601Timestamp(System.currentTimeMillis())

    /** The timestamp of now, with milliseconds if [withMillis]. */
    @JvmStatic
    fun iso8601Timestamp(withMillis: Boolean): String = iso8601Timestamp(System.currentTimeMillis(), withMillis)

    /** The timestamp of [millis] since the epoch. */
    @JvmStatic
    @JvmOverloads
    fun iso8601Timestamp(millis: Long, withMillis: Boolean = false): String =
        SimpleDateFormat(if (withMillis) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))

    /** Milliseconds since the epoch of an ISO 8601 timestamp with offset; 0 for null or unreadable. */
    @JvmStatic
    fun millisFromIso8601Timestamp(timestamp: String?): Long {
        if (timestamp.isNullOrBlank()) return 0L
        return try {
            OffsetDateTime.parse(timestamp.trim()).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            0L
        }
    }
}

/** The ISO 8601 timestamp of now (see [TimestampUtils.iso8601Timestamp]). */
fun iso8601Timestamp(): String = TimestampUtils.iso8601Timestamp()
