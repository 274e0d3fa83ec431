package inappreview

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.zendelix.navigation.R
import kotlinx.coroutines.launch

internal class InAppReviewViewModel(application: Application) : AndroidViewModel(application) {
    private var reviewInfo: ReviewInfo? = null
    private val enabled = application.resources.getBoolean(R.bool.app_store_review_requests__enabled)
    /**
     * Starts as false, so observers see "not running" until a request begins.
     */
    private val inProgress = MutableLiveData(false)

    init {
        // Prepare the ReviewInfo
        viewModelScope.launch {
            reviewInfo = try {
                val manager = ReviewManagerFactory.create(application)
                // requestReview will not launch the review flow dialog
                manager.requestReview()
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * Call to request a new Review flow
     *
     * @param activity the activity used to run the flow
     * @return the [LiveData] waiting until the flow has finished
     */
    fun requestReview(activity: Activity): LiveData<Boolean> {
        // When disabled, it reports finished at once, so the observing dialog dismisses itself.
        if (!enabled) {
            inProgress.value = false
            return inProgress
        }
        // A request made while a flow is running gets the same LiveData and starts no second flow.
        if (inProgress.value == true) {
            return inProgress
        }
        inProgress.value = true

        viewModelScope.launch {
            val manager = ReviewManagerFactory.create(getApplication())
            if (reviewInfo == null) {
                // Didn't fetch yet, maybe it failed first time?
                reviewInfo = try {
                    manager.requestReview()
                } catch (e: Throwable) {
                    null
                }
            }
            // Without ReviewInfo, no flow is launched, and the request just ends.
            reviewInfo?.let {
                // Run the review flow
                manager.launchReview(activity, it)
            }
            // Reported as finished whether or not a flow was shown.
            inProgress.value = false
        }
        return inProgress
    }
}
