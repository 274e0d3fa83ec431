/*
 * Serves pages of community recommendations for one UserRecommendationsQuery, as detailed objects
 * or as snippets. Each load recounts the query to the caller's limit, passes it to the
 * recommendations API and gives the pager straight to the listener. Beside the query, the source
 * keeps a loadOnStart flag that its owner changes only through setLoadOnStart. Parcelling keeps
 * just the query's type, count and start index plus that flag, and the Parcel constructor rebuilds
 * the query from them in the order writeToParcel writes them.
 */
package app.content

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

/**
 * Loads the community's recommendations for one fixed [UserRecommendationsQuery]. A limit of -1
 * keeps the query's own count. The parcel holds the query's type, count and start index (-1: none).
 */
class UserRecommendationsDataSource : OoiDataSource {

    @JvmField
    val query: UserRecommendationsQuery

    /** Whether a list of this source loads as soon as it starts. */
    var isLoadOnStart: Boolean = false
        private set

    override val type: DataSourceType
        get() = DataSourceType.USER_RECOMMENDATIONS_QUERY

    constructor(query: UserRecommendationsQuery) : super() {
        this.query = query
    }

    constructor(parcel: Parcel) : super(parcel) {
        val builder = UserRecommendationsQuery.builder()
            .type(UserRecommendationsQuery.Type.from(parcel.readString()))
        val count = parcel.readInt()
        // -1 marks an unset value. A query written with a null count reads -1, skips
        // builder.count, and comes back with no count set.
        if (count != -1) builder.count(count)
        val startIndex = parcel.readInt()
        if (startIndex != -1) builder.startIndex(startIndex)
        query = builder.build()
        // The flag is read last, matching its place at the end of writeToParcel.
        isLoadOnStart = parcel.readInt() != 0
    }

    fun setLoadOnStart(loadOnStart: Boolean) {
        isLoadOnStart = loadOnStart
    }

    override fun loadOoiPage(oax: OAX, pageSize: Int, limit: Int, cachingOptions: CachingOptions?,
                             listener: ResultListener<Pager<OoiDetailed>>) {
        listener.onResult(
            oax.community().recommendations()
                .findOois(query.withCount(limit), cachingOptions)
                .pager(pageSize)
        )
    }

    override fun loadOoiSnippetPage(oax: OAX, pageSize: Int, limit: Int, cachingOptions: CachingOptions?,
                                    listener: ResultListener<Pager<OoiSnippet>>) {
        listener.onResult(
            oax.community().recommendations()
                .findOoiSnippets(query.withCount(limit), cachingOptions)
                .pager(pageSize)
        )
    }

    // A count of -1 leaves the query unchanged
    private fun UserRecommendationsQuery.withCount(count: Int): UserRecommendationsQuery =
        if (count != -1) newBuilder().count(count).build() else this

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Only these three query fields and the flag are written, so any other setting on the
        // query is not carried through a parcel.
        dest.writeString(query.type?.rawValue)
        dest.writeInt(query.count ?: -1)
        dest.writeInt(query.startIndex ?: -1)
        dest.writeInt(if (isLoadOnStart) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<UserRecommendationsDataSource> = object : Parcelable.Creator<UserRecommendationsDataSource> {
            override fun createFromParcel(inParcel: Parcel): UserRecommendationsDataSource {
                // Skip type
                inParcel.readInt()
                return UserRecommendationsDataSource(inParcel)
            }

            override fun newArray(size: Int): Array<UserRecommendationsDataSource?> = arrayOfNulls(size)
        }
    }
}
