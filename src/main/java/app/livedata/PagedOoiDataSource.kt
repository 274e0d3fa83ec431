package app.livedata

import android.app.Application
import app.content.OoiDataSource
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

class PagedOoiDataSource(application: Application, pageSize: Int, ooiDataSource: OoiDataSource) : PagedLiveData<OoiDetailed>(
    application,
    pageSize,
    ooiDataSource.id(),
    ooiDataSource.arguments(),
    ooiDataSource.filters()
) {

    /**
     * Kept so createPager and performAction can reach the source later. The id, arguments and
     * filters are read from it only once, at construction.
     */
    val dataSource = ooiDataSource

    override fun createPager(oa: OAX, pageSize: Int, forceRefresh: Boolean, listener: (Pager<OoiDetailed>) -> Unit) {
        // A forced refresh asks for the UPDATE caching policy. Otherwise null is passed and no
        // caching options are set.
        val options = if (forceRefresh) {
            CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        } else {
            null
        }

        // Wraps the Kotlin callback in the SDK's ResultListener.
        dataSource.requestPager(oa, pageSize, options, ResultListener(listener))
    }

    /**
     * This does nothing here: the block runs only when isCachingEnabled() is true, which it never
     * is, and every listed type maps to Unit.
     */
    override fun performAction(action: Action) {
        if (isCachingEnabled()) {
            val dataSourceType = dataSource.type()
            if (dataSourceType != null) {
                when (dataSourceType) {
                    OoiDataSource.Type.BASKET,
                    OoiDataSource.Type.ID_LIST,
                    OoiDataSource.Type.FILTER,
                    OoiDataSource.Type.CONTENT_QUERY,
                    OoiDataSource.Type.RELATED_QUERY,
                    OoiDataSource.Type.REPOSITORY_QUERY,
                    OoiDataSource.Type.AVALANCHE_REPORT_QUERY,
                    OoiDataSource.Type.PROJECT_BASKETS_QUERY,
                    OoiDataSource.Type.COMMENT_ANSWERS,
                    OoiDataSource.Type.IMAGES,
                    OoiDataSource.Type.USER_RECOMMENDATIONS_QUERY,
                    OoiDataSource.Type.ALL_CHALLENGES,
                    OoiDataSource.Type.ADS_CAMPAIGN_QUERY,
                    OoiDataSource.Type.OFFLINE_MAPS,
                    OoiDataSource.Type.NEARBY_QUERY,
                    OoiDataSource.Type.RELATED_CHALLENGES,
                    OoiDataSource.Type.OCCUPANCY_ALTERNATIVES -> Unit
                }
            }
        }
    }

    /**
     * Returns whether caching is enabled or not.
     */
    fun isCachingEnabled() = false
}
