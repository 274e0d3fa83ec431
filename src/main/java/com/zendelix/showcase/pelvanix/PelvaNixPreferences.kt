/*
 * Reads and writes this feature's settings in one private SharedPreferences file: the active flag,
 * the sending mode, the "until" interval, the paused id set, the last sent time and the location
 * history toggle. The sending interval is the one value stored under a key read from string
 * resources, and it is kept as a string of seconds. Both enums are stored by ordinal, so
 * reordering their constants changes the meaning of values that were already saved. Every write
 * uses apply(), which commits asynchronously. The companion object registers and unregisters
 * change listeners on the same named file.
 */
package com.zendelix.showcase.pelvanix

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import com.zendelix.navigation.R
import formatting.TextFormatter
import strings.StringTemplate as ResourceString
import java.text.SimpleDateFormat
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.TimeUnit

class PelvaNixPreferences(private val context: Context) {

    private val prefs = context.getSharedPreferences("pelvanix_preferences", Context.MODE_PRIVATE)

    val isActive: Boolean get() = prefs.getBoolean(PREF_IS_ACTIVE, false)

    val isAutoMode: Boolean get() = sendingMode == SendingMode.AUTO

    fun isWatchingPaused(id: String): Boolean =
        prefs.getStringSet(PREF_PAUSED_WATCHING_LIST, LinkedHashSet())?.contains(id) ?: false

    val pausedWatching: Set<String>
        get() = prefs.getStringSet(PREF_PAUSED_WATCHING_LIST, emptySet()) ?: emptySet()

    /**
     * The mode is kept as an ordinal under the "sending_duration" key and mapped back through
     * values(), with MANUAL as the default.
     */
    val sendingMode: SendingMode get() = SendingMode.values()[prefs.getInt(PREF_SENDING_DURATION, SendingMode.MANUAL.ordinal)]

    /**
     * The stored string is taken as seconds, with the seventh array entry as the default and 120
     * seconds if the read gives null; for example, "60" becomes 60000 ms.
     */
    val sendingIntervalMillis: Long
        get() = TimeUnit.SECONDS.toMillis(
            prefs
                .getString(
                    context.getString(R.string.preference_key_buddy_beacon_sending_interval),
                    context.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[6]
                )
                ?.toLong() ?: 120L
        )

    val sendingIntervalValue: String?
        get() = prefs.getString(
            context.getString(R.string.preference_key_buddy_beacon_sending_interval),
            context.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[6]
        )

    fun setSendingIntervalValue(value: String) {
        prefs.edit().putString(context.getString(R.string.preference_key_buddy_beacon_sending_interval), value).apply()
    }

    /**
     * The default is THREE, which is ordinal 0.
     */
    var untilInterval: UntilIntervalHours
        get() = UntilIntervalHours.values()[prefs.getInt(
            PREF_SENDING_DURATION_UNTIL_INTERVAL,
            UntilIntervalHours.THREE.ordinal
        )]
        set(value) {
            prefs.edit().putInt(PREF_SENDING_DURATION_UNTIL_INTERVAL, value.ordinal).apply()
        }

    /**
     * Only INTERVAL mode gives a duration; for example, INTERVAL with SIX returns 6, while AUTO or
     * MANUAL return 0.
     */
    val intervalHours: Int
        get() {
            return when (sendingMode) {
                SendingMode.INTERVAL -> {
                    untilInterval.rawValue
                }
                else -> 0
            }
        }

    var lastSentTime: Long
        get() = prefs.getLong(PREF_LAST_SENT_TIME, 0L)
        set(value) {
            prefs.edit().putLong(PREF_LAST_SENT_TIME, value).apply()
        }

    var isShowLocationHistory: Boolean
        get() = prefs.getBoolean(PREF_SHOW_LOCATION_HISTORY, false)
        set(value) {
            prefs.edit().putBoolean(PREF_SHOW_LOCATION_HISTORY, value).apply()
        }

