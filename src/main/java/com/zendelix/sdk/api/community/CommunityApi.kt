/*
 * Loads community content for an owner (ids, snippets, detailed objects and the activity feed) and
 * hands out the community submodules. Id and feed loads go first to the custom data source in the
 * configuration, if one is set, and fall back to the inner RemoteDataSource, which builds HTTP GET
 * requests against the base URI. Snippet and detail loads are chained pagers: each page first
 * fetches a block of ids through loadIds and then resolves those ids through the contents module.
 * Submodule accessors return a configured mock when one exists, otherwise a new API object sharing
 * this instance's oa and configuration.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.modules.community.CommunityGPXModule
import com.zendelix.sdk.modules.community.CommunityMembershipModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.community.CommunityRecentlyModule
import com.zendelix.sdk.modules.community.CommunityRecommendationsModule
import com.zendelix.sdk.modules.community.CommunityShareModule
import com.zendelix.sdk.modules.community.CommunitySocialModule
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Entry point for the community module; most load* overloads without caching options pass null and
 * end up in loadIds or loadFeedRequest.
 */
public open class CommunityApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CommunityModule {

    /**
     * Built once per CommunityApi and passed to the custom data source as its default, so a custom
     * source can hand work back to the remote one.
     */
    private val remoteDataSource: CommunityModule.DataSource = RemoteDataSource()

    /**
     * Path is base / owner type raw value / id / "content", followed by the query's parameters.
     * Because this uses also, the builder itself goes on to createHttpGet and whatever
     * appendAsParams returns is dropped.
     */
    private fun createContentRequest(query: ContentQuery): Request {
        return getBaseUriBuilder()
            .appendPath(query.ownerType.mRawValue)
            .appendPath(query.id)
            .appendPath("content")
            .also { query.appendAsParams(it) }
            .let { createHttpGet(it) }
    }

    /**
     * Path order differs from content requests: "feed" comes before owner type and id. Here let is
     * used, so the value returned by appendAsParams is what reaches createHttpGet.
     */
    private fun createFeedRequest(query: FeedQuery): Request {
        return getBaseUriBuilder()
            .appendPath("feed")
            .appendPath(query.ownerType.mRawValue)
            .appendPath(query.id)
            .let { query.appendAsParams(it) }
            .let { createHttpGet(it) }
    }

    // ---------------------------------------------------------------------------------------------

    override fun challenges(): CommunityChallengesModule {
        // A mock registered for this module type in the configuration wins; otherwise a new API
        // object is built on every call.
        return configuration.getModuleMock(CommunityChallengesModule::class.java)
            ?: CommunityChallengesApi(oa, configuration)
    }

