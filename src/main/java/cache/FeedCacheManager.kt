package cache

import android.content.Context
import android.content.IntentFilter
import util.SingletonHolder

/**
 * Keeps track of the feed content that depends on the user's location (nearby items). Once the
 * location becomes available, e.g. after the location permission was granted, the cached feed no
 * longer fits and [refresh] tells every feed listening to [intentFilter] to load anew.
 */
class FeedCacheManager private constructor(context: Context) : CacheRefresher(context, ACTION_REFRESH) {

    companion object : SingletonHolder<FeedCacheManager, Context>(::FeedCacheManager) {

        const val ACTION_REFRESH = "cache.FeedCacheManager.ACTION_REFRESH"

        @JvmStatic
        fun intentFilter(): IntentFilter = IntentFilter(ACTION_REFRESH)
    }
}
