/*
 * Builds and runs the HTTP GET requests for search, suggestions, regions and search settings, each
 * typed through a Jackson TypeReference and given caching options. A full search first loads the
 * search settings, then merges the default filter values of the ALL setting into the query before
 * sending it. The pageable searches fetch id blocks through findIds and hand each block of ids to
 * the contents module to load the objects. The user and following suggestions run inside a
 * session, so the session token goes into the request headers.
 */
package com.zendelix.sdk.api.search

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.GeoRegion
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.sdk.transform

import okhttp3.Request

/**
 * The API implementation of [SearchModule].
 *
 * @see SearchModule
 */
public class SearchApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), SearchModule {

    /**
     * Each one-argument overload passes null caching options to its two-argument form.
     */
    override fun findIds(query: SearchQuery): BaseRequest<SearchIdListAnswer> =
        findIds(query, null)

    override fun findOoiSnippets(query: SearchQuery): PageableRequest<OoiSnippet> =
        findOoiSnippets(query, null)

    override fun findOois(query: SearchQuery): PageableRequest<OoiDetailed> =
        findOois(query, null)

    override fun followingSuggest(query: UserSuggestQuery): BaseRequest<List<OoiSnippet>> =
        followingSuggest(query, null)

    override fun loadSearchSettings(): BaseRequest<List<SearchSetting>> =
        loadSearchSettings(null)

    override fun regions(query: RegionsQuery): BaseRequest<List<GeoRegion>> =
        regions(query, null)

    override fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>> =
        suggest(query, null)

    override fun userSuggest(query: UserSuggestQuery): BaseRequest<List<UserSuggestion>> =
        userSuggest(query, null)

