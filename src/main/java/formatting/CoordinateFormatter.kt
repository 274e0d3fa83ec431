package formatting

import java.util.Locale
import kotlin.math.abs

/** Formats a position as decimal degrees with hemispheres, e.g. "47.26912° N, 11.39313° E". */
class CoordinateFormatter(private val locale: Locale) {

    fun format(latitude: Double, longitude: Double): FormattedValue {
        val lat = formatNumber(locale, abs(latitude), 5) + "° " + if (latitude < 0) "S" else "N"
        val lon = formatNumber(locale, abs(longitude), 5) + "° " + if (longitude < 0) "W" else "E"
        return FormattedValue("$lat, $lon", "")
    }

    fun of(latitude: Double, longitude: Double): FormattedValue = format(latitude, longitude)

    fun fromLatLng(latitude: Double, longitude: Double): FormattedValue = format(latitude, longitude)
}
