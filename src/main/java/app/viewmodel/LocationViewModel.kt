/*
 * Merges device location fixes with coordinate representations and a reverse-geocoded address into
 * one LocationInfo stream. The location source is fetched once and cached, and getLocationInfo
 * builds, starts and caches a composite fed by it, so callers share one instance. A fix closer
 * than 1 m to the one shown is ignored; otherwise a local coordinate list is published at once,
 * then, if GeocodeGuard allows, replaced by a converted list and given a new address when the fix
 * has moved 100 m or more from the last one.
 */
package app.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.toApiLocation
import app.extensions.toCoordinatesItems
import app.extensions.toLocation
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import geocoding.GeocodedAddress
import geocoding.CoordinateGeocoder
import geocoding.GeocoderChain
import geocoding.NominatimGeocoder
import positioning.LocationLiveData
import positioning.LocationProvider
import utils.GeocodeGuard

class LocationViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the LocationProvider instance after the first access to location.
     */
    private var locationProvider: LocationLiveData? = null
    /**
     * Null until getLocationInfo first runs; stopped in onCleared.
     */
    private var locationLiveData: BroadcastLiveData<LocationInfo?>? = null

    /**
     * geoAddress stays null until a reverse geocode succeeds and is carried forward across later
     * fixes.
     */
    class LocationInfo(val location: Location,
                       val coordinates: List<CoordinatesItem>,
                       val geoAddress: GeocodedAddress?)

    override fun onCleared() {
        locationLiveData?.stop()
        super.onCleared()
    }

    /**
     * Fetches the provider on first access and reuses it afterwards.
     */
    val location: LiveData<Location>
        get() = locationProvider ?: LocationProvider.getInstance(getApplication<Application>()).also {
            locationProvider = it
        }

    fun getLocationInfo(): LiveData<LocationInfo?> {
        return locationLiveData ?: CompositeLiveData<LocationInfo?>(getApplication<Application>()).apply {

            addSource(location) { newLocation: Location? ->
                if (newLocation == null) {
                    // Clearing the whole value drops the previous order and address, so the next
                    // fix is handled as the first.
                    value = null
                    return@addSource
                }

                val oldLocation: Location? = value?.location
                // Suppresses jitter: moves under 1 m keep the current value and skip all lookups.
                if (oldLocation != null && oldLocation.distanceTo(newLocation) < 1) return@addSource

                val coordinatesItems: MutableList<CoordinatesItem> = newLocation.toCoordinatesItems(application).toMutableList()

                // A W3W entry with a hyphen placeholder is appended to every list built here.
                val w3w: CoordinatesItem = CoordinatesItem.builder()
                    .type(CoordinatesItem.Type.W3W)
                    .title(application.getString(R.string.coordinates_w3w))
                    .value(application.getString(R.string.no_value_hyphen))
                    .build()
                coordinatesItems += w3w

                // Keep the order of the previously shown coordinate types
                val oldOrder: List<CoordinatesItem.Type> = value?.coordinates?.map { it.type } ?: emptyList()
                if (oldOrder.isNotEmpty() && coordinatesItems.size > 1) {
                    // Types missing from the old order get index -1 and sort first; the sort is
                    // stable. Example: old [A, B, W3W], new [B, A, W3W, C] gives [C, A, B, W3W].
                    coordinatesItems.sortWith(compareBy { oldOrder.indexOf(it.type) })
                }

                // Published before any lookup so observers get the new fix without waiting.
                value = LocationInfo(newLocation, coordinatesItems, value?.geoAddress)

                // When disabled, both the coordinate conversion and the address lookup are
                // skipped.
                if (!GeocodeGuard.isEnabled(application)) return@addSource

                oax.platformData().convertCoordinate(newLocation.toApiLocation())
                    .async { result ->
                        val locationInfo = value
                        // Identity check drops a response for a fix that a newer one has replaced.
                        if (locationInfo != null && locationInfo.location !== newLocation) return@async
                        if (result != null && locationInfo != null) {
                            value = LocationInfo(locationInfo.location, result, locationInfo.geoAddress)
                        } else {
                            // On a null result the local list built above is published again.
                            value = LocationInfo(newLocation, coordinatesItems, value?.geoAddress)
                        }
                    }

                val oldAddressLocation = value?.geoAddress?.toLocation()
                // The address is reused while the fix stays within 100 m of where it was resolved.
                if (oldAddressLocation != null && oldAddressLocation.distanceTo(newLocation) < 100) {
                    return@addSource
                } else {
                    // Geocoding
                    val geocoder = GeocoderChain.builder().add(NominatimGeocoder(application)).add(CoordinateGeocoder())
                    // A null result keeps the old address; a found one is attached to whatever
                    // location is current when it arrives.
                    oax.util().block {
                        geocoder.reverseGeocode(newLocation)
                    }.async { result ->
                            if (result == null) return@async
                            val locationInfo = value ?: return@async
                            value = LocationInfo(locationInfo.location, locationInfo.coordinates, result)
                        }
                }

            }

        }.also {
            locationLiveData = it
            it.start()
        }
    }
}
