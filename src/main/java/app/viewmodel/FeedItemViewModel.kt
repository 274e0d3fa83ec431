/*
 * Supplies feed items to the shared OOI action base by building a paged source from a feed source
 * passed in the screen arguments.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.feed.FeedItem
import feed.FeedSource
import app.livedata.FeedPagerLiveData
import app.livedata.PagedLiveData

class FeedItemViewModel(application: Application) : OoiActionViewModel<FeedItem>(application) {

    override fun shouldCreateDataSource(arguments: Bundle?): Boolean {
        return arguments?.getParcelable<FeedSource>("feed_item_data_source") != null
    }

    override fun createDataSource(arguments: Bundle?): PagedLiveData<FeedItem>? {
        // Without the feed_item_data_source argument no source is created, matching
        // shouldCreateDataSource.
        val source = arguments?.getParcelable<FeedSource>("feed_item_data_source")
            ?: return null

        return FeedPagerLiveData(getApplication(), 10, source)
    }
}
