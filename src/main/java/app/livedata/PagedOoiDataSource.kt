/*
 * Adapts an OoiDataSource to PagedLiveData. At construction it forwards the page size and the
 * source's shuffle flag, its force-refresh-on-initial-load flag and its broadcast filters. When
 * the base class asks for a pager, createPager picks caching options from forceRefresh and hands
 * the request to the wrapped source. The pager, or null, comes back through the listener.
 * performAction checks the source type only when isCachingEnabled is true.
 */
package app.livedata

import android.app.Application
import app.content.OoiDataSource
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

/**
 * The shuffle, force-refresh and filter values are read from ooiDataSource once, when the object
 * is built.
 */
class PagedOoiDataSource(application: Application, pageSize: Int, ooiDataSource: OoiDataSource) : PagedLiveData<OoiDetailed>(
    application,
    pageSize,
    ooiDataSource.isShufflePageData,
    ooiDataSource.isForceRefreshOnInitialLoad,
    ooiDataSource.broadcastFilters
) {

    /**
     * This is the wrapped source that both createPager and performAction read from.
     */
    val dataSource = ooiDataSource

    override fun createPager(oa: OAX, pageSize: Int, forceRefresh: Boolean, listener: (Pager<OoiDetailed>?) -> Unit) {
        // Only a forced refresh builds options, with Policy.UPDATE. Otherwise null is passed, so
        // requestPager gets no caching options at all.
        val options = if (forceRefresh) {
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        } else {
            null
        }

        // The Kotlin lambda is wrapped in a ResultListener so that requestPager can report the
        // pager, or null, back to the base class.
        dataSource.requestPager(oa, pageSize, options, ResultListener(listener))
    }

    /**
     * This runs only when isCachingEnabled returns true and the source has a non-null type. Each
     * type listed below leads to Unit.
     */
    override fun performAction(action: Action) {
        if (isCachingEnabled()) {
            val dataSourceType = dataSource.type
            if (dataSourceType != null) {
                when (dataSourceType) {
                    OoiDataSource.DataSourceType.BASKET,
                    OoiDataSource.DataSourceType.ID_LIST,
                    OoiDataSource.DataSourceType.FILTER,
                    OoiDataSource.DataSourceType.CONTENT_QUERY,
                    OoiDataSource.DataSourceType.RELATED_QUERY,
                    OoiDataSource.DataSourceType.REPOSITORY_QUERY,
                    OoiDataSource.DataSourceType.AVALANCHE_REPORT_QUERY,
                    OoiDataSource.DataSourceType.PROJECT_BASKETS_QUERY,
                    OoiDataSource.DataSourceType.COMMENT_ANSWERS,
                    OoiDataSource.DataSourceType.IMAGES,
                    OoiDataSource.DataSourceType.USER_RECOMMENDATIONS_QUERY,
                    OoiDataSource.DataSourceType.ALL_CHALLENGES,
                    OoiDataSource.DataSourceType.ADS_CAMPAIGN_QUERY,
                    OoiDataSource.DataSourceType.OFFLINE_MAPS,
                    OoiDataSource.DataSourceType.NEARBY_QUERY,
                    OoiDataSource.DataSourceType.RELATED_CHALLENGES,
                    OoiDataSource.DataSourceType.OCCUPANCY_ALTERNATIVES -> Unit
                }
            }
        }
    }

    /**
     * Returns whether caching is enabled or not.
     */
    fun isCachingEnabled() = false
}
