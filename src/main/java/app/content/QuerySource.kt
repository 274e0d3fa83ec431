/*
 * Wraps one RepositoryQuery as an OoiDataSource. The load methods give the query to
 * RepositoryManager, recounted to the caller's limit when one is set, and pass the resulting pager
 * straight to the listener. broadcastFilters lets a list reload when objects of the query's
 * repository type change. For parcelling, writeToParcel records the concrete query class, then the
 * base query fields, then the label lists for tour queries, and the Parcel constructor reads them
 * back in exactly that order. The CREATOR consumes a leading type int before the constructor runs,
 * which keeps both sides aligned.
 */
package app.content

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

/**
 * The content source for a RepositoryQuery: the OOIs of one repository (own tours, tracks, lists,
 * ...), loaded through the RepositoryManager. A limit of -1 keeps the query's own count.
 */
class QuerySource : OoiDataSource {

    val repositoryQuery: RepositoryQuery

    override val type: DataSourceType
        get() = DataSourceType.REPOSITORY_QUERY

    /** A list reloads whenever an object of its repository is created, changed or deleted. */
    override val broadcastFilters: Array<IntentFilter>
        get() = arrayOf(
            Repository.Broadcast.createCreateIntentFilterFor(repositoryQuery.type, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(repositoryQuery.type, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(repositoryQuery.type, "*")
        )

    /** Purchases are never editable. */
    override val isEditable: Boolean
        get() = repositoryQuery.type != Repository.Type.PURCHASES

    constructor(repositoryQuery: RepositoryQuery) : super() {
        this.repositoryQuery = repositoryQuery
    }

    /**
     * The class named in the parcel must have a static builder() that returns a
     * RepositoryQuery.Builder. If it does not, Class.forName, getMethod or the cast throws, and no
     * source is created.
     */
    constructor(parcel: Parcel) : super(parcel) {
        // Read in the order writeToParcel writes: the query class, the base fields, the tour labels.
        val builder = Class.forName(parcel.readString()!!).getMethod("builder").invoke(null) as RepositoryQuery.Builder<*, *>
        // The filter is read second because writeToParcel writes it second. It is applied further
        // down, and only when it is non-null.
        val filter = parcel.readString()
        builder.count(parcel.readInt())
            .startIndex(parcel.readInt())
            .parentId(parcel.readString())
            .useBackendIds(parcel.readInt() != 0)
            .generateSuggestions(parcel.readInt() != 0)
        if (filter != null) {
            builder.filterQuery(FilterQueryX.builder().fillFrom(filter).build())
        }
        // writeStringList writes a null list as a marker that createStringArrayList turns back
        // into null. An unset state or exclude list therefore stays unset instead of becoming
        // empty. States are rebuilt from their raw values.
        parcel.createStringArrayList()?.let { states -> builder.syncStates(states.map { SyncObject.State.fromValue(it) }) }
        parcel.createStringArrayList()?.let { builder.excludeIds(it) }
        // The two label lists exist only for tour queries, so this check must match the
        // ToursRepositoryQuery check in writeToParcel. If they disagree, every later read is
        // shifted by two lists.
        if (builder is ToursRepositoryQuery.Builder) {
            parcel.createStringArrayList()?.forEach { builder.havingLabel(Label.valueOf(it)) }
            parcel.createStringArrayList()?.forEach { builder.notHavingLabel(Label.valueOf(it)) }
        }
        repositoryQuery = builder.build()
    }

    /**
     * Calls the listener once, before returning, with a pager over the limited query. pageSize
     * only sets the pager's page size: limit 20 with pageSize 10 queries a count of 20 and serves
     * it in pages of 10.
     */
    override fun loadOoiPage(oax: OAX, pageSize: Int, limit: Int, cachingOptions: CachingOptions?,
                             listener: ResultListener<Pager<OoiDetailed>>) {
        listener.onResult(
            RepositoryManager.instance(oax.context).loadOois(limitQuery(limit), cachingOptions).pager(pageSize)
        )
    }

    override fun loadOoiSnippetPage(oax: OAX, pageSize: Int, limit: Int, cachingOptions: CachingOptions?,
                                    listener: ResultListener<Pager<OoiSnippet>>) {
        listener.onResult(
            RepositoryManager.instance(oax.context).loadOoiSnippets(limitQuery(limit), cachingOptions).pager(pageSize)
        )
    }

    /** Limit -1 returns the query unchanged, any other value a copy with that count. */
    private fun limitQuery(limit: Int): RepositoryQuery =
        if (limit != -1) repositoryQuery.newBuilder().count(limit).build() else repositoryQuery

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        val query = repositoryQuery
        dest.writeString(query.javaClass.name)
        dest.writeString(query.mFilterQuery?.asQueryString())
        dest.writeInt(query.mCount)
        dest.writeInt(query.mStartIndex)
        dest.writeString(query.mParentId)
        dest.writeInt(if (query.mUseBackendIds) 1 else 0)
        dest.writeInt(if (query.mGenerateSuggestions) 1 else 0)
        dest.writeStringList(query.mSyncStates?.map { it.rawValue })
        dest.writeStringList(query.mExcludeIds?.toList())
        if (query is ToursRepositoryQuery) {
            dest.writeStringList(query.requiredLabels.map { it.name })
            dest.writeStringList(query.forbiddenLabels.map { it.name })
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<QuerySource> = object : Parcelable.Creator<QuerySource> {
            // The leading int has to be read off here, because the constructor's first reads
            // belong to the base class fields.
            override fun createFromParcel(inParcel: Parcel): QuerySource {
                // Skip type
                inParcel.readInt()
                return QuerySource(inParcel)
            }

            override fun newArray(size: Int): Array<QuerySource?> = arrayOfNulls(size)
        }
    }
}
