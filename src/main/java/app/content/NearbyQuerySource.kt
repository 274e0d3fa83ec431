/*
 * Serves nearby-search results as pages of detailed objects or snippets, and carries its search
 * query through Android parcels. Both load methods copy the stored query with the requested count,
 * run it through the nearby API and hand a pager of the given page size straight to the listener.
 */
package app.content

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper
import com.zendelix.sdk.utils.parcelable.query.NearbyQueryWrapper

class NearbyQuerySource : OoiDataSource {

    @JvmField
    val query: NearbyQuery

    override val type: DataSourceType
        get() = DataSourceType.NEARBY_QUERY

    constructor(query: NearbyQuery) : super() {
        this.query = query
    }

    constructor(parcel: Parcel) : super(parcel) {
        // A missing wrapper, or one that is not a BaseParcelableWrapper, makes this throw
        // IllegalArgumentException, so a parcel never yields a source without a query.
        query = (parcel.readParcelable<NearbyQueryWrapper?>(NearbyQueryWrapper::class.java.classLoader) as? BaseParcelableWrapper<NearbyQuery>)?.value() ?: throw IllegalArgumentException()
    }

    /**
     * The listener is called once, before this method returns; a maxCount of -1 keeps the query's
     * own count.
     */
    override fun loadOoiPage(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<OoiDetailed>>) {
        listener.onResult(
                oa.nearby()
                        .findOois(query.withCount(maxCount),
                                cachingOptions)
                        .pager(pageSize)
        )
    }

    override fun loadOoiSnippetPage(oa: OAX, pageSize: Int, maxCount: Int, cachingOptions: CachingOptions?, listener: ResultListener<Pager<OoiSnippet>>) {
        listener.onResult(
                oa.nearby()
                        .findOoiSnippets(query.withCount(maxCount),
                                cachingOptions)
                        .pager(pageSize)
        )
    }

    // A count of -1 leaves the query unchanged
    fun NearbyQuery?.withCount(count: Int): NearbyQuery {
        // A null receiver throws NullPointerException here. Example: count 50 rebuilds the query
        // with count 50.
        val nearbyQuery = this!!
        return if (count != -1) nearbyQuery.newBuilder().count(count).build() else nearbyQuery
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Must follow super.writeToParcel, since the parcel constructor reads superclass state
        // before the wrapper.
        dest.writeParcelable(NearbyQueryWrapper(query), flags)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<NearbyQuerySource> = object : Parcelable.Creator<NearbyQuerySource> {
            override fun createFromParcel(inParcel: Parcel): NearbyQuerySource {
                // Skip type
                inParcel.readInt()

                // Delegates after the discarded int, so super(parcel) reads from the position just
                // past it.
                return NearbyQuerySource(inParcel)
            }

            override fun newArray(i: Int): Array<NearbyQuerySource?> {
                return arrayOfNulls(i)
            }
        }
    }
}
