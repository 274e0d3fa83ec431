/*
 * Exposes one user profile as LiveData and forwards lifecycle calls to its source. loadUser builds
 * the source once: the shared user data source for the default local id, otherwise a composite
 * wrapping an OOI detail stream. pause and resume also reach a composite's inner sources, and
 * onCleared stops the source.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.OoiDetailLiveData
import app.livedata.UserDataSource

class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until the first loadUser call; after that every call returns this source, whatever id
     * it passes.
     */
    var source: BroadcastLiveData<User>? = null

    override fun onCleared() {
        super.onCleared()
        source?.stop()
    }

    fun pause() {
        source?.onRefresh()
        (source as? CompositeLiveData<User>)?.refreshAll()
    }

    fun resume() {
        source?.load()
        (source as? CompositeLiveData<User>)?.reloadAll()
    }

    fun loadUser(id: String): LiveData<User> {
        // The local copy can be smart-cast to non-null for the return.
        var source = source

        if (source == null) {
            // The local default profile uses the shared user data source, any other id is loaded as an OOI
            if (id == UserProfileRepository.userProfileDefaultLocalId()) {
                val userDataSource = UserDataSource.FACTORY.getInstance(getApplication())
                userDataSource.start()
                source = userDataSource
            } else {
                source = CompositeLiveData<User>(getApplication()).apply {
                    addSource(OoiDetailLiveData(getApplication(), id, OoiType.USER)) {
                        // Values that are not a User are published as null.
                        value = it as? User
                    }
                    start()
                }
            }
            this.source = source
        }

        return source
    }
}
