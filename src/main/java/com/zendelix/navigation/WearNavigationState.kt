package com.zendelix.navigation

import android.content.Context
import androidx.core.content.ContextCompat
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import formatting.TextFormatter

/**
 * What the watch dashboard shows for one course snapshot: the next crossing on the route, a
 * wrong-direction warning or the way back to the route. [id] tells these situations apart (a new
 * crossing gives a new id); it is never 0, which stands for "no state".
 */
class WearNavigationState(context: Context, velriNix: VelriNix) {

    internal enum class Kind { CROSSING, WRONG_DIRECTION, OFF_ROUTE }

    val id: Int

    val dashboardTexts: DashboardTexts?

    init {
        val kind = when {
            !velriNix.onRoute -> Kind.OFF_ROUTE
            velriNix.wrongDirection -> Kind.WRONG_DIRECTION
            else -> Kind.CROSSING
        }
        val crossing = velriNix.nextCrossing(OutputChannel.WATCH)
        val featureIndex = if (kind == Kind.CROSSING) crossing?.featureIndex ?: -1 else -1
        id = (if (kind == Kind.CROSSING) featureIndex + 2 else -kind.ordinal).let { if (it == 0) 1 else it }
        dashboardTexts = DashboardTexts(context.applicationContext ?: context, kind, velriNix.route).apply {
            update(crossing, velriNix.remainingDistance, velriNix.locationMatch.distanceToRoute)
        }
    }

    /**
     * Upper and lower line, sign image (drawable name) and text colour of the dashboard. The texts
     * stay on the watch at least until [showUntil] (epoch milliseconds).
     */
    class DashboardTexts internal constructor(
        private val context: Context,
        private val kind: Kind,
        private val route: GeoJson
    ) {
        val showUntil: Long = System.currentTimeMillis() + SHOW_MILLIS

        var upperText: String? = null
            private set
        var lowerText: String? = null
            private set
        var image: String? = null
            private set
        var color: Int = 0
            private set

        /** Refreshes the texts from the next crossing and the current distances (metres). */
        fun update(crossing: VelriNix.RouteCrossing?, remainingDistance: Double, distanceToRoute: Float) {
            val formatter = TextFormatter.create(context)
            when (kind) {
                Kind.WRONG_DIRECTION -> {
                    image = drawableName(R.drawable.ic_sign_attention)
                    upperText = null
                    lowerText = NavigationUtils.getMetaText(context, route, NavigationUtils.MetaTextKey.WRONG_DIRECTION)
                    color = ContextCompat.getColor(context, R.color.oa_navigation_warning)
                }
                Kind.OFF_ROUTE -> {
                    image = drawableName(R.drawable.ic_sign_attention)
                    if (distanceToRoute > 2.5) {
                        upperText = NavigationUtils.formatDistance(formatter, distanceToRoute.toDouble())
                        lowerText = context.getString(R.string.nav_dashboard_toroute)
                    } else {
                        upperText = null
                        lowerText = context.getString(R.string.nav_dashboard_notonroute)
                    }
                    color = ContextCompat.getColor(context, R.color.oa_navigation_danger)
                }
                else -> {
                    val sign = crossing?.crossing?.announcement?.sign
                    image = drawableName(NavigationUtils.drawableForSign(sign))
                    // Without a next crossing, the remaining route distance is shown instead.
                    val distance = crossing?.distance ?: remainingDistance
                    val distanceText = if (distance > 5) NavigationUtils.formatDistance(formatter, distance) else context.getString(R.string.nav_now)
                    val signText = sign?.text
                    if (signText.isNullOrBlank()) {
                        upperText = null
                        lowerText = distanceText
                    } else {
                        upperText = distanceText
                        lowerText = signText
                    }
                    color = ContextCompat.getColor(context, R.color.oa_black)
                }
            }
        }

        private fun drawableName(resId: Int): String? =
            if (resId == 0) null else runCatching { context.resources.getResourceEntryName(resId) }.getOrNull()
    }

    companion object {
        /** How long the dashboard texts of one state are kept before a newer state may replace them. */
        const val SHOW_MILLIS = 3000L
    }
}
