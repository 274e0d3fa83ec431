/*
 * Exposes the signed-in user through a UserDataSource and keeps a login request state for the UI.
 * getUser takes the data source from the factory on first use, starts it and caches it, and
 * onCleared stops it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.UserDataSource
import com.zendelix.sdk.objects.ooi.verbose.User

class UserLoginViewModel(application: Application) : AndroidViewModel(application) {
    private var userRepository: UserDataSource? = null

    /**
     * Only held here for callers. Nothing in this class reads or changes it.
     */
    var loginState = RequestState.NONE

    enum class RequestState {
        REQUESTED,
        REQUESTED_WITH_REDIRECT,
        NONE
    }

    fun getUser(): LiveData<User?> {
        return userRepository ?: UserDataSource.FACTORY.getInstance(getApplication()).also {
            it.start()

            userRepository = it
        }
    }

    override fun onCleared() {
        super.onCleared()

        userRepository?.stop()
    }
}
