/*
 * Loads the community membership answer and shares it as LiveData. getMembership creates and
 * starts one MembershipLoader on its first call and returns that same instance afterwards, and
 * onCleared stops it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.community.MembershipAnswer

class MembershipViewModel(application: Application) : AndroidViewModel(application) {

    private var loader: MembershipLoader? = null

    override fun onCleared() {
        super.onCleared()
        loader?.stop()
    }

    /**
     * Later calls return the loader already held instead of creating and starting another one.
     */
    fun getMembership(): LiveData<MembershipAnswer> {
        if (loader != null)
            return loader!!
        loader = MembershipLoader(getApplication())
        loader?.start()
        return loader!!
    }

    class MembershipLoader(application: Application): BroadcastLiveData<MembershipAnswer>(application, null) {

        /**
         * Each load publishes the SDK's async membership result as this LiveData's value.
         */
        override fun load() {
            oax.community().membership().membership().async { membership ->
                value = membership
            }
        }
    }

}
