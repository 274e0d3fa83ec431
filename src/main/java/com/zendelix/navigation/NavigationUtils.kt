package com.zendelix.navigation

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import formatting.TextFormatter
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import units.UnitSystem
import java.io.File
import kotlin.math.roundToLong

/** Helpers for turn-by-turn navigation: texts, crossings of a route and the debug report. */
object NavigationUtils {

    /** Title and text of the notice shown when a navigation ends, and its keep/stop recording buttons. */
    @JvmField @StringRes val ENDED_NAVIGATION_HEAD_RES_ID: Int = R.string.navigation_ended_head
    @JvmField @StringRes val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID: Int = R.string.navigation_ended_destination_reached_head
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
     * The icon for a crossing's sign, or 0 when there is none. Right turns use the icon of the
     * matching left turn, mirrored (see [shouldFlipSign]).
     */
    @JvmStatic
    @DrawableRes
    fun drawableForSign(sign: Sign?): Int = when (sign?.code) {
        Sign.Code.STRAIGHT -> R.drawable.ic_sign_straight
        Sign.Code.SLIGHT_LEFT, Sign.Code.SLIGHT_RIGHT -> R.drawable.ic_sign_slight_left
        Sign.Code.LEFT, Sign.Code.RIGHT -> R.drawable.ic_sign_left
        Sign.Code.SHARP_LEFT, Sign.Code.SHARP_RIGHT -> R.drawable.ic_sign_sharp_left
        Sign.Code.U_TURN -> R.drawable.ic_sign_u_turn
        Sign.Code.MOUNTAINPASS -> R.drawable.ic_sign_mountain_pass
        Sign.Code.MOUNTAINPASS_SUMMIT -> R.drawable.ic_sign_mountain_pass_summit
        null -> 0
    }

    /** Whether the icon of [drawableForSign] must be mirrored horizontally (the right turns). */
    @JvmStatic
    fun shouldFlipSign(sign: Sign?): Boolean = when (sign?.code) {
        Sign.Code.SLIGHT_RIGHT, Sign.Code.RIGHT, Sign.Code.SHARP_RIGHT -> true
        else -> false
    }

    /**
     * A distance as text in the formatter's units. With [roundTo] > 0 the metres are first rounded
     * to a multiple of it (e.g. 50 m for spoken distances), but never below [roundTo].
     */
    @JvmStatic
    @JvmOverloads
    fun formatDistance(formatter: TextFormatter, distance: Double, roundTo: Double = 0.0): String {
        val meters = if (roundTo > 0) {
            ((distance / roundTo).roundToLong() * roundTo).coerceAtLeast(roundTo)
        } else {
            distance
        }
        return formatter.distanceFormatter().format(meters).text()
    }

    /**
     * A copy of a tour or track with a title and short text generated from its own data: the title
     * is the category's title and the creation date (with the time of day when [addTimeToTitle]),
     * the short text its length. A title or short text that is already set is kept unless
     * [forceUpdate]. Other OOIs and null come back unchanged.
     */
    @JvmStatic
    fun createDescription(oax: OAX, ooi: OoiDetailed?, addTimeToTitle: Boolean, forceUpdate: Boolean): BaseRequest<OoiDetailed?> =
        oax.util().block<OoiDetailed?> {
            val formatter = TextFormatter.create(oax.context)
            val metrics: Metrics? = when (ooi) {
                is Tour -> ooi.metrics
                is Track -> ooi.metrics
                else -> null
            }
            val title = ooi?.title.takeUnless { forceUpdate || it.isNullOrBlank() } ?: generatedTitle(formatter, ooi, addTimeToTitle)
            val shortText = ooi?.texts?.short.takeUnless { forceUpdate || it.isNullOrBlank() }
                ?: metrics?.length?.takeIf { it > 0 }?.let { formatDistance(formatter, it.toDouble()) }
            val texts = (ooi?.texts?.newBuilder() ?: Texts.builder()).shortText(shortText).build()
            when (ooi) {
                is Tour -> ooi.newBuilder().title(title).texts(texts).build()
                is Track -> ooi.newBuilder().title(title).texts(texts).build()
                else -> ooi
            }
        }

    /** The category's title and the creation date (and time) of [ooi], as far as they are known. */
    private fun generatedTitle(formatter: TextFormatter, ooi: OoiDetailed?, addTimeToTitle: Boolean): String? {
        val createdAt = ooi?.meta?.timestamp?.createdAt
        val date = createdAt?.let {
            val flags = android.text.format.DateUtils.FORMAT_SHOW_DATE or
                if (addTimeToTitle) android.text.format.DateUtils.FORMAT_SHOW_TIME else 0
            formatter.dateFormatter().from(it).format(flags)
        }?.takeIf { it.isNotEmpty() }
        return listOfNotNull(ooi?.category?.title?.takeIf { it.isNotBlank() }, date)
            .joinToString(" ")
            .ifEmpty { ooi?.title }
    }

