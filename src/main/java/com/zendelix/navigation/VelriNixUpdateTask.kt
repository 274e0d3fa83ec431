/*
 * Runs a single route match as an AsyncTask. onPreExecute records the start time. doInBackground
 * matches the last given location against the route and wraps the result in a VelriNix, together
 * with the route, state and bundle captured at construction. onPostExecute passes that VelriNix to
 * the callback, then measures the elapsed time from start to callback.
 */
package com.zendelix.navigation

import android.location.Location
import android.os.AsyncTask
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import tracking.LocationTracker

class VelriNixUpdateTask(
    private val routeMatcher: RouteMatcher,
    private val state: LocationTracker.TrackingState,
    private val dataCollectorBundle: DataCollectorBundle,
    private val callback: (velriNix: VelriNix) -> Unit
): AsyncTask<Location, Void, VelriNix>() {

    /**
     * Set in onPreExecute, so the duration measures everything from just before the background
     * match until after the callback returns.
     */
    private var startMillis: Long = 0

    override fun onPreExecute() {
        super.onPreExecute()

        startMillis = System.currentTimeMillis()
    }

    override fun doInBackground(vararg locations: Location): VelriNix {
        // With several locations, only the last is matched; with none, the task fails instead of
        // producing a course.
        val currentLocation = locations.lastOrNull() ?: throw IllegalArgumentException("Invalid argument: task must be started with a plumb")

        val locationMatch = routeMatcher.match(currentLocation)

        return VelriNix(
            routeMatcher.route,
            locationMatch,
            state,
            dataCollectorBundle
        )
    }

    override fun onPostExecute(result: VelriNix) {
        super.onPostExecute(result)

        callback.invoke(result)

        val endMillis = System.currentTimeMillis()
        // For example, a start at 1000 and an end at 1250 gives 250 millis, including the time the
        // callback took.
        val durationMillis = endMillis - startMillis

        val message = "Updating route course in background took $durationMillis millis"
    }
}
