package cache

import android.content.Context
import android.content.IntentFilter
import util.SingletonHolder

/**
 * Keeps track of the cached bookmark lists, whose entries are sorted and labelled by their distance
 * to the user. Once the location becomes available, e.g. after the location permission was granted,
 * [refresh] tells every bookmark list listening to [intentFilter] to load anew.
 */
class BookmarkCacheManager private constructor(context: Context) : CacheRefresher(context, ACTION_REFRESH) {

    companion object : SingletonHolder<BookmarkCacheManager, Context>(::BookmarkCacheManager) {

        const val ACTION_REFRESH = "cache.BookmarkCacheManager.ACTION_REFRESH"

        @JvmStatic
        fun intentFilter(): IntentFilter = IntentFilter(ACTION_REFRESH)
    }
}
