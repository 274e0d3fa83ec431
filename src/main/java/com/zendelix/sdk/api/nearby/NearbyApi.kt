/*
 * Looks up the ids of objects near a given object, and loads those objects page by page either as
 * snippets or as detailed objects. findIds first lets a configured nearby data source answer,
 * passing it the remote source as its default. It falls back to the remote HTTP request when no
 * data source is set or when that source yields no response. The paging methods fetch id blocks
 * through findIds and hand each block to the contents module, which is given this API's
 * configuration on every access.
 */
package com.zendelix.sdk.api.nearby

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
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class NearbyApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), NearbyModule {
    private val remoteDataSource = RemoteDataSource()

    /**
     * Each access reapplies this API's configuration to the contents module, so the snippet and
     * object loads for a page use the same settings as the id lookup.
     */
    private val contentsModule: ContentsModule
        get() = oa.contents().apply { setConfiguration(this@NearbyApi.configuration) }

    inner class RemoteDataSource : NearbyModule.DataSource {
        override fun findIds(
            defaultDataSource: NearbyModule.DataSource?,
            query: NearbyQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse> {
            return when {
                // The regex must match the whole id, so "123" passes. An id such as "12a", or an
                // empty id, gets a failed request carrying InvalidParameterException instead of a
                // network call.
                !query.id.matches("[0-9]+".toRegex()) -> {
                    RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
                }

                else -> {
                    // Wraps the HTTP call, decoded as IdListAnswer, into a single-result request;
                    // transform with an identity function exposes it as
                    // BaseRequest<IdListResponse>.
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            createNearbyContentRequest(query),
                            object : TypeReference<IdListAnswer>() {},
                            cachingOptions
                        )
                    ).transform { it }
                }
            }
        }
    }

    /**
     * Used when no caching options are given: responses up to a max-stale of 900 may be served,
     * with the UPDATE_BACKGROUND policy.
     */
    override fun getDefaultCachingOptions(): CachingOptions?
        = CachingOptions.builder()
            .maxStale(900)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    override fun findIds(query: NearbyQuery): BaseRequest<IdListResponse> = findIds(query, null)

    /**
     * A non-null response from the configured data source is wrapped as an immediate result. A
     * null response, or having no data source at all, falls back to the remote lookup with the
     * caller's caching options. In that fallback the remote source receives null as its own
     * default source.
     */
    override fun findIds(
        query: NearbyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> = configuration.nearbyDataSource?.findIds(
        remoteDataSource,
        query,
        cachingOptions
    )
        ?.chainOptional { dataSourceResponse ->
            dataSourceResponse?.let { RequestFactory.createResultRequest(dataSourceResponse) }
                ?: remoteDataSource.findIds(null, query, cachingOptions)
        }
        ?: remoteDataSource.findIds(null, query, cachingOptions)

    override fun findOoiSnippets(query: NearbyQuery): PageableRequest<OoiSnippet> = findOoiSnippets(query, null)

    /**
     * The pager starts from query.count. For each block it calls findIds with a copy of the query
     * limited to itemCount ids from startIndex, then loads those ids as snippets through the
     * contents module.
     */
    override fun findOoiSnippets(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsModule.loadOoiSnippets(it, cachingOptions) }
        ) { itemCount: Int, startIndex: Int ->
            findIds(query.newBlockQuery(itemCount, startIndex), cachingOptions)
        }

    override fun findOois(query: NearbyQuery): PageableRequest<OoiDetailed> = findOois(query, null)

    /**
     * Pages the same way as findOoiSnippets, but loads each id block as detailed objects.
     */
    override fun findOois(query: NearbyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { contentsModule.loadOois(it, cachingOptions) }
        ) { itemCount: Int, startIndex: Int ->
            findIds(query.newBlockQuery(itemCount, startIndex), cachingOptions)
        }

    /**
     * Builds a GET request on the path <base>/<type raw value>/<id>/nearby/<categories joined with
     * commas>, then appends the query's parameters such as count and startIndex. For example, id
     * 42 with categories a and b yields .../42/nearby/a,b.
     */
    private fun createNearbyContentRequest(query: NearbyQuery): Request {
        return getBaseUriBuilder(true)
            .appendPath(query.type.mRawValue)
            .appendPath(query.id)
            .appendPath("nearby")
            .appendPath(UriBuilder.joinTokens(",", query.categories))
            .let { builder -> query.appendAsParams(builder) }
            .let { builder -> createHttpGet(builder) }
    }
}
