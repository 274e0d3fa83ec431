/*
 * Corrects location altitudes using the geoidal separation carried in GPS GGA NMEA sentences.
 * start loads a stored fix from GeoidFixProvider and, on devices with GPS, registers an NMEA
 * listener. Each sentence goes through parseGgaSentence into a GeoidFix, which becomes latestFix
 * if it is newer and is stored through the provider at most once every five minutes.
 * applyAltitudeFix subtracts the newest fix's separation from a Location's altitude when that
 * location is within an hour or 50 km of the fix. It also flags the location in its extras. stop
 * removes the listener that start registered.
 */
package app.gps

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Bundle
import geoid.GeoidFixProvider
import java.util.concurrent.TimeUnit
import kotlin.math.floor

internal class GeoidFixTracker {

    /**
     * Newest fix seen so far, judged by timestamp, whether it came from storage or from NMEA. Its
     * separation is the one applyAltitudeFix subtracts.
     */
    private var latestFix: GeoidFix? = null
    private var geoidProvider: GeoidFixProvider? = null
    /**
     * Last fix handed to the provider, or loaded from it. shouldPublish measures the five-minute
     * gap from this fix's timestamp.
     */
    private var lastPublishedFix: GeoidFix? = null
    private var nmeaListener: OnNmeaMessageListener? = null

    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        GeoidFixProvider(context).also {
            geoidProvider = it
            // Seeding both fields from storage lets applyAltitudeFix correct altitudes before any
            // sentence arrives. A null load leaves latestFix unset.
            lastPublishedFix = it.load()
            updateLatestFix(lastPublishedFix)
        }

        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            @Suppress("DEPRECATION")
            val locationManager = context
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listener = OnNmeaMessageListener { nmea: String, timestampMillis: Long ->
                processNmea(timestampMillis, nmea)
            }
            // The reference is kept so stop can remove the same listener.
            nmeaListener = listener
            locationManager.addNmeaListener(listener, null)
        }
    }

    fun stop(context: Context) {
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            @Suppress("DEPRECATION")
            val locationManager = context
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager

            nmeaListener?.let { locationManager.removeNmeaListener(it) }
        }
    }

    fun applyAltitudeFix(location: Location?) {
        val fix = latestFix ?: return
        // The extras flag keeps a second call on the same Location from subtracting the separation
        // twice.
        if (location == null || !location.hasAltitude() || isGeoidFixApplied(location)) return

        val oldAltitude = location.altitude
        var justification: String? = null

        val timeThreshold = TimeUnit.HOURS.toMillis(1L) // 1 hour
        // The time test works in both directions: a fix 40 minutes older or newer than the
        // location passes, while one 2 hours away falls through to the distance test.
        if (kotlin.math.abs(location.time - fix.timestamp) < timeThreshold) {
            justification = "time-based"
        }

        if (justification == null) {
            // Nur anwenden, falls aktuelle Position nahe der gemessenen Referenzposition liegt
            val distanceThresholdInMeters = 50_000f // 50 km

            val result = FloatArray(1)
            Location.distanceBetween(
                fix.latitude,
                fix.longitude,
                location.latitude,
                location.longitude,
                result
            )

            val distance = result[0]
            // Example: a fix 2 hours old and 30 km away still applies, since 30,000 ≤ 50,000 m. At
            // 60 km it does not apply.
            if (distance <= distanceThresholdInMeters) {
                justification = "distance=$distance"
            }
        }

        // Example: an altitude of 120 m with a separation of 47 m becomes 73 m.
        if (justification != null) {
            // Fix geoidal separation
            location.altitude = location.altitude - fix.geoidal_separation
            markGeoidFixApplied(location)
        }
    }

    private fun isGeoidFixApplied(location: Location): Boolean =
        location.extras?.getBoolean(GEOID_FIX_APPLIED, false) ?: false

    private fun markGeoidFixApplied(location: Location) {
        (location.extras ?: Bundle().also { location.extras = it })
            .putBoolean(GEOID_FIX_APPLIED, true)
    }

    private fun updateLatestFix(geoidFix: GeoidFix?) {
        if (geoidFix != null) {
            val fix = latestFix
            // The fix is replaced only by a strictly newer timestamp. An equal or older fix is
            // ignored.
            if (fix == null || fix.timestamp < geoidFix.timestamp) {
                latestFix = geoidFix
            }
        }
    }

    private fun shouldPublish(geoidFix: GeoidFix?): Boolean {
        val fix = lastPublishedFix
        // Example: if the last fix was published at t, a fix at t+4 min is not stored, though it
        // still becomes latestFix. A fix at t+5 min is stored.
        return geoidFix != null && (
            fix == null ||
                geoidFix.timestamp - fix.timestamp >= TimeUnit.MINUTES.toMillis(5L)
            )
    }

    private fun processNmea(timestampMillis: Long, nmea: String) {
        val geoidFix = parseGgaSentence(timestampMillis, nmea)
        if (geoidFix != null) {
            val now = System.currentTimeMillis()

            updateLatestFix(geoidFix)
            if (shouldPublish(geoidFix)) {
                geoidProvider?.store(geoidFix)
                lastPublishedFix = geoidFix
            }
        }
    }

    /**
     * Helper to parse NMEA-coordinates
     *
     * Parses lat. in ddmm.mmmm-format, lon. in dddmm.mmmm-format
     */
    private fun parseCoordinate(coordinateString: String?, hemisphereString: String?): Double? {
        if (coordinateString.isNullOrEmpty() || hemisphereString.isNullOrEmpty()) return null

        val concatenatedDegreesAndMinutes = coordinateString.toDoubleOrNull() ?: return null

        // Example: "4807.038" with "N" gives 48.07038, whose floor is 48. The fraction 0.07038/0.6
        // = 0.1173, so the result is 48.1173. Any hemisphere letter other than N, S, E or W
        // returns null.
        val degrees = concatenatedDegreesAndMinutes / 100.0
        val degreesFloor = floor(degrees)

        val minutesCompleted = (degrees - degreesFloor) / 0.6

        val unsignedDegrees = degreesFloor + minutesCompleted

        return when (hemisphereString) {
            "N", "E" -> unsignedDegrees
            "S", "W" -> -unsignedDegrees
            else -> null
        }
    }

    /**
     * Helper to parse NMEA-GGA-Sentence
     */
    private fun parseGgaSentence(timestampMillis: Long, nmea: String): GeoidFix? {
        if (!nmea.startsWith(GGA)) return null

        // Trailing empty fields are dropped before counting, so 12 to 15 segments must remain.
        // Indices 2 to 5 hold latitude and longitude with their hemispheres, and index 11 holds
        // the separation.
        val nmeaSegments = nmea.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        @Suppress("MagicNumber")
        if (nmeaSegments.size > 15 || nmeaSegments.size < 12) return null

        val lat = parseCoordinate(nmeaSegments[2], nmeaSegments[3]) ?: return null
        val lon = parseCoordinate(nmeaSegments[4], nmeaSegments[5]) ?: return null

        val geoidalSeparation = nmeaSegments[11].toDoubleOrNull() ?: return null

        return GeoidFix(
            lat,
            lon,
            geoidalSeparation,
            timestampMillis
        )
    }

    data class GeoidFix(
        val latitude: Double,
        val longitude: Double,
        val geoidal_separation: Double,
        val timestamp: Long
    )

    private companion object {
        /**
         * NMEA 0183 standard Global Positioning System Fix Data.
         */
        private const val GGA = "\$GPGGA"
        private const val GEOID_FIX_APPLIED = "geoid_fix_applied"
    }
}
