/*
 * Serves ad campaign lookups. Ids come either from a configured custom data source or from an HTTP
 * GET on the adscampaign/placement path. The snippet and detailed-object requests are built on top
 * of those ids. findAdIds is the single entry point for ids. The paged methods call it once per
 * block, with the query rewritten by newBlockQuery, and then load the matching contents through
 * oa.contents(). The single-argument overloads pass null caching options.
 */
package com.zendelix.sdk.api.adscampaign

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * API of the ads campaign module.
 *
 * @hide
 */
class AdsCampaignApi internal constructor(
    oa: OABase,
    configuration: Configuration,
) : BaseApi(oa, configuration), AdsCampaignModule {

    /**
     * One shared instance: it is the direct remote fallback and also the default data source
     * handed to a configured custom source.
     */
    private val remoteDataSource = RemoteDataSource()

    /**
     * Lets responses up to 30 * 60 = 1800 seconds stale be used, under the UPDATE policy.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder()
            .maxStale(30 * 60) // 30 minutes
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    override fun findAdIds(query: AdsCampaignQuery): BaseRequest<IdListResponse> {
        return this.findAdIds(query, null)
    }

    /**
     * Tries the configured data source first. If there is none, or it returns no request, or
     * chaining yields null, the remote request is returned instead.
     */
    override fun findAdIds(query: AdsCampaignQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        val requestDataSource = configuration.adsCampaignDataSource
        if (requestDataSource != null) {
            val request = requestDataSource.findIds(remoteDataSource, query, cachingOptions)
            if (request != null) {
                // A non-null custom result is wrapped as an already-completed request. A null
                // result triggers a remote lookup with the same query and caching options, passing
                // no default source.
                val chainedRequest = request.chainOptional { result: IdListResponse? ->
                    result?.let { RequestFactory.createResultRequest(it) }
                        ?: remoteDataSource.findIds(null, query, cachingOptions)
                }
                if (chainedRequest != null) {
                    return chainedRequest
                }
            }
        }
        return remoteDataSource.findIds(null, query, cachingOptions)
    }

    override fun findAdSnippets(query: AdsCampaignQuery): PageableRequest<OoiSnippet> {
        return this.findAdSnippets(query, null)
    }

    override fun findAdSnippets(
        query: AdsCampaignQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<OoiSnippet> {
        // query.count goes to the pager, which calls back with a count and start index for each
        // block. The ids found for that block are then loaded as snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { objectIds ->
                oa.contents().loadOoiSnippets(objectIds, cachingOptions)
            },
        ) { count: Int, startIndex: Int ->
            this.findAdIds(
                query.newBlockQuery(count, startIndex),
                cachingOptions,
            )
        }
    }

    override fun findAds(query: AdsCampaignQuery): PageableRequest<OoiDetailed> {
        return this.findAds(query, null)
    }

    override fun findAds(query: AdsCampaignQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        // Same paging scheme as findAdSnippets, but each block's ids are loaded as detailed
        // objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { objectIds ->
                oa.contents().loadOois(objectIds, cachingOptions)
            },
        ) { count: Int, startIndex: Int ->
            findAdIds(
                query.newBlockQuery(count, startIndex),
                cachingOptions,
            )
        }
    }

    // - Remote data source

    inner class RemoteDataSource : AdsCampaignModule.DataSource {
        override fun findIds(
            defaultDataSource: AdsCampaignModule.DataSource?,
            query: AdsCampaignQuery,
            cachingOptions: CachingOptions?,
        ): BaseRequest<IdListResponse> {
            // A non-blank contentId must consist only of digits. For example, "123" passes, while
            // "12a" or "-5" yields a failed request with InvalidParameterException and no HTTP
            // call. A null or blank id skips the check.
            val contentId = query.contentId
            if (contentId != null && !contentId.isBlank()) {
                contentId.let {
                    if (!Regex("[0-9]+").matches(it)) {
                        return RequestFactory.createResultRequest(
                            InvalidParameterException("Id must be numeric"),
                        )
                    }
                }
            }

            // The response is parsed as IdListAnswer. The identity transform only changes the
            // request's declared result type to IdListResponse.
            return RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createAvalancheRegionsRequest(query),
                    object : TypeReference<IdListAnswer>() {},
                    cachingOptions,
                ),
            ).transform { it: IdListAnswer -> it }
        }
    }

    private fun createAvalancheRegionsRequest(query: AdsCampaignQuery): Request {
        val builder = getBaseUriBuilder()
            .appendPath("adscampaign")
            .appendPath("placement")
        // The query's own parameters are appended first. The country is added after them, and only
        // when the configuration sets one.
        val paramsBuilder = query.appendAsParams(builder)

        configuration.country?.let { paramsBuilder.appendQueryParameter("country", it) }

        return createHttpGet(paramsBuilder)
    }
}
