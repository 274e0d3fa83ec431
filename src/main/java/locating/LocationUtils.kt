package locating

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

object LocationUtils {

    /** True when the device has a GPS receiver of its own and the GPS provider is present. */
    @JvmStatic
    fun hasBuiltInGps(context: Context): Boolean {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            return false
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return manager.allProviders.contains(LocationManager.GPS_PROVIDER)
    }
}
