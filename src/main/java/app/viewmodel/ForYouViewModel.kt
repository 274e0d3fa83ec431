/*
 * Exposes the For You page answer as LiveData through a loader that is created and started on
 * first read of forYou and stopped in onCleared. The loader fetches recommendations through the
 * SDK community API and publishes each result as its value, and refresh repeats that fetch on the
 * same loader.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.community.ForYouAnswer

/**
 * This View Model loads the *For You* page.
 */

class ForYouViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Stays null until forYou is first read, so onCleared and refresh do nothing before then.
     */
    private var loader: BroadcastLiveData<ForYouAnswer>? = null

    override fun onCleared() {
        super.onCleared()
        loader?.stop()
    }

    val forYou: LiveData<ForYouAnswer>
        get() {
            // The loader is built only once; later reads return the cached instance, so all
            // observers share one loader.
            return loader
                ?: run {
                    // create the loader
                    val newLoader = ForYouLoader(
                        getApplication(),
                        arrayOf(
                            Repository.Broadcast.createUpdateIntentFilterFor(
                                Repository.Type.USER_PROFILE,
                                "*"
                            ),
                            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
                        )
                    )
                    loader = newLoader
                    // start newly created loader
                    newLoader.start()
                    newLoader
                }
        }

    internal class ForYouLoader(application: Application, filters: Array<IntentFilter>) :
        BroadcastLiveData<ForYouAnswer>(application, filters) {

        public override fun load() {
            oax.community().recommendations().loadRecommendedForYou().async {
                postAnswer(it)
            }
        }

        private fun postAnswer(answer: ForYouAnswer?) {
            // A null answer is published as is, so observers must accept null.
            value = answer
        }
    }

    /**
     * Load the *For You* page data again.
     */
    fun refresh() {
        loader?.load()
    }
}
