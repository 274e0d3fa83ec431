package app.livedata

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX

/**
 * A [MutableLiveData] that owns the SDK instance whose requests fill it, so the requests made for
 * this value can be cancelled together with [cancel].
 */
open class OAXLiveData<T>(application: Application) : MutableLiveData<T>() {

    private val oax = OAX(application)

    /**
     * The SDK instance to make this live data's requests with.
     */
    fun oa(): OAX = oax

    /**
     * Cancels the pending requests made with [oa].
     */
    fun cancel() {
        oax.cancel()
    }
}
