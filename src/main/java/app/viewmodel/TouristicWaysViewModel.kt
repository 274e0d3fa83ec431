/*
 * Provides the touristic ways list as live data that outlives the screen observing it. loadWays
 * builds and starts one source, stores it, and returns that same object on later calls. reload
 * asks the stored source to load again, and onCleared stops it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class TouristicWaysViewModel(application: Application) : AndroidViewModel(application) {

    var waysData: BroadcastLiveData<List<PlatformDataObject>>? = null

    override fun onCleared() {
        super.onCleared()
        waysData?.stop()
    }

    fun reload() {
        waysData?.load()
    }

    /**
     * The first call starts the source; later calls reuse it without restarting.
     */
    fun loadWays(): LiveData<List<PlatformDataObject>> {
        waysData?.let { return it }

        val waysData = TouristicWaysLiveData(getApplication())
        waysData.start()
        this.waysData = waysData
        return waysData
    }

    class TouristicWaysLiveData(application: Application) :
        BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun load() {
            oax.platformData()
                .loadTouristicWays()
                .async { result ->
                    postResult(result)
                }
        }

        /**
         * Each result replaces the current value, so a null result clears it.
         */
        private fun postResult(ways: List<PlatformDataObject>?) {
            value = ways
        }
    }

}
