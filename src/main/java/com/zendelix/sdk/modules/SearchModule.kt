/*
 * Declares search operations as pairs of overloads, where the second of each pair adds a nullable
 * CachingOptions. SearchQuery drives three result shapes: findIds returns a SearchIdListAnswer in
 * a BaseRequest, while findOoiSnippets and findOois return a PageableRequest of snippets or of
 * detailed objects. Suggestions come from SuggestQuery or UserSuggestQuery, and regions come from
 * RegionsQuery. loadSearchSettings takes no query at all.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.api.search.UserSuggestQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.search.UserSuggestion

/** Public interface of the Search module. */
public interface SearchModule : BaseModule {

    public fun findIds(query: SearchQuery): BaseRequest<SearchIdListAnswer>
    public fun findIds(query: SearchQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer>

    /**
     * These and findOois are the only PageableRequest results here; they take the same SearchQuery
     * type as findIds, so one query can serve all three depending on the detail needed.
     */
    public fun findOoiSnippets(query: SearchQuery): PageableRequest<OoiSnippet>
    public fun findOoiSnippets(query: SearchQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet>

    public fun findOois(query: SearchQuery): PageableRequest<OoiDetailed>
    public fun findOois(query: SearchQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed>

    /**
     * followingSuggest and userSuggest both take UserSuggestQuery but differ in result type: a
     * list of OoiSnippet here, and a list of UserSuggestion in userSuggest.
     */
    public fun followingSuggest(query: UserSuggestQuery): BaseRequest<List<OoiSnippet>>
    public fun followingSuggest(query: UserSuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiSnippet>>

    public fun loadSearchSettings(): BaseRequest<List<SearchSetting>>
    public fun loadSearchSettings(cachingOptions: CachingOptions?): BaseRequest<List<SearchSetting>>

    public fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>>
    public fun regions(query: RegionsQuery, cachingOptions: CachingOptions?): BaseRequest<List<GeoRegion>>

    public fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>>
    public fun suggest(query: SuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<Suggestion>>

    public fun userSuggest(query: UserSuggestQuery): BaseRequest<List<UserSuggestion>>
    public fun userSuggest(query: UserSuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<UserSuggestion>>
}
