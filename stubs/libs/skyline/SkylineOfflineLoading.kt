// Stand-in for the peak-finder module's offline data loader, which is not in this tree (a camera/renderer module).
package skyline

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox

/**
 * Saves the skyline (peak finder) data of map areas for offline use. Areas are collected with
 * [addBounds] and loaded together by [awaitCompletion].
 *
 * The skyline data loader comes with the skyline module, which is not part of this build: so
 * [isAvailable] is false and [awaitCompletion] throws [IllegalStateException]. Callers check
 * [isAvailable] first.
 */
class SkylineOfflineLoading(private val context: Context) {

    private val bounds = mutableListOf<BoundingBox>()

    /** Whether skyline data can be loaded in this app. */
    fun isAvailable(): Boolean = false

    /** Adds the area between the north-east and the south-west corner to the next load. */
    fun addBounds(northEastLatitude: Double, northEastLongitude: Double, southWestLatitude: Double, southWestLongitude: Double) {
        bounds.add(
            BoundingBox.builder()
                .northEast(ApiLocation(northEastLatitude, northEastLongitude))
                .southWest(ApiLocation(southWestLatitude, southWestLongitude))
                .build()
        )
    }

    /**
     * Loads the skyline data of all added areas and blocks until it is done; true when every
     * area was saved.
     *
     * @throws IllegalStateException when skyline data cannot be loaded ([isAvailable] is false)
     */
    fun awaitCompletion(): Boolean {
        check(isAvailable()) { "Skyline data loading is not available (${bounds.size} areas requested)" }
        return false
    }

    /** Forgets the added areas. */
    fun clear() {
        bounds.clear()
    }
}
