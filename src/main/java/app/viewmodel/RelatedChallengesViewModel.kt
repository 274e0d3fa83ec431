/*
 * Supplies the challenges related to one ooi snippet as a single LiveData. It is created on the
 * first request, started and then reused. Loading goes through the challenges repository, with
 * plain options for load and the UPDATE caching policy for onRefresh, and onCleared stops it.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.livedata.BroadcastLiveData

class RelatedChallengesViewModel(application: Application) : AndroidViewModel(application) {

    private var challengesData: ChallengesCsfLiveData? = null

    override fun onCleared() {
        super.onCleared()

        challengesData?.stop()
    }

    /**
     * Load the challenges related to the supplied [ooiSnippet].
     */
    fun relatedChallengesFor(ooiSnippet: OoiSnippet): LiveData<List<OoiDetailed>?> {

        val old = challengesData
        if (old != null) {
            return old // The LiveData has already been set up.
        }

        // Loads with the repository method `findRelatedChallenges`.
        val new = ChallengesCsfLiveData(ooiSnippet, getApplication(), null)
        // The field is assigned before start, and later calls return this instance even when they
        // pass a different snippet.
        challengesData = new
        new.start()
        return new
    }

    /**
     * It is an inner class, so loadWith can reach the ViewModel's application; it is built with no
     * intent filters.
     */
    private inner class ChallengesCsfLiveData(private val ooiSnippet: OoiSnippet, application: Application, intentFilters: Array<out IntentFilter>?) :
        BroadcastLiveData<List<OoiDetailed>?>(application, intentFilters) {

        override fun load() {

            loadWith()
        }

        override fun onRefresh() {
            loadWith(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
        }

        /**
         * load passes null options and onRefresh passes the UPDATE policy. Both share this single
         * path.
         */
        fun loadWith(cachingOptions: CachingOptions? = null) {
            // setValue writes the list that was found, or null, into this LiveData.
            RepositoryManager.instance(this@RelatedChallengesViewModel.getApplication<Application>()).getChallenges()
                .findRelatedChallenges(ooiSnippet, cachingOptions)
                .async { setValue(it) }
        }
    }
}
