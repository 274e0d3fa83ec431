/*
 * Clears the app's caches and exposes a loading flag while that runs. clearCache sets loading to
 * true, hands the static clearAllCaches to the SDK utility's block, and sets loading back to false
 * in the async callback. clearAllCaches needs only an Application, so it can also be called
 * without a view model.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.UserMapsLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger

class CacheClearViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as null, so observers can tell that no clear has started apart from a finished run,
     * which leaves false.
     */
    val loading = MutableLiveData<Boolean?>(null)

    private val oax = OAX(application)

    companion object CacheCleaner {

        // Clears the SDK cache and the user cache, resets the repository and forces a community sync
        fun clearAllCaches(application: Application) {

            val repositoryManager = RepositoryManager.instance(application)
            OAX(application).clearCache()
            UserMapsLiveData.getInstance(application).clearUserCache()
            repositoryManager.safeReset()
            repositoryManager.requestCommunitySync(SyncTrigger.FORCED)
        }

    }

    fun isLoading(): LiveData<Boolean?> = loading

    fun clearCache() {

        loading.value = true
        // loading stays true from here until the async callback runs after the block has finished
        // clearing.
        oax.util().block { CacheCleaner.clearAllCaches(getApplication()) }.async {
            loading.value = false
        }
    }

}
