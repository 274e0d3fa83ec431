/*
 * Builds the HTTP requests for challenge data: the ID list of all challenges, paged challenge
 * snippets and full challenges resolved from that list, a paged leaderboard, a leaderboard
 * preview, and the challenges related to a track. Every leaderboard call goes through the private
 * leaderboardRequest, which first asks a data source from the configuration, if one is set, and
 * falls back to the inner RemoteDataSource when that gives no request or a null answer. The remote
 * path checks that the challenge ID is numeric, then sends a GET with the optional session token
 * in its headers.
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
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.community.CommunityChallengesModule
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * API implementation of the [CommunityChallengesModule].
 */
@Suppress("unused")
internal class CommunityChallengesApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CommunityChallengesModule {

    /**
     * Single remote source, handed to a configured data source as its default and also used
     * directly as the fallback.
     */
    private val remoteDataSource = RemoteDataSource()

    /**
     * The defaultDataSource argument is not read here; the request always goes to the server.
     */
    inner class RemoteDataSource : CommunityChallengesModule.DataSource {

        override fun leaderboardRequest(
            defaultDataSource: CommunityChallengesModule.DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> {
            val id = query.challengeId
            // matches needs the whole string to be digits, so "123" passes while "12a" and "" both
            // fail.
            return if (!id.matches("[0-9]+".toRegex())) {
                // Resolves to the exception without any network call or session lookup.
                RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            } else RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createLeaderboardRequest(
                            query,
                            session?.token
                        ),
                        object : TypeReference<List<ContentsIdDataListAnswer<ChallengeParticipant>>>() {},
                        cachingOptions
                    )
                )
            }
        }
    }

    /**
     * Challenge data tolerates a max stale value six times that of the GPX module (1800 against
     * 300).
     */
    override fun getDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE).build()
    }

    /* Challenge list */

    override fun loadAllChallengeIds(): BaseRequest<IdListResponse> {
        return loadAllChallengesIds(null)
    }

    /**
     * The server answers with a list, from which the single element is taken; the cast relies on
     * that IdListAnswer also being an IdListResponse.
     */
    override fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createAllChallengesRequest(),
                object : TypeReference<List<IdListAnswer>>() {},
                cachingOptions
            )
        ).transform { it as IdListResponse }
    }

    override fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet> {
        return loadAllChallengeSnippets(null)
    }

    override fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet> {
        // The ID loader ignores both of its arguments, so each call fetches the full challenge ID
        // list, and each page of IDs is then resolved into snippets through the contents module.
        return RequestFactory.createChainedPagerRequest(
            -1,
            { idList: List<String> ->
                oa.contents().loadChallengeSnippets(
                    idList,
                    cachingOptions
                )
            },
            { _, _ -> loadAllChallengesIds(cachingOptions) }
        )
    }

    override fun loadAllChallenges(): PageableRequest<Challenge> {
        return loadAllChallenges(null)
    }

    override fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        // Same chaining as for snippets, but each page of IDs resolves to full Challenge objects.
        return RequestFactory.createChainedPagerRequest(
            -1,
            { idList: List<String> ->
                oa.contents().loadChallenges(
                    idList,
                    cachingOptions
                )
            },
            { _, _ -> loadAllChallengesIds(cachingOptions) }
        )
    }

    /* Leaderboard */

    override fun leaderboard(query: ChallengeLeaderboardQuery): PageableRequest<ChallengeParticipant> {
        return leaderboard(query, null)
    }

    override fun leaderboard(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<ChallengeParticipant> {
        // Each page builds a block query from the original with the pager's start and count, so
        // the other query settings carry over; transform { it } only adapts the request type.
        val blockDataProvider = IdDataProvider { start, count ->
            leaderboardRequest(
                query.newBlockQuery(start, count),
                cachingOptions
            ).transform { it }
        }

        // query.count sets the page size for the pager.
        return RequestFactory.createPagerRequest(
            query.count,
            blockDataProvider
        )
    }

    override fun leaderboardPreview(challengeId: String): BaseRequest<List<ChallengeParticipant>> {
        return leaderboardPreview(challengeId, null)
    }

    override fun leaderboardPreview(
        challengeId: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ChallengeParticipant>> {
        // The preview uses a fresh query holding only the challenge ID and showUsersPosition, so
        // any other leaderboard settings keep their builder defaults.
        return leaderboardRequest(
            ChallengeLeaderboardQuery.builder()
                .challengeId(challengeId)
                .showUsersPosition(true).build(),
            cachingOptions
        ).transform {
            // The preview needs the participant list, so an answer with null data throws here
            // instead of giving an empty list.
            return@transform it.data!!
        }
    }

    /* Related challenges */

    override fun findRelatedChallenges(trackId: String): BaseRequest<List<Challenge>> {
        return findRelatedChallenges(trackId, null)
    }

    override fun findRelatedChallenges(
        trackId: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<Challenge>> {
        // A session is optional: without one, the token is null and the headers carry no user
        // token.
        return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
            createBaseRequest(
                createRelatedChallengeRequest(
                    trackId,
                    session?.token
                ),
                object : TypeReference<List<Challenge>>() {},
                cachingOptions
            )
        }
    }

    /**
     * Order: the configured data source, then the remote source when the configured one yields
     * nothing usable.
     */
    private fun leaderboardRequest(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> {
        // A missing communityDataSource or challengesDataSource makes the whole let null, so the
        // request goes straight to the remote source.
        return configuration.communityDataSource?.challengesDataSource?.let { dataSource ->
            val requestFuture: BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>>? =
                dataSource.leaderboardRequest(
                    remoteDataSource,
                    query,
                    cachingOptions
                )

            // A null request from the data source also makes this chain null and reaches the outer
            // fallback, while a null answer falls back inside the chain.
            requestFuture?.chainOptional { answer ->
                answer?.let {
                    RequestFactory.createResultRequest(answer)
                } ?: remoteDataSource.leaderboardRequest(
                    null,
                    query,
                    cachingOptions
                )
            }

        } ?: remoteDataSource.leaderboardRequest(
            null,
            query,
            cachingOptions
        )
    }

    /**
     * Lists contents filtered by the challenge type; no headers are passed, so no user token is
     * sent.
     */
    private fun createAllChallengesRequest(): Request {
        val builder = getBaseUriBuilder()
            .appendPath("contents")
            .appendQueryParameter("type", OoiType.CHALLENGE.mRawValue)

        return createHttpGet(builder, null)
    }

    private fun createLeaderboardRequest(
        query: ChallengeLeaderboardQuery,
        token: String?
    ): Request {
        val builder = getBaseUriBuilder()
            .appendPath("challenge")
            .appendPath(query.challengeId)
            .appendPath("leaderboard")

        // appendAsParams adds the query's fields as URL parameters after the
        // challenge/{id}/leaderboard path.
        return createHttpGet(query.appendAsParams(builder), RequestFactory.createHeaders(token))
    }

    /**
     * Unlike the leaderboard, the track ID is put into the path without a numeric check.
     */
    private fun createRelatedChallengeRequest(trackId: String, token: String?): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("track")
            .appendPath(trackId)
            .appendPath("relatedChallenges")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken = token))
    }
}
