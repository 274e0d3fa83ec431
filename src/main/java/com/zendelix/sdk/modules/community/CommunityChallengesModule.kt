/*
 * Declares challenge loading. Challenges can be listed as ids, snippets or full Challenge objects.
 * A leaderboard can be paged through for a ChallengeLeaderboardQuery, or a short preview fetched
 * for one challenge id. Challenges related to a track id can also be found. Each call has an
 * overload with nullable CachingOptions. The pluggable DataSource yields leaderboard data as a
 * ContentsIdDataListAnswer rather than as pages.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.ContentsIdDataListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge

public interface CommunityChallengesModule : BaseModule {
    /**
     * These loaders take no query, so they always cover the whole set of challenges.
     */
    public fun loadAllChallengeIds(): BaseRequest<IdListResponse>
    public fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet>
    public fun loadAllChallengeSnippets(cachingOptions: CachingOptions?): PageableRequest<ChallengeSnippet>
    public fun loadAllChallenges(): PageableRequest<Challenge>
    public fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge>
    /**
     * Returns a PageableRequest of participants, while leaderboardPreview returns one plain list
     * for a single challenge id.
     */
    public fun leaderboard(query: ChallengeLeaderboardQuery): PageableRequest<ChallengeParticipant>
    public fun leaderboard(query: ChallengeLeaderboardQuery, cachingOptions: CachingOptions?): PageableRequest<ChallengeParticipant>
    public fun leaderboardPreview(challengeId: String): BaseRequest<List<ChallengeParticipant>>
    public fun leaderboardPreview(challengeId: String, cachingOptions: CachingOptions?): BaseRequest<List<ChallengeParticipant>>
    /**
     * Related challenges come as one full list of Challenge objects, not as pages.
     */
    public fun findRelatedChallenges(trackId: String): BaseRequest<List<Challenge>>
    public fun findRelatedChallenges(trackId: String, cachingOptions: CachingOptions?): BaseRequest<List<Challenge>>

    /**
     * Leaderboard loading is pluggable: one request per query yields a ContentsIdDataListAnswer of
     * participants. It receives a nullable defaultDataSource of the same type.
     */
    public interface DataSource {
        public fun leaderboardRequest(defaultDataSource: CommunityChallengesModule.DataSource?, query: ChallengeLeaderboardQuery, cachingOptions: CachingOptions?): BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>>
    }
}
