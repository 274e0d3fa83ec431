/*
 * Provides one shared stream of waypoint icons per view model: it is created and started on first
 * request, reloaded on demand by refresh, and stopped when the view model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.WaypointIcon

class WaypointIconsViewModel(application: Application) : AndroidViewModel(application) {

    private var waypointIcons: BroadcastLiveData<List<WaypointIcon>>? = null

    fun getWaypointIcons(): LiveData<List<WaypointIcon>> {
        waypointIcons?.let {
            return it
        }
        val liveData =
            object : BroadcastLiveData<List<WaypointIcon>>(getApplication(), null) {
                override fun load() {
                    oax.platformData().loadWaypointIcons().async { icons ->
                        value = icons
                    }
                }
            }
        waypointIcons = liveData
        liveData.start()
        return liveData
    }

    override fun onCleared() {
        super.onCleared()
        waypointIcons?.stop()
    }

    fun refresh() {
        // Does nothing until getWaypointIcons has created the stream; after that it reruns the
        // icon load and posts the new list as the stream's value.
        waypointIcons?.load()
    }
}
