package com.zendelix.sdk.api.map

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.MapModule
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

internal class MapApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), MapModule {

    /**
     * The items of one kind in the query's area come as an id list from map/<kind>, with the
     * query's parameters (bbox, count, layer) appended to the URL.
     */
    private fun createMapIdsRequest(kind: String, query: MapQuery): Request {
        val builder = getBaseUriBuilder()
            .appendPath("map")
            .appendPath(kind)
        return createHttpGet(query.appendAsParams(builder))
    }

    private fun loadIds(kind: String, query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListAnswer> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createMapIdsRequest(kind, query), object : TypeReference<IdListAnswer>() {}, cachingOptions)
        )
    }

    /**
     * Map areas change with every pan, so answers are kept for 15 minutes and refreshed in the
     * background.
     */
    override fun getDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }

    override fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>> = loadAlerts(query, null)

    override fun loadAlerts(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>> {
        // The ids of the area, then the alerts themselves; the same caching options apply to both.
        return loadIds("alerts", query, cachingOptions)
            .chain { answer -> oa.contents().loadOois(answer.ids, cachingOptions) }
    }

    override fun loadDradeZoIds(query: MapQuery): BaseRequest<IdListResponse> = loadDradeZoIds(query, null)

    override fun loadDradeZoIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // The identity transform only changes the declared result type from IdListAnswer to
        // IdListResponse.
        return loadIds("audioguides", query, cachingOptions).transform { it }
    }

    override fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>> = loadAudioGuides(query, null)

    override fun loadAudioGuides(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiDetailed>> {
        return loadIds("audioguides", query, cachingOptions)
            .chain { answer -> oa.contents().loadOois(answer.ids, cachingOptions) }
    }

    override fun loadWebcamSnippets(query: MapQuery): PageableRequest<WebcamSnippet> = loadWebcamSnippets(query, null)

    override fun loadWebcamSnippets(query: MapQuery, cachingOptions: CachingOptions?): PageableRequest<WebcamSnippet> {
        // Ids are fetched in blocks of count from startIndex, each block then resolved into
        // snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> oa.contents().loadWebcamSnippets(ids, cachingOptions) },
            { count, startIndex -> loadIds("webcams", query.blockQuery(count, startIndex), cachingOptions) }
        )
    }

    override fun loadImageSnippets(query: MapQuery): PageableRequest<ImageSnippet> = loadImageSnippets(query, null)

    override fun loadImageSnippets(query: MapQuery, cachingOptions: CachingOptions?): PageableRequest<ImageSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> oa.contents().loadImageSnippets(ids, cachingOptions) },
            { count, startIndex -> loadIds("images", query.blockQuery(count, startIndex), cachingOptions) }
        )
    }

    override fun loadInteractiveElementIds(query: MapQuery): BaseRequest<IdListAnswer> =
        loadInteractiveElementIds(query, null)

    override fun loadInteractiveElementIds(query: MapQuery, cachingOptions: CachingOptions?): BaseRequest<IdListAnswer> {
        // The answer keeps each element's type and map symbol, which the overlay layers read.
        return loadIds("elements", query, cachingOptions)
    }

    private fun MapQuery.blockQuery(count: Int, startIndex: Int): MapQuery =
        newBuilder().count(count).set("startIndex", startIndex).build()
}
