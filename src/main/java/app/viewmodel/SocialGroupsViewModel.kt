/*
 * Supplies social group data from four lazily created live data objects: the full groups from the
 * repository, group snippets from filterX, recommended group snippets from communityX, and the
 * participants of one group. Each getter creates and starts its object on the first call, caches
 * it in a field and returns the cached one afterwards. Every object is built with the same
 * sync-reset and social-group create, update and delete intent filters. refreshAll calls onRefresh
 * on the objects that exist, and onCleared stops them.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import app.livedata.BroadcastLiveData

class SocialGroupsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the instance from getSocialGroups; it stays null until that getter runs.
     */
    private var socialGroupsList: BroadcastLiveData<List<SocialGroup>>? = null

    private var socialGroupSnippets: BroadcastLiveData<List<OoiSnippet>>? = null

    private var recommendedSnippets: BroadcastLiveData<List<OoiSnippet>>? = null

    /**
     * Holds the instance for the first id passed to getParticipants.
     */
    private var participants: BroadcastLiveData<List<SocialGroupParticipant>>? = null

    override fun onCleared() {
        super.onCleared()
        // Stops the live data the getters started; those never requested are null.
        socialGroupsList?.stop()
        socialGroupSnippets?.stop()
        recommendedSnippets?.stop()
        participants?.stop()
    }

    /**
     * Only the live data that has already been requested is refreshed. The overrides in this file
     * use an UPDATE caching policy, unlike their load methods.
     */
    fun refreshAll() {
        socialGroupsList?.onRefresh()
        socialGroupSnippets?.onRefresh()
        recommendedSnippets?.onRefresh()
        participants?.onRefresh()
    }

    fun getSocialGroups(): LiveData<List<SocialGroup>> {
        socialGroupsList?.also { return it }

        // load asks the repository with default caching, and onRefresh repeats the same query with
        // Policy.UPDATE.
        return object : BroadcastLiveData<List<SocialGroup>>(
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                )
            )
        ) {
            override fun load() {
                RepositoryManager.instance(this@SocialGroupsViewModel.getApplication()).getSocialGroups()
                    .loadSocialGroups(SocialGroupsRepositoryQuery.builder().build())
                    .async { value = it }
            }

            override fun onRefresh() {
                RepositoryManager.instance(this@SocialGroupsViewModel.getApplication()).getSocialGroups()
                    .loadSocialGroups(
                        SocialGroupsRepositoryQuery.builder().build(),
                        CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                    )
                    .async { value = it }
            }
        }.also {
            socialGroupsList = it
            it.start()
        }
    }

    fun getSocialGroupSnippets(): LiveData<List<OoiSnippet>> {
        socialGroupSnippets?.also { return it }

        // Listens to the same broadcasts as getSocialGroups, but the snippets come from filterX
        // rather than the repository.
        return SocialGroupSnippetsLiveData(
            getApplication(), arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                )
            )
        ).also {
            socialGroupSnippets = it
            it.start()
        }
    }

    fun getRecommendedSnippets(): LiveData<List<OoiSnippet>> {
        recommendedSnippets?.also { return it }

        // Built with the same filters as the other getters; the data itself comes from communityX
        // recommendations, filtered to the SOCIAL_GROUPS type.
        return RecommendedSnippetsLiveData(
            getApplication(), arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                )
            )
        ).also {
            recommendedSnippets = it
            it.start()
        }
    }

    /**
     * The cached instance is returned whatever id is passed, so a later call with another id still
     * gets the participants of the first id. With no cached instance and a null id, the result is
     * null and nothing is created.
     */
    fun getParticipants(id: String?): BroadcastLiveData<List<SocialGroupParticipant>>? {
        participants?.also { return it }
        id ?: return null

        return object : BroadcastLiveData<List<SocialGroupParticipant>>(
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.SOCIAL_GROUPS,
                    "*"
                )
            )
        ) {
            override fun load() {
                // repository load(id) may return null, and then no request is made and the value
                // is left unchanged. A null group yields a null value.
                RepositoryManager.instance(this@SocialGroupsViewModel.getApplication()).getSocialGroups().load(id)
                    ?.async { socialGroup ->
                        value = socialGroup?.participants
                    }
            }

            override fun onRefresh() {
                // Refresh bypasses the repository and loads the group through contents(), with
                // Policy.UPDATE and maxStale(-1).
                val cachingOptions = CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .build()

                oax.contents().loadOoi(id, OoiType.SOCIAL_GROUP, cachingOptions).async {
                    // A result that is not a SocialGroup, or is null, sets the value to null.
                    value = (it as? SocialGroup)?.participants
                }
            }
        }.also {
            participants = it
            it.start()
        }
    }

    class SocialGroupSnippetsLiveData(
        application: Application,
        intentFilter: Array<IntentFilter>
    ) : BroadcastLiveData<List<OoiSnippet>>(application, intentFilter) {
        override fun load() {
            // Passes null caching options on a normal load, while onRefresh passes Policy.UPDATE
            // for the same empty filter query.
            oax.filterX().findSocialGroupSnippets(
                SocialGroupFilterQuery.builder().build(),
                null
            ).async { value = it }
        }

        override fun onRefresh() {
            oax.filterX().findSocialGroupSnippets(
                SocialGroupFilterQuery.builder().build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async { value = it }
        }
    }

    class RecommendedSnippetsLiveData(
        application: Application,
        intentFilter: Array<IntentFilter>
    ) : BroadcastLiveData<List<OoiSnippet>>(application, intentFilter) {
        override fun load() {
            // The normal load passes no caching options, and onRefresh adds Policy.UPDATE to the
            // same SOCIAL_GROUPS recommendations query.
            oax.communityX().recommendations().findOoiSnippets(
                UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL_GROUPS).build()
            ).async { value = it }
        }

        override fun onRefresh() {
            oax.communityX().recommendations().findOoiSnippets(
                UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.SOCIAL_GROUPS).build(),
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            ).async { value = it }
        }
    }
}
