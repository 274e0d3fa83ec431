/*
 * Loads detailed OOIs for a list of ids through one loader. The loader is kept while the ids stay
 * the same and is reloaded on refresh.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.livedata.BroadcastLiveData

class OoiDetailedListViewModel(application: Application) : AndroidViewModel(application) {

    private class OoiDetailedLoader(private val ids: List<String>, application: Application) : BroadcastLiveData<List<OoiDetailed>?>(application) {

        override fun load() {
            oax.contents().loadOois(ids).async { list ->
                value = list
            }
        }
    }

    private var ids: List<String>? = null
    private var ooisLoader: BroadcastLiveData<List<OoiDetailed>?>? = null

    override fun onCleared() {
        super.onCleared()
        ooisLoader?.stop()
    }

    fun loadOoiDetails(ids: List<String>): LiveData<List<OoiDetailed>?> {
        // A new id list, compared by content, stops the old loader and starts one for the new ids.
        // An equal list reuses the running loader, so refresh is needed to fetch fresh data.
        if (this.ids == null || this.ooisLoader == null || this.ids != ids) {
            this.ooisLoader?.stop()
            this.ooisLoader = OoiDetailedLoader(ids, getApplication())
            this.ooisLoader?.start()
            this.ids = ids
        }
        return this.ooisLoader!!
    }

    fun refresh() {
        ooisLoader?.load()
    }
}
