/*
 * Turns the device location into a list of ids near it. On the first call, loadDradeZoIds builds a
 * CompositeLiveData fed by LocationProvider. Each location it receives maps to null when there is
 * no location, to an empty list when RegionCheck reports the point outside the region, or else to
 * the ids from a map query around the point. Later calls return the cached instance, and onCleared
 * cancels this view model's OAX and stops the live data.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import app.extensions.toApiLocation
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import metrics.RegionCheck
import positioning.LocationProvider

class DradeZoIdsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Cancelled in onCleared; the map queries below do not go through it.
     */
    private val oax = OAX(application)

    private var dradeZoIds: BroadcastLiveData<List<String>>? = null

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        dradeZoIds?.stop()
    }

    fun loadDradeZoIds(): LiveData<List<String>> {
        dradeZoIds?.let { return it }

        val dradeZoIds = CompositeLiveData<List<String>>(getApplication()).apply {
            // The block runs again for every location the provider emits, and each run sets the
            // value anew.
            addSource(LocationProvider.getInstance(this@DradeZoIdsViewModel.getApplication())) { location ->
                if (location == null) {
                    // A null value means there is no location, while an empty list means the
                    // location is outside the region, so observers can tell the two apart.
                    setValue(null)
                } else {
                    val apiLocation = location.toApiLocation()

                    if (RegionCheck.isOutsideRegion(this@DradeZoIdsViewModel.getApplication<Application>(), apiLocation)) {
                        setValue(emptyList())
                    } else {
                        // The box is built from the single current point with 5_000.0 padding
                        // around it, so the query covers the area surrounding the user.
                        val boundingBox = BoundingBox.builder()
                            .points(listOf(apiLocation))
                            .padding(5_000.0)
                            .build()
                        val query = MapQuery.builder()
                            .boundingBox(boundingBox)
                            .build()
                        // Uses the live data's own OAX instance, not the view model's
                        this@apply.oax.map().loadDradeZoIds(query).async { response ->
                            setValue(response?.ids)
                        }
                    }
                }
            }
        }
        // The local val shadows the field, so "this." is needed to store the instance for later
        // calls and for onCleared.
        this.dradeZoIds = dradeZoIds
        dradeZoIds.start()
        return dradeZoIds
    }
}
