package geoid

import android.content.Context
import app.gps.GeoidFixTracker.GeoidFix

/**
 * Keeps the latest published geoid fix across app starts, so altitudes can be corrected before
 * the first NMEA sentence of a session arrives.
 */
internal class GeoidFixProvider(context: Context) {

    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The stored fix, or null when none was stored yet. */
    fun load(): GeoidFix? {
        if (!preferences.contains(KEY_TIMESTAMP)) return null
        return GeoidFix(
            java.lang.Double.longBitsToDouble(preferences.getLong(KEY_LATITUDE, 0L)),
            java.lang.Double.longBitsToDouble(preferences.getLong(KEY_LONGITUDE, 0L)),
            java.lang.Double.longBitsToDouble(preferences.getLong(KEY_SEPARATION, 0L)),
            preferences.getLong(KEY_TIMESTAMP, 0L)
        )
    }

    /** Replaces the stored fix. */
    fun store(fix: GeoidFix) {
        preferences.edit()
            .putLong(KEY_LATITUDE, fix.latitude.toRawBits())
            .putLong(KEY_LONGITUDE, fix.longitude.toRawBits())
            .putLong(KEY_SEPARATION, fix.geoidal_separation.toRawBits())
            .putLong(KEY_TIMESTAMP, fix.timestamp)
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "geoid_fix"
        const val KEY_LATITUDE = "latitude"
        const val KEY_LONGITUDE = "longitude"
        const val KEY_SEPARATION = "geoidal_separation"
        const val KEY_TIMESTAMP = "timestamp"
    }
}
