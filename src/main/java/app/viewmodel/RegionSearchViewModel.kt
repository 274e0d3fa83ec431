/*
 * Tracks the region the map shows and the advertising snippets that go with it. searchRegions asks
 * a RegionsRequester for regions inside a bounding box. The first result becomes the visible
 * region and is also kept in the SavedStateHandle, so it survives recreation.
 * AdsCampaignSnippetsLiveData watches that region and the filter data source, rebuilds an ad query
 * whenever either changes, and fetches one teaser snippet only when the query string differs from
 * the last one.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.zendelix.navigation.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.RegionsRequester
import com.zendelix.sdk.utils.parcelable.ooi.GeoRegionWrapper
import app.content.FilterQuerySource
import app.content.OoiDataSource
import geocoding.GeoUtils
import app.livedata.CompositeLiveData
import geometry.BoundingBoxConverter

class RegionSearchViewModel(application: Application, private val state: SavedStateHandle) :
        AndroidViewModel(application) {

    /**
     * Starts from the region stored by saveRegion, if any, so a recreated view model shows it
     * before any new search.
     */
    private val visibleRegion: MutableLiveData<GeoRegion> = MutableLiveData<GeoRegion>().apply {
        if (state.contains(STATE_VIEW_MODEL_GEO_REGION)) {
            value = state.get<GeoRegionWrapper>(STATE_VIEW_MODEL_GEO_REGION)?.value()
        }
    }
    private val ooiDataSource = MutableLiveData<OoiDataSource>()

    private val adsLiveData: AdsCampaignSnippetsLiveData = AdsCampaignSnippetsLiveData(application, getVisibleRegion(), ooiDataSource)

    private val regionsRequester = RegionsRequester(OAX(application).search())

    val adsSnippets: LiveData<List<OoiSnippet>>
        get() {
            return adsLiveData
        }

    /**
     * Only FILTER sources are accepted; null or other kinds are ignored, and the previous source
     * stays in place.
     */
    fun setFilterDataSource(dataSource: OoiDataSource?) {
        if (dataSource != null && dataSource.type == OoiDataSource.DataSourceType.FILTER) {
            ooiDataSource.value = dataSource
        }
    }

    fun getVisibleRegion(): LiveData<GeoRegion> {
        return visibleRegion
    }

    fun searchRegions(boundingBox: BoundingBox?) {
        if (boundingBox == null || !boundingBox.isValid) return
        val query = RegionsQuery.builder()
                .boundingBox(boundingBox)
                .build()

        // The lambda returns true when there are no old bounds or no overlap, and otherwise
        // compares the overlap area with the old area. With an old area of 100, an overlap of 80
        // gives 0.8 and false, and an overlap of 60 gives 0.6 and true. An overlap of 100 means
        // the new box contains the old one, which also gives true.
        regionsRequester.query(query, { old ->
            val oldBounds = old?.boundingBox ?: return@query true

            val intersection = oldBounds.intersect(query.boundingBox) ?: return@query true

            val areaInNewBbox = GeoUtils.getBoundsArea(BoundingBoxConverter.toBounds(intersection))
            val areaInOldBbox = GeoUtils.getBoundsArea(BoundingBoxConverter.toBounds(oldBounds))

            areaInNewBbox >= areaInOldBbox || (areaInNewBbox / areaInOldBbox) < 0.7
        }, object : ContinuousRequester.Listener<List<GeoRegion>> {
            override fun onUpdate(update: List<GeoRegion>) {
                // Only the first region is used; an empty list yields null, which clears the
                // visible region and removes it from saved state.
                val geoRegion = update.firstOrNull()
                visibleRegion.setValue(geoRegion)
                saveRegion(geoRegion)
            }

            override fun onError() {
                visibleRegion.setValue(null)
                saveRegion(null)
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        regionsRequester.cancel()
        // Also cancels the ad lookup started by updateQuery, alongside the region request.
        adsLiveData.oax.cancel()
    }

    /**
     * Stores the region as a GeoRegionWrapper, the type the visibleRegion initializer reads back;
     * null removes the key, so a later restore starts empty.
     */
    private fun saveRegion(geoRegion: GeoRegion?) {
        if (geoRegion != null) {
            state[STATE_VIEW_MODEL_GEO_REGION] = GeoRegionWrapper(geoRegion)
        } else {
            state.remove<Any?>(STATE_VIEW_MODEL_GEO_REGION)
        }
    }

    private class AdsCampaignSnippetsLiveData(application: Application, private val visibleRegion: LiveData<GeoRegion>, private val snippetsOoiDataSource: LiveData<OoiDataSource>) :
            CompositeLiveData<List<OoiSnippet>>(application) {

        /**
         * Holds the last query sent or reset. Its zone and count of one carry into every query
         * built from it, and its query string is compared against each new query.
         */
        private var currentQuery: AdsCampaignQuery = AdsCampaignQuery.builder()
                .zone(AdsCampaignQuery.ZoneNames.LIST_TEASER.rawValue)
                .count(1)
                .build()

        init {
            // A change in either source rebuilds the whole query from both current values, so the
            // order in which they arrive does not matter.
            addSource(visibleRegion) { geoRegion ->
                OA.sharedConfiguration?.logger?.d(AdsCampaignSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: geoRegion changed")
                updateQuery(buildQuery())
            }
            addSource(snippetsOoiDataSource) { dataSource ->
                OA.sharedConfiguration?.logger?.d(AdsCampaignSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: dataSource changed")
                updateQuery(buildQuery())
            }
        }

        private fun buildQuery(): AdsCampaignQuery? {
            val regionId: String? = visibleRegion.value?.id
            // Without a filter query source there are no ads; the null return makes updateQuery
            // clear the snippets.
            if (snippetsOoiDataSource.value !is FilterQuerySource) return null
            val dataSource = snippetsOoiDataSource.value as FilterQuerySource?
            val types = dataSource!!.filterQuery
                    ?.type?.let { setOf(it) }
                    ?.mapNotNull { it.asOoiType()?.mRawValue }
                    ?.takeIf { it.isNotEmpty() }

            val categories = dataSource.filterQuery
                    ?.categories
                    ?.takeIf { it.isNotEmpty() }

            val boundingBox = dataSource.filterQuery?.boundingBox

            // Categories take precedence for the type parameter: categories a and b give "a,b".
            // With no categories, the filter's single type gives its raw OoiType value, and with
            // neither the parameter is null.
            return currentQuery.newBuilder()
                    .regionId(regionId)
                    .type(if (categories != null) {
                        categories.joinToString(",")
                    } else if (types != null) {
                        types.joinToString(",")
                    } else {
                        null
                    })
                    .boundingBox(boundingBox)
                    .build()
        }


        private fun updateQuery(newQuery: AdsCampaignQuery?) {
            // With the ads flag off in resources, nothing is queried or cleared.
            if (oax.context.resources.getBoolean(R.bool.ads_campaign__enabled).not()) return

            if (newQuery?.zone == null) {
                OA.sharedConfiguration?.logger?.d(AdsCampaignSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: early exit, newQuery or zone is null. " + (newQuery == null))
                oax.cancel()
                // Dropping the region id from the stored query makes its string differ from the
                // next full query, so ads are fetched again once a region returns.
                currentQuery = currentQuery.newBuilder().regionId(null).build()
                if (nonNullValueSeen) {
                    value = null
                }
                return
            }

            if (newQuery.regionId == null) {
                OA.sharedConfiguration?.logger?.d(AdsCampaignSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: early exit, newQuery or zone or regionId is null. " + false)
                oax.cancel()
                currentQuery = currentQuery.newBuilder().regionId(null).build()
                if (nonNullValueSeen) {
                    value = null
                }
                return
            }

            // Identical query strings mean the same request, so a repeated source update neither
            // refetches nor blanks the current ads.
            if (newQuery.asQueryString() == currentQuery.asQueryString()) {
                OA.sharedConfiguration?.logger?.d(AdsCampaignSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: early exit, since queryString did not change: " + newQuery.asQueryString())
                return
            }

            // The older request is cancelled and the shown ads are cleared before the new one
            // starts, so stale ads are not left in place while it runs.
            oax.cancel()
            if (nonNullValueSeen) {
                value = null
            }

            // currentQuery is set before the request is made, so updates arriving while it is
            // pending stop at the string comparison above.
            currentQuery = newQuery
            OA.sharedConfiguration?.logger?.d(AdsCampaignSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: querying new ads with " + newQuery.asQueryString())
            oax.adsCampaign().findAdSnippets(currentQuery).async { result ->
                onQueryResult(newQuery, result)
            }
        }

        private fun onQueryResult(query: AdsCampaignQuery, result: List<OoiSnippet>?) {
            value = result
            OA.sharedConfiguration?.logger?.d(AdsCampaignSnippetsLiveData::class.java.name, "queryAdCampaignSnippets: received " + result?.size + " new ads for " + query.asQueryString())
        }
    }

    companion object {
        private const val STATE_VIEW_MODEL_GEO_REGION = "state_view_model_geo_region"
    }
}
