package velrinix

import android.location.Location
import androidx.lifecycle.LiveData
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.VelriNixManager
import com.zendelix.showcase.map.MapBoxFragment
import tracking.LocationTracker

/**
 * The recorder's position feed for the map: the newest location the manager reports (route-matched
 * while matching is on). It listens to the manager only while the location data is observed.
 */
class VelriNixSource(private val velriNixManager: VelriNixManager) : MapBoxFragment.LocationSource {

    private val locationData = LocationData()

    override fun getLocationData(): LiveData<Location> = locationData

    /** Only a running recording supplies positions; otherwise the map keeps its own location feed. */
    override fun isLocationAvailable(): Boolean = velriNixManager.isActive

    private inner class LocationData : LiveData<Location>(), LocationTracker.TrackingListener {

        override fun onActive() {
            velriNixManager.registerListener(this)
        }

        override fun onInactive() {
            velriNixManager.unregisterListener(this)
        }

        override fun onLocationsUpdated(locations: List<Location>) {
            locations.lastOrNull()?.let { postValue(it) }
        }

        override fun onStateChanged(previous: LocationTracker.TrackingState, current: LocationTracker.TrackingState) {}

        override fun onDataUpdated(data: DataCollectorBundle) {}

        override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

        override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
    }
}
