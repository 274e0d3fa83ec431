package cache

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import positioning.LocationProvider
import util.SingletonHolder

/**
 * The cached last location of the user, for content that is loaded relative to it.
 */
object LastLocationCache {

    const val ACTION_LOCATION_REFRESHED = "cache.LocationProvider2.ACTION_LOCATION_REFRESHED"

    /**
     * The last location read by [Updater.refresh], null before the first successful read.
     */
    @Volatile
    @JvmStatic
    var lastLocation: Location? = null
        private set

    @JvmStatic
    fun intentFilter(): IntentFilter = IntentFilter(ACTION_LOCATION_REFRESHED)

    /**
     * Reads the device location anew, e.g. once the location permission was granted.
     */
    class Updater private constructor(context: Context) {

        private val appContext: Context = context.applicationContext ?: context

        /**
         * Stores the newest last known fix of the system's providers and tells listeners of
         * [intentFilter]. Without permission or fix, the cached location stays as it was.
         */
        fun refresh() {
            val location = LocationProvider.getLastLocation(appContext) ?: return
            lastLocation = location
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent(ACTION_LOCATION_REFRESHED))
        }

        companion object : SingletonHolder<Updater, Context>(::Updater)
    }
}
