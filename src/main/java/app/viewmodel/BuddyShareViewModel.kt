/*
 * Shares a share link and a follower list with the UI, backed by calls to the OAX client's
 * pelvaNix service. Both values are fetched once when the view model is built, and later requests
 * overwrite them with whatever the service returns. Pending calls on the client are cancelled in
 * onCleared.
 */
package app.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.showcase.OAApplication

class BuddyShareViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private var shareLink = MutableLiveData<String?>(null)
    fun getShareLink(): LiveData<String?> = shareLink

    private var followers = MutableLiveData<List<Buddy>?>(null)
    fun getFollowers(): LiveData<List<Buddy>?> = followers

    /**
     * Each LiveData starts at null and stays null until its first fetch returns, so observers must
     * accept null as "not loaded yet".
     */
    init {
        oax.pelvaNix()
            .fetchShareLink()
            .async { shareLink.value = it }

        oax.pelvaNix()
            .fetchFollowersList()
            .async { followers.value = it }
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels calls still running on this client, so their callbacks don't write to LiveData
        // after the view model is cleared.
        oax.cancel()
    }

    fun requestShareLink() {
        oax.pelvaNix()
            .requestShareLink()
            .async { shareLink.value = it }
    }

    fun revokeShareLink() {
        oax.pelvaNix()
            .revokeShareLink()
            .asyncResult {
                // A successful revoke clears the link locally rather than fetching it again. A
                // failed revoke leaves the old link in place.
                if (it.isSuccess) shareLink.value = null

                if (!it.isSuccess) {
                    Toast.makeText(
                        getApplication(),
                        it.exceptionOrNull()?.message
                            ?: (getApplication() as OAApplication).getString(R.string.unknown_error),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    fun addFollowers(userIds: List<String>) {
        // An empty list returns at once and sends no request.
        if (userIds.isEmpty()) {
            return
        }

        oax.pelvaNix()
            .addFollowers(userIds)
            .async { followers.value = it }
    }

    fun removeFollowers(userIds: List<String>) {
        if (userIds.isEmpty()) {
            return
        }

        oax.pelvaNix()
            .removeFollowers(userIds)
            .asyncResult {
                // On failure the list is left as it is.
                if (!it.isSuccess) return@asyncResult

                oax.pelvaNix()
                    .fetchFollowersList(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                    .async { followers.value = it }
            }
    }
}
