package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.FeedQuery
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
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

/**
 * Central gateway for community endpoint accessors.
 *
 * A few special endpoints are also provided directly in this module.
 */
interface CommunityModule : BaseModule {

    /**
     * Returns the user requests for this community endpoint.
     */
    fun user(): CommunityUserModule

    /**
     * Returns the share requests for this community endpoint.
     */
    fun share(): CommunityShareModule

    /**
     * Returns the membership requests for this community endpoint.
     */
    fun membership(): CommunityMembershipModule

    /**
     * Returns the challenge requests for this community endpoint.
     */
    fun challenges(): CommunityChallengesModule

    /**
     * Returns the social requests for this community endpoint.
     */
    fun social(): CommunitySocialModule

    /**
     * Returns the recommendations requests for this community endpoint.
     */
    fun recommendations(): CommunityRecommendationsModule

    /**
     * Returns the recently requests for this community endpoint.
     */
    fun recently(): CommunityRecentlyModule

    /**
     * Returns the gpx requests for this community endpoint.
     */
    fun gpx(): CommunityGPXModule

    /**
     * Returns the synchronization requests for this community endpoint.
     */
    fun synchronization(): CommunitySynchronizationModule

    /**
     * Load a feed.
     *
     * @param query The feed query
     */
    fun loadFeed(
        query: FeedQuery
    ): PageableRequest<FeedItem>

    /**
     * Load a feed.
     *
     * @param query The feed query
     * @param cachingOptions The caching options for this request
     */
    fun loadFeed(
        query: FeedQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<FeedItem>

    /**
     * Search for a list of Outdoor Items ids.
     *
     * @param query The query with search parameters
     */
    fun loadIds(
        query: ContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of Outdoor Items ids.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadIds(
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Search for snippets.
     *
     * @param query The query with search parameters (can be a mixed collection of types)
     */
    fun loadOoiSnippets(
        query: ContentQuery
    ): PageableRequest<OoiSnippet>

    /**
     * Search for snippets.
     *
     * @param query The query with search parameters (can be a mixed collection of types)
     * @param cachingOptions The caching options for this request
     */
    fun loadOoiSnippets(
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet>

    /**
     * Search for a list of [OoiDetailed].
     *
     * @param query The query with search parameters (can be a mixed collection of types)
     */
    fun loadOois(
        query: ContentQuery
    ): PageableRequest<OoiDetailed>

    /**
     * Search for a list of [OoiDetailed].
     *
     * @param query The query with search parameters (can be a mixed collection of types)
     * @param cachingOptions The caching options for this request
     */
    fun loadOois(
        query: ContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed>

    /**
     * Search for a list of track ids.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadTrackIds(
        query: TracksContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of track snippets.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadTrackSnippets(
        query: TracksContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TrackSnippet>

    /**
     * Search for a list of tracks.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadTracks(
        query: TracksContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Track>

    /**
     * Search for a list of tour ids.
     *
     * @param query The query with search parameters
     */
    fun loadTourIds(
        query: ToursContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of tour ids.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadTourIds(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of tour snippets.
     *
     * @param query The query with search parameters
     */
    fun loadTourSnippets(
        query: ToursContentQuery
    ): PageableRequest<TourSnippet>

    /**
     * Search for a list of tour snippets.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadTourSnippets(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<TourSnippet>

    /**
     * Search for a list of tours.
     *
     * @param query The query with search parameters
     */
    fun loadTours(
        query: ToursContentQuery
    ): PageableRequest<Tour>

    /**
     * Search for a list of tours.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadTours(
        query: ToursContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Tour>

    /**
     * Search for a list of basket ids.
     *
     * @param query The query with search parameters
     */
    fun loadBasketIds(
        query: BasketsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of basket ids.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadBasketIds(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of basket snippets.
     *
     * @param query The query with search parameters
     */
    fun loadBasketSnippets(
        query: BasketsContentQuery
    ): PageableRequest<BasketSnippet>

    /**
     * Search for a list of basket snippets.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadBasketSnippets(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<BasketSnippet>

    /**
     * Search for a list of baskets.
     *
     * @param query The query with search parameters
     */
    fun loadBaskets(
        query: BasketsContentQuery
    ): PageableRequest<Basket>

    /**
     * Search for a list of baskets.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadBaskets(
        query: BasketsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Basket>

    /**
     * Search for a list of comment ids.
     *
     * @param query The query with search parameters
     */
    fun loadCommentIds(
        query: CommentsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of comment ids.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadCommentIds(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of comment snippets.
     *
     * @param query The query with search parameters
     */
    fun loadCommentSnippets(
        query: CommentsContentQuery
    ): PageableRequest<CommentSnippet>

    /**
     * Search for a list of comment snippets.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadCommentSnippets(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<CommentSnippet>

    /**
     * Search for a list of comments.
     *
     * @param query The query with search parameters
     */
    fun loadComments(
        query: CommentsContentQuery
    ): PageableRequest<Comment>

    /**
     * Search for a list of comments.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadComments(
        query: CommentsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Comment>

    /**
     * Search for a list of condition ids.
     *
     * @param query The query with search parameters
     */
    fun loadConditionIds(
        query: ConditionsContentQuery
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of condition ids.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadConditionIds(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<IdListResponse>

    /**
     * Search for a list of condition snippets.
     *
     * @param query The query with search parameters
     */
    fun loadConditionSnippets(
        query: ConditionsContentQuery
    ): PageableRequest<ConditionSnippet>

    /**
     * Search for a list of condition snippets.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadConditionSnippets(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ConditionSnippet>

    /**
     * Search for a list of conditions.
     *
     * @param query The query with search parameters
     */
    fun loadConditions(
        query: ConditionsContentQuery
    ): PageableRequest<Condition>

    /**
     * Search for a list of conditions.
     *
     * @param query The query with search parameters
     * @param cachingOptions The caching options for this request
     */
    fun loadConditions(
        query: ConditionsContentQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<Condition>

    /**
     * Datasource for [CommunityModule].
     */
    interface DataSource {

        // Builds the feed request for a FeedQuery. The answer is one BaseRequest of
        // ContentsIdDataListAnswer<FeedItem>, not the PageableRequest<FeedItem> that loadFeed
        // returns. The defaultDataSource argument has the same DataSource type, so an
        // implementation can hand the call on to it. cachingOptions has no default here, although
        // loadFeed also has an overload without it.
        fun loadFeedRequest(
            defaultDataSource: DataSource?,
            query: FeedQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<FeedItem>>

        /**
         * The reference to the datasource that is used inside [CommunityChallengesModule].
         */
        val challengesDataSource: CommunityChallengesModule.DataSource?

        /**
         * The reference to the datasource that is used inside [CommunitySocialModule].
         */
        val socialDataSource: CommunitySocialModule.DataSource?

        // Builds the id search request for a ContentQuery. It returns the same
        // BaseRequest<IdListResponse> type as the module's loadIds, and takes defaultDataSource
        // the same way as loadFeedRequest. cachingOptions is required here as well, although the
        // module also has a loadIds overload without it.
        fun loadIds(
            defaultDataSource: DataSource?,
            query: ContentQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<IdListResponse>
    }
}
