/*
 * Loads one detailed OOI for an id and optional type and assigns each result to the LiveData
 * value. Both load and onRefresh end in fetchFromNetwork, and they differ only in whether an
 * UPDATE caching policy is forced. A share token given to the constructor is stored in
 * ShareTokenCache under the id. When none is given, the stored one is looked up, so a later
 * instance without a token still goes through the share endpoint. The companion builds the intent
 * filters passed to the base class at construction.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import app.settings.ShareTokenCache
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A [LiveData] that provides access to a specific [OoiType] with the given [ooiId] and returns an
 * [OoiDetailed]. Optionally supports a [shareToken] parameter.
 */
class OoiDetailLiveData(
    application: Application,
    val ooiId: String,
    val ooiType: OoiType? = null,
    val shareToken: String? = null,
    private val forceRefreshOnInitialLoad: Boolean = false,
) : BroadcastLiveData<OoiDetailed>(application, filters(ooiId)) {

    /**
     * Forces an update only when the flag is set and no value exists yet.
     */
    override fun load() {
        // Example: with the flag true, the first call sends UPDATE; once a result has set value, a
        // later call sends null options.
        fetchFromNetwork(forceRefreshOnInitialLoad && value == null)
    }

    /**
     * A refresh always sends UPDATE, whatever the flag and current value.
     */
    override fun onRefresh() {
        fetchFromNetwork(forceRefresh = true)
    }

    /**
     * Starts one asynchronous request and returns before its result arrives.
     */
    private fun fetchFromNetwork(forceRefresh: Boolean) {
        // The UPDATE policy is built only when forced; otherwise null is passed to either request.
        val policyOptions =
            if (forceRefresh) {
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .build()
            } else null

        // A given share token is remembered, otherwise a previously stored one is used
        var token: String? = shareToken
        // The cache is written on every fetch with a token, so a refresh rewrites the same entry
        // keyed by ooiId.
        if (shareToken != null) {
            ShareTokenCache.putToken(application.applicationContext, ooiId, shareToken)
        } else {
            // If nothing is stored for this id, token stays null and the regular content loader is
            // chosen below.
            token = ShareTokenCache.getToken(application.applicationContext, ooiId)
        }

        // A token sends the load through the community share endpoint, which takes the token.
        // Without one, contents().loadOoi fetches the item. Both get the same id, possibly null
        // type and the same caching options.
        val baseRequest = when {
            token != null -> oax.community().share().load(ooiId, ooiType, token, policyOptions)
            else -> oax.contents().loadOoi(ooiId, ooiType, policyOptions)
        }

        // Whatever the listener receives replaces value, which is how observers see each completed
        // load.
        baseRequest.async(ResultListener { result -> value = result })
    }

    companion object {
        /**
         * This runs inside the superclass constructor call, so it can use only its ooiId argument
         * and no instance state.
         */
        private fun filters(ooiId: String): Array<IntentFilter> {
            // The filters fall into four groups. Two are sync-manager reset actions. Wildcard
            // filters for user profile, social, comment and challenge changes match any id.
            // Filters bound to ooiId cover purchases, baskets, conditions, tasks, tours, tracks,
            // POIs, gastronomies, images, facilities, social groups, starred baskets and team
            // activities, plus their foreign variants, and they match only this item. A custom
            // action covers offline map changes. A content type with no filter here is never
            // matched.
            return arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.PURCHASES, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, ooiId),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.STARRED_BASKETS, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.STARRED_BASKETS, ooiId),

                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, ooiId),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TEAM_ACTIVITIES, ooiId),

                IntentFilter().apply { addAction("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED") },
            )
        }
    }
}
