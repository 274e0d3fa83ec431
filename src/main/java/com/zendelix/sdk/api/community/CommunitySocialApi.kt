/*
 * Sends the signed-in user's social actions and loads the paged social feed. Block, follow,
 * remove-follower, unblock and unfollow each wait for a session. Each then builds one HTTP call
 * under user/{action}/{userId} with the session token, expects a Unit result and uses the default
 * caching options. The feed is paged: each page builds a block query and asks a configured social
 * data source first, then falls back to RemoteDataSource, which fetches feed/{type} with the
 * query's parameters. The caching options chosen in loadSocialFeed are shared by every page.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunitySocialModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.paging.IndexLessIdDataProvider
import com.zendelix.sdk.transform
import okhttp3.Request

internal class CommunitySocialApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    CommunitySocialModule {

    /**
     * Social actions use the UPDATE policy with maxStale -1. The feed builds its own defaults on
     * top of these.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

    /**
     * Session-based, unlike share links: no request is built without a Session.
     */
    override fun block(userId: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createBlockRequest(
                        userId,
                        session.token
                    ),
                    object : TypeReference<Unit>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    override fun follow(id: String): BaseRequest<Unit> {
        // Same session flow as block, sent to user/follow/{id}.
        return RequestFactory.createSessionBasedRequest(oa) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createFollowRequest(
                        id,
                        session.token
                    ),
                    object : TypeReference<Unit>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    override fun loadSocialFeed(
        query: SocialFeedQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<FeedItem> {
        // The elvis operator applies to the whole builder chain. A caller's options are used
        // unchanged, and only null produces the default copy with maxStale 300 and stale data
        // allowed before failing.
        val options = cachingOptions ?: defaultCachingOptions
            .newBuilder()
            .maxStale(300)
            .allowStaleDataBeforeFailing(true)
            .build()

        // query.count is the page size. Each page call gets the requested count and an id, and
        // newBlockQuery turns them into that page's query.
        return RequestFactory.createPagerRequest(
            query.count,
            IndexLessIdDataProvider { count, id ->
                socialFeedRequest(
                    query.newBlockQuery(count, id),
                    options
                ).transform { contentsIdDataListAnswer -> contentsIdDataListAnswer }
            }
        )
    }

    /**
     * Null options select the feed defaults built in the other overload.
     */
    override fun loadSocialFeed(query: SocialFeedQuery): PageableRequest<FeedItem> {
        return loadSocialFeed(
            query,
            null
        )
    }

    /**
     * Sent as DELETE to user/removeFollowers/{id}, while follow and block use POST.
     */
    override fun removeFollower(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRemoveFollowerRequest(
                        id,
                        session.token
                    ),
                    object : TypeReference<Unit>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    override fun unblock(userId: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createUnblockRequest(
                        userId,
                        session.token
                    ),
                    object : TypeReference<Unit>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    override fun unfollow(id: String): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(oa) { session: Session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createUnfollowRequest(
                        id,
                        session.token
                    ),
                    object : TypeReference<Unit>() {},
                    defaultCachingOptions
                )
            )
        }
    }

    // ---------------------------------------------------------------------------------------------

    private val remoteDataSource = RemoteDataSource()

    /**
     * Default source for the feed. It is also passed to a configured data source so that source
     * can hand the work back to it.
     */
    inner class RemoteDataSource : CommunitySocialModule.DataSource {

        // defaultDataSource is ignored here, and this source always builds the network request.
        override fun loadSocialFeedRequest(
            defaultDataSource: CommunitySocialModule.DataSource?,
            query: SocialFeedQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
            // Requires a session, and its token goes into the feed request headers.
            return RequestFactory.createSessionBasedRequest(oa, { session: Session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createSocialFeedRequest(query, session.token),
                        object : TypeReference<ContentsIdDataListAnswer<FeedItem>>() {},
                        cachingOptions
                    )
                )
            })
        }
    }

    /**
     * POST to user/block/{userId} with the session token in the headers.
     */
    private fun createBlockRequest(
        userId: String,
        token: String
    ): Request =
        createHttpPost(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("block")
                .appendPath(userId),
            RequestFactory.createHeaders(token)
        )

    private fun createFollowRequest(
        userId: String,
        token: String
    ): Request =
        createHttpPost(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("follow")
                .appendPath(userId),
            RequestFactory.createHeaders(token)
        )

    private fun createRemoveFollowerRequest(
        userId: String,
        token: String
    ): Request =
        createHttpDelete(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("removeFollowers")
                .appendPath(userId),
            RequestFactory.createHeaders(token)
        )

    /**
     * The path segment comes from the query type's rawValue, and the query's own parameters are
     * appended after version=3.
     */
    internal fun createSocialFeedRequest(query: SocialFeedQuery, userToken: String?): Request =
        createHttpGet(
            query.appendAsParams(
                getBaseUriBuilder().appendPath("feed").appendPath(query.getType().rawValue).appendQueryParameter("version", "3")
            ),
            RequestFactory.createHeaders(userToken)
        )

    /**
     * Decides where a feed page comes from. If no community or social data source is configured,
     * or that source returns null instead of a request, the remote source is used directly.
     * Otherwise the custom request runs first: a non-null answer is wrapped as a ready result, and
     * a null answer falls back to the remote request with the same query and options.
     */
    private fun socialFeedRequest(
        query: SocialFeedQuery,
        cachingOptions: CachingOptions
    ): BaseRequest<ContentsIdDataListAnswer<FeedItem>> {
        val communityDataSource = configuration.communityDataSource
        return communityDataSource?.socialDataSource?.let {
            // The remote source is handed in as the default that the custom source may hand the
            // work back to.
            it.loadSocialFeedRequest(
                remoteDataSource,
                query,
                cachingOptions
            )?.chainOptional { answer ->
                answer?.let { RequestFactory.createResultRequest(it) } ?: remoteDataSource.loadSocialFeedRequest(
                    null,
                    query,
                    cachingOptions
                )
            }
        } ?: remoteDataSource.loadSocialFeedRequest(
            null,
            query,
            cachingOptions
        )
    }

    /**
     * Unblock and unfollow mirror block and follow but use DELETE.
     */
    private fun createUnblockRequest(
        userId: String,
        token: String
    ): Request =
        createHttpDelete(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("unblock")
                .appendPath(userId),
            RequestFactory.createHeaders(token)
        )

    /**
     * DELETE to user/unfollow/{userId}, the reverse of createFollowRequest's POST.
     */
    private fun createUnfollowRequest(
        userId: String,
        token: String
    ): Request =
        createHttpDelete(
            getBaseUriBuilder()
                .appendPath("user")
                .appendPath("unfollow")
                .appendPath(userId),
            RequestFactory.createHeaders(token)
        )
}
