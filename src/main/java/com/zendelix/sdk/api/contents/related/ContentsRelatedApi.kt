/*
 * Finds the ids of content related to one content item and turns them into pageable lists of
 * snippets or detailed objects. findIds first tries a related data source from the configuration,
 * handing it the remote source so it can delegate. If that source gives no request, or its chained
 * result is null, findIds falls back to RemoteDataSource, which queries contents/<id>/related.
 * findOoiSnippets and findOois build chained pagers: each block of ids comes from findIds with a
 * block query, and the objects for those ids are then loaded through the contents module.
 */
package com.zendelix.sdk.api.contents.related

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
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.modules.contents.ContentsRelatedModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

internal class ContentsRelatedApi : BaseApi, ContentsRelatedModule {

    /**
     * Inner class, so it can use the outer API's request builders and createBaseRequest; it
     * ignores the defaultDataSource argument.
     */
    inner class RemoteDataSource : ContentsRelatedModule.DataSource {

        override fun loadIds(
                defaultDataSource: ContentsRelatedModule.DataSource?,
                query: RelatedQuery,
                cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse> {
            // The id must be one or more ASCII digits, so "42" passes while "", "4a" and "-1" do
            // not; on failure it returns a result carrying InvalidParameterException and builds no
            // HTTP request.
            if (!query.id.matches("[0-9]+".toRegex())) {
                return RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }

            val baseRequest = createRelatedContentRequest(query)

            // The response is parsed as a list of IdListAnswer, wrapped by
            // createSingleResultRequest, and then passed through transform with each value left
            // unchanged.
            return RequestFactory.createSingleResultRequest(
                    createBaseRequest(baseRequest, object : TypeReference<List<IdListAnswer>>() {}, cachingOptions)
            ).transform { it }
        }

    }

    /**
     * One instance shared by every findIds call; it is both the fallback and the delegate passed
     * to a configured data source.
     */
    private val remoteDataSource = RemoteDataSource()

    constructor(oa: OABase, configuration: Configuration) : super(oa, configuration)

    private fun createRelatedContentRequest(query: RelatedQuery): Request {
        // appendAsParams receives the builder after the path segments, so the query's parameters
        // are added to contents/<id>/related.
        val uriBuilder = query.appendAsParams(
                getBaseUriBuilder().appendPath("contents").appendPath(query.id).appendPath("related")
        )

        return createHttpGet(uriBuilder)
    }

    /**
     * Related results use a stale limit of 900 with background updates, far shorter than the
     * availability module's 86400.
     */
    override fun getDefaultCachingOptions(): CachingOptions?
        = CachingOptions.builder()
                .maxStale(900)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build()

    /**
     * Evaluated on every access: each time it fetches the contents module from oa and sets this
     * module's configuration on it before use.
     */
    private val contentsModule: ContentsModule
        get() = oa.contents().also {
            it.configuration = configuration
        }

    override fun findIds(query: RelatedQuery): BaseRequest<IdListResponse> {
        return findIds(query, null)
    }

    override fun findIds(
            query: RelatedQuery,
            cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // Null when either contentsDataSource or its relatedDataSource is unset; then the remote
        // call at the end is used.
        val defaultDataSrc = configuration.contentsDataSource?.relatedDataSource
        defaultDataSrc?.let { dataSource ->
            val baseRequest = dataSource.loadIds(remoteDataSource, query, cachingOptions)

            // A configured source may return null for its request; that case also falls through to
            // the remote call.
            if (baseRequest != null) {
                // Fall back to the remote source when the configured source yields no result
                val request = baseRequest.chainOptional { idListResponse ->
                    if (idListResponse != null) {
                        // A non-null response is wrapped as a finished result; if
                        // createResultRequest gives null, the remote source is queried instead.
                        RequestFactory.createResultRequest(idListResponse)
                                ?: remoteDataSource.loadIds(null, query, cachingOptions)
                    } else {
                        remoteDataSource.loadIds(null, query, cachingOptions)
                    }
                }
                // A null chained request also falls through to the remote call, so findIds returns
                // null only if RemoteDataSource.loadIds does.
                if (request != null) {
                    return request
                }
            }
        }

        return remoteDataSource.loadIds(null, query, cachingOptions)
    }

    override fun findOoiSnippets(query: RelatedQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOoiSnippets(
            query: RelatedQuery,
            cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        // The pager gets the query's count plus two functions: one loads snippets for a list of
        // ids, and one fetches the id block for a given count and start index.
        return RequestFactory.createChainedPagerRequest(
                query.count,
                { ids -> contentsModule.loadOoiSnippets(ids, cachingOptions) },
                { count, startIndex -> findIds(query.newBlockQuery(count, startIndex), cachingOptions) }
        )
    }

    override fun findOois(query: RelatedQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun findOois(query: RelatedQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        // Same paging as findOoiSnippets, but each id block is resolved to detailed objects
        // through loadOois.
        return RequestFactory.createChainedPagerRequest(
                query.count,
                { ids -> contentsModule.loadOois(ids, cachingOptions) },
                { count, startIndex -> findIds(query.newBlockQuery(count, startIndex), cachingOptions) }
        )
    }

}
