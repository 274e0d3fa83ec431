/*
 * Builds GET requests for the avalanche regions endpoint and wraps them as SDK requests. ID
 * lookups are single-result requests whose JSON is parsed as IdListAnswer. Snippet and full-report
 * loads are chained pagers: for each page they fetch an ID block for a count/startIndex window
 * through loadAvalancheReportIds, then resolve those IDs through the contents module. The
 * overloads without caching options pass null, and the same options value is used for both the ID
 * call and the contents call.
 */
package com.zendelix.sdk.api.avalanchereport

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
import com.zendelix.sdk.modules.AvalancheReportModule
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.transform
import okhttp3.Request

internal class AvalancheReportApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), AvalancheReportModule {

    /**
     * The URI is the base URI extended by the "avalanche" and "regions" segments, and the query
     * adds its own parameters to it.
     */
    private fun createAvalancheRegionsRequest(query: AvalancheReportQuery): Request {
        val builder = getBaseUriBuilder()
            .appendPath("avalanche")
            .appendPath("regions")
        return createHttpGet(query.appendAsParams(builder))
    }

    /**
     * Replaces BaseApi's defaults for this module with maxStale 1800 and the UPDATE policy.
     */
    override fun getDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }

    /**
     * Each short overload delegates to its two-argument form with null caching options.
     */
    override fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse> {
        return loadAvalancheReportIds(query, null)
    }

    override fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet> {
        return loadAvalancheReportSnippets(query, null)
    }

    override fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport> {
        return loadAvalancheReports(query, null)
    }

    override fun loadAvalancheReportIds(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // The identity transform only re-exposes the parsed IdListAnswer result as
        // BaseRequest<IdListResponse>.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createAvalancheRegionsRequest(query), object : TypeReference<IdListAnswer>() {}, cachingOptions)
        ).transform { it }
    }

    override fun loadAvalancheReportSnippets(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReportSnippet> {
        // The pager is given query.count, which may be null. For a page window such as count 20
        // and startIndex 40, the second lambda builds a copy of the query with those values and
        // loads its IDs. The first lambda then turns those IDs into snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> oa.contents().loadAvalancheReportSnippets(ids, cachingOptions) },
            { count, startIndex -> loadAvalancheReportIds(query.newBlockQuery(count, startIndex), cachingOptions) }
        )
    }

    override fun loadAvalancheReports(
        query: AvalancheReportQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<AvalancheReport> {
        // This is the same chain as the snippet pager, except that the IDs resolve to verbose
        // AvalancheReport objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> oa.contents().loadAvalancheReports(ids, cachingOptions) },
            { count, startIndex -> loadAvalancheReportIds(query.newBlockQuery(count, startIndex), cachingOptions) }
        )
    }
}
