/*
 * Turns a latitude and longitude into display text. The outer format writes decimal degrees with
 * hemisphere letters, while fromLatLng wraps the position in the inner Coordinates class, whose
 * convert picks a CoordinateFormat and whose format sends the position to degrees-minutes-seconds,
 * to UTM through proj4j, or to GridConverter. Coordinates is inner so that it shares the outer
 * locale and can reach the outer formatting methods.
 */
package formatting

import app.formats.CoordinateFormat
import app.grids.GridConverter
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/** Formats a position as decimal degrees with hemispheres, e.g. "47.26912° N, 11.39313° E". */
class CoordinateFormatter(private val locale: Locale) {

    fun format(latitude: Double, longitude: Double): FormattedValue {
        // The sign becomes the hemisphere letter, so zero counts as N and E.
        val lat = formatNumber(locale, abs(latitude), 5) + "° " + if (latitude < 0) "S" else "N"
        val lon = formatNumber(locale, abs(longitude), 5) + "° " + if (longitude < 0) "W" else "E"
        return FormattedValue("$lat, $lon", "")
    }

    fun of(latitude: Double, longitude: Double): FormattedValue = format(latitude, longitude)

    /** The position, to be written out in any [CoordinateFormat] through [Coordinates.convert]. */
    fun fromLatLng(latitude: Double, longitude: Double): Coordinates = Coordinates(latitude, longitude, CoordinateFormat.DECIMAL)

    /** A position and the format it is written in. */
    inner class Coordinates(val latitude: Double, val longitude: Double, val coordinateFormat: CoordinateFormat) {

        fun convert(format: CoordinateFormat): Coordinates = Coordinates(latitude, longitude, format)

        /** Signed decimal degrees, latitude first, e.g. "47.26912, 11.39313". */
        fun formatDecimal(): String = formatNumber(locale, latitude, 5) + ", " + formatNumber(locale, longitude, 5)

        fun format(): String = when (coordinateFormat) {
            // This calls the outer two-argument format, because Coordinates.format takes no
            // arguments.
            CoordinateFormat.DECIMAL -> format(latitude, longitude).text
            CoordinateFormat.GEOGRAPHIC -> formatDms(latitude, "N", "S") + " " + formatDms(longitude, "E", "W")
            CoordinateFormat.UTM -> formatUtm(latitude, longitude)
            CoordinateFormat.BRITISH_GRID -> GridConverter.latLngToBritishGrid(latitude, longitude)
            CoordinateFormat.IRISH_GRID -> GridConverter.latLngToIrishGrid(latitude, longitude)
            CoordinateFormat.SWISS_LV95 -> GridConverter.latLngToSwissGrid(latitude, longitude)
        }

        override fun toString(): String = format()
    }

    /** e.g. 47°16'08.8" N; seconds with one decimal, rounding carried into minutes and degrees. */
    private fun formatDms(value: Double, positive: String, negative: String): String {
        // Rounding happens once, on whole tenths of a second (36000 per degree), so any carry
        // reaches the minutes and degrees. For 47.26912 that gives 1701688 tenths, then 47
        // degrees, 16 minutes and 8.8 seconds.
        val tenthsOfSeconds = Math.round(abs(value) * 36000.0)
        val degrees = tenthsOfSeconds / 36000
        val minutes = tenthsOfSeconds % 36000 / 600
        val seconds = tenthsOfSeconds % 600 / 10.0
        return String.format(locale, "%d°%02d'%04.1f\" %s", degrees, minutes, seconds, if (value < 0) negative else positive)
    }

    /** e.g. "32T 681234 5237123"; UTM covers 80° S to 84° N. */
    private fun formatUtm(latitude: Double, longitude: Double): String {
        // Outside the UTM range the position falls back to decimal degrees.
        if (latitude < -80.0 || latitude > 84.0) {
            return format(latitude, longitude).text
        }
        // Zones are 6° strips counted from 180° W. For 11.39 the result is floor(191.39 / 6) = 31,
        // plus 1, which is zone 32. The % 60 puts longitude 180 into zone 1.
        var zone = floor((longitude + 180.0) / 6.0).toInt() % 60 + 1
        // Norway and Svalbard exceptions of the UTM grid.
        if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0 && longitude < 12.0) {
            zone = 32
        } else if (latitude >= 72.0) {
            zone = when {
                longitude >= 0.0 && longitude < 9.0 -> 31
                longitude >= 9.0 && longitude < 21.0 -> 33
                longitude >= 21.0 && longitude < 33.0 -> 35
                longitude >= 33.0 && longitude < 42.0 -> 37
                else -> zone
            }
        }
        // Bands step by 8° from 80° S. For 47.27 the index is (127.27 / 8) = 15, which is 'T'.
        // Capping at the last index keeps 72° to 84° N in X.
        val band = UTM_BANDS[minOf(((latitude + 80.0) / 8.0).toInt(), UTM_BANDS.length - 1)]
        val utm = CRSFactory().createFromParameters(
            "UTM$zone", "+proj=utm +zone=$zone${if (latitude < 0) " +south" else ""} +datum=WGS84 +units=m +no_defs"
        )
        val wgs84 = CRSFactory().createFromParameters("EPSG:4326", "+proj=longlat +datum=WGS84 +no_defs")
        val result = ProjCoordinate()
        // proj4j takes x as longitude and y as latitude; the result holds easting and northing in
        // meters.
        CoordinateTransformFactory().createTransform(wgs84, utm).transform(ProjCoordinate(longitude, latitude), result)
        // Locale.US keeps the digits and zone text the same in every locale.
        return String.format(Locale.US, "%d%c %d %d", zone, band, Math.round(result.x), Math.round(result.y))
    }

    private companion object {
        /** Latitude bands of 8° from 80° S; X spans 72° N to 84° N. */
        const val UTM_BANDS = "CDEFGHJKLMNPQRSTUVWX"
    }
}
