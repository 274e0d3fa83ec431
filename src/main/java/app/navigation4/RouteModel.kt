/*
 * Keeps the current route and navigation data on top of TrackingModel by storing what the tracking
 * and VelriNix callbacks deliver. Only a route change calls notifyChanged; state, VelriNix and
 * data updates just overwrite fields for the next read.
 */
package app.navigation4

import android.location.Location
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.VelriNix
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import tracking.LocationTracker

abstract class RouteModel(modelId: String) : TrackingModel(modelId) {

    var routeChangeCount: Int = 0
    var routeCollection: GeoJsonFeatureCollection? = null
    var velriNix: VelriNix? = null
    var routeLocations: List<ApiLocation>? = null

    /**
     * routeChangeCount grows on every call, whether a route was set or cleared. Any new route that
     * is not a feature collection, null included, clears the route, its coordinates and the last
     * VelriNix.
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

    override fun onStateChanged(previous: LocationTracker.TrackingState, current: LocationTracker.TrackingState) {
        trackingState = current
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // No operation
    }

    override fun onVelriNixUpdated(velriNix: VelriNix) {
        this.velriNix = velriNix
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // No operation
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        dataBundle = data
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // No operation
    }

}
