/*
 * Serves location fixes while observed. When the first observer arrives, onActive checks for a
 * location manager and a granted permission, seeds the value with the last known fix from
 * LocationProvider, and registers one listener on each requested provider the device has. Every
 * fix from the listener goes through onLocation, which subclasses may override, and onLocation
 * decides whether it replaces the current value. onInactive unregisters the listener from all
 * providers at once. LocationProvider's permission check in turn relies on the companion's granted
 * and LOCATION_PERMISSIONS.
 */
package positioning

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData

/**
 * Location fixes from the system's location providers while observed. It starts with the last
 * known fix and requests updates only when a location permission is granted.
 */
open class LocationLiveData(
    context: Context,
    private val minTimeMs: Long,
    private val minDistanceMeters: Float,
    private val providers: List<String> = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
) : LiveData<Location>() {

    /**
     * Falls back to the given context when it has no application context.
     */
    protected val appContext: Context = context.applicationContext ?: context
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(location)

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    /** A newer or more accurate fix replaces the current one. */
    protected open fun onLocation(location: Location) {
        val current = value
        // Time is in milliseconds and accuracy in metres, and passing either test is enough. With
        // a current fix at time 1000 and accuracy 5, a fix at 900 with accuracy 3 still replaces
        // it because it is more accurate. A fix at 1100 with accuracy 50 replaces it because it is
        // newer.
        if (current == null || location.time > current.time || location.accuracy < current.accuracy) {
            value = location
        }
    }

    @SuppressLint("MissingPermission")
    override fun onActive() {
        val manager = locationManager ?: return
        if (!LocationProvider.hasPermission(appContext)) return
        LocationProvider.getLastLocation(appContext)?.let { onLocation(it) }
        // Only providers the device knows are requested, since an unknown provider makes
        // requestLocationUpdates throw. The main looper delivers fixes on the main thread, where
        // assigning value is allowed.
        providers.filter { manager.allProviders.contains(it) }.forEach {
            manager.requestLocationUpdates(it, minTimeMs, minDistanceMeters, listener, Looper.getMainLooper())
        }
    }

    override fun onInactive() {
        locationManager?.removeUpdates(listener)
    }

    companion object {
        /**
         * Used by LocationProvider.hasPermission, where either the fine or the coarse permission
         * is enough.
         */
        internal fun granted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        internal val LOCATION_PERMISSIONS = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
