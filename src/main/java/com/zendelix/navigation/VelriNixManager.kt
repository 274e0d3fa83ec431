/*
 * Wraps a LocationTracker and keeps two location histories built from its updates. One history
 * holds the raw last location of each update. The other holds route-matched locations while a
 * RouteMatcher is set, and raw ones otherwise. initialize() subscribes this class to the tracker,
 * and each tracker event is then passed on to the registered TrackingListeners. While a matcher is
 * set, each location update starts a VelriNixUpdateTask. Its callback extends the matched history,
 * notifies the TrackingListeners, stores the new VelriNix and then notifies Listener instances.
 * Replacing the matcher cancels any pending task, clears velriNix and reports the route change.
 */
package com.zendelix.navigation

import android.content.Context
import android.location.Location
import android.os.AsyncTask
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.geojson.GeoJson
import tracking.LocationHolder
import tracking.LocationTracker
import kotlin.properties.Delegates

class VelriNixManager(
    val context: Context,
    enableRouteMatching: Boolean,
    dataCollectorConfig: LocationHolder
) : LocationTracker.TrackingListener {

    private val dataCollector = LocationTracker(context, dataCollectorConfig)
    private val dataCollectorListeners = mutableListOf<LocationTracker.TrackingListener>()

    /**
     * Grows through the task callback (skipped-feature coordinates plus the matched location) or,
     * when no matcher is set, through raw locations, so it can mix both kinds.
     */
    private val _latestLocations = mutableListOf<Location>()
    /**
     * Receives exactly one raw location per non-empty tracker update, whether or not a matcher is
     * set.
     */
    private val _originalLocations = mutableListOf<Location>()
    var velriNix: VelriNix? = null
    val latestLocations: List<Location>
        get() = (if (isRouteMatchingEnabled) _latestLocations else _originalLocations).toList()

    val originalLocations: List<Location>
        get() = _originalLocations.toList()

    /**
     * Runs only when the new matcher differs by equals from the old one, so setting the same
     * matcher again, or null twice, neither cancels the task nor notifies listeners.
     */
    var routeMatcher: RouteMatcher? by Delegates.observable(null) { _, oldMatcher, newMatcher ->
        if (oldMatcher != newMatcher) {
            // Read before cancelVelriNixUpdate(), which sets velriNix to null and would make
            // this always false.
            val finishReached = velriNix?.finishReached ?: false
            cancelVelriNixUpdate()
            velriNixListeners.forEach {
                it.onRouteChanged(
                    oldMatcher?.route,
                    newMatcher?.route,
                    finishReached
                )
            }
        }
    }

    private val isRouteMatchingEnabled = enableRouteMatching

    /**
     * Kept so the next update can see whether a match is still running and so
     * cancelVelriNixUpdate() can cancel it.
     */
    private var velriNixUpdateTask: VelriNixUpdateTask? = null

    // region LocationTracker delegate methods

    fun initialize() {
        dataCollector.stopLocationUpdates()
        dataCollector.addListener(this)
    }

    override fun onStateChanged(
        previous: LocationTracker.TrackingState,
        current: LocationTracker.TrackingState
    ) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onStateChanged(). Previous: $previous, current: $current")

        // Clearing the matcher already cancels when one was set, and the explicit cancel also
        // covers the case where the matcher was already null.
        if (current == LocationTracker.TrackingState.STOPPED) {
            routeMatcher = null
            cancelVelriNixUpdate()
        }

        dataCollectorListeners.forEach { it.onStateChanged(previous, current) }
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        dataCollectorListeners.forEach { it.onDataUpdated(data) }
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        dataCollectorListeners.forEach { it.onTrackingThresholdCrossed(isLowSpeed) }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onGPSSignalStateChanged(). gpsSignalMissing: $gpsSignalMissing, gpsEnabled: $gpsEnabled")

        dataCollectorListeners.forEach { it.onGPSSignalStateChanged(gpsSignalMissing, gpsEnabled) }
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // Only the last location of a batch is used, and an empty batch changes nothing.
        val currentLocation = locations.lastOrNull() ?: return

        _originalLocations.add(currentLocation)

        // Read once so the check and the new task use the same matcher, even if routeMatcher is
        // reassigned during this call.
        val matcher = routeMatcher

        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onLocationsUpdated(). Matcher != null: ${matcher != null}")

        if (matcher != null) {
            val task = velriNixUpdateTask
            if (task?.status == AsyncTask.Status.RUNNING) {
                return // Drop this update while the previous one is still running
            }

            // The tracker state and bundle are captured now and end up in the resulting VelriNix,
            // even though the match finishes later.
            val newTask = VelriNixUpdateTask(
                matcher,
                dataCollector.getState(),
                dataCollector.getBundle()
            ) { updatedVelriNix ->
                // For each feature skipped by the matcher we add all coordinates as locations
                updatedVelriNix.locationMatch.skippedFeatures.forEach { feature ->
                    _latestLocations.addAll(feature.joinedCoordinates()
                        .map { apiLocation -> apiLocation.asLocation() })
                }

                // ... plus the "real" matched location at the end
                _latestLocations.add(updatedVelriNix.locationMatch.location)

                // Listeners receive the live backing list rather than a copy, unlike the
                // latestLocations getter.
                if (isRouteMatchingEnabled) {
                    dataCollectorListeners.forEach {
                        it.onLocationsUpdated(
                            _latestLocations
                        )
                    }
                } else {
                    dataCollectorListeners.forEach {
                        it.onLocationsUpdated(
                            _originalLocations
                        )
                    }
                }

                // The course is stored before listeners are told, so a listener reading
                // velriNix sees the new value.
                updatedVelriNix.continueFrom(velriNix)
                velriNix = updatedVelriNix

                velriNixListeners.forEach { it.onVelriNixUpdated(updatedVelriNix) }

                // On reaching the finish, clearing the matcher fires onRouteChanged with
                // destinationReached true and clears velriNix again, after listeners already
                // got the final course.
                if (velriNix?.finishReached == true) {
                    routeMatcher = null
                }
            }
            // Stored before execute(), so the field always refers to the newest task.
            velriNixUpdateTask = newTask

            newTask.execute(currentLocation)
        } else {
            // With no matcher the raw location goes into the matched history too, which keeps both
            // lists growing in step.
            _latestLocations.add(currentLocation)

            if (isRouteMatchingEnabled) {
                dataCollectorListeners.forEach {
                    it.onLocationsUpdated(
                        _latestLocations
                    )
                }
            } else {
                dataCollectorListeners.forEach {
                    it.onLocationsUpdated(
                        _originalLocations
                    )
                }
            }
        }
    }

    // endregion

    fun pause() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "pause() called")

        dataCollector.pause()
    }

    /**
     * Replaces both histories outright, then hands the raw list to the tracker, and leaves
     * routeMatcher and velriNix as they are.
     */
    fun recoverState(
        data: DataCollectorBundle,
        locations: List<Location>,
        originalLocations: List<Location>,
        state: LocationTracker.TrackingState
    ) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "recoverState() called. State: $state, originalLocations: ${originalLocations.size}, dataBundle: $data")

        _latestLocations.clear()
        _latestLocations.addAll(locations)
        _originalLocations.clear()
        _originalLocations.addAll(originalLocations)
        dataCollector.restore(data, originalLocations, state)
    }

    fun registerListener(listener: LocationTracker.TrackingListener) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "registerListener()")

        // A duplicate registration is ignored, with no second replay.
        if (dataCollectorListeners.contains(listener)) return
        dataCollectorListeners.add(listener)

        // A new listener is immediately given the current bundle, the location list chosen by
        // isRouteMatchingEnabled, and the bundle's low-speed flag.
        val data = dataCollector.getBundle()
        listener.onDataUpdated(data)
        if (isRouteMatchingEnabled) {
            listener.onLocationsUpdated(_latestLocations)
        } else {
            listener.onLocationsUpdated(_originalLocations)
        }
        listener.onTrackingThresholdCrossed(data.isLowSpeed)
    }

    fun release() {
        // The listener is removed first, so no tracker event can add locations after the lists are
        // cleared below; registered listeners are kept.
        dataCollector.removeListener(this)
        dataCollector.releaseLocationUpdates()
        cancelVelriNixUpdate()
        _latestLocations.clear()
        _originalLocations.clear()
    }

    fun start() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "start() called")

        dataCollector.start()
    }

    fun stop() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "stop() called")

        dataCollector.stop()
        // Both histories are cleared, but routeMatcher and velriNix are not changed here.
        _latestLocations.clear()
        _originalLocations.clear()
    }

    fun unregisterListener(listener: LocationTracker.TrackingListener) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "unregisterListener()")

        dataCollectorListeners.remove(listener)
    }

    fun getLatestData(): DataCollectorBundle {
        return dataCollector.getBundle()
    }

    fun getState(): LocationTracker.TrackingState {
        return dataCollector.getState()
    }

    val isActive: Boolean
        get() = dataCollector.isTracking()

    // Everything bellow is route course related

    interface Listener {
        // Called on each completed match, after velriNix already holds the new value.
        fun onVelriNixUpdated(velriNix: VelriNix)
        // destinationReached is true only when the previous course had reached its finish before
        // the matcher changed.
        fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)
    }

    internal val velriNixListeners = mutableListOf<Listener>()

    fun unregisterListener(listener: Listener) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "unregisterListener()")

        velriNixListeners.remove(listener)
    }

    fun registerListener(listener: Listener) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "registerListener()")

        // A duplicate registration is ignored; otherwise the current course, if there is one, is
        // replayed to the new listener.
        if (velriNixListeners.contains(listener)) return

        velriNixListeners.add(listener)

        velriNix?.let {
            listener.onVelriNixUpdated(it)
        }
    }

    internal fun cancelVelriNixUpdate() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "cancelVelriNixUpdate()")

        // cancel(false) lets a running match finish, but AsyncTask skips onPostExecute for a
        // cancelled task, so its callback never stores a stale course.
        velriNix = null
        velriNixUpdateTask?.cancel(false)
    }
}
