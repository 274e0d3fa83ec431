package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.search.UserSuggestion

/**
 * Requests user suggestions while the user types. A query without text requests nothing.
 */
class UserTypeAheadRequester(private val search: SearchModule) :
    ContinuousRequester<UserSuggestQuery, List<UserSuggestion>>() {

    override fun createRequest(query: UserSuggestQuery): BaseRequest<List<UserSuggestion>>? {
        if (query.query.isNullOrBlank()) return null
        return search.userSuggest(query)
    }
}
