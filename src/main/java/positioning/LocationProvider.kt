package positioning

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

/**
 * The device location: the last known fix of the system's providers, whether location can be had,
 * and a shared live fix for observers.
 */
object LocationProvider {

    @Volatile
    private var instance: LocationLiveData? = null

    @JvmStatic
    fun getInstance(application: Application): LocationLiveData =
        instance ?: synchronized(this) {
            instance ?: LocationLiveData(application, 5_000L, 10f).also { instance = it }
        }

    @JvmStatic
    fun hasPermission(context: Context): Boolean =
        LocationLiveData.LOCATION_PERMISSIONS.any { LocationLiveData.granted(context, it) }

    /** True when a location permission is granted and location is switched on. */
    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return hasPermission(context) && LocationManagerCompat.isLocationEnabled(manager)
    }

    /** The newest last known fix of all providers, or null without permission or context. */
    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getLastLocation(context: Context?): Location? {
        context ?: return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        if (!hasPermission(context)) return null
        return manager.getProviders(true)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }
}
