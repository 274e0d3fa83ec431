/*
 * Connects the track recorder service to remote requests. Building a payload starts and binds the
 * service on demand. Service callbacks then fill in the recording state, the data bundle and the
 * location list, and later payloads are built from those. Commands always run on the main looper.
 * A command that arrives before binding is stored and replayed in onServiceConnected. That replay
 * needs appContext, which only bindService sets, so a stored command runs only after buildPayload
 * has started the binding. Track point requests return the recorded locations that are newer than
 * a given timestamp.
 */
package app.navigation4

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import tracking.LocationTracker
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.VelriNix
import com.zendelix.navigation.VelriNixManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.trackrecorder.TrackRecorder
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import com.zendelix.wearcommunication.requests.TrackSyncRequest
import app.extensions.observeForeverOnce
import app.livedata.UserDataSource
import positioning.LocationProvider
import org.json.JSONException
import org.json.JSONObject
import permission.PermissionHelper

class TrackRecorderHandler : BaseModel("track_recorder"),
    VelriNixManager.Listener, LocationTracker.TrackingListener {

    /**
     * Set in onServiceConnected and cleared on disconnect; while it is null, dispatchCommand
     * stores the command instead of running it.
     */
    private var service: TrackRecorderService? = null

    /**
     * Replaced on each refreshLiveData; the observer is moved from the old instance to the new
     * one.
     */
    private var trackLiveData: LiveData<TrackRecorder.RecordingSnapshot>? = null
    private var recordingState: LocationTracker.TrackingState? = null

    private var currentTrack: Track? = null

    private var collectorBundle: DataCollectorBundle? = null

    private var appContext: Context? = null
    /**
     * Holds only the most recent command that arrived while unbound; a newer one overwrites it.
     */
    var pendingRequest: DataPackage? = null
        private set
    var pendingResponder: RequestHandler? = null
        private set
    private var mainHandler: Handler? = null

    /**
     * The latest list from onLocationsUpdated; both the payload and sendTrackPoints read it.
     */
    private var locations: List<Location>? = null

    override fun buildPayload(context: Context): ByteArray? {
        // Binding is asynchronous, so this payload still reports idle values because the bundle
        // and state are not yet set.
        if (service == null) {
            bindService(context)
        }

        try {
            return JSONObject().apply {
                put("modelId", modelId)

                val duration: Long?
                val bundle = collectorBundle
                val recordingState = this@TrackRecorderHandler.recordingState
                // Both must have arrived through the listener callbacks; otherwise the idle
                // defaults below are sent.
                if (bundle != null && recordingState != null) {
                    duration = bundle.trackedMilliseconds
                    put("duration", duration)

                    // For an active or paused recording the data is short-lived: it is valid for
                    // 20 s (90 s in ambient mode) and the next update is due after 5 s; all times
                    // are in milliseconds.
                    if (recordingState === LocationTracker.TrackingState.STARTED || recordingState === LocationTracker.TrackingState.PAUSED) {
                        put("recording", recordingState === LocationTracker.TrackingState.STARTED)
                        put("paused", recordingState === LocationTracker.TrackingState.PAUSED)
                        put("valid", 20 * 1000)
                        put("valid_ambient", 90 * 1000)
                        put("update_after", 5 * 1000)
                        val totalDistance = bundle.totalDistance
                        put("length", totalDistance)
                        val totalAscent: Double = bundle.totalAscent
                        // NaN is replaced by 0 because JSONObject.put throws JSONException for NaN
                        // doubles.
                        if (totalAscent.isNaN() == false) put("height_gain", totalAscent)
                        else put("height_gain", 0)

                        val totalDescent: Double = bundle.totalDescent
                        if (totalDescent.isNaN() == false) put("height_loss", totalDescent)
                        else put("height_loss", 0)

                        val values = locations
                        if (values != null) {
                            put("track_point_count", values.size)
                            // The start and end times come from the first and last entries of the
                            // list as delivered.
                            if (values.size > 0) {
                                put("track_start_time", values.get(0).time)
                                put("track_end_time", values.get(values.size - 1).time)
                            }
                        }

                    } else {
                        // For any other state the values stay valid for 10 minutes and the next
                        // update is due after 5 minutes.
                        put("recording", false)
                        put("paused", false)
                        put("valid", 10 * 60 * 1000)
                        put("valid_ambient", 10 * 60 * 1000)
                        put("update_after", 5 * 60 * 1000)
                    }
                } else {
                    // These are the same idle values, used when no bundle or no state has been
                    // received yet.
                    put("recording", false)
                    put("paused", false)
                    put("valid", 10 * 60 * 1000)
                    put("valid_ambient", 10 * 60 * 1000)
                    put("update_after", 5 * 60 * 1000)
                }
            }.toString().toByteArray()
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Registers for state and VelriNix callbacks as soon as the service reference is
            // available.
            this@TrackRecorderHandler.service = (service as TrackRecorderService.LocalBinder).getService()
            this@TrackRecorderHandler.service?.registerStateListener(this@TrackRecorderHandler)
            this@TrackRecorderHandler.service?.registerVelriNixListener(this@TrackRecorderHandler)

            // Run a command that arrived before the service was bound
            if (pendingRequest != null && appContext != null) {
                // dispatchCommand sets pendingResponder together with pendingRequest, so it is
                // non-null here; handleCommand posts the command again, and with the service now
                // bound it runs.
                handleCommand(pendingRequest!!, appContext!!, pendingResponder!!)
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // The listeners are removed before the reference is dropped, while the service is
            // still reachable.
            this@TrackRecorderHandler.service?.unregisterStateListener(this@TrackRecorderHandler)
            this@TrackRecorderHandler.service?.unregisterVelriNixListener(this@TrackRecorderHandler)
            this@TrackRecorderHandler.service = null
        }
    }

    private fun bindService(context: Context) {
        mainHandler = Handler(Looper.getMainLooper())

        appContext = context

        val intent = Intent(appContext, TrackRecorderService::class.java)
        appContext?.run {
            // The service is started as well as bound, so it keeps running independently of this
            // binding.
            startService(intent)
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun scheduleRefresh() {
        val refresh = {
            refreshLiveData()
        }

        // Posted to the main looper because LiveData.observeForever must be called on the main
        // thread.
        Handler(Looper.getMainLooper()).post(refresh)
    }

    /**
     * Keeps only the track from each snapshot.
     */
    private val observer = Observer<TrackRecorder.RecordingSnapshot> { snapshot: TrackRecorder.RecordingSnapshot ->
        currentTrack = snapshot.track
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        collectorBundle = data
    }

    override fun onStateChanged(previous: LocationTracker.TrackingState, current: LocationTracker.TrackingState) {
        recordingState = current

        // Only the STOPPED to STARTED transition re-subscribes; resuming from PAUSED keeps the
        // existing LiveData.
        if (previous === LocationTracker.TrackingState.STOPPED && current === LocationTracker.TrackingState.STARTED) {
            scheduleRefresh()
        }

        notifyChanged()
    }

    override fun onVelriNixUpdated(velriNix: VelriNix) {
    }

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        notifyChanged()
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        this.locations = locations
    }

    private fun refreshLiveData() {
        // The observer is detached first so it stays attached to at most one LiveData.
        trackLiveData?.removeObserver(observer)

        // Cleared so that a stale track is not kept if the service is null and no new LiveData is
        // obtained.
        currentTrack = null

        trackLiveData = service?.observeTrack()

        trackLiveData?.observeForever(observer)
    }

    fun handleCommand(requestPackage: DataPackage, context: Context, requestHandler: RequestHandler) {
        // Always posted, even when the caller is already on the main thread, so commands run in
        // arrival order on one thread.
        Handler(Looper.getMainLooper()).post {
            dispatchCommand(requestPackage, context, requestHandler)
        }
    }

    private fun dispatchCommand(request: DataPackage, context: Context, responder: RequestHandler) {
        // The local copy lets the non-null check hold inside the user callback below.
        val service = service
        if (service == null) {
            pendingRequest = request
            pendingResponder = responder
            return
        }
        pendingRequest = null

        // A payload other than start, pause or stop gets no response.
        when (StringPayload(request.payload).string) {
            "start" -> {
                // Load the current user; without one a login is required
                UserDataSource.FACTORY.getInstance(context.applicationContext as Application).start()
                // Starts the data source, waits for a single emitted user, then stops it; a null
                // user produces LOGIN_REQUIRED.
                UserDataSource.FACTORY.getInstance(context.applicationContext as Application).observeForeverOnce { user: User? ->
                    UserDataSource.FACTORY.getInstance(context.applicationContext as Application).stop()

                    user?.let {
                        // Recording starts only if the location permission is granted and location
                        // is enabled; otherwise the reply is ERROR.
                        if (PermissionHelper.hasLocationPermission(context) && LocationProvider.isLocationEnabled(
                                context
                            )
                        ) {
                            // Location permission granted and location enabled
                            service.startVelriNix()
                            responder.sendResponse(request, StringPayload("OK"))
                        } else {
                            // Location permission missing or location disabled
                            responder.sendResponse(request, StringPayload("ERROR"))
                        }
                    }
                        ?: run {
                            // Log in required
                            responder.sendResponse(request, StringPayload("LOGIN_REQUIRED"))
                        }
                }
            }

            "pause" -> {
                service.pause()
                responder.sendResponse(request, StringPayload("OK"))
            }

            "stop" -> {
                service.stop()
                responder.sendResponse(request, StringPayload("OK"))
            }
        }
    }

    fun sendTrackPoints(requestPackage: DataPackage, requestHandler: RequestHandler) {
        // The payload must be a decimal millisecond timestamp; anything else throws
        // NumberFormatException.
        val timeMillis = StringPayload(requestPackage.payload).string.toLong()

        if (currentTrack == null) {
            // This only re-subscribes to the track; the response below is built from locations,
            // not currentTrack.
            scheduleRefresh()
        }

        // Until any locations have arrived, no response is sent at all.
        val values = locations ?: return

        var points: MutableList<TrackSyncRequest.TrackSyncPointPayload> = mutableListOf()
        values.forEach { p: Location ->
            if (p.time > timeMillis) {
                TrackSyncRequest.TrackSyncPointPayload(p.time).run {
                    lat = p.latitude
                    lon = p.longitude
                    timestamp = p.time
                    points.add(this)
                }
            }
        }

        requestHandler.sendResponse(requestPackage, TrackSyncRequest.TrackSyncPayload(points))
    }
}
