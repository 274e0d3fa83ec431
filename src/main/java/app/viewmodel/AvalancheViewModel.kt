/*
 * Keeps one live list of avalanche reports for a set of report ids. loadReports creates and starts
 * the holder and stores it with its ids. forceRefresh and reload forward to the stored holder and
 * do nothing before the first load. onCleared stops the holder.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport

class AvalancheViewModel(application: Application) : AndroidViewModel(application) {
    var avalancheData: BroadcastLiveData<List<AvalancheReport>>? = null
    var ids: List<String>? = null

    override fun onCleared() {
        super.onCleared()
        avalancheData?.stop()
    }

    /**
     * Reuses the stored holder only when the ids equal the stored ones element by element. For
     * example, [a, b] again returns the same object, while [b, a] builds and starts a new one.
     */
    fun loadReports(ids: List<String>): LiveData<List<AvalancheReport>> {

        avalancheData?.let {
            if(this.ids == ids) { return it }
        }

        this.ids = ids
        return AvalancheLiveData(ids, getApplication()).let {
            this.avalancheData = it
            it.start()
            it
        }
    }

    fun forceRefresh() {
        avalancheData?.onRefresh()
    }

    fun reload() {
        avalancheData?.load()
    }

    class AvalancheLiveData(private val ids: List<String>, application: Application):
        BroadcastLiveData<List<AvalancheReport>>(application, null) {

        override fun load() {
            oax
                .contents()
                .loadAvalancheReports(ids)
                .async(::postReports)
        }

        /**
         * Sends the same request as load, but with caching policy UPDATE, and posts the results
         * through postUpdatedReports.
         */
        override fun onRefresh() {
            oax
                .contents()
                .loadAvalancheReports(
                    ids,
                    CachingOptions.builder().policy(
                        CachingOptions.Policy.UPDATE).build())
                .async(::postUpdatedReports)
        }

        private fun postReports(results: List<AvalancheReport>?) {
            value = results
        }

        /**
         * Stores the list as it arrives, so a null result clears the current value.
         */
        private fun postUpdatedReports(results: List<AvalancheReport>?) {
            value = results
        }
    }
}
