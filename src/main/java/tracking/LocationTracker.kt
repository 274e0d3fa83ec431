/*
 * Records a location track from Android location updates, filtering and pruning points while
 * deriving distance, altitude, ascent and descent, speed, pace, climb rate and heart-rate
 * statistics. The class is itself the Observer of a location LiveData: start() subscribes at HIGH
 * priority and posts a runnable that calls updateStatistics once per second on the main looper,
 * while each onChanged fix passes accuracy, warm-up and jump checks before addTrackPoint smooths
 * it and may prune earlier points. All statistics live in private fields that the dataBundle
 * getter snapshots for listeners. State moves STOPPED → STARTED ⇄ PAUSED → STOPPED, and restore()
 * stops and resets before reloading a saved session.
 */
package tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import collections.CollectionUtils2
import com.zendelix.datacollector.DataCollectorBundle
import compat.PermissionCompat
import filters.SmoothingFilter
import positioning.HighPriorityLocationLiveData
import positioning.LocationProvider
import positioning.MediumPriorityLocationLiveData
import units.UnitConverter
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Holds one tracking session; config supplies the point-spacing threshold, whether a TrackRecorder
 * is created, and an optional LiveData that updateLocationPriority uses in place of the built-in
 * priority sources.
 */
class LocationTracker(val context: Context, val config: LocationHolder) :
    Observer<Location?> {

    /**
     * Changed only through updateState, so listeners see every transition; a new tracker starts
     * STOPPED.
     */
    private var state: TrackingState = TrackingState.STOPPED

    /**
     * Filled through addListener, which skips duplicates and immediately replays the current data,
     * track and speed mode to the newcomer.
     */
    val listeners: MutableList<TrackingListener> = ArrayList()

    /**
     * The accepted, smoothed track: addTrackPoint may remove interior points, its last element
     * feeds latitude and longitude in dataBundle, and its last time is the floor for the
     * time-order check in onChanged.
     */
    var trackPoints: MutableList<Location> = ArrayList()

    /**
     * Created in start() only when config.enabled is set; it receives every fix with usable
     * accuracy in onChanged, before the warm-up, zero-altitude and jump checks.
     */
    private var smoother: TrackRecorder? = null

    var locationManager: LocationManager? = null

    /**
     * Last fix that passed the jump check in onChanged, whether or not it became a track point;
     * used for elapsed time, moving detection and the one-minute signal-loss test.
     */
    var lastLocation: Location? = null

    /**
     * Last location whose raw altitude addTrackPoint trusted; the baseline for its altitude jump
     * test.
     */
    var lastAltitudeLocation: Location? = null

    /**
     * Wall-clock time of the previous updateStatistics tick; each tick adds the difference to
     * recordedMilliseconds or pausedMilliseconds.
     */
    var lastTickTime: Long = 0

    /**
     * Stamped by start(); onChanged counts moving time only for steps whose earlier fix is later
     * than this, and checkGpsSignal never reports a missing signal until a fix newer than this
     * exists.
     */
    var startTime: Long = 0

    /**
     * Stamped by pause(); dataBundle subtracts it from the current time to report how long the
     * pause has lasted.
     */
    var pausedAt: Long = 0

    /**
     * Accepted fixes from roughly the last 15 seconds, in arrival order; updateStatistics trims
     * the front and uses the rest for acceleration, climb rate and pace.
     */
    var recentLocations: MutableList<Location> = ArrayList()

    /**
     * The self-rescheduling once-per-second tick; kept so start() and stop() can remove it from
     * mainHandler.
     */
    var locationPoller: Runnable? = null

    /**
     * Together with lastAscentRecalcTime, limits recalculateAscentDescent to about once every two
     * minutes; it is set after a recalculation and cleared on every tick inside the two-minute
     * window.
     */
    var ascentRecalculated: Boolean = false

    var lastAscentRecalcTime: Long = 0

    /**
     * Speed mode with hysteresis: it becomes false only when the smoothed speed exceeds
     * HIGH_SPEED_THRESHOLD and true again only below LOW_SPEED_THRESHOLD, so speeds between the
     * two never flip it.
     */
    var lowSpeed: Boolean = true

    /**
     * NaN until accumulateAltitude sees its first altitude, and set back to NaN after each full
     * recalculation, so the next altitude becomes a fresh reference.
     */
    var ascentReferenceAltitude: Double = Double.NaN

    enum class TrackingState {
        STARTED,
        PAUSED,
        STOPPED
    }

    /**
     * Selects which location source this observer is attached to; see updateLocationPriority.
     */
    enum class Priority2 {
        HIGH,
        MEDIUM,
        NONE
    }

    /**
     * The as? cast leaves locationManager null when the service is not a LocationManager, and
     * checkGpsSignal then treats GPS as disabled.
     */
    init {
        locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    /**
     * Returns every statistic, filter and list to its initial value; it does not touch state,
     * listeners, locationPoller or lastAscentRecalcTime, so stop() removes the poller and changes
     * state before calling it.
     */
    private fun resetState() {
        smoother = null

        trackPoints.clear()
        lastLocation = null
        lastAltitudeLocation = null
        lastTickTime = 0
        startTime = 0
        pausedAt = 0

        recentLocations.clear()

        ascentRecalculated = false
        lowSpeed = true

        moving = false
        gpsSignalMissing = false
        totalAscent = 0.0
        totalDescent = 0.0
        totalDistance = 0.0
        movedDistance = 0.0

        minAltitude = 0.0
        maxAltitude = 0.0
        currentAltitude = 0.0
        pendingAccumulator = null

        currentSpeed = 0.0
        maxSpeed = 0.0
        averageSpeed = 0.0
        totalAverageSpeed = 0.0
        acceleration = 0.0
        minutesPerMeter = 0.0
        averageMinutesPerMeter = 0.0
        metersPerMinute = 0.0
        averageMetersPerMinute = 0.0
        climbRate = 0.0
        bearing = 0f

        recordedMilliseconds = 0
        trackedMilliseconds = 0
        movedMilliseconds = 0
        pausedMilliseconds = 0

        gpsAccuracy = 0f
        gpsSignalStrength = 0

        // The filters are cleared too, so smoothing from a previous session does not carry into
        // the next one.
        altitudeFilter.reset()
        speedFilter.reset()

        heartRateCount = 0
        // NaN marks that no heart-rate sample exists yet; updateHeartRate tests for NaN rather
        // than for heartRateCount.
        averageHeartRate = Double.NaN
        maxHeartRate = Double.NaN

        ascentReferenceAltitude = Double.NaN
    }

    /**
     * Listeners are told only on a real change, receiving the old and new state after the field
     * has been updated.
     */
    private fun updateState(state: TrackingState) {
        val oldState = this.state
        if (oldState != state) {
            this.state = state
            for (listener in listeners) {
                listener.onStateChanged(oldState, this.state)
            }
        }
    }

    /**
     * Smooths the fix's altitude in place, appends it, prunes stationary or spike points once four
     * points exist, keeps totalDistance in step with the pruned track, then applies speed
     * hysteresis and heart-rate averaging and notifies listeners. Because the altitude is written
     * into newLocation itself, the stored track holds filtered altitudes.
     */
    private fun addTrackPoint(newLocation: Location) {
        if (newLocation.hasAltitude()) {
            val lastAltitudeLocation = this.lastAltitudeLocation
            // A raw altitude is replaced by the filter average only when it is over 30 m from that
            // average and also over 10 m from the last trusted altitude within 5 s. Example:
            // average 100, last trusted 102 one second earlier, new 140 gives 40 > 30, 38 > 10 and
            // 1000 ≤ 5000, so 100 is used and lastAltitudeLocation stays unchanged.
            if (lastAltitudeLocation != null && altitudeFilter.isReady()) {
                val dAltitudePredSmoothed =
                    Math.abs(newLocation.altitude - altitudeFilter.average())
                val dAltitudeLast =
                    Math.abs(newLocation.altitude - lastAltitudeLocation.altitude)
                val dTime = newLocation.time - lastAltitudeLocation.time
                val isAltitudeValid = dAltitudeLast <= 10 || dTime > 5000
                if (dAltitudePredSmoothed > 30 && !isAltitudeValid) {
                    newLocation.altitude = altitudeFilter.average().toDouble()
                } else {
                    this@LocationTracker.lastAltitudeLocation = newLocation
                }
            } else {
                this@LocationTracker.lastAltitudeLocation = newLocation
            }
            // Corrected or not, the altitude then passes through the filter, so every altitude
            // stored by this branch is filter output.
            newLocation.altitude =
                altitudeFilter.update(newLocation.altitude.toFloat()).toDouble()
        } else if (!altitudeFilter.isReady()) {
            val prevLocation =
                trackPoints.lastOrNull { loc -> loc.hasAltitude() }
            if (prevLocation != null) {
                newLocation.altitude = prevLocation.altitude
            }
        } else {
            newLocation.altitude = altitudeFilter.average().toDouble()
        }

        trackPoints.add(newLocation)

        // For the first three points distances are simply summed pairwise, and a pair more than
        // 600 m apart adds nothing, so an early jump does not inflate the total.
        if (trackPoints.size < 4) {
            if (trackPoints.size >= 2) {
                val last = trackPoints[trackPoints.size - 2]
                val current = trackPoints[trackPoints.size - 1]
                var distance = current.distanceTo(last).toDouble()
                if (distance < 0) {
                    distance = 0.0
                } else if (distance > 600.0) {
                    distance = 0.0
                }
                totalDistance += distance
            }
        } else {
            // From the fourth point on, the newest three points are examined; calculatedDistance
            // starts as totalDistance plus the new segment and is corrected below if a point is
            // removed.
            var calculatedDistance = totalDistance
            val prev = trackPoints[trackPoints.size - 2]
            val beforePrev = trackPoints[trackPoints.size - 3]

            // Calculate current segment
            val currentBearing = prev.bearingTo(newLocation).toDouble()
            val previousBearing = beforePrev.bearingTo(prev).toDouble()
            // The turn between the segment ending at prev and the one ending at newLocation,
            // wrapped into −180..180 degrees.
            val cumulativeBearing = normalizeBearingDelta(currentBearing - previousBearing)
            val segmentDistance = prev.distanceTo(newLocation).toDouble()
            val backValue = beforePrev.distanceTo(newLocation).toDouble()
            calculatedDistance += segmentDistance

            // Thresholds based on the current speed
            val currentSpeed = this.currentSpeed
            // currentSpeed was set from this same fix in onChanged just before this call. Example:
            // at 3 m/s maxDistance is 15 m and bearingThreshold 45 m; at 20 m/s they are 100 m and
            // 200 m, the cap.
            val maxDistance = Math.max(5.0, currentSpeed * 5.0) // 5m minimum, or 5 seconds at current speed
            val bearingThreshold = Math.min(200.0, currentSpeed * 15.0) // Max 200m for bearing-based check

            // Check for duplicate/stationary points
            val isDuplicatePoint = backValue < maxDistance ||
                    (abs(currentBearing) < 10 && backValue < bearingThreshold)

            // Dropping prev turns beforePrev→prev→new into beforePrev→new. Example: legs of 4 m
            // and 3 m with 5 m direct give totalDistance + 3 − 3 − 4 + 5, a net gain of 1 m
            // instead of 3 m.
            if (isDuplicatePoint) {
                trackPoints.removeAt(trackPoints.size - 2)
                calculatedDistance = calculatedDistance - segmentDistance - beforePrev.distanceTo(prev) + backValue
            } else {
                // Get the point before beforePrev for additional context
                val beforeBeforePrev = trackPoints[trackPoints.size - 4]
                val beforePreviousBearing = beforeBeforePrev.bearingTo(beforePrev).toDouble()

                // Check if beforePrev and prev form a spike that newLocation returns from
                val segmentAngle = normalizeBearingDelta(previousBearing - beforePreviousBearing)
                val totalAngleChange = cumulativeBearing + segmentAngle

                // Shadows the earlier maxDistance and is capped at 20 m; at 1 m/s it is 10 m, and
                // at rest it is 0, so isPotentialOutlier cannot hold then.
                val maxDistance = Math.min(20.0, currentSpeed * 10.0) // scale with speed
                val maxAngleChange = 10.0
                val minSegmentAngle = 30.0
                val nextSegmentMaxDistance = newLocation.distanceTo(beforeBeforePrev)

                val isPotentialOutlier = nextSegmentMaxDistance < maxDistance
                val isSharpTurn = abs(totalAngleChange / 2) < maxAngleChange
                val hasSharpSegments = Math.abs(currentBearing) < minSegmentAngle &&
                        Math.abs(previousBearing) < minSegmentAngle
                val isExtremeAngleChange = Math.abs(totalAngleChange) < 10
                val hasOppositeDirections = (cumulativeBearing < 0 && segmentAngle > 0) ||
                        (cumulativeBearing > 0 && segmentAngle < 0)

                // All five tests must hold. Both removals use size − 2 because removing prev
                // shifts beforePrev into that slot, leaving newLocation last.
                if (isPotentialOutlier && isSharpTurn && hasSharpSegments && isExtremeAngleChange && hasOppositeDirections) {
                    trackPoints.removeAt(trackPoints.size - 2) // Remove prev
                    trackPoints.removeAt(trackPoints.size - 2) // Remove beforePrev

                    // Replace the segments beforeBeforePrev -> beforePrev -> prev -> newLocation
                    // with the direct segment beforeBeforePrev -> newLocation
                    calculatedDistance = calculatedDistance - segmentDistance - beforePrev.distanceTo(prev) -
                            beforeBeforePrev.distanceTo(beforePrev) + beforeBeforePrev.distanceTo(newLocation)
                }
            }

            // Ensure distance never goes negative
            if (calculatedDistance < 0) {
                calculatedDistance = 0.0
            }

            totalDistance = calculatedDistance
        }

        // low/high speed threshold check
        if (newLocation.hasSpeed()) {
            // speedFilter smooths the reported speed and may return NaN, which is skipped.
            // Listeners get onTrackingThresholdCrossed(false) on leaving low-speed mode and true
            // on entering it.
            val tempSpeed = speedFilter.update(newLocation.speed)
            if (!tempSpeed.isNaN()) {
                val speed = tempSpeed.toDouble()
                if (speed > HIGH_SPEED_THRESHOLD && lowSpeed) {
                    for (listener in listeners) {
                        listener.onTrackingThresholdCrossed(false)
                    }
                    lowSpeed = false
                } else if (speed < LOW_SPEED_THRESHOLD && !lowSpeed) {
                    for (listener in listeners) {
                        listener.onTrackingThresholdCrossed(true)
                    }
                    lowSpeed = true
                }
            }
        }

        // Heart rate is averaged only over fixes that became track points, and listeners receive
        // the live trackPoints list itself.
        updateHeartRate(newLocation)
        notifyLocationsUpdated()
    }

    /**
     * Wraps an angle difference into −180..180 degrees. Example: 170 − (−170) = 340 becomes −20.
     */
    private fun normalizeBearingDelta(delta: Double): Double {
        var d = delta
        while (d > 180.0) d -= 360.0
        while (d < -180.0) d += 360.0
        return d
    }

    /**
     * Bound to the main looper, so locationPoller and therefore updateStatistics always run on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * restore() replaces altitudeFilter with a new instance and reseeds it from the restored
     * track, while resetState only resets both filters.
     */
    private var altitudeFilter = SmoothingFilter(20)
    private var speedFilter = SmoothingFilter(10)

    // Tracking statistics
    private var moving: Boolean = false
    private var gpsSignalMissing: Boolean = false

    /**
     * Grown step by step in accumulateAltitude and overwritten by recalculateAscentDescent about
     * every two minutes of tracking.
     */
    private var totalAscent: Double = 0.0
    private var totalDescent: Double = 0.0
    /**
     * Length of the smoothed track, corrected whenever addTrackPoint removes points; onChanged
     * caps movedDistance against it.
     */
    private var totalDistance: Double = 0.0
    private var movedDistance: Double = 0.0
    private var minAltitude: Double = 0.0
    private var maxAltitude: Double = 0.0
    private var currentAltitude: Double = 0.0
    private var pendingAccumulator: Double? = null

    private var currentSpeed: Double = 0.0
    private var maxSpeed: Double = 0.0
    private var averageSpeed: Double = 0.0
    private var totalAverageSpeed: Double = 0.0
    private var acceleration: Double = 0.0

    private var minutesPerMeter: Double = 0.0
    private var averageMinutesPerMeter: Double = 0.0
    private var metersPerMinute: Double = 0.0
    private var averageMetersPerMinute: Double = 0.0
    private var climbRate: Double = 0.0
    private var bearing: Float = 0f

    /**
     * trackedMilliseconds sums gaps between accepted fixes, recordedMilliseconds sums wall-clock
     * ticks while not paused, movedMilliseconds sums only the gaps judged as moving, and
     * pausedMilliseconds sums ticks while paused.
     */
    private var trackedMilliseconds: Long = 0
    private var recordedMilliseconds: Long = 0
    private var movedMilliseconds: Long = 0
    private var pausedMilliseconds: Long = 0

    private var gpsAccuracy: Float = 0f
    /**
     * 0 to 4 from the accuracy bands in onChanged; higher is better.
     */
    private var gpsSignalStrength: Int = 0

    private var heartRateCount = 0
    private var averageHeartRate: Double = Double.NaN
    private var maxHeartRate: Double = Double.NaN

    /**
     * A new listener immediately receives the current data snapshot, the track and the speed mode,
     * so it needs no separate query.
     */
    fun addListener(listener: TrackingListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            // Send initial state
            listener.onDataUpdated(dataBundle)
            listener.onLocationsUpdated(trackPoints)
            listener.onTrackingThresholdCrossed(lowSpeed)
        }
    }

    fun removeListener(listener: TrackingListener) {
        listeners.remove(listener)
    }

    /**
     * Builds one snapshot and hands the same instance to every listener.
     */
    private fun notifyDataUpdated() {
        val bundle = dataBundle
        listeners.forEach { listener ->
            listener.onDataUpdated(bundle)
        }
    }

    private fun notifyLocationsUpdated() {
        listeners.forEach { listener ->
            listener.onLocationsUpdated(trackPoints)
        }
    }

    /**
     * Receives every fix from the observed LiveData. Nulls, fixes arriving while not STARTED, and
     * fixes older than the last track point are dropped; with an empty track the comparison is
     * against 0, so any non-negative time passes. The rest go through accuracy, warm-up,
     * zero-altitude and jump filters before the time and moving counters update and a track point
     * is possibly added.
     */
    override fun onChanged(location: Location?) {
        location ?: return
        if (state != TrackingState.STARTED ||
            location.time - (trackPoints.lastOrNull()?.time ?: 0L) < 0
        ) {
            return
        }

        // A fix with no accuracy or accuracy above 250 m skips everything else and resets the
        // altitude filter instead.
        if (location.hasAccuracy() && !(location.accuracy > 250)) {
            smoother?.appendLocation(
                location,
                trackPoints,
                altitudeFilter.average()
            )

            // Example: accuracy 20 m gives 3, 60 m gives 1 and 150 m gives 0.
            gpsSignalStrength = when {
                location.accuracy < 11 -> 4
                location.accuracy < 26 -> 3
                location.accuracy < 51 -> 2
                location.accuracy < 100 -> 1
                else -> 0
            }

            // During the first 4 s of recorded time, only fixes with strength 3 or 4, meaning
            // accuracy under 26 m, are accepted.
            if (gpsSignalStrength < 3 && recordedMilliseconds < 4000) {
                return
            }

            // An altitude of exactly 0.0 is treated as invalid and the whole fix is dropped.
            if (location.hasAltitude() && location.altitude == 0.0) {
                return
            }

            // The positive time gap is added to trackedMilliseconds before the jump test, so it is
            // counted even for a fix rejected there.
            lastLocation?.let {
                val distance = it.distanceTo(location)
                val timeDiff = location.time - it.time
                if (timeDiff > 0) {
                    trackedMilliseconds += timeDiff
                }
                // speed holds the gap converted through UnitConverter.duration().toSeconds, and
                // kmPerHour is distance divided by it, or 0 when it is not positive.
                val speed = UnitConverter.duration().toSeconds(timeDiff)
                val kmPerHour = if (speed > 0) {
                    distance / speed
                } else {
                    0.0
                }
                // A fix more than 100 m away and under 30 s later is dropped if its bearing is −1,
                // the rate is NaN, or the rate exceeds twice maxSpeed or five times averageSpeed.
                // Example: with maxSpeed 4 and averageSpeed 2, a rate of 15 exceeds both 8 and 10.
                // While both are still 0, any such jump with a positive rate is dropped.
                if (distance > 100 && timeDiff < 30000 && // ignore teleporting
                    (location.hasBearing() && location.bearing == -1f || kmPerHour.isNaN() || kmPerHour > maxSpeed*2 || kmPerHour > averageSpeed*5)
                ) {
                    return
                }

                // Vertical change counts double for moving detection: 3 m horizontal with a 2 m
                // climb gives 2 × 2 + 3 = 7.
                val weightedDistance = if (it.hasAltitude() && location.hasAltitude()) {
                    abs(it.altitude - location.altitude).toFloat() * 2 + distance
                } else {
                    distance
                }
                val newSpeed = if (speed > 0) {
                    weightedDistance / speed
                } else {
                    0.0
                }

                // A step counts as moving when the fix has a speed, the weighted rate exceeds 0.3,
                // and the previous fix is later than startTime. The moved totals are then clamped
                // to the tracked totals plus this step.
                if (location.hasSpeed() && newSpeed > 0.3 &&
                    it.time > startTime
                ) {
                    moving = true
                    movedMilliseconds += timeDiff
                    if (movedMilliseconds > trackedMilliseconds + timeDiff) {
                        movedMilliseconds = trackedMilliseconds + timeDiff
                    }
                    movedDistance += distance
                    if (movedDistance > totalDistance + distance) {
                        movedDistance = totalDistance + distance
                    }
                } else {
                    moving = false
                }
            }

            // Updated even when the fix does not become a track point, so the next gap is measured
            // from here.
            lastLocation = location

            bearing = location.bearing
            currentSpeed = if (location.hasSpeed()) location.speed.toDouble() else 0.0

            recentLocations.add(location)

            gpsAccuracy = location.accuracy

            // A track point is added for the first fix, or when the fix lies more than
            // config.threshold from the last track point.
            if (trackPoints.size == 0 ||
                location.distanceTo(trackPoints.lastOrNull() ?: location) > config.threshold
            ) {
                addTrackPoint(location)
                // This is the new fix with its filtered altitude, because addTrackPoint appends it
                // last and only ever removes earlier points.
                val lastLocation = trackPoints[trackPoints.size -1]

                if (!lastLocation.hasAccuracy() ||
                    lastLocation.accuracy < 0 ||
                    !lastLocation.hasAltitude()) {
                    return
                }

                if (lastLocation.accuracy <= 250) {
                    currentAltitude = lastLocation.altitude
                    // 0.0 means unset for minAltitude, so the first altitude becomes the minimum;
                    // maxAltitude starts at 0 and therefore stays 0 while every altitude is
                    // negative.
                    minAltitude = if (minAltitude != 0.0) {
                        min(minAltitude, currentAltitude)
                    } else {
                        currentAltitude
                    }

                    maxAltitude = max(maxAltitude, currentAltitude)
                }

                // Receives the filtered altitude of the track point, not the raw fix value.
                accumulateAltitude(currentAltitude)
            }

            // Sent for every fix that passed the accuracy and jump checks, even when no track
            // point was added.
            notifyDataUpdated()
        } else {
            altitudeFilter.reset()
        }

    }

    /**
     * Reads an optional heartrate double from the fix extras. The running mean is avg·(1 − 1/n) +
     * x/n; example: an average of 100 after one sample and a second sample of 110 with n = 2 give
     * 50 + 55 = 105.
     */
    private fun updateHeartRate(location: Location) {
        val extras = location.getExtras()
        var heartRate = Double.NaN
        if (extras != null) {
            heartRate = extras.getDouble(
                "heartrate",
                Double.NaN
            )
        }
        if (!heartRate.isNaN()) {
            heartRateCount++
            averageHeartRate = if (!averageHeartRate.isNaN()) {
                averageHeartRate * (1.0 - 1.0 / heartRateCount) + 1.0 / heartRateCount * heartRate
            } else {
                heartRate
            }
            maxHeartRate = if (!maxHeartRate.isNaN()) {
                max(heartRate, maxHeartRate)
            } else {
                heartRate
            }
        }
    }

    /**
     * Runs once per second from locationPoller. While paused it only counts paused time; otherwise
     * it counts recorded time, trims recentLocations to 15 s, derives acceleration, climb rate,
     * pace, averages and maxSpeed, triggers the two-minute ascent recalculation and checks the GPS
     * signal.
     */
    private fun updateStatistics() {
        val now = System.currentTimeMillis()

        val delta = now - lastTickTime
        lastTickTime = now

        if (state == TrackingState.PAUSED) {
            pausedMilliseconds += delta
            notifyDataUpdated() // update paused since ms
        } else {
            recordedMilliseconds += delta

            // drop locations older than 15 seconds from the front of the list
            var oldTime = 0L
            // A fix is kept while its own timestamp is within 15 s of the current wall-clock time;
            // the loop stops at the first recent one because the list is in arrival order.
            while (recentLocations.size > 0) {
                oldTime = recentLocations[0].time
                if (oldTime > now - 15000.0) {
                    break
                }
                recentLocations.removeAt(0)
            }

            var metersPerSecond = 0.0

            var lastTime = 0L
            var lastSpeed = 0.0
            var lastAltitude = 0.0
            var oldAlt = 0.0
            var distanceLast15s = 0.0
            var distanceLast2s = 0.0

            // Walking backwards from the newest fix, metersPerSecond ends as the speed of the
            // oldest fix within 2 s of the newest, oldAlt and oldTime as those of the oldest fix
            // within 15 s, and the distances sum the legs that start inside each window.
            if (recentLocations.size >= 2) {
                recentLocations[recentLocations.size - 1].let { location ->
                    lastTime = location.time
                    lastAltitude = location.altitude
                    lastSpeed = if (location.hasSpeed()) location.speed.toDouble() else 0.0
                }

                for (i in recentLocations.size - 2 downTo 0) {
                    recentLocations[i].let { l ->
                        if (l.time.toDouble() >= lastTime - 2000) {
                            metersPerSecond = if (l.hasSpeed()) l.speed.toDouble() else 0.0
                            distanceLast2s += l.distanceTo(recentLocations[i + 1]).toDouble()
                        }
                        if (l.time.toDouble() >= lastTime - 15000) {
                            oldAlt = l.altitude.toDouble()
                            distanceLast15s +=
                                l.distanceTo(recentLocations[i + 1]).toDouble()
                            oldTime = l.time
                        }
                    }
                }
            } else {
                oldTime = 0L
            }
            var newAcceleration = 0.0

            if (distanceLast2s != 0.0 && lastSpeed != metersPerSecond) {
                // Uses a = (v² − u²) / (2s). Example: 5 m/s now and 3 m/s earlier over 8 m gives
                // (25 − 9) / 16 = 1; from a previous 0 it smooths to 0.6.
                newAcceleration = (lastSpeed.pow(2.0) - metersPerSecond.pow(2.0)) / (2 * distanceLast2s)

                if (abs(newAcceleration) > 0.01) {
                    val accelerationSmoothingFactor = 0.6
                    acceleration = accelerationSmoothingFactor * newAcceleration + (1.0 - accelerationSmoothingFactor) * acceleration
                }
            } else {
                acceleration = 0.0
            }

            var currentClimbRate = 0.0
            val dAltitude = lastAltitude - oldAlt
            val timeTraveled = (lastTime - oldTime)

            // Needs more than 0.25 m of change, otherwise climbRate drops to 0. Example: 3 m over
            // a timeTraveled of 12000 gives 3 / 200 = 0.015, of which 10% is blended with 90% of
            // the previous climbRate.
            if (abs(dAltitude) > 0.25 && timeTraveled > 1) {
                val dAltitudeInMinutes = dAltitude / (timeTraveled / 60.0)
                val climbRateSmoothingFactor = 0.1
                currentClimbRate = climbRateSmoothingFactor * dAltitudeInMinutes + (1.0 - climbRateSmoothingFactor) * climbRate
            }

            climbRate = currentClimbRate

            // When the latest fix reports speed 0, the instantaneous values are cleared. Otherwise
            // the pace over the 15 s window is blended 10% new to 90% old, and metersPerMinute is
            // its reciprocal.
            if (currentSpeed > 0) {
                if (movedMilliseconds > 0) {
                    val tmpAverageSpeed = movedDistance / (movedMilliseconds / 1000.0)
                    averageSpeed =
                        if (tmpAverageSpeed < 0 || tmpAverageSpeed > 1000.0) 0.0 else tmpAverageSpeed
                }

                if (distanceLast15s > 0.0) {
                    minutesPerMeter =
                        (lastTime - oldTime) / 60.0 / distanceLast15s * 0.1 + 0.9 * minutesPerMeter
                    metersPerMinute = 1.0 / minutesPerMeter
                }
            } else {
                currentSpeed = 0.0
                minutesPerMeter = 0.0
                metersPerMinute = 0.0
                acceleration = 0.0
                climbRate = 0.0
            }

            if (trackedMilliseconds > 0) {
                if (totalDistance > 0.0) {
                    totalAverageSpeed = totalDistance / (trackedMilliseconds / 1000.0)
                    averageMinutesPerMeter = (trackedMilliseconds / 60000.0 / totalDistance)
                    averageMetersPerMinute = 1.0 / averageMinutesPerMeter
                }
            }

            // maxSpeed starts updating only after 10 s of tracked time and 50 m of distance, which
            // keeps speeds from the first few fixes out of it.
            if (trackedMilliseconds > 10000 && totalDistance > 50) {
                maxSpeed = max(maxSpeed, currentSpeed)
            }

            // lastAscentRecalcTime starts at 0, so the first tick with tracked time recalculates;
            // ticks inside the next two minutes clear the flag, and the first tick after that
            // recalculates again.
            if (trackedMilliseconds > 0 &&
                lastAscentRecalcTime < now - (60 * 2 * 1000)
            ) {
                if (!ascentRecalculated) {
                    recalculateAscentDescent()
                    ascentRecalculated = true
                    lastAscentRecalcTime = now
                }
            } else {
                ascentRecalculated = false
            }

            notifyDataUpdated()
            checkGpsSignal()
        }
    }

    /**
     * Reports the signal as missing when the GPS provider is off, or when a fix newer than
     * startTime exists but is more than a minute old; with no fix since start it is not missing.
     * It does nothing while location services are off entirely, and listeners hear only changes.
     */
    private fun checkGpsSignal() {
        if (state != TrackingState.STARTED) {
            return
        }

        if (!LocationProvider.isLocationEnabled(context)) {
            return
        }

        val gpsEnabled = locationManager != null && locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)

        var newMissing: Boolean
        if (gpsEnabled) {
            val lastLocationTime = lastLocation?.time ?: startTime
            newMissing = lastLocationTime > startTime &&
                System.currentTimeMillis() - lastLocationTime > TimeUnit.MINUTES.toMillis(1)
        } else {
            newMissing = true
        }

        if (newMissing != gpsSignalMissing) {
            gpsSignalMissing = newMissing
            for (listener in listeners) {
                listener.onGPSSignalStateChanged(
                    gpsSignalMissing, gpsEnabled
                )
            }
        }
    }

    /**
     * Each call builds a fresh snapshot through dataBundle.
     */
    fun getBundle(): DataCollectorBundle {
        return dataBundle
    }

    fun getState(): TrackingState {
        return state
    }

    /**
     * Switches to the MEDIUM source while the poller keeps running, so updateStatistics
     * accumulates paused time and onChanged ignores fixes because the state is not STARTED.
     */
    fun pause() {
        if (state == TrackingState.STARTED) {
            updateState(TrackingState.PAUSED)

            moving = false
            pausedAt = System.currentTimeMillis()

            updateLocationPriority(Priority2.MEDIUM)

            notifyDataUpdated()
        }
    }

    /**
     * Rebuilds a session from a saved bundle and track: it stops (listeners see STOPPED), clears
     * everything, reloads the points and fields, reseeds altitudeFilter, then starts or starts and
     * pauses as requested. start() still needs location permission; without it the state stays
     * STOPPED and pause() does nothing.
     */
    fun restore(
        bundle: DataCollectorBundle,
        locations: List<Location>,
        state: TrackingState
    ) {
        stop()
        resetState()
        trackPoints.addAll(locations)

        totalAscent = bundle.getTotalAscent()
        totalDescent = bundle.getTotalDescent()
        totalDistance = bundle.getTotalDistance()
        movedDistance = bundle.getMovedDistance()
        minAltitude = bundle.getMinAltitude()
        maxAltitude = bundle.getMaxAltitude()
        currentAltitude = bundle.getCurrentAltitude()
        currentSpeed = bundle.getCurrentSpeed()
        maxSpeed = bundle.getMaxSpeed()
        averageSpeed = bundle.getAverageSpeed()
        totalAverageSpeed = bundle.getTotalAverageSpeed()
        acceleration = bundle.getAcceleration()
        minutesPerMeter = bundle.getMinutesPerMeter()
        averageMinutesPerMeter = bundle.getAverageMinutesPerMeter()
        metersPerMinute = bundle.getMetersPerMinute()
        averageMetersPerMinute = bundle.getAverageMetersPerMinute()
        climbRate = bundle.getClimbRate()
        bearing = bundle.getBearing()

        trackedMilliseconds = bundle.getTrackedMilliseconds()
        recordedMilliseconds = bundle.getRecordedMilliseconds()
        movedMilliseconds = bundle.getMovedMilliseconds()
        pausedMilliseconds = bundle.getPausedMilliseconds()

        gpsAccuracy = bundle.getGpsAccuracy()
        gpsSignalStrength = bundle.getGpsSignalStrength()

        averageHeartRate = bundle.getAverageHeartRate()
        maxHeartRate = bundle.getMaxHeartRate()

        altitudeFilter = SmoothingFilter(20)
        // Feeds altitudes from the oldest point onward and stops as soon as the filter reports
        // ready, so later points are not fed in.
        for (location in CollectionUtils2.asList(locations)) {
            altitudeFilter.update(
                location.altitude.toFloat()
            )
            if (altitudeFilter.isReady()) {
                break
            }
        }

        when (state) {
            TrackingState.STARTED -> start()
            TrackingState.PAUSED -> {
                start()
                pause()
            }
            else -> {}
        }
    }

    fun isTracking(): Boolean {
        return (state == TrackingState.STARTED || state == TrackingState.PAUSED)
    }

    /**
     * A no-op when already STARTED, and it returns silently, with no state change, when neither
     * fine nor coarse location permission is granted. Otherwise it subscribes at HIGH priority,
     * stamps the tick and start times, replaces any earlier poller, posts the new one immediately
     * and moves to STARTED, which also resumes from PAUSED.
     */
    fun start() {
        if (state == TrackingState.STARTED) {
            return
        }

        // tracking needs at least one of the location permissions
        val needsPermission = PermissionCompat.checkPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED &&
            PermissionCompat.checkPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        if (needsPermission) {
            return
        }

        if (smoother == null && config.enabled) {
            smoother = TrackRecorder(context)
        }

        updateLocationPriority(Priority2.HIGH)

        lastTickTime = System.currentTimeMillis()
        startTime = System.currentTimeMillis()

        // Removing the old runnable first keeps two pollers from both ticking once per second.
        if (locationPoller != null) {
            mainHandler.removeCallbacks(locationPoller!!)
        }

        locationPoller = object : Runnable {
            override fun run() {
                updateStatistics()
                // Reschedules itself; only removeCallbacks in start() or stop() ends the loop.
                mainHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(1))
            }
        }

        mainHandler.post(locationPoller!!)

        updateState(TrackingState.STARTED)
        notifyDataUpdated()
    }

    /**
     * Detaches from every location source without changing state, exactly as stopLocationUpdates
     * does.
     */
    fun releaseLocationUpdates() {
        updateLocationPriority(Priority2.NONE)
    }

    fun stopLocationUpdates() {
        updateLocationPriority(Priority2.NONE)
    }

    /**
     * With config.locationLiveData set, only that source is used: HIGH observes it, and MEDIUM or
     * NONE detach, so no fixes arrive while paused. Otherwise HIGH and MEDIUM each attach to their
     * singleton and detach from the other, and NONE detaches from both. observeForever has no
     * lifecycle owner, so the observer stays attached until removed here.
     */
    fun updateLocationPriority(priority: Priority2) {
        val currentLocationLiveData = config.locationLiveData
        if (currentLocationLiveData != null) {
            when (priority) {
                Priority2.HIGH -> currentLocationLiveData.observeForever(this)
                else -> currentLocationLiveData.removeObserver(this)
            }
            return
        }

        when (priority) {
            Priority2.HIGH -> {
                MediumPriorityLocationLiveData.getInstance(context)
                    .removeObserver(this)
                HighPriorityLocationLiveData.getInstance(context)
                    .observeForever(this)
            }
            Priority2.MEDIUM -> {
                MediumPriorityLocationLiveData.getInstance(context)
                    .observeForever(this)
                HighPriorityLocationLiveData.getInstance(context)
                    .removeObserver(this)
            }
            Priority2.NONE -> {
                MediumPriorityLocationLiveData.getInstance(context)
                    .removeObserver(this)
                HighPriorityLocationLiveData.getInstance(context)
                    .removeObserver(this)
            }
        }
    }

    /**
     * Order matters: listeners receive STOPPED and the final data and track before resetState
     * clears them.
     */
    fun stop() {
        if (state != TrackingState.STOPPED) {
            updateState(TrackingState.STOPPED)
            updateLocationPriority(Priority2.NONE)

            if (locationPoller != null) {
                mainHandler.removeCallbacks(locationPoller!!)
            }

            notifyDataUpdated()
            notifyLocationsUpdated()
            resetState()
        }
    }

    /**
     * Recomputes ascent and descent over the whole track with a 30 m band: after an ascent,
     * descent is recognised only once the running change falls to −30, and after a descent, ascent
     * needs +30; reaching maxAltitude or minAltitude closes a run at once. Example after an
     * ascent: −10, −10 and −15 sum to −35, adding 35 to descent. Resetting ascentReferenceAltitude
     * makes accumulateAltitude start again from the next altitude.
     */
    private fun recalculateAscentDescent() {
        if (trackPoints.size < 2) {
            return
        }

        var totalAscent = 0.0
        var totalDescent = 0.0
        var currentElevationS = 0.0
        var ascentTolerance = 0.0
        var descentTolerance = 0.0

        for (i in 1 until trackPoints.size) {
            trackPoints[i].apply {
                if (hasAltitude() && trackPoints[i - 1].hasAltitude()) {
                    val altitudeCurrent = altitude
                    val altitudePrev = trackPoints[i - 1].altitude

                    currentElevationS += altitudeCurrent - altitudePrev

                    // smoothed elevation change beyond noise tolerance or new max/min value
                    if (currentElevationS >= ascentTolerance || altitudeCurrent == maxAltitude) {
                        totalAscent += currentElevationS
                        currentElevationS = 0.0
                        ascentTolerance = 0.0
                        descentTolerance = -30.0
                    } else if (currentElevationS <= descentTolerance || altitudeCurrent == minAltitude) {
                        totalDescent += abs(currentElevationS)
                        currentElevationS = 0.0
                        ascentTolerance = 30.0
                        descentTolerance = 0.0
                    }
                }
            }
        }

        // Apply final smoothed value
        if (currentElevationS > 0) totalAscent += currentElevationS else totalDescent += abs(
            if (currentElevationS > 0) -currentElevationS else currentElevationS
        )

        this.totalAscent = totalAscent
        this.totalDescent = totalDescent
        ascentReferenceAltitude = Double.NaN

        notifyDataUpdated()
    }

    companion object {
        /**
         * Computed once when the class loads; addTrackPoint compares the smoothed speed against
         * these two values.
         */
        val LOW_SPEED_THRESHOLD = UnitConverter.speed().convert(7.0)
        val HIGH_SPEED_THRESHOLD = UnitConverter.speed().convert(14.0)
    }

    /**
     * Adds only changes beyond ±1 m from a reference that moves only when a change is counted, so
     * a slow drift still counts once it exceeds 1 m. Example: reference 100, then 100.6 is ignored
     * and 101.2 adds 1.2 to ascent and becomes the reference.
     */
    private fun accumulateAltitude(newAltitude: Double) {
        val reference = ascentReferenceAltitude

        if (!reference.isNaN()) {
            // we already have a reference GPS point
            val alt = newAltitude - reference

            if (alt > 1.0) {
                totalAscent += alt
                ascentReferenceAltitude = newAltitude
            } else if (alt < -1.0) {
                totalDescent += -alt
                ascentReferenceAltitude = newAltitude
            }
        } else {
            // starting elevation, set reference GPS point
            ascentReferenceAltitude = newAltitude
        }

    }

    /**
     * Builds a new DataCollectorBundle on every read; pausedSinceMilliseconds is computed at read
     * time, and latitude and longitude come from the last track point, or 0.0 when the track is
     * empty.
     */
    val dataBundle: DataCollectorBundle
        get() {
            val bundle = DataCollectorBundle()
            bundle.totalAscent = totalAscent
            bundle.totalDescent = totalDescent
            bundle.totalDistance = totalDistance
            bundle.movedDistance = movedDistance

            bundle.minAltitude = minAltitude
            bundle.maxAltitude = maxAltitude
            bundle.currentAltitude = currentAltitude

            bundle.currentSpeed = currentSpeed
            bundle.maxSpeed = maxSpeed
            bundle.averageSpeed = averageSpeed
            bundle.totalAverageSpeed = totalAverageSpeed
            bundle.acceleration = acceleration

            bundle.minutesPerMeter = minutesPerMeter
            bundle.averageMinutesPerMeter = averageMinutesPerMeter
            bundle.metersPerMinute = metersPerMinute
            bundle.averageMetersPerMinute = averageMetersPerMinute
            bundle.climbRate = climbRate
            bundle.bearing = bearing

            bundle.trackedMilliseconds = trackedMilliseconds
            bundle.recordedMilliseconds = recordedMilliseconds
            bundle.movedMilliseconds = movedMilliseconds
            bundle.pausedMilliseconds = pausedMilliseconds

            bundle.pausedSinceMilliseconds = if (state == TrackingState.PAUSED) {
                System.currentTimeMillis() - pausedAt
            } else {
                0L
            }

            bundle.gpsAccuracy = gpsAccuracy
            bundle.gpsSignalStrength = gpsSignalStrength

            bundle.averageHeartRate = averageHeartRate
            bundle.maxHeartRate = maxHeartRate

            bundle.latitude =
                if (trackPoints.size > 0) trackPoints[trackPoints.size - 1].latitude else 0.0
            bundle.longitude =
                if (trackPoints.size > 0) trackPoints[trackPoints.size - 1].longitude else 0.0

            bundle.isLowSpeed = lowSpeed

            bundle.isMoving = moving

            return bundle
        }

    /**
     * LiveData and mainHandler deliver onChanged and updateStatistics on the main thread, so
     * callbacks from them arrive there; callbacks from start, stop, pause, restore and addListener
     * run on the caller's thread.
     */
    interface TrackingListener {
        fun onStateChanged(previous: TrackingState, current: TrackingState)
        fun onDataUpdated(data: DataCollectorBundle)
        fun onLocationsUpdated(locations: List<Location>)
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
        fun onGPSSignalStateChanged(
            gpsSignalMissing: Boolean,
            gpsEnabled: Boolean
        )
    }

}