    /**
     * Puts a distance into a navigation text: the text's distance placeholder ("{distance}", or a
     * "%s" format argument) is replaced by the formatted distance. Null when there is no text or
     * it cannot be formatted.
     */
    @JvmStatic
    fun formatTextWithDistanceValue(formatter: TextFormatter, text: String?, distance: Double): String? {
        if (text.isNullOrBlank()) return null
        val distanceText = formatDistance(formatter, distance, SPOKEN_DISTANCE_STEP_METERS)
        return when {
            text.contains(DISTANCE_PLACEHOLDER) -> text.replace(DISTANCE_PLACEHOLDER, distanceText)
            text.contains("%s") || text.contains("%1\$s") -> runCatching { String.format(text, distanceText) }.getOrNull()
            else -> text
        }
    }

    /** Spoken distances are rounded to this many metres. */
    private const val SPOKEN_DISTANCE_STEP_METERS = 50.0
    private const val DISTANCE_PLACEHOLDER = "{distance}"

    /**
     * The navigation messages that are not tied to a crossing. [rawValue] is the message's key in
     * the route's "metaTexts" (the texts in the route's language) and the key under which the
     * announcer remembers having said it.
     */
    enum class MetaTextKey(val rawValue: String, @StringRes val fallbackRes: Int) {
        CLAUSE_LINKAGE("clauseLinkage", R.string.nav_meta_clause_linkage),
        BESIDE_THE_TRACK("besideTheTrack", R.string.nav_meta_beside_the_track),
        FAR_OFF_THE_TRACK("farOffTheTrack", R.string.nav_meta_far_off_the_track),
        BACK_ON_THE_TRACK("backOnTheTrack", R.string.nav_meta_back_on_the_track),
        WRONG_DIRECTION("wrongDirection", R.string.nav_meta_wrong_direction),
        TRACK_AHEAD("trackAhead", R.string.nav_meta_track_ahead),
        TRACK_RIGHT("trackRight", R.string.nav_meta_track_right),
        TRACK_BEHIND("trackBehind", R.string.nav_meta_track_behind),
        TRACK_LEFT("trackLeft", R.string.nav_meta_track_left)
    }

    /**
     * The text of a navigation message: the route's own text for [key] (its "metaTexts" property),
     * else the app's text.
     */
    @JvmStatic
    fun getMetaText(context: Context, route: GeoJson?, key: MetaTextKey): String {
        val metaTexts = (route as? GeoJsonFeatureCollection)?.additionalProperties?.get("metaTexts") as? Map<*, *>
        val text = metaTexts?.get(key.rawValue) as? String
        return if (!text.isNullOrBlank()) text else context.getString(key.fallbackRes)
    }

    /**
     * The language navigation texts fall back to when none exist in the device language: the
     * app's own system language.
     */
    @JvmStatic
    fun fallbackLanguage(context: Context): String = context.getString(R.string.app__system_language_code)

    /**
     * Which way the route lies, from an angle relative to the heading (degrees, any range): ahead
     * within 45 degrees either side, then right, behind and left.
     */
    @JvmStatic
    fun getMetaTextKeyFromAngle(angle: Float): MetaTextKey {
        val normalized = ((angle % 360f) + 360f) % 360f
        return when {
            normalized < 45f || normalized >= 315f -> MetaTextKey.TRACK_AHEAD
            normalized < 135f -> MetaTextKey.TRACK_RIGHT
            normalized < 225f -> MetaTextKey.TRACK_BEHIND
            else -> MetaTextKey.TRACK_LEFT
        }
    }

    /** The spoken compass direction ("north", "north-east" ...) of an absolute bearing in degrees. */
    @JvmStatic
    @StringRes
    fun announcementResourceFor(direction: Float): Int {
        val normalized = ((direction % 360f) + 360f) % 360f
        return COMPASS_DIRECTIONS[((normalized + 22.5f) / 45f).toInt() % COMPASS_DIRECTIONS.size]
    }

    private val COMPASS_DIRECTIONS = intArrayOf(
        R.string.nav_compass_north,
        R.string.nav_compass_north_east,
        R.string.nav_compass_east,
        R.string.nav_compass_south_east,
        R.string.nav_compass_south,
        R.string.nav_compass_south_west,
        R.string.nav_compass_west,
        R.string.nav_compass_north_west
    )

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

    /** Whether any feature of the route marks a crossing (see [isCrossingFeature]). */
    @JvmStatic
    fun containsCrossingFeatures(geoJson: GeoJson?): Boolean =
        (geoJson as? GeoJsonFeatureCollection)?.features?.any { isCrossingFeature(it, null) } == true

    /** The unit system for navigation texts, following the app's unit setting. */
    @JvmStatic
    fun navigationQuantityFormat(context: Context): QuantityFormat? =
        if (TextFormatter.create(context).unitSystem == UnitSystem.IMPERIAL) QuantityFormat.IMPERIAL else QuantityFormat.METRIC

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
