/*
 * Stores three route-planner toggles in the private "route_planner_settings" store; each defaults
 * to false. ignoredFeatures turns them into the set of features a routing query should ignore. The
 * companion functions register change listeners on the same store, so callers can react when a
 * toggle changes.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import com.zendelix.sdk.api.routing.RoutingQuery

class RoutePlannerSettings(context: Context) {

    private val preferences =
        context.getSharedPreferences("route_planner_settings", Context.MODE_PRIVATE)

    var includeFerries: Boolean
        get() = preferences.getBoolean(PREF_INCLUDE_FERRIES, false)
        set(value) = preferences.edit().putBoolean(PREF_INCLUDE_FERRIES, value).apply()

    var includeLifts: Boolean
        get() = preferences.getBoolean(PREF_INCLUDE_LIFTS, false)
        set(value) = preferences.edit().putBoolean(PREF_INCLUDE_LIFTS, value).apply()

    var ignoreClosures: Boolean
        get() = preferences.getBoolean(PREF_IGNORE_CLOSURES, false)
        set(value) = preferences.edit().putBoolean(PREF_IGNORE_CLOSURES, value).apply()

    /**
     * The flags are inverted here: a false flag adds its feature. With the defaults the result is
     * {CLOSED, FERRY, LIFT}, and setting includeFerries to true gives {CLOSED, LIFT}. Each read
     * builds a new set.
     */
    val ignoredFeatures: Set<RoutingQuery.Ignored>
        get() {
            val set = mutableSetOf<RoutingQuery.Ignored>()

            if (!ignoreClosures) {
                set.add(RoutingQuery.Ignored.CLOSED)
            }

            if (!includeFerries) {
                set.add(RoutingQuery.Ignored.FERRY)
            }

            if (!includeLifts) {
                set.add(RoutingQuery.Ignored.LIFT)
            }

            return set
        }

    companion object {
        private const val PREF_INCLUDE_FERRIES = "route_planner_include_ferries"
        private const val PREF_INCLUDE_LIFTS = "route_planner_include_lifts"
        private const val PREF_IGNORE_CLOSURES = "route_planner_ignore_closures"

        /**
         * A throwaway instance is enough, because getSharedPreferences returns the same object for
         * the same name within a process. SharedPreferences holds listeners weakly, so the caller
         * must keep its own reference.
         */
        @Keep
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            RoutePlannerSettings(context).preferences.registerOnSharedPreferenceChangeListener(
                listener
            )
        }

        @Keep
        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            RoutePlannerSettings(context).preferences.unregisterOnSharedPreferenceChangeListener(
                listener
            )
        }
    }
}
