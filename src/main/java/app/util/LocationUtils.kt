package app.util

import android.location.Location
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

object LocationUtils {

    /**
     * Time zone id for a location. The device's own zone is used when its standard offset matches the
     * location's longitude (so daylight saving time is kept for local positions); otherwise the nautical
     * zone of the longitude, e.g. "Etc/GMT-1" for UTC+1.
     */
    @JvmStatic
    fun locationToTimeZoneString(location: Location): String {
        val offsetHours = (location.longitude / 15.0).roundToInt().coerceIn(-12, 12)
        val deviceZone = TimeZone.getDefault()
        if (deviceZone.rawOffset == offsetHours * 60 * 60 * 1000) {
            return deviceZone.id
        }
        // Etc/GMT ids carry the inverted sign: Etc/GMT-1 is one hour ahead of UTC.
        return when {
            offsetHours == 0 -> "Etc/GMT"
            offsetHours > 0 -> "Etc/GMT-${abs(offsetHours)}"
            else -> "Etc/GMT+${abs(offsetHours)}"
        }
    }
}
