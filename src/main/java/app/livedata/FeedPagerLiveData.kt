/*
 * Supplies feed items to PagedLiveData, which is set up to keep page order and skip a forced
 * refresh on first load. Each page request is handed to the given FeedSource, which also supplies
 * the intent filters, and the pager it returns goes straight to the listener.
 */
package app.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.Pager
import feed.FeedSource

internal class FeedPagerLiveData(
    application: Application,
    perPage: Int,
    val feedDataSource: FeedSource,
) : PagedLiveData<FeedItem>(
    application,
    perPage,
    shufflePageData = false,
    forceRefreshOnInitialLoad = false,
    intentFilters = feedDataSource.intentFilters
) {

    @Suppress("UNUSED_PARAMETER")
    override fun performAction(action: Action) {
        // Do nothing
    }

    override fun createPager(
        oax: OAX,
        perPage: Int,
        refresh: Boolean,
        listener: (Pager<FeedItem>?) -> Unit,
    ) {
        // Only a refresh sends an UPDATE caching policy; otherwise the load gets null options.
        val policyOptions =
            if (refresh) {
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            } else null

        feedDataSource.load(
            oax,
            perPage,
            policyOptions,
            ResultListener { listener(it) })
    }
}
