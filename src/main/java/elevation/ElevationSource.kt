package elevation

import android.content.Context
import android.location.Location
import app.extensions.toApiLocation
import com.zendelix.sdk.OAX
import com.zendelix.sdk.utils.LruMemoryCache

/**
 * Looks up the terrain altitude of a position through the SDK's elevation service. Lookups block,
 * so call [getElevation] off the main thread. Results are kept per exact position.
 */
class ElevationSource private constructor() {

    private var oax: OAX? = null

    private val cache = LruMemoryCache<Pair<Double, Double>, Double>(500)

    /** Must be called before the first lookup; later calls keep the first context. */
    fun initialize(context: Context) {
        if (oax == null) {
            oax = OAX(context.applicationContext)
        }
    }

    /**
     * The altitude in meters at [location], or NaN when it cannot be determined (not initialized,
     * no network, no altitude in the answer). With [useCache], an earlier result for the same
     * position is returned without a new request.
     */
    fun getElevation(location: Location, useCache: Boolean): Double {
        val key = Pair(location.latitude, location.longitude)
        if (useCache) {
            cache[key]?.let { return it }
        }
        val result = oax?.routing()?.loadElevation(location.toApiLocation())?.sync()
        if (result == null || !result.hasAltitude()) {
            return Double.NaN
        }
        cache.put(key, result.altitude)
        return result.altitude
    }

    companion object {
        private val instance = ElevationSource()

        @JvmStatic
        fun getInstance(): ElevationSource = instance
    }
}
