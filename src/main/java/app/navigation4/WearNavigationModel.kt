/*
 * Feeds navigation data to a watch as a JSON payload. buildPayload starts and binds
 * TrackRecorderService while none is connected, and the model then registers itself for tracking
 * and VelriNix callbacks and stores what they deliver. VelriNix updates also rebuild the dashboard
 * state through refreshWearState. buildPayload reads all these fields to choose between an idle
 * and a navigating payload, and respondToRouteSync answers a watch request with the current route.
 */
package app.navigation4

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.VelriNix
import com.zendelix.navigation.VelriNixManager
import com.zendelix.navigation.WearNavigationState
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.R
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.requests.RouteSyncRequest
import org.json.JSONException
import org.json.JSONObject
import tracking.LocationTracker

class WearNavigationModel : BaseModel("navigation"), LocationTracker.TrackingListener, VelriNixManager.Listener {

    private var handler: Handler? = null
    private var appContext: Context? = null
    private var trackerService: TrackRecorderService? = null

    private var dataBundle: DataCollectorBundle? = null
    var state: LocationTracker.TrackingState? = null

    /**
     * Incremented on every route change, set or cleared; it is sent as routeChangedCounter and in
     * route sync responses.
     */
    private var routeChangeCount: Int = 0
    private var routeCollection: GeoJsonFeatureCollection? = null
    private var routeLocations: List<ApiLocation>? = null
    private var velriNix: VelriNix? = null
    /**
     * Latest dashboard state; only refreshWearState replaces it, and buildPayload reads it.
     */
    private var wearState: WearNavigationState? = null

    override fun onLocationsUpdated(locations: List<Location>) {

    }

    override fun onStateChanged(previous: LocationTracker.TrackingState, current: LocationTracker.TrackingState) {
        state = current
        notifyChanged()
    }