    companion object ListenerRegistry {

        private const val PREF_IS_ACTIVE = "pelvanix_status_active"
        private const val PREF_PAUSED_WATCHING_LIST = "pelvanix_paused_watching_list"
        private const val PREF_SENDING_DURATION = "pelvanix_pref_sending_duration"
        private const val PREF_SENDING_DURATION_UNTIL_INTERVAL = "pelvanix_pref_sending_duration_until_interval"
        private const val PREF_LAST_SENT_TIME = "pelvanix_last_sent_time"
        private const val PREF_SHOW_LOCATION_HISTORY = "pelvanix_show_location_history_on_map"

        @JvmStatic
        fun addListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // Each call makes a new wrapper, but the listener is attached to the preferences file
            // that has the same name.
            PelvaNixPreferences(context).prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun removeListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            PelvaNixPreferences(context).prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    /**
     * A null or empty list writes nothing.
     */
    fun pauseWatching(ids: List<String>?) {
        ids?.let {
            if (ids.isEmpty()) {
                return
            }
            // The stored set is copied into a mutable set before ids are added, because the set
            // returned by getStringSet must not be changed in place; ids that are already there
            // stay as single entries.
            prefs.edit().putStringSet(PREF_PAUSED_WATCHING_LIST, (prefs.getStringSet(PREF_PAUSED_WATCHING_LIST, LinkedHashSet())?.toMutableSet() ?: LinkedHashSet<String>()).apply { addAll(ids) }).apply()
        }
    }

    fun resumeWatching(ids: List<String>?) {
        ids?.let {
            if (ids.isEmpty()) {
                return
            }
            // Ids that are not in the stored set are ignored, and the copied set without the given
            // ids is written back.
            prefs.edit().putStringSet(PREF_PAUSED_WATCHING_LIST, (prefs.getStringSet(PREF_PAUSED_WATCHING_LIST, LinkedHashSet())?.toMutableSet() ?: LinkedHashSet<String>()).apply { removeAll(ids) }).apply()
        }
    }

    fun setActive(value: Boolean) {
        prefs.edit().putBoolean(PREF_IS_ACTIVE, value).apply()
    }

    fun setSendingMode(value: SendingMode) {
        prefs.edit().putInt(PREF_SENDING_DURATION, value.ordinal).apply()
    }

    enum class SendingMode(private val rawValue: String) {
        INTERVAL("interval"),
        AUTO("auto"),
        MANUAL("manual")
    }

    enum class UntilIntervalHours(val rawValue: Int) {
        THREE(3),
        SIX(6),
        NINE(9),
        TWELVE(12),
        EIGHTEEN(18),
        TWENTYFOUR(24),
        FORTYEIGHT(48),
        SEVENTYTWO(72);

        /**
         * Formats rawValue as an hour duration through TextFormatter.
         */
        fun label(context: Context): String = TextFormatter
                .create(context)
                .durationFormatter()
                .formatHours(rawValue)
                .format()

        /**
         * Builds the share text from the end time: the manager's intervalMillis when it is
         * non-null, otherwise now plus rawValue hours.
         */
        fun getShareText(context: Context): String {
            val forecastTimeMillis = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(rawValue.toLong())
            val untilTimestamp = PelvaNixManager
                    .getInstance(context)
                    .intervalMillis
                    ?: forecastTimeMillis

            // Gives a relative phrase for the end time, calculated to day resolution and
            // abbreviated.
            val forecastTimeString = DateUtils.getRelativeTimeSpanString(
                    untilTimestamp,
                    System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
            )

            val forecastClockTimeString = SimpleDateFormat("HH:mm", Locale.getDefault()).format(untilTimestamp)

            val forecastDateString = TextFormatter
                    .create(context)
                    .dateFormatter()
                    .from(untilTimestamp)
                    .format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)

            // At 48 hours or more, the numeric date plus the HH:mm time is used; shorter intervals
            // use the relative phrase plus the HH:mm time. For example, TWELVE started at 14:00
            // with no manager value gives a relative phrase followed by "02:00".
            return if (rawValue >= FORTYEIGHT.rawValue) {
                ResourceString.from(context, R.string.pelvanix_share_fixed_body).withValue(forecastDateString + " " + forecastClockTimeString).build()
            } else {
                ResourceString.from(context, R.string.pelvanix_share_fixed_body).withValue(forecastTimeString.toString() + " " + forecastClockTimeString).build()
            }
        }

        /**
         * The step is clamped at the last constant, so SEVENTYTWO.next() returns SEVENTYTWO.
         */
        fun next(): UntilIntervalHours {
            return if (ordinal + 1 < values().size) values()[ordinal + 1] else values()[ordinal]
        }

        /**
         * The step is clamped at the first constant, so THREE.previous() returns THREE.
         */
        fun previous(): UntilIntervalHours {
            return if (ordinal - 1 > -1) values()[ordinal - 1] else values()[ordinal]
        }
    }
}