    /**
     * The result comes from two chained requests. Settings load first, then the merged query is
     * sent to the search endpoint. The response is typed as a list and reduced to a single answer.
     * Finally the answer is rebuilt with usedQuery set to the merged query, so callers can see
     * which defaults were added.
     */
    override fun findIds(query: SearchQuery, cachingOptions: CachingOptions?): BaseRequest<SearchIdListAnswer> =
        loadSearchSettings(cachingOptions).chain { searchSettings ->
            val finalQuery = prepareQuery(query, searchSettings)

            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSearchRequest(finalQuery),
                    object : TypeReference<List<SearchIdListAnswer>>() {},
                    cachingOptions
                )
            ).transform { answer ->
                answer.newBuilder()
                    .usedQuery(finalQuery)
                    .build()
            }
        }

    /**
     * The pager calls findIds with a block query for each offset and limit, and passes the ids it
     * returns to loadOoiSnippets. Each block therefore loads the settings and merges the defaults
     * again, subject to caching. query.count is handed to the pager.
     */
    override fun findOoiSnippets(query: SearchQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOoiSnippets(ids, cachingOptions) },
            { offset, limit -> findIds(query.newBlockQuery(offset, limit), cachingOptions) }
        )

    /**
     * This works like findOoiSnippets, except each block of ids is loaded as detailed objects.
     */
    override fun findOois(query: SearchQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> =
        RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> contentsModule.loadOois(ids, cachingOptions) },
            { offset, limit -> findIds(query.newBlockQuery(offset, limit), cachingOptions) }
        )

    /**
     * The token of the current session becomes a header through RequestFactory.createHeaders, so
     * this request runs only through the session-based wrapper.
     */
    override fun followingSuggest(query: UserSuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<OoiSnippet>> =
        RequestFactory.createSessionBasedRequest(oa) { session ->
            createBaseRequest(
                createFollowingSuggestRequest(session.token, query),
                object : TypeReference<List<OoiSnippet>>() {},
                cachingOptions
            )
        }

    /**
     * Without caller options the settings-specific defaults apply. The settings tag is always
     * added, even over caller options. For example, null gives maxStale 86400, policy UPDATE and
     * the tag "<SearchApi class name>:settings".
     */
    override fun loadSearchSettings(cachingOptions: CachingOptions?): BaseRequest<List<SearchSetting>> =
        createBaseRequest(
            createSearchSettingsRequest(),
            object : TypeReference<List<SearchSetting>>() {},
            (cachingOptions ?: searchSettingsDefaultCachingOptions)
                .newBuilder()
                .tag(SearchApi::class.java.name + ":settings")
                .build()
        )

    /**
     * Regions need no session or token.
     */
    override fun regions(query: RegionsQuery, cachingOptions: CachingOptions?): BaseRequest<List<GeoRegion>> =
        createBaseRequest(
            createRegionsRequest(query),
            object : TypeReference<List<GeoRegion>>() {},
            cachingOptions
        )

    /**
     * Suggestions need no session or token.
     */
    override fun suggest(query: SuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<Suggestion>> =
        createBaseRequest(
            createSuggestRequest(query),
            object : TypeReference<List<Suggestion>>() {},
            cachingOptions
        )

    override fun userSuggest(query: UserSuggestQuery, cachingOptions: CachingOptions?): BaseRequest<List<UserSuggestion>> =
        RequestFactory.createSessionBasedRequest(oa) { session ->
            createBaseRequest(
                createUserSuggestRequest(session.token, query),
                object : TypeReference<List<UserSuggestion>>() {},
                cachingOptions
            )
        }

    /**
     * The path is feed/suggest. The query adds its own parameters to the URI builder.
     */
    private fun createFollowingSuggestRequest(userToken: String, query: UserSuggestQuery): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("feed")
                .appendPath("suggest")
                .let { query.appendAsParams(it) },
            RequestFactory.createHeaders(userToken)
        )

    /**
     * The path is geosearch/regions.
     */
    private fun createRegionsRequest(query: RegionsQuery): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("geosearch")
                .appendPath("regions")
                .let { query.appendAsParams(it) }
        )

    /**
     * Search and settings share the search path segment. The settings request adds params to it.
     */
    private fun createSearchRequest(query: SearchQuery): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("search")
                .let { query.appendAsParams(it) }
        )

    private fun createSearchSettingsRequest(): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("search")
                .appendPath("params")
        )

    private fun createSuggestRequest(query: SuggestQuery): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("suggest")
                .let { query.appendAsParams(it) }
        )

    /**
     * The path is community/user/suggest, with the user token sent in headers.
     */
    private fun createUserSuggestRequest(userToken: String, query: UserSuggestQuery): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("community")
                .appendPath("user")
                .appendPath("suggest")
                .let { query.appendAsParams(it) },
            RequestFactory.createHeaders(userToken)
        )

    /**
     * The getter fetches the module on every access and applies this API's configuration to it
     * before each use.
     */
    private val contentsModule: ContentsModule
        get() {
            return oa.contents().apply { setConfiguration(configuration) }
        }

    /**
     * These are the defaults for requests whose caller passes no options: maxStale 900 with the
     * UPDATE policy.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        {
            return CachingOptions.builder()
                .maxStale(900)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        }

    /**
     * A new options object is built on every read. Its maxStale of 86400 is used only for
     * settings.
     */
    private val searchSettingsDefaultCachingOptions: CachingOptions
        get() {
            return CachingOptions.builder()
                .maxStale(86400)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        }

    private fun prepareQuery(query: SearchQuery, searchSettings: List<SearchSetting>): SearchQuery {
        // Only the first setting of type ALL counts. If there is none, or it has no
        // filterSettings, the query comes back unchanged.
        val defaultSetting = searchSettings.firstOrNull { it.type === SearchSetting.Type.ALL }
        val defaultParameters = defaultSetting?.filterSettings?.mapNotNull { filterSetting ->
            val values = filterSetting.ui?.values
                ?.filter { it.isDefault }
                ?.mapNotNull { it.value }
            when {
                // Filters whose UI lists no default value with a non-null value are dropped.
                values.isNullOrEmpty() -> null
                else -> filterSetting to values
            }
        } ?: return query

        // Builders return new queries, so the merged query is rebuilt step by step.
        var newQuery = query
        // A default is skipped when the user removed that parameter or has already set it, so
        // explicit choices always win.
        defaultParameters.forEach { (filterSetting, values) ->
            if (!newQuery.removedParameters.contains(filterSetting.name) &&
                !newQuery.parameters.containsKey(filterSetting.name)
            ) {
                // Single-value parameters only take the first default value
                if (filterSetting.filter.getType() !== Parameter.Type.MULTI_VALUE) {
                    // If defaults are ["a", "b"] for a single-value filter, only "a" is set.
                    newQuery = newQuery.newBuilder().set(filterSetting.name, values.first()).build()
                } else {
                    // Every default is appended in order. With ["a", "b"], "a" is added, then "b",
                    // each by a fresh rebuild.
                    values.forEach { value ->
                        newQuery = newQuery.newBuilder().addMultiValueParameterValue(filterSetting.name, value).build()
                    }
                }
            }
        }
        // If no filter qualified, this is the original query.
        return newQuery
    }
}
