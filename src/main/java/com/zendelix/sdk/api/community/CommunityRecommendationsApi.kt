/*
 * Serves two recommendation endpoints for the session user: user/recommendations/routes, read as
 * one ForYouAnswer, and user/recommendation, queried with a UserRecommendationsQuery for ID lists.
 * The query path works like the recently API: findIds decodes one IdListResponse, and the two
 * pageable finders call findIds for each block, then resolve the IDs through contents() into
 * snippets or detailed objects. Both request builders need a session token for their headers, and
 * every request is built inside a session-based request. Default caching uses the UPDATE policy
 * with maxStale set to -1.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityRecommendationsModule
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Community recommendation-related API implementation.
 */
public class CommunityRecommendationsApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CommunityRecommendationsModule {

    /**
     * The path is fixed and takes no parameters, so only the token varies between calls.
     */
    private fun createForYouRequest(token: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("recommendations")
            .appendPath("routes")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(token))
    }

    private fun createRecommendationsRequest(
        query: UserRecommendationsQuery,
        token: String
    ): Request {
        // The path differs from the for-you request (singular recommendation, no routes segment);
        // every parameter comes from the query through appendAsParams.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("recommendation")

        return createHttpGet(query.appendAsParams(uriBuilder), RequestFactory.createHeaders(token))
    }

    override fun findIds(
        query: UserRecommendationsQuery
    ): BaseRequest<IdListResponse> {
        // Each one-argument overload delegates with null caching options.
        return findIds(query, null)
    }

    override fun findOoiSnippets(query: UserRecommendationsQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOois(query: UserRecommendationsQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions
            .builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    /**
     * This method takes no caching argument and always passes defaultCachingOptions, so callers
     * cannot change its caching. createSingleResultRequest narrows the List<ForYouAnswer> answer
     * to one ForYouAnswer.
     */
    override fun loadRecommendedForYou(): BaseRequest<ForYouAnswer> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createForYouRequest(session.token),
                    object : TypeReference<List<ForYouAnswer>>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    override fun findIds(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // The answer is decoded as List<IdListAnswer>, reduced to one element and cast to
        // IdListResponse to match the declared return type; the token comes from the Session given
        // to the lambda.
        return RequestFactory.createSessionBasedRequest(getOA()) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRecommendationsRequest(query, session.token),
                    object : TypeReference<List<IdListAnswer>>() {},
                    cachingOptions
                )
            )
                .transform { idListResponse -> idListResponse as IdListResponse }
        }
    }

    /**
     * For a page at offset 0 with count 25, findIds(query.newBlockQuery(0, 25)) fetches that block
     * of IDs, and those IDs go to loadOoiSnippets. The same cachingOptions apply to both steps,
     * and query.count is handed to the pager.
     */
    override fun findOoiSnippets(query: UserRecommendationsQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> getOA().contents().loadOoiSnippets(ids, cachingOptions) }
        ) { offset, count ->
            findIds(query.newBlockQuery(offset, count), cachingOptions)
        }
    }

    /**
     * Works the same way as findOoiSnippets, except that each block of IDs is resolved with
     * loadOois into OoiDetailed objects.
     */
    override fun findOois(query: UserRecommendationsQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> getOA().contents().loadOois(ids, cachingOptions) }
        ) { offset, count ->
            findIds(query.newBlockQuery(offset, count), cachingOptions)
        }
    }
}
