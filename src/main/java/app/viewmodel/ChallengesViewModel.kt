/*
 * Exposes two lazily built live streams about challenges: a project page and a list of detailed
 * challenge items. Each is a RepositoryLiveData subclass built with the same five intent filters,
 * covering sync-manager resets and challenge create, update and delete broadcasts. Each getter
 * creates and starts its stream on the first call and returns the cached one after that. refresh
 * and reload forward to whichever streams exist, and onCleared stops them, so calls made before a
 * getter has run do nothing.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.RepositoryLiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.ProjectPage

class ChallengesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both fields stay null until their getter runs, which is why every use of them is null-safe.
     */
    private var challengesPage: RepositoryLiveData<ProjectPage>? = null
    private var challenges: RepositoryLiveData<List<OoiDetailed>>? = null

    override fun onCleared() {
        super.onCleared()
        challenges?.stop()
        challengesPage?.stop()
    }

    fun getChallengesPage(): LiveData<ProjectPage> {
        // Returning the cached instance keeps one started stream per view model; building again
        // would overwrite the field, and onCleared could then stop only the newer stream.
        challengesPage?.let { return it }
        val filters = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
        )
        val liveData = object : RepositoryLiveData<ProjectPage>(getApplication<Application>(), filters) {
            // load asks for the challenges page with default caching, while refresh repeats the
            // request with the UPDATE caching policy; both publish the page through value when the
            // async result arrives.
            override fun load() {
                oax.projectX().loadPage(ProjectPage.Type.CHALLENGES_PAGE).async { page ->
                    value = page
                }
            }

            override fun refresh() {
                oax.projectX()
                    .loadPage(
                        ProjectPage.Type.CHALLENGES_PAGE,
                        CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                    )
                    .async { page ->
                        value = page
                    }
            }
        }
        // The field is set before start so that any later getter call already sees this instance.
        challengesPage = liveData
        liveData.start()
        return liveData
    }

    fun getChallenges(): LiveData<List<OoiDetailed>> {
        challenges?.let { return it }
        val filters = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
        )
        val liveData = object : RepositoryLiveData<List<OoiDetailed>>(getApplication<Application>(), filters) {
            // This has the same split as the page stream: the query is built with no options, and
            // refresh differs from load only by the UPDATE caching policy.
            override fun load() {
                RepositoryManager.instance(this@ChallengesViewModel.getApplication<Application>()).challenges
                    .loadChallenges(ChallengesRepositoryQuery.builder().build())
                    .async { list ->
                        value = list
                    }
            }

            override fun refresh() {
                RepositoryManager.instance(this@ChallengesViewModel.getApplication<Application>()).challenges
                    .loadChallenges(
                        ChallengesRepositoryQuery.builder().build(),
                        CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                    )
                    .async { list ->
                        value = list
                    }
            }
        }
        challenges = liveData
        liveData.start()
        return liveData
    }

    /**
     * refresh re-requests with the UPDATE policy and reload uses default caching, in each case
     * only for streams that were already created.
     */
    fun refresh() {
        challenges?.refresh()
        challengesPage?.refresh()
    }

    fun reload() {
        challenges?.load()
        challengesPage?.load()
    }
}
