package com.zendelix.sdk.utils

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.objects.search.Suggestion

/**
 * Requests search suggestions while the user types. A query without text requests nothing.
 */
class TypeAheadRequester(private val search: SearchModule) : ContinuousRequester<SuggestQuery, List<Suggestion>>() {

    override fun createRequest(query: SuggestQuery): BaseRequest<List<Suggestion>>? {
        if (query.query.isNullOrBlank()) return null
        return search.suggest(query)
    }
}
