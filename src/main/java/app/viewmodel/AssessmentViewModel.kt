/*
 * Serves one live assessment for one ooi id, read from the comments repository and reloaded on
 * sync resets and comment changes. observeAssessment keeps the last request, so repeat calls with
 * the same id share one LiveData, while a new id stops the old one first; onCleared stops whatever
 * is still held.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager

/**
 * Loads the assessment stored in the comments repository for an ooi.
 */
class AssessmentViewModel(application: Application) : AndroidViewModel(application) {

    class Assessment(val id: String?, val assessment: Double?)

    /**
     * The ooi id paired with the live data built for it; null until the first observeAssessment
     * call.
     */
    private var cachedRequest: Pair<String, BroadcastLiveData<Assessment>>? = null

    override fun onCleared() {
        super.onCleared()

        cachedRequest?.second?.stop()
    }

    /**
     * Observes the passed target for possible changes and reloads automatically.
     */
    fun observeAssessment(ooiId: String): LiveData<Assessment> {
        // The same id reuses the running instance instead of registering another one.
        if (cachedRequest?.first == ooiId) return cachedRequest!!.second

        cachedRequest?.second?.stop()

        val assessmentLiveData =
            object : BroadcastLiveData<Assessment>(getApplication<Application>(), arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
            )) {
                override fun load() {
                    oax.util().block {
                        RepositoryManager.instance(this@AssessmentViewModel.getApplication<Application>()).comments.getAssessmentFor(ooiId)
                    }.async {
                        // A null result still emits an Assessment, with both id and value null.
                        value = Assessment(it?.first, it?.second)
                    }
                }
            }
        assessmentLiveData.start()

        cachedRequest = ooiId to assessmentLiveData

        return assessmentLiveData
    }
}
