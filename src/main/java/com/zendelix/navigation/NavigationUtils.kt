package com.zendelix.navigation

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import java.io.File

/** Helpers for turn-by-turn navigation: texts, crossings of a route and the debug report. */
object NavigationUtils {

    /** Title and text of the notice shown when a navigation ends, and its keep/stop recording buttons. */
    @JvmField @StringRes val ENDED_NAVIGATION_HEAD_RES_ID: Int = R.string.navigation_ended_head
    @JvmField @StringRes val ENDED_NAVIGATION_TEXT_RES_ID: Int = R.string.navigation_ended_text
    @JvmField @StringRes val PROCEED_TEXT_RES_ID: Int = R.string.navigation_ended_proceed_recording
    @JvmField @StringRes val STOP_TEXT_RES_ID: Int = R.string.navigation_ended_stop_recording

    /** The short text for a crossing's sign (e.g. "Turn left"), or 0 when there is none. */
    @JvmStatic
    @StringRes
    fun stringResForSign(sign: Sign?): Int = when (sign?.code) {
        Sign.Code.STRAIGHT -> R.string.nav_sign_straight
        Sign.Code.SLIGHT_LEFT -> R.string.nav_sign_slight_left
        Sign.Code.LEFT -> R.string.nav_sign_left
        Sign.Code.SHARP_LEFT -> R.string.nav_sign_sharp_left
        Sign.Code.SLIGHT_RIGHT -> R.string.nav_sign_slight_right
        Sign.Code.RIGHT -> R.string.nav_sign_right
        Sign.Code.SHARP_RIGHT -> R.string.nav_sign_sharp_right
        Sign.Code.U_TURN -> R.string.nav_sign_u_turn
        Sign.Code.MOUNTAINPASS -> R.string.nav_sign_mountain_pass
        Sign.Code.MOUNTAINPASS_SUMMIT -> R.string.nav_sign_mountain_pass_summit
        null -> 0
    }

    /**
     * Whether a route feature marks a crossing: a point whose properties hold an announcement (see
     * Crossing). With a channel, only crossings with something for it count: a sign to show (UI,
     * watch) or a speech to say (speech channels). A null channel accepts every crossing.
     */
    @JvmStatic
    fun isCrossingFeature(feature: GeoJsonFeature, channel: OutputChannel?): Boolean {
        if (feature.geometry !is Point) return false
        val announcement = feature.properties?.get("announcement")?.takeIf { it.isObject } ?: return false
        return when (channel) {
            null -> true
            OutputChannel.UI, OutputChannel.WATCH -> announcement.hasNonNull("sign")
            OutputChannel.SPEECH, OutputChannel.SPEECH_IMPORTANT -> announcement.hasNonNull("speech")
        }
    }

    /**
     * Writes a navigation debug report to the cache directory: a text log of the course (tracker
     * state, raw and matched location, distances and the route as GeoJSON) and the map image as PNG.
     * The files are written off the main thread and handed to [callback] on the main thread, e.g.
     * to share them; a file that cannot be written is left out.
     */
    @JvmStatic
    fun sendDebugReport(context: Context, velriNix: VelriNix, mapSnapshot: Bitmap?, callback: (List<File>) -> Unit) {
        val appContext = context.applicationContext
        Thread {
            val directory = File(appContext.cacheDir, "navigation_report").apply { mkdirs() }
            val files = mutableListOf<File>()
            runCatching {
                val match = velriNix.locationMatch
                val log = File(directory, "navigation_log.txt")
                log.writeText(buildString {
                    appendLine("state: ${velriNix.state}")
                    appendLine("on route: ${velriNix.onRoute}")
                    appendLine("raw location: ${match.rawLocation}")
                    appendLine("matched location: ${match.matchedLocation}")
                    appendLine("distance to route: ${match.distanceToRoute} m")
                    appendLine("covered distance: ${velriNix.coveredDistance} m of ${velriNix.routeDistance} m")
                    appendLine("route: ${ObjectMappers.getSharedMapper().writeValueAsString(velriNix.route)}")
                })
                files.add(log)
            }
            mapSnapshot?.let { bitmap ->
                runCatching {
                    val image = File(directory, "navigation_map.png")
                    image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    files.add(image)
                }
            }
            Handler(Looper.getMainLooper()).post { callback(files) }
        }.start()
    }
}
