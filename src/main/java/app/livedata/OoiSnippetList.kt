/*
 * A paged LiveData of OoiSnippet items that gets its pager from an OoiDataSource and pushes list
 * edits back to baskets, repositories, Health Connect or offline map storage. performAction
 * compares the edited list in value with the earlier snapshot in cachedValue to work out which IDs
 * to set, delete, restore, unfollow or drop, and the data source type decides which of these
 * happens. isActionAvailable must pass before any of this runs. The companion's callbacks hold the
 * LiveData only weakly; on a non-null result they reset it and request a repository sync.
 */
package app.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.offline.OfflineMapsManager
import healthconnect.HealthConnectManager
import app.content.BasketOoiSource
import app.content.OoiDataSource
import app.content.OoiDataSource.DataSourceType
import app.content.QuerySource
import java.lang.ref.WeakReference

/**
 * The shuffle, force-refresh-on-initial-load and broadcast-filter flags come from the data source
 * and are passed to the superclass, so the data source alone decides how paging behaves.
 */
class OoiSnippetList(
    application: Application,
    pageSize: Int,
    val dataSource: OoiDataSource
) : PagedLiveData<OoiSnippet>(application, pageSize, dataSource.isShufflePageData, dataSource.isForceRefreshOnInitialLoad, dataSource.broadcastFilters) {

    override fun createPager(
        oa: OAX,
        pageSize: Int,
        forceRefresh: Boolean,
        listener: (Pager<OoiSnippet>?) -> Unit
    ) {
        // With a forced refresh the pager is asked for the UPDATE caching policy; otherwise no
        // caching options are passed and the data source's own handling applies.
        val cachingOptions = if (forceRefresh) {
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        } else {
            null
        }
        dataSource.requestPager(oa, pageSize, cachingOptions, listener)
    }

    override fun performAction(action: Action) {
        // Checks again that a cached snapshot, a current value and an editable source type all
        // exist before anything is changed.
        if (!isActionAvailable()) {
            return
        }

        val pageResult = value ?: return

        when (dataSource.type) {
            DataSourceType.BASKET -> {
                // Assumes every BASKET-type source is a BasketOoiSource; any other class would
                // throw here.
                val basketSource = dataSource as BasketOoiSource
                // SET replaces the basket's contents with every ID in the current list. For
                // example, a basket with [a, b, c] whose list now holds [a, c] becomes [a, c].
                RepositoryManager.instance(application)
                    .baskets
                    .updateItems(
                        basketSource.getBasketId(),
                        BasketsRepository.Utils.BasketOp.SET,
                        *CollectionUtils.asIdList(pageResult.allElements).toTypedArray()
                    ).async(createBasketCallback(this, Repository.Type.BASKETS))
            }

            DataSourceType.REPOSITORY_QUERY -> {
                val querySource = dataSource as QuerySource
                // MY_MAP query lists are stored as the MY_MAP basket, so they are written with a
                // basket SET, not a repository delete.
                if (querySource.repositoryQuery.type == Repository.Type.MY_MAP) {
                    RepositoryManager.instance(application)
                        .baskets
                        .updateItems(
                            BasketsRepository.BasketId.MY_MAP.localId,
                            BasketsRepository.Utils.BasketOp.SET,
                            *CollectionUtils.asIdList(pageResult.allElements).toTypedArray()
                        ).async(createBasketCallback(this, Repository.Type.BASKETS))
                } else {
                    // Create list of ids we want to remove and are currently cached
                    val removeIds = CollectionUtils.subtraction(
                        CollectionUtils.asIdSet(cachedValue?.allElements ?: emptyList()),
                        CollectionUtils.asIdSet(pageResult.allElements)
                    )
                    // With nothing removed there is no repository call, so no callback, reset or
                    // sync follows.
                    if (removeIds.isEmpty()) {
                        return
                    }

                    val repositoryManager = RepositoryManager.instance(application)
                    when (querySource.repositoryQuery.type) {
                        // Buddy beacon entries are unfollowed rather than deleted.
                        Repository.Type.BUDDY_BEACON -> {
                            repositoryManager.pelvaNix
                                .unfollow(removeIds.toList())
                                .async(createRepositoryCallback(this, repositoryManager.pelvaNix))
                        }
                        // Offline query types get no action in this branch.
                        Repository.Type.OFFLINE, Repository.Type.OFFLINE_MAPS -> Unit
                        else -> {
                            // If no repository exists for the type, the action does nothing.
                            repositoryManager.getRepositoryByType(querySource.repositoryQuery.type)?.let { repository ->
                                when (action) {
                                    Action.DELETE -> {
                                        // Deleted IDs are first removed from the recently viewed
                                        // basket, keeping only those it contains. That call has no
                                        // listener, so it causes no reset or sync.
                                        val baskets = RepositoryManager.instance(application).baskets
                                        val recentlyViewedId = BasketsRepository.BasketId.RECENTLY_VIEWED.localId
                                        baskets
                                            .updateItems(
                                                recentlyViewedId,
                                                BasketsRepository.Utils.BasketOp.REMOVE,
                                                *removeIds.filter { id ->
                                                    baskets.isContainedIn(recentlyViewedId, id)
                                                }.toTypedArray()
                                            )
                                            .async(null as ResultListener<Basket?>?)

                                        // Only the repository delete carries the callback that
                                        // resets this list and requests a sync.
                                        repository
                                            .deleteByIds(removeIds)
                                            .async(createRepositoryCallback(this, repository))

                                        // Delete in health connect as well
                                        HealthConnectManager.getInstance(application.applicationContext)
                                            .deleteAll(removeIds.toList())
                                    }
                                    // RESTORE uses the same set as DELETE: IDs in cachedValue that
                                    // are missing from value.
                                    Action.RESTORE -> {
                                        repository
                                            .restoreByIds(removeIds)
                                            .async(createRepositoryCallback(this, repository))
                                    }
                                    else -> Unit
                                }
                            }
                        }
                    }
                }
            }

            DataSourceType.OFFLINE_MAPS -> {
                // Collects local offline map IDs from the cached snapshot, or null when there is
                // none. The filter keeps only OfflineMapSnippetData with a non-null ID, so the
                // unchecked casts in mapNotNull cannot fail.
                val newSetOfOfflineMapIds: List<String>? = cachedValue?.allElements?.let { ooiSnippets ->
                    ooiSnippets.filter { snippet ->
                        snippet is OtherSnippet && snippet.data.type == OtherSnippetData.Type.OFFLINE_MAP && (snippet.data as? OfflineMapSnippetData)?.localOfflineMapId != null
                    }.mapNotNull { snippet ->
                        (snippet as OtherSnippet).let { (it.data as OfflineMapSnippetData).localOfflineMapId }
                    }
                }

                val oldSetOfOfflineMapIds = pageResult.allElements.filter { snippet ->
                    snippet is OtherSnippet && snippet.data.type == OtherSnippetData.Type.OFFLINE_MAP && (snippet.data as? OfflineMapSnippetData)?.localOfflineMapId != null
                }.mapNotNull { snippet ->
                    (snippet as OtherSnippet).let { (it.data as OfflineMapSnippetData).localOfflineMapId }
                }

                // IDs in the cached snapshot but not in the current list are deleted. For example,
                // cached [m1, m2, m3] and current [m1, m3] delete m2.
                val newOfflineMaps = CollectionUtils.subtraction(newSetOfOfflineMapIds, oldSetOfOfflineMapIds)
                if (!newOfflineMaps.isNullOrEmpty()) {
                    // No reset or sync is triggered after deleting offline maps.
                    OfflineMapsManager.delete(application, newOfflineMaps.toList())
                }
            }

            else -> Unit
        }
    }

    /**
     * True only when both a cached snapshot and a current value exist and the source type allows
     * edits. performAction relies on this check.
     */
    fun isActionAvailable(): Boolean {
        if (!hasCachedValue()) {
            return false
        }

        value ?: return false

        // The when is exhaustive and has no else, so a new DataSourceType will not compile until
        // it gets a branch here. A null type gives false.
        return when (dataSource.type) {
            null,
            DataSourceType.COMMENT_ANSWERS,
            DataSourceType.ID_LIST,
            DataSourceType.FILTER,
            DataSourceType.CONTENT_QUERY,
            DataSourceType.RELATED_QUERY,
            DataSourceType.AVALANCHE_REPORT_QUERY,
            DataSourceType.PROJECT_BASKETS_QUERY,
            DataSourceType.ADS_CAMPAIGN_QUERY,
            DataSourceType.IMAGES,
            DataSourceType.USER_RECOMMENDATIONS_QUERY,
            DataSourceType.ALL_CHALLENGES,
            DataSourceType.NEARBY_QUERY,
            DataSourceType.RELATED_CHALLENGES,
            DataSourceType.OCCUPANCY_ALTERNATIVES -> false
            // Repository queries can be edited except purchases. A failed cast or a null query
            // type gives false.
            DataSourceType.REPOSITORY_QUERY -> (dataSource as? QuerySource)?.repositoryQuery?.type?.let { type ->
                type != Repository.Type.PURCHASES
            } ?: false
            DataSourceType.BASKET, DataSourceType.OFFLINE_MAPS -> true
        }
    }

    companion object {

        /**
         * Builds the basket update listener. It resets the list and syncs only when a non-null
         * basket comes back.
         */
        private fun createBasketCallback(liveData: PagedLiveData<*>, repositoryType: Repository.Type): (Basket?) -> Unit {
            val application = liveData.application
            // The weak reference keeps a pending async call from holding the LiveData. If the
            // LiveData has been collected, the reset is skipped but the sync still runs.
            val ref = WeakReference(liveData)
            return { basket: Basket? ->
                if (basket != null) {
                    ref.get()?.reset()

                    // A change to the MY_MAP basket syncs both the given type and MY_MAP, so map
                    // views refresh as well.
                    if (basket.id == BasketsRepository.BasketId.MY_MAP.localId) {
                        RepositoryManager.instance(application)
                            .requestSync(repositoryType, Repository.Type.MY_MAP)
                    } else {
                        RepositoryManager.instance(application)
                            .requestSync(repositoryType)
                    }
                }
            }
        }

        /**
         * Same pattern as the basket callback, but it syncs the repository's own type.
         */
        private fun createRepositoryCallback(liveData: PagedLiveData<*>, repository: Repository<*>): (Any?) -> Unit {
            val application = liveData.application
            val ref = WeakReference(liveData)
            return { result: Any? ->
                if (result != null) {
                    ref.get()?.reset()
                    RepositoryManager.instance(application)
                        .requestSync(repository.type)
                }
            }
        }

    }
}
