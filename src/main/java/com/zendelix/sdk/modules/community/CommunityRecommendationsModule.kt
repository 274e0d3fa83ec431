/*
 * Declares finders driven by a UserRecommendationsQuery. Ids come in one IdListResponse, and
 * snippets and OoiDetailed objects come as pageable requests, each with a nullable-CachingOptions
 * twin. A separate query-free call loads a ForYouAnswer.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

public interface CommunityRecommendationsModule : BaseModule {
    public fun findIds(query: UserRecommendationsQuery): BaseRequest<IdListResponse>
    public fun findOoiSnippets(query: UserRecommendationsQuery): PageableRequest<OoiSnippet>
    public fun findOois(query: UserRecommendationsQuery): PageableRequest<OoiDetailed>
    /**
     * Needs no query, has no caching overload, and returns a ForYouAnswer instead of ids or
     * objects.
     */
    public fun loadRecommendedForYou(): BaseRequest<ForYouAnswer>
    public fun findIds(query: UserRecommendationsQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun findOoiSnippets(query: UserRecommendationsQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>
    public fun findOois(query: UserRecommendationsQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>
}
