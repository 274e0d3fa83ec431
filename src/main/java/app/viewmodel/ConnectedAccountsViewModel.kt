/*
 * Exposes the user's connected accounts and user profile as lazily created, shared live data
 * sources. Each getter builds and starts its source on first call and returns the same instance
 * afterwards. Refresh reloads whichever sources exist, and clearing the view model saves unsaved
 * user edits and stops both.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.verbose.User
import app.livedata.BroadcastLiveData
import app.livedata.UserDataSource

class ConnectedAccountsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Loads the account list with the UPDATE caching policy both on first load and on refresh, and
     * publishes the async result as its value; the value starts as null.
     */
    private class ConnectedAccountsLoader(application: Application) : BroadcastLiveData<List<ConnectedAccount>?>(application, null) {

        override fun load() {
            fetchAccounts()
        }

        override fun onRefresh() {
            fetchAccounts()
        }

        private fun fetchAccounts() {
            oax.communityX().synchronization().loadConnectedAccounts(
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()).async { list ->
                value = list
            }
        }
    }

    private var accountsLoader: BroadcastLiveData<List<ConnectedAccount>?>? = null

    private var userSource: UserDataSource? = null

    override fun onCleared() {
        super.onCleared()
        userSource?.let {
            // Saves pending user edits before the source is released
            if (it.isDirty) it.save()
            it.stop()
        }
        accountsLoader?.stop()
    }

    /**
     * Later calls return the cached loader, so all observers share one source.
     */
    fun getConnectedAccounts(): LiveData<List<ConnectedAccount>?> {
        accountsLoader?.let {
            return it
        }

        val loader = ConnectedAccountsLoader(getApplication())
        accountsLoader = loader
        loader.start()
        return loader
    }

    /**
     * Does nothing for a source whose getter was never called.
     */
    fun refresh() {
        userSource?.load()
        accountsLoader?.load()
    }

    fun updateUser(updatedData: User) {
        userSource?.setTemporaryValue(updatedData)
    }

    fun getUser(): LiveData<User?> {
        userSource?.let { return it }

        val source = UserDataSource.FACTORY.getInstance(getApplication<Application>())
        source.start()
        userSource = source
        return source
    }
}
