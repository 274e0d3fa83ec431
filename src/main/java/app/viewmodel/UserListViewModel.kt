/*
 * Loads users by id and exposes them as LiveData. loadUsers creates and starts one UsersLoader on
 * its first call and returns it on every later call, and onCleared stops it. The loader's load and
 * onRefresh both put the SDK result into its value.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.User

class UserListViewModel(application: Application) : AndroidViewModel(application) {

    private var loader: UsersLoader? = null

    override fun onCleared() {
        super.onCleared()
        loader?.stop()
    }

    /**
     * Once a loader exists, the ids passed to later calls are ignored, so the first list decides
     * which users are loaded.
     */
    fun loadUsers(ids: List<String>): LiveData<List<User>> {
        if (loader != null)
            return loader!!
        loader = UsersLoader(ids, getApplication())
        loader?.start()
        return loader!!
    }

    class UsersLoader(private val ids: List<String>, application: Application): BroadcastLiveData<List<User>>(application, null) {

        override fun load() {
            // The async result replaces the whole list value rather than merging into it.
            oax.contents().loadUsers(ids).async { users ->
                value = users
            }
        }

        /**
         * Refresh reloads the same ids with the UPDATE caching policy; load passes no caching
         * options.
         */
        override fun onRefresh() {
            oax.contents().loadUsers(ids, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()).async { users ->
                value = users
            }
        }
    }

}
