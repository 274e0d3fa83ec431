/*
 * Caches an address and an altitude for each coordinate pair, and can fill gaps in the background.
 * lookup reads both caches and stores the location's own altitude when it carries one. Given an
 * OAX instance and the matching flag, it also starts an elevation load or a reverse geocode for
 * whatever is missing. onAltitudeResult and onAddressResult put those results into the caches and
 * then call the matching listener, so the caller can look up again; putAltitude and putAddress
 * fill the caches directly.
 */
package app.midalor

import android.content.Context
import app.extensions.toAddress
import app.extensions.toLocation
import geocoding.GeocodedAddress
import geocoding.CoordinateGeocoder
import geocoding.GeocoderChain
import geocoding.NominatimGeocoder
import geocoding.TimeoutProvider
import utils.GeocodeGuard
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.utils.LruMemoryCache

class AddressAltitudeCache(val context: Context) {

    /**
     * Equality compares both doubles exactly, so a location matches only at identical coordinates;
     * altitude is not part of the key.
     */
    data class LatLngKey(val latitude: Double, val longitude: Double) {
        constructor(apiLocation: ApiLocation) : this(
            apiLocation.latitude,
            apiLocation.longitude
        )
    }

    class GeocoderTimeouts : TimeoutProvider {
        val connectTimeoutMillis = 5000
        override fun getConnectTimeout(): Int = connectTimeoutMillis
        val readTimeoutMillis = 5000
        override fun getReadTimeout(): Int = readTimeoutMillis
    }

    /**
     * Nominatim is added first, with 5000 ms connect and read timeouts, and CoordinateGeocoder
     * after it.
     */
    private val geocoder = GeocoderChain.builder()
        .add(NominatimGeocoder(GeocoderTimeouts(), context))
        .add(CoordinateGeocoder())

    val addressCache = LruMemoryCache<LatLngKey, Address>(
        500
    )

    val altitudeCache = LruMemoryCache<LatLngKey, Int>(
        500
    )

    fun lookup(
        apiLocation: ApiLocation?,
        oax: OAX? = null,
        allowGeocoderUpdate: Boolean = false,
        allowAltitudeUpdate: Boolean = false
    ): Pair<Address?, Int?> {
        // A null location gives (null, null) without touching the caches or starting any load.
        if (apiLocation == null) return Pair(null, null)
        val key = LatLngKey(apiLocation)
        var altitude = altitudeCache[key]
        // A location with its own altitude fills the cache; toInt truncates, so 512.7 becomes 512.
        if (altitude == null && apiLocation.hasAltitude()) {
            altitude = apiLocation.altitude.toInt()
                .also { altitudeCache.put(key, it) }
        }
        val address = addressCache[key]

        // The returned pair holds the cache state from before any load started here, so loaded
        // values reach the caller only through the listeners.
        oax?.also {
            if (allowAltitudeUpdate && altitude == null) {
                it.routing().loadElevation(apiLocation)
                    .async { onAltitudeResult(key, it) }
            }

            if (allowGeocoderUpdate
                && address == null
                && GeocodeGuard.isEnabled(context)
            ) {
                // Wrapping the geocoder call in block makes it a request, so its result comes back
                // through async like the elevation load.
                it.util().block {
                    geocoder.reverseGeocode(
                        apiLocation.toLocation()
                    )
                }.async { onAddressResult(key, it) }

            }

        }

        return Pair(
            address,
            altitude
        )
    }

    fun putAltitude(apiLocation: ApiLocation?, altitude: Int) {
        apiLocation ?: return
        altitudeCache.put(LatLngKey(apiLocation), altitude)
    }

    /**
     * Holds one listener at a time; a new call replaces it, and null removes it.
     */
    private var altitudeListener: (() -> Unit)? = null
    fun setAltitudeListener(listener: (() -> Unit)?) {
        this.altitudeListener = listener
    }

    private fun onAltitudeResult(key: LatLngKey, location: ApiLocation?) {
        // An answer without altitude is dropped, and the listener is not called.
        if (location != null && location.hasAltitude()) {
            altitudeCache.put(
                key,
                location.altitude.toInt()
            )
            altitudeListener?.invoke()
        }
    }

    private fun onAddressResult(key: LatLngKey, address: GeocodedAddress?) {
        if (address != null) {
            addressCache.put(
                key,
                address.toAddress()
            )
            addressListener?.invoke()
        }
    }

    fun putAddress(apiLocation: ApiLocation?, address: Address) {
        apiLocation ?: return
        addressCache.put(LatLngKey(apiLocation), address)
    }

    private var addressListener: (() -> Unit)? = null
    fun setAddressListener(listener: (() -> Unit)?) {
        this.addressListener = listener
    }

}
