/*
 * Queries the recently/user/content endpoint for the session user and returns the results either
 * as an ID list or as pageable snippets or detailed objects. findIds builds an authorized GET from
 * the UserRecentlyQuery parameters, decodes a list of IdListAnswer and narrows it to one
 * IdListResponse. The two pageable finders chain onto findIds: each page asks for a block of IDs,
 * then resolves those IDs through contents(). Default caching uses the UPDATE policy with maxStale
 * set to -1.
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
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityRecentlyModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Community recently-related API implementation.
 */
public class CommunityRecentlyApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CommunityRecentlyModule {

    private fun createRecentlyRequest(
        query: UserRecentlyQuery,
        token: String
    ): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("recently")
            .appendPath("user")
            .appendPath("content")

        // All filtering and paging values come from the query: appendAsParams writes its fields
        // onto the URI before the GET is built with the token headers.
        return createHttpGet(query.appendAsParams(uriBuilder), RequestFactory.createHeaders(token))
    }

    override fun findIds(
        query: UserRecentlyQuery
    ): BaseRequest<IdListResponse> {
        // Each one-argument overload delegates with null caching options.
        return findIds(query, null)
    }

    override fun findOoiSnippets(query: UserRecentlyQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOois(query: UserRecentlyQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions
            .builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()

    override fun findIds(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> {
        // Requires a session, since the token is read from the Session passed to the lambda; the
        // list answer is reduced to one IdListAnswer and then exposed through the cast as
        // IdListResponse.
        return RequestFactory.createSessionBasedRequest(getOA()) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRecentlyRequest(query, session.token),
                    object : TypeReference<List<IdListAnswer>>() {},
                    cachingOptions
                )
            )
                .transform { idListResponse -> idListResponse as IdListResponse }
        }
    }

    /**
     * Paging runs in two steps. For a page at offset 20 with count 10,
     * findIds(query.newBlockQuery(20, 10)) fetches that block of IDs, and those IDs then go to
     * loadOoiSnippets. The same cachingOptions apply to both steps, and query.count is handed to
     * the pager.
     */
    override fun findOoiSnippets(query: UserRecentlyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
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
    override fun findOois(query: UserRecentlyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> getOA().contents().loadOois(ids, cachingOptions) }
        ) { offset, count ->
            findIds(query.newBlockQuery(offset, count), cachingOptions)
        }
    }
}