    /**
     * A route that is not a feature collection, null included, clears the route, its coordinates
     * and the last VelriNix, so buildPayload falls back to the idle payload.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {

        if (newRoute is GeoJsonFeatureCollection) {
            ++routeChangeCount
            routeCollection = newRoute
            routeLocations = newRoute.joinedCoordinates()
        } else {
            routeCollection = null
            routeLocations = null
            velriNix = null
            ++routeChangeCount
        }

        notifyChanged()
    }

    override fun onVelriNixUpdated(velriNix: VelriNix) {
        this.velriNix = velriNix
        // Only VelriNix updates rebuild the dashboard state; route and data callbacks just store
        // values.
        refreshWearState()
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        dataBundle = data
    }

    private fun startTracking(context: Context) {

        handler = Handler(Looper.getMainLooper())

        // The application context is kept because refreshWearState builds WearNavigationState from
        // it later.
        appContext = context.applicationContext

        val intent = Intent(context, TrackRecorderService::class.java)
        context.startService(intent)

        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun refreshWearState() {
        // Nothing is built before the first data bundle arrives.
        val bundle = dataBundle ?: return
        val currentState = wearState
        val currentNavigationState = currentState?.dashboardTexts
        val course = velriNix
        val locations = routeLocations
        val route = routeCollection
        val ctx = appContext

        // A state is alive with a non-zero id and a positive showUntil, and still showing while
        // the current time is before showUntil. With showUntil at now plus 3000, the old texts
        // stay for those 3000 ms.
        val lastUpdateAlive = currentState != null && currentState.id != 0 && (currentNavigationState?.showUntil ?: -1L) > 0
        val stillShowingNavigationState = currentState != null && System.currentTimeMillis() < (currentNavigationState?.showUntil ?: -1L)

        // Keep the current dashboard texts until their display time has run out
        if (lastUpdateAlive && stillShowingNavigationState) {
            return
        }

        // A new state needs the context, a tracking state, a VelriNix, route coordinates and a
        // route; if any is missing, the previous state stays.
        if (ctx != null && state != null && course != null && locations != null && route != null) {
            wearState = WearNavigationState(ctx, course)
            // Listeners are notified only when the new state's id differs, so rebuilds that keep
            // the same id stay silent.
            if (currentState == null || wearState!!.id != currentState.id) {
                notifyChanged()
            }
        }

    }

    /**
     * The state is read on connect, so a recording already running is known before the next
     * onStateChanged.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName) {
            trackerService?.unregisterStateListener(this@WearNavigationModel)
            trackerService?.unregisterVelriNixListener(this@WearNavigationModel)
            trackerService = null
        }

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            trackerService = (service as TrackRecorderService.LocalBinder).getService()
            trackerService?.registerStateListener(this@WearNavigationModel)
            trackerService?.registerVelriNixListener(this@WearNavigationModel)
            state = trackerService?.state
        }
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // No operation
    }

    override fun buildPayload(context: Context): ByteArray? {
        // trackerService stays null until the connection callback runs, so the first payload
        // request made while none is connected starts the service.
        if (trackerService == null) {
            startTracking(context)
        }

        try {
            val json = JSONObject()
            json.put("modelId", modelId)

            val bundle = dataBundle
            val trackingState = state
            val course = velriNix
            val locations = routeLocations
            val route = routeCollection
            val navigationState = wearState

            // Missing data, route or tracking state gives the idle payload, whose validity and
            // update delays are longer than while navigating.
            if (bundle == null || locations == null || route == null || trackingState == null) {
                json.put("navigating", false)
                json.put("valid", 600000)
                json.put("valid_ambient", 600000)
                json.put("update_after", 300000)
            }
            else if(trackingState == LocationTracker.TrackingState.STARTED || trackingState == LocationTracker.TrackingState.PAUSED) {
                json.put("valid", 20000)
                json.put("valid_ambient", 90000)
                json.put("update_after", 5000)
                json.put("navigating", true)

                // course is not checked by this branch and may be null; each field then falls back
                // to -1, false or 0.
                json.put("remainingDistance", course?.remainingDistance ?: -1)
                json.put("routeDistance", course?.routeDistance ?: -1)
                json.put("coveredDistance", course?.coveredDistance ?: -1)
                json.put("finishReached", course?.finishReached ?: false)
                json.put("remainingTime", course?.remainingTimeMillis ?: -1L)
                json.put("distanceToRoute", course?.locationMatch?.distanceToRoute ?: 0)
                json.put("routeChangedCounter", routeChangeCount)

                var dashboardTexts: WearNavigationState.DashboardTexts? = null
                // A dashboard state is used only while a VelriNix is present; otherwise navistate
                // is 0 and the placeholder texts below are sent.
                if (navigationState != null && course != null) {
                    json.put("navistate", navigationState.id)
                    dashboardTexts = navigationState.dashboardTexts
                } else {
                    json.put("navistate", 0)
                }

                if (dashboardTexts != null && course != null) {
                    // update receives the next crossing for the watch channel and the current
                    // distances before the texts are read out.
                    dashboardTexts.update(course.nextCrossing(OutputChannel.WATCH), course.remainingDistance, course.locationMatch.distanceToRoute)
                    json.put("dashboardUpperText", dashboardTexts.upperText ?: "")
                    json.put("dashboardLowerText", dashboardTexts.lowerText ?: "")
                    json.put("dashboardImage", dashboardTexts.image ?: "")
                    json.put("dashboardColor", dashboardTexts.color)
                } else {
                    json.put("dashboardUpperText", "")
                    // Until dashboard texts exist, the lower line shows the please-wait string.
                    json.put("dashboardLowerText", context.getString(R.string.pleaseWait))
                    json.put("dashboardImage", "")
                    json.put("dashboardColor", 0)
                }

                json.put("userLat", bundle.latitude)
                json.put("userLon", bundle.longitude)

            }
            else {
                json.put("navigating", false)
                json.put("valid", 600000)
                json.put("valid_ambient", 600000)
                json.put("update_after", 300000)
            }

            val s = json.toString()
            return s.toByteArray()

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // null is returned only when building the JSON throws.
        return null
    }

    fun respondToRouteSync(requestPackage: DataPackage, requestHandler: RequestHandler) {
        // Without a route the response payload is null; otherwise it pairs the route with the
        // counter that buildPayload sends as routeChangedCounter.
        val responsePayload = routeCollection?.let { rc ->
            RouteSyncRequest.RouteSyncPayload(rc, routeChangeCount)
        }
        requestHandler.sendResponse(requestPackage, responsePayload)
    }
}
