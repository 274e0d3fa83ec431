package app.content

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

/**
 * Says which OOIs a list shows and builds the pager for them. Parcels start with the type's ordinal
 * (each CREATOR skips it), then the base fields, then the subclass fields.
 */
abstract class OoiDataSource : Parcelable {

    enum class DataSourceType {
        BASKET, ID_LIST, FILTER, CONTENT_QUERY, RELATED_QUERY, REPOSITORY_QUERY, AVALANCHE_REPORT_QUERY,
        PROJECT_BASKETS_QUERY, COMMENT_ANSWERS, IMAGES, USER_RECOMMENDATIONS_QUERY, ALL_CHALLENGES,
        ADS_CAMPAIGN_QUERY, OFFLINE_MAPS, NEARBY_QUERY, RELATED_CHALLENGES, OCCUPANCY_ALTERNATIVES
    }

    /** The list mode the source was set up for (see SnippetListFragment.Builder). */
    var mode: Int = 0

    /** Whether each loaded page is shuffled before it is shown. */
    var isShufflePageData: Boolean = false

    /** Whether the first load bypasses the cache. */
    var isForceRefreshOnInitialLoad: Boolean = false

    constructor()

    constructor(parcel: Parcel) {
        mode = parcel.readInt()
        isShufflePageData = parcel.readInt() != 0
        isForceRefreshOnInitialLoad = parcel.readInt() != 0
    }

    abstract val type: DataSourceType

    /** The sort order of the list; it carries over to the source of a changed query. */
    var sortOrder: String? = null

    /** Where the filter of this source was set (for example the filter panel); carries over like [sortOrder]. */
    var filterOrigin: String? = null

    /** How many objects one page of this source holds; 0 leaves it to the list. */
    var pageSize: Int = 0

    /** This source for the whole result of [pager], without its paging; by default the source itself. */
    open fun <T : Identifiable> withoutPaging(pager: Pager<T>): OoiDataSource = this

    /** Whether this is a list the app sets up by itself rather than one of the user's; no source is by default. */
    open val isDefault: Boolean
        get() = false

    /** Whether the user may change the objects of this source (lists and offline maps). */
    open val isEditable: Boolean
        get() = type == DataSourceType.BASKET || type == DataSourceType.OFFLINE_MAPS

    /** Broadcasts on which a list of this source reloads; none by default. */
    open val broadcastFilters: Array<IntentFilter>
        get() = arrayOf()

    /** Pages of detailed OOIs, at most [limit] of them (-1: no limit). */
    abstract fun loadOoiPage(oax: OAX, pageSize: Int, limit: Int, cachingOptions: CachingOptions?,
                             listener: @JvmSuppressWildcards ResultListener<Pager<OoiDetailed>>)

    /** Pages of OOI snippets, at most [limit] of them (-1: no limit). */
    abstract fun loadOoiSnippetPage(oax: OAX, pageSize: Int, limit: Int, cachingOptions: CachingOptions?,
                                    listener: @JvmSuppressWildcards ResultListener<Pager<OoiSnippet>>)

    @JvmName("requestSnippetPager")
    fun requestPager(oax: OAX, pageSize: Int, cachingOptions: CachingOptions?, listener: (Pager<OoiSnippet>) -> Unit) =
        loadOoiSnippetPage(oax, pageSize, -1, cachingOptions, ResultListener(listener))

    fun requestPager(oax: OAX, pageSize: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<OoiDetailed>>) =
        loadOoiPage(oax, pageSize, -1, cachingOptions, listener)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type.ordinal)
        dest.writeInt(mode)
        dest.writeInt(if (isShufflePageData) 1 else 0)
        dest.writeInt(if (isForceRefreshOnInitialLoad) 1 else 0)
    }
}
