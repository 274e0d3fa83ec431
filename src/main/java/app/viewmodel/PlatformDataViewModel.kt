/*
 * Keeps four lazily created loaders for platform-data lists: poles, mountings, footings and
 * reachabilities. Each load method creates and starts its loader on the first call and returns the
 * same LiveData afterwards, so each list is fetched once. clearCache stops and drops all four.
 * After that the next call to each load method builds a new loader and fetches again. Observers
 * attached to the old LiveData objects receive nothing from the new ones.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class PlatformDataViewModel constructor(application: Application) : AndroidViewModel(application) {

    /**
     * Each stays null until first requested and becomes null again after clearCache.
     */
    private var poles: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var mountings: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var footings: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var reachabilities: BroadcastLiveData<List<PlatformDataObject>>? = null

    override fun onCleared() {
        super.onCleared()

        poles?.stop()
        mountings?.stop()
        footings?.stop()
        reachabilities?.stop()
    }

    fun loadPoles(): LiveData<List<PlatformDataObject>> {
        // Only a null check; an existing loader is returned as-is, already started.
        if (poles == null) {
            poles = PolesLoader(getApplication<Application>())
            poles?.start()
        }

        return poles!!
    }

    fun loadMountings(): LiveData<List<PlatformDataObject>> {
        if (mountings == null) {
            mountings = MountingsLoader(getApplication<Application>())
            mountings?.start()
        }

        return mountings!!
    }

    fun loadFootings(): LiveData<List<PlatformDataObject>> {
        if (footings == null) {
            footings = FootingsLoader(getApplication<Application>())
            footings?.start()
        }

        return footings!!
    }

    fun loadReachabilities(): LiveData<List<PlatformDataObject>> {
        if (reachabilities == null) {
            reachabilities = ReachabilitiesLoader(getApplication<Application>())
            reachabilities?.start()
        }

        return reachabilities!!
    }

    /**
     * Each loader is stopped before its reference is dropped, and callers must call the load
     * methods again and observe the new LiveData they return.
     */
    fun clearCache() {
        poles?.stop()
        mountings?.stop()
        footings?.stop()
        reachabilities?.stop()
        poles = null
        mountings = null
        footings = null
        reachabilities = null
    }

    private class PolesLoader constructor(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        /**
         * The four loader classes differ only in which platformData call they make; each result
         * becomes the value.
         */
        override fun load() {
            val reqPoles = oax.platformData().loadPoles()

            reqPoles.async { poles ->
                setValue(poles)
            }
        }
    }

    private class MountingsLoader constructor(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun load() {
            val reqMountings = oax.platformData().loadMountings()

            reqMountings.async { mountings ->
                setValue(mountings)
            }
        }
    }

    private class FootingsLoader constructor(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun load() {
            val reqFootings = oax.platformData().loadFootings()

            reqFootings.async { footings ->
                setValue(footings)
            }
        }
    }

    private class ReachabilitiesLoader constructor(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun load() {
            val reqReachabilities = oax.platformData().loadReachabilities()

            reqReachabilities.async { reachabilities ->
                setValue(reachabilities)
            }
        }
    }

}