    /**
     * Background-update policy with maxStale 15 * 60, i.e. 900 in whatever unit CachingOptions
     * uses.
     */
    override fun getDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .maxStale(15 * 60)
            .build()
    }

    override fun gpx(): CommunityGPXModule {
        return configuration.getModuleMock(CommunityGPXModule::class.java)
            ?: CommunityGPXApi(oa, configuration)
    }

    // ---

    override fun loadFeed(query: FeedQuery): PageableRequest<FeedItem> {
        // Null caching options make the two-argument overload apply its own paging defaults.
        return loadFeed(query, null)
    }

    /**
     * When no options are given, every feed page uses maxStale 5 * 60 = 300 with the UPDATE policy
     * and may return stale data instead of failing. The same options object is shared by all pages
     * of one pager.
     */
    override fun loadFeed(query: FeedQuery, cachingOptions: CachingOptions?): PageableRequest<FeedItem> {
        // Default caching options used for paging when none are given
        val endCachingOptions = cachingOptions ?: CachingOptions.builder()
            .maxStale(5 * 60)
            .policy(CachingOptions.Policy.UPDATE)
            .allowStaleDataBeforeFailing(true)
            .build()

        // For each page the pager asks for (start, count), a block query is derived from the
        // original query and loaded; transform with an identity lambda passes the answer through
        // unchanged.
        return RequestFactory.createPagerRequest(query.count, IdDataProvider { start, count ->
            loadFeedRequest(query.newBlockQuery(start, count), endCachingOptions).transform { it }
        })
    }

    private fun loadFeedRequest(
        query: FeedQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
        // Four cases: no custom source gives a remote load; a custom source returning a null
        // request gives a remote load; a request whose answer is null chains into a remote load; a
        // non-null answer is wrapped as a finished result. The remote source is called with null
        // as its default, since nothing lies behind it.
        val dataSource = configuration.communityDataSource

        // Check the custom data source first, then our own
        return dataSource?.loadFeedRequest(remoteDataSource, query, cachingOptions)
            ?.chainOptional { optionalAnswer ->
                optionalAnswer?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.loadFeedRequest(null, query, cachingOptions)
            }
            ?: remoteDataSource.loadFeedRequest(null, query, cachingOptions)
    }

    // ---

    override fun loadIds(query: ContentQuery): BaseRequest<IdListResponse> {
        // Null caching options are passed through; unlike loadFeed, no default options are
        // substituted here.
        return loadIds(query, null)
    }

    override fun loadIds(query: ContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // Same fallback order as loadFeedRequest: custom source first, remote source when it is
        // absent, returns no request, or yields a null response. Every type-specific id loader in
        // this class ends here.
        val dataSource = configuration.communityDataSource

        // Check the custom data source first, then our own
        return dataSource?.loadIds(remoteDataSource, query, cachingOptions)
            ?.chainOptional { optionalResponse ->
                optionalResponse?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.loadIds(null, query, cachingOptions)
            }
            ?: remoteDataSource.loadIds(null, query, cachingOptions)
    }

    // ---------------------------------------------------------------------------------------------

    private val contentsModule: ContentsModule
        get() {
            // Evaluated on each access: fetches the contents module from oa and sets this API's
            // configuration on it, so detail loads see the same mocks and data sources as the id
            // loads.
            return oa.contents()
                .apply { setConfiguration(this@CommunityApi.configuration) }
        }

    // ---------------------------------------------------------------------------------------------

    override fun loadTrackIds(query: TracksContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> =
        loadIds(query, cachingOptions)

    /**
     * Chained pager: the second lambda loads the id block for a page and the first turns those ids
     * into snippets. A request for start 20, count 10 calls loadTrackIds with newBlockQuery(20,
     * 10), then passes the returned ids to the contents module. query.count is handed to the
     * pager.
     */
    override fun loadTrackSnippets(
        query: TracksContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TrackSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadTrackSnippets(ids, cachingOptions)
            },
            { start, count ->
                loadTrackIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    /**
     * Same id-then-resolve chain as loadTrackSnippets, but resolving ids into full Track objects.
     */
    override fun loadTracks(query: TracksContentQuery, cachingOptions: CachingOptions?): PageableRequest<Track> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadTracks(ids, cachingOptions)
            },
            { start, count ->
                loadTrackIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    // ---------------------------------------------------------------------------------------------

    override fun loadBasketIds(query: BasketsContentQuery): BaseRequest<IdListResponse> {
        // Overload without caching options; passes null down to loadIds.
        return loadBasketIds(query, null)
    }

    /**
     * The query's type only picks this overload; the request itself is built by the generic
     * loadIds.
     */
    override fun loadBasketIds(query: BasketsContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> =
        loadIds(query, cachingOptions)

    override fun loadBasketSnippets(query: BasketsContentQuery): PageableRequest<BasketSnippet> {
        return loadBasketSnippets(query, null)
    }

    /**
     * Id pages come from loadBasketIds and are resolved into basket snippets by the contents
     * module.
     */
    override fun loadBasketSnippets(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadBasketSnippets(ids, cachingOptions)
            },
            { start, count ->
                loadBasketIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    override fun loadBaskets(query: BasketsContentQuery): PageableRequest<Basket> {
        return loadBaskets(query, null)
    }

    /**
     * Same chain as loadBasketSnippets, resolving into full Basket objects.
     */
    override fun loadBaskets(query: BasketsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Basket> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadBaskets(ids, cachingOptions)
            },
            { start, count ->
                loadBasketIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    // ---------------------------------------------------------------------------------------------

    override fun loadTourIds(query: ToursContentQuery): BaseRequest<IdListResponse> {
        return loadTourIds(query, null)
    }

    /**
     * Delegates to the generic loadIds, like the other type-specific id loaders.
     */
    override fun loadTourIds(query: ToursContentQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> =
        loadIds(query, cachingOptions)

    override fun loadTourSnippets(query: ToursContentQuery): PageableRequest<TourSnippet> {
        return loadTourSnippets(query, null)
    }

    override fun loadTourSnippets(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TourSnippet> {
        // Pages of tour ids are resolved into tour snippets with the same caching options used for
        // the id lookup.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadTourSnippets(ids, cachingOptions)
            },
            { start, count ->
                loadTourIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    override fun loadTours(query: ToursContentQuery): PageableRequest<Tour> {
        return loadTours(query, null)
    }

    /**
     * Same chain as loadTourSnippets, resolving into full Tour objects.
     */
    override fun loadTours(query: ToursContentQuery, cachingOptions: CachingOptions?): PageableRequest<Tour> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadTours(ids, cachingOptions)
            },
            { start, count ->
                loadTourIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    // ---------------------------------------------------------------------------------------------

    override fun loadOoiSnippets(query: ContentQuery): PageableRequest<OoiSnippet> {
        return loadOoiSnippets(query, null)
    }

    /**
     * Accepts any ContentQuery, so the id block may mix content types; the contents module
     * resolves each id into a generic snippet.
     */
    override fun loadOoiSnippets(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiSnippet> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadOoiSnippets(ids, cachingOptions)
            },
            { start, count ->
                loadIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    override fun loadOois(query: ContentQuery): PageableRequest<OoiDetailed> {
        return loadOois(query, null)
    }

    /**
     * Same as loadOoiSnippets but resolves into detailed objects.
     */
    override fun loadOois(query: ContentQuery, cachingOptions: CachingOptions?): PageableRequest<OoiDetailed> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadOois(ids, cachingOptions)
            },
            { start, count ->
                loadIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    // ---------------------------------------------------------------------------------------------

    override fun loadConditionIds(query: ConditionsContentQuery): BaseRequest<IdListResponse> {
        return loadConditionIds(query, null)
    }

    /**
     * Delegates to the generic loadIds, like the other type-specific id loaders.
     */
    override fun loadConditionIds(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> =
        loadIds(query, cachingOptions)

    override fun loadConditionSnippets(query: ConditionsContentQuery): PageableRequest<ConditionSnippet> {
        return loadConditionSnippets(query, null)
    }

    override fun loadConditionSnippets(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ConditionSnippet> {
        // Pages of condition ids are resolved into condition snippets through the contents module.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadConditionSnippets(ids, cachingOptions)
            },
            { start, count ->
                loadConditionIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    override fun loadConditions(query: ConditionsContentQuery): PageableRequest<Condition> {
        return loadConditions(query, null)
    }

    override fun loadConditions(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Condition> {
        // Same chain as loadConditionSnippets, resolving into full Condition objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadConditions(ids, cachingOptions)
            },
            { start, count ->
                loadConditionIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    // ---------------------------------------------------------------------------------------------

    override fun loadCommentIds(query: CommentsContentQuery): BaseRequest<IdListResponse> {
        return loadCommentIds(query, null)
    }

    /**
     * Delegates to the generic loadIds, like the other type-specific id loaders.
     */
    override fun loadCommentIds(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse> =
        loadIds(query, cachingOptions)

    override fun loadCommentSnippets(query: CommentsContentQuery): PageableRequest<CommentSnippet> {
        return loadCommentSnippets(query, null)
    }

    override fun loadCommentSnippets(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<CommentSnippet> {
        // Pages of comment ids are resolved into comment snippets through the contents module.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadCommentSnippets(ids, cachingOptions)
            },
            { start, count ->
                loadCommentIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    override fun loadComments(query: CommentsContentQuery): PageableRequest<Comment> {
        return loadComments(query, null)
    }

    override fun loadComments(query: CommentsContentQuery, cachingOptions: CachingOptions?): PageableRequest<Comment> {
        // Same chain as loadCommentSnippets, resolving into full Comment objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids ->
                contentsModule.loadComments(ids, cachingOptions)
            },
            { start, count ->
                loadCommentIds(query.newBlockQuery(start, count), cachingOptions)
            }
        )
    }

    // ---------------------------------------------------------------------------------------------

    override fun membership(): CommunityMembershipModule {
        // Each of these accessors checks the configuration for a mock of its own module type and
        // otherwise returns a new API object built from the same oa and configuration.
        return configuration.getModuleMock(CommunityMembershipModule::class.java)
            ?: CommunityMembershipApi(oa, configuration)
    }

    override fun recently(): CommunityRecentlyModule {
        return configuration.getModuleMock(CommunityRecentlyModule::class.java)
            ?: CommunityRecentlyApi(oa, configuration)
    }

    override fun recommendations(): CommunityRecommendationsModule {
        return configuration.getModuleMock(CommunityRecommendationsModule::class.java)
            ?: CommunityRecommendationsApi(oa, configuration)
    }

    override fun share(): CommunityShareModule {
        return configuration.getModuleMock(CommunityShareModule::class.java)
            ?: CommunityShareApi(oa, configuration)
    }

    override fun social(): CommunitySocialModule {
        return configuration.getModuleMock(CommunitySocialModule::class.java)
            ?: CommunitySocialApi(oa, configuration)
    }

    override fun synchronization(): CommunitySynchronizationModule {
        return configuration.getModuleMock(CommunitySynchronizationModule::class.java)
            ?: CommunitySynchronizationApi(oa, configuration)
    }

    override fun user(): CommunityUserModule {
        return configuration.getModuleMock(CommunityUserModule::class.java)
            ?: CommunityUserApi(oa, configuration)
    }

    // ---------------------------------------------------------------------------------------------

    inner class RemoteDataSource : CommunityModule.DataSource {

        /**
         * Returns null, so the remote source exposes no nested social data source.
         */
        override val socialDataSource: CommunitySocialModule.DataSource? get() {
            return null
        }

        /**
         * Returns null, so the remote source exposes no nested challenges data source.
         */
        override val challengesDataSource: CommunityChallengesModule.DataSource? get() {
            return null
        }

        /**
         * Ignores defaultDataSource. The id has to consist only of digits, because matches tests
         * the whole string: "123" passes, while "12a" and "" fail. A failing id produces a result
         * request carrying InvalidParameterException and no HTTP request is built.
         */
        override fun loadIds(
            defaultDataSource: CommunityModule.DataSource?,
            query: ContentQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse> {
            val validId = query.id.matches(Regex("""[0-9]+"""))
            return if (validId) {
                // The body is parsed as IdListAnswer and wrapped as a single-result request;
                // transform passes the value through unchanged so it fits the IdListResponse
                // return type.
                createBaseRequest(createContentRequest(query), object : TypeReference<IdListAnswer>() {}, cachingOptions)
                    .let { RequestFactory.createSingleResultRequest(it) }
                    .transform { it }
            } else {
                RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }
        }

        override fun loadFeedRequest(
            defaultDataSource: CommunityModule.DataSource?,
            query: FeedQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
            // Same all-digits id check as loadIds, applied to the feed query's id.
            val validId = query.id.matches(Regex("""[0-9]+"""))
            return if (validId) {
                // The parsed ContentsIdDataListAnswer already matches the return type, so unlike
                // loadIds no transform follows.
                createBaseRequest(
                    createFeedRequest(query),
                    object : TypeReference<ContentsIdDataListAnswer<FeedItem>>() {},
                    cachingOptions
                )
                    .let { RequestFactory.createSingleResultRequest(it) }
            } else {
                RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }
        }

    }

}
