/*
 * Shares one user LiveData between fragments by scoping the ViewModel to their activity when
 * possible; the data source is started on first access and stopped when the ViewModel is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.livedata.UserDataSource
import com.zendelix.sdk.objects.ooi.verbose.User

class SharedUserViewModel(application: Application) : AndroidViewModel(application) {

    private var userLoader: UserDataSource? = null

    override fun onCleared() {
        super.onCleared()

        userLoader?.stop()
    }

    val user: LiveData<User?>
        get() {
            val loader = userLoader
            // Later reads return the same started loader, so start runs once per ViewModel.
            if (loader != null) return loader

            val newLoader = UserDataSource.getInstance(getApplication<Application>())
            newLoader.start()
            userLoader = newLoader

            return newLoader
        }

    companion object {
        @JvmStatic
        fun userFor(fragment: Fragment): LiveData<User?> {
            // Without an attached activity the ViewModel is scoped to the fragment alone, so the
            // user isn't shared with other fragments.
            return fragment.activity?.let {
                ViewModelProvider(it).get(SharedUserViewModel::class.java)
            }?.user ?: run {
                // Fall back to fragment
                ViewModelProvider(fragment).get(SharedUserViewModel::class.java)
            }.user
        }
    }
}
