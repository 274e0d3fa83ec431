package app.content

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import app.livedata.OfflineMapsLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

/**
 * The downloads of the device, filtered out of the downloaded offline maps: the maps themselves
 * and/or the content (the OOIs a map was downloaded for), optionally narrowed to one OOI type.
 * For the content, [plans] splits tours by Label.PLAN: true lists only plans, false only the others.
 */
class FilteredDataSource : OoiDataSource {

    /** Whether the downloaded content is listed. */
    val includeContent: Boolean

    /** Whether the downloaded offline maps are listed. */
    val includeMaps: Boolean

    /** Whether the content is narrowed to [ooiType]. */
    val filterByType: Boolean

    val ooiType: OoiType?

    /** Whether only content with Label.PLAN (true) or only content without it (false) is listed. */
    val plans: Boolean

    /** Downloads are removed from the device, so the list treats them like offline maps. */
    override val type: DataSourceType
        get() = DataSourceType.OFFLINE_MAPS

    /** A list reloads whenever the downloaded offline maps change. */
    override val broadcastFilters: Array<IntentFilter>
        get() = arrayOf(
            IntentFilter("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*")
        )

    constructor(includeContent: Boolean, includeMaps: Boolean, filterByType: Boolean, ooiType: OoiType?, plans: Boolean) : super() {
        this.includeContent = includeContent
        this.includeMaps = includeMaps
        this.filterByType = filterByType
        this.ooiType = ooiType
        this.plans = plans
    }

    constructor(parcel: Parcel) : super(parcel) {
        includeContent = parcel.readInt() != 0
        includeMaps = parcel.readInt() != 0
        filterByType = parcel.readInt() != 0
        ooiType = parcel.readString()?.let { OoiType.valueOf(it) }
        plans = parcel.readInt() != 0
    }

    override fun loadOoiPage(oax: OAX, pageSize: Int, limit: Int, cachingOptions: CachingOptions?,
                             listener: ResultListener<Pager<OoiDetailed>>) {
        // Offline maps are no OOIs, so only the content has detailed objects.
        loadContent(oax, cachingOptions) { content ->
            val ids = IdListDataSource.limited(content.map { it.id }, limit)
            listener.onResult(oax.contents().loadOois(ids, cachingOptions).pager(pageSize))
        }
    }

    override fun loadOoiSnippetPage(oax: OAX, pageSize: Int, limit: Int, cachingOptions: CachingOptions?,
                                    listener: ResultListener<Pager<OoiSnippet>>) {
        val maps = if (includeMaps) downloadedMaps(oax) else emptyList()
        loadContent(oax, cachingOptions) { content ->
            // The maps come first, then the content, each in the order of the downloaded maps.
            val snippets = (maps + content).distinctBy { it.id }
            val ids = IdListDataSource.limited(snippets.map { it.id }, limit)
            val dataProvider = Pager.DataProvider { pageIds -> snippetsForIds(snippets, pageIds) }
            listener.onResult(Pager(pageSize, limit, pageSize, pageSize, dataProvider, Pager.createIdProvider(ids)))
        }
    }

    /** The snippets of the downloaded offline maps (empty until the maps have been loaded once). */
    private fun downloadedMaps(oax: OAX): List<OoiSnippet> =
        OfflineMapsLiveData.fromContext(oax.context)?.value?.getDownloadedSnippets() ?: emptyList()

    /** Loads the snippets of the content the downloaded maps were made for, filtered; empty without content. */
    private fun loadContent(oax: OAX, cachingOptions: CachingOptions?, callback: (List<OoiSnippet>) -> Unit) {
        if (!includeContent) {
            callback(emptyList())
            return
        }
        val relatedIds = downloadedMaps(oax).mapNotNull { snippet ->
            val relatedObject = ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap?.relatedObject
            if (relatedObject == null || (filterByType && ooiType != null && relatedObject.type != ooiType)) {
                null
            } else {
                relatedObject.id
            }
        }.distinct()
        if (relatedIds.isEmpty()) {
            callback(emptyList())
            return
        }
        oax.contents().loadOoiSnippets(relatedIds, if (filterByType) ooiType else null, cachingOptions).async { snippets ->
            callback((snippets ?: emptyList()).filter { matches(it) })
        }
    }

    private fun matches(snippet: OoiSnippet): Boolean {
        if (filterByType && ooiType != null && snippet.type != ooiType) {
            return false
        }
        return snippet.hasLabel(Label.PLAN) == plans
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(if (includeContent) 1 else 0)
        dest.writeInt(if (includeMaps) 1 else 0)
        dest.writeInt(if (filterByType) 1 else 0)
        dest.writeString(ooiType?.name)
        dest.writeInt(if (plans) 1 else 0)
    }

    companion object {

        /** The snippets of the given ids, in the order of the ids. */
        private fun snippetsForIds(snippets: List<OoiSnippet>, ids: List<String>): BaseRequest<List<OoiSnippet>> =
            RequestFactory.createResultRequest(ids.mapNotNull { id -> snippets.find { it.id == id } })

        @JvmField
        val CREATOR: Parcelable.Creator<FilteredDataSource> = object : Parcelable.Creator<FilteredDataSource> {
            override fun createFromParcel(inParcel: Parcel): FilteredDataSource {
                // Skip type
                inParcel.readInt()
                return FilteredDataSource(inParcel)
            }

            override fun newArray(size: Int): Array<FilteredDataSource?> = arrayOfNulls(size)
        }
    }
}
