package positioning

import android.content.Context
import android.location.Location
import compass.CompassSensor

/** Foreground location updates for the map: every second or every 2 m. */
class LocationUpdates private constructor(context: Context) : LocationLiveData(context, 1_000L, 2f) {
    companion object HOLDER {
        @Volatile
        private var instance: LocationUpdates? = null

        @JvmStatic
        fun getInstance(context: Context): LocationUpdates =
            instance ?: synchronized(this) { instance ?: LocationUpdates(context).also { instance = it } }
    }
}

/** Location updates at a low rate, for when the map does not follow the user: every 10 s or 20 m. */
class BackgroundLocationUpdates private constructor(context: Context) : LocationLiveData(context, 10_000L, 20f) {
    companion object HOLDER {
        @Volatile
        private var instance: BackgroundLocationUpdates? = null

        @JvmStatic
        fun getInstance(context: Context): BackgroundLocationUpdates =
            instance ?: synchronized(this) { instance ?: BackgroundLocationUpdates(context).also { instance = it } }
    }
}

/**
 * Foreground location updates whose bearing is the compass heading of the device while observed.
 */
class HeadingUpdates private constructor(context: Context) : LocationLiveData(context, 1_000L, 2f), CompassSensor.Listener {
    private val compass = CompassSensor[appContext]
    private var heading: Float? = null

    override fun onLocation(location: Location) {
        super.onLocation(Location(location).apply { heading?.let { bearing = it } })
    }

    override fun onActive() {
        super.onActive()
        compass.register(this)
    }

    override fun onInactive() {
        super.onInactive()
        compass.unregister(this)
    }

    override fun onCompassChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
        heading = azimuth.toFloat()
        value?.let { value = Location(it).apply { bearing = azimuth.toFloat() } }
    }

    companion object HOLDER {
        @Volatile
        private var instance: HeadingUpdates? = null

        @JvmStatic
        fun getInstance(context: Context): HeadingUpdates =
            instance ?: synchronized(this) { instance ?: HeadingUpdates(context).also { instance = it } }
    }
}

/** Location updates for track recording at medium accuracy: every 5 s or 10 m. */
class MediumPriorityLocationLiveData private constructor(context: Context) : LocationLiveData(context, 5_000L, 10f) {
    companion object {
        @Volatile
        private var instance: MediumPriorityLocationLiveData? = null

        @JvmStatic
        fun getInstance(context: Context): MediumPriorityLocationLiveData =
            instance ?: synchronized(this) { instance ?: MediumPriorityLocationLiveData(context).also { instance = it } }
    }
}

/** Location updates for track recording at full rate from satellite positioning: every second. */
class HighPriorityLocationLiveData private constructor(context: Context) :
    LocationLiveData(context, 1_000L, 0f, listOf(android.location.LocationManager.GPS_PROVIDER)) {
    companion object {
        @Volatile
        private var instance: HighPriorityLocationLiveData? = null

        @JvmStatic
        fun getInstance(context: Context): HighPriorityLocationLiveData =
            instance ?: synchronized(this) { instance ?: HighPriorityLocationLiveData(context).also { instance = it } }
    }
}
