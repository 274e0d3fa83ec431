/*
 * Declares finders driven by a UserRecentlyQuery at three detail levels. Ids come in one
 * IdListResponse, and snippets and OoiDetailed objects come as pageable requests. Each finder also
 * has an overload taking nullable CachingOptions.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecentlyQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

public interface CommunityRecentlyModule : BaseModule {
    public fun findIds(query: UserRecentlyQuery): BaseRequest<IdListResponse>
    public fun findOoiSnippets(query: UserRecentlyQuery): PageableRequest<OoiSnippet>
    public fun findOois(query: UserRecentlyQuery): PageableRequest<OoiDetailed>
    /**
     * The caching overloads repeat the three finders with the same query type and return types.
     */
    public fun findIds(query: UserRecentlyQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun findOoiSnippets(query: UserRecentlyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>
    public fun findOois(query: UserRecentlyQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>
}
