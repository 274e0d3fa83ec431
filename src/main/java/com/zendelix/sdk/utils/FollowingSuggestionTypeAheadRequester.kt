package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Requests suggestions among the followed users' content while the user types. A query without
 * text requests nothing.
 */
class FollowingSuggestionTypeAheadRequester(private val search: SearchModule) :
    ContinuousRequester<UserSuggestQuery, List<OoiSnippet>>() {

    override fun createRequest(query: UserSuggestQuery): BaseRequest<List<OoiSnippet>>? {
        if (query.query.isNullOrBlank()) return null
        return search.followingSuggest(query)
    }
}
