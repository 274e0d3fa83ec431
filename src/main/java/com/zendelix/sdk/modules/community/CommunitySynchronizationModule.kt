package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Provides API requests that work with the synchronization api.
 *
 * Requires versioned GUID controlled id's.
 */
interface CommunitySynchronizationModule : BaseModule {

    /**
     * Get ids of all baskets that belong to the authenticated user.
     */
    fun loadBasketIds(): BaseRequest<IdListAnswer>

    /**
     * Get several baskets and all their included objects.
     *
     * @param ids The basket ids
     */
    fun loadBaskets(
        ids: List<String>
    ): BaseRequest<List<Basket>>

    /**
     * Create a basket.
     *
     * @param json The basket json
     */
    fun createBasket(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Basket>>

    /**
     * Update a basket.
     *
     * @param id   The basket id
     * @param json The basket json
     */
    fun updateBasket(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Basket>>

    /**
     * Delete a basket.
     *
     * @param id The basket id
     */
    fun deleteBasket(
        id: String
    ): BaseRequest<Unit>

    /**
     * Get a list of all basket ids that were starred by the authenticated user.
     */
    fun loadStarredBasketIds(): BaseRequest<IdListAnswer>

    /**
     * Star a basket.
     *
     * @param id The basket id
     */
    fun starBasket(
        id: String
    ): BaseRequest<IdListAnswer>

    /**
     * Unstar a basket.
     *
     * @param id The basket id
     */
    fun unstarBasket(
        id: String
    ): BaseRequest<IdListAnswer>

    /**
     * Get ids of all comments that belong to the authenticated user.
     */
    fun loadCommentIds(): BaseRequest<IdListAnswer>

    /**
     * Get several comments.
     *
     * @param ids The comment ids
     */
    fun loadComments(
        ids: List<String>
    ): BaseRequest<List<Comment>>

    /**
     * Create a comment.
     *
     * @param json The comment json
     */
    fun createComment(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Comment>>

    /**
     * Update a comment.
     *
     * @param id   The comment id
     * @param json The comment json
     */
    fun updateComment(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Comment>>

    /**
     * Delete a comment.
     *
     * @param id The comment id
     */
    fun deleteComment(
        id: String
    ): BaseRequest<Unit>

    /**
     * Get ids of all conditions that belong to the authenticated user.
     */
    fun loadConditionIds(): BaseRequest<IdListAnswer>

    /**
     * Returns several conditions.
     *
     * @param ids The condition ids
     */
    fun loadConditions(
        ids: List<String>
    ): BaseRequest<List<Condition>>

    /**
     * Create conditions.
     *
     * @param json The condition json
     */
    fun createCondition(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Condition>>

    /**
     * Update a condition.
     *
     * @param id   The condition id
     * @param json The condition json
     */
    fun updateCondition(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Condition>>

    /**
     * Delete a condition.
     *
     * @param id The condition id
     */
    fun deleteCondition(
        id: String
    ): BaseRequest<Unit>

    /**
     * Get all connected accounts that belong to the authenticated user.
     */
    fun loadConnectedAccounts(
        cachingOptions: CachingOptions
    ): BaseRequest<List<ConnectedAccount>>

    /**
     * Create a document.
     *
     * @param ooiId Id of a related ooi that will contain the document
     * @param json  The document json
     */
    fun createDocument(
        ooiId: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Document>>

    /**
     * Sends a ping to the tracking endpoint.
     *
     * @param aspects The list of aspects
     */
    fun track(
        aspects: List<ContentReachAspect>
    ): BaseRequest<Unit>

    /**
     * Returns ids of all poi that belong to the authenticated user.
     */
    fun loadPoiIds(): BaseRequest<IdListAnswer>

    /**
     * Returns several POI.
     *
     * @param ids The poi ids
     */
    fun loadPois(
        ids: List<String>
    ): BaseRequest<List<Poi>>

    /**
     * Create POI.
     *
     * @param json The poi json
     */
    fun createPoi(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Poi>>

    /**
     * Update POI.
     *
     * @param id   The poi id
     * @param json The poi json
     */
    fun updatePoi(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Poi>>

    /**
     * Delete POI.
     *
     * @param id The poi id
     */
    fun deletePoi(
        id: String
    ): BaseRequest<Unit>

    /**
     * Update a related [ChallengeParticipant][com.zendelix.sdk.objects.ooi.ChallengeParticipant].
     *
     * @param challengeParticipantId the uid of the [ChallengeParticipant][com.zendelix.sdk.objects.ooi.ChallengeParticipant], that should be updated
     * @param newlyAchievedPoisAsJson an array of achieved pois that should be added to the participant
     *
     * @see ChallengeParticipant
     */
    fun updatePoiChallengeProgress(
        challengeParticipantId: String,
        newlyAchievedPoisAsJson: ArrayNode
    ): BaseRequest<ChallengeParticipant>

    /**
     * Returns ids of all tours that belong to the authenticated user.
     */
    fun loadTourIds(): BaseRequest<IdListAnswer>

    /**
     * Returns several tours and their related objects.
     *
     * @param ids The tour ids
     */
    fun loadTours(
        ids: List<String>
    ): BaseRequest<List<Tour>>

    /**
     * Create tours.
     *
     * @param json The tour json
     */
    fun createTour(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Tour>>

    /**
     * Update a tour.
     *
     * @param id   The tour id
     * @param json The Tour json
     */
    fun updateTour(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Tour>>

    /**
     * Send a tour to connected accounts.
     *
     * @param id the uid of tour that should be sent
     *
     * @see ConnectedAccount
     */
    fun sendTourToConnectedAccounts(
        id: String
    ): BaseRequest<Unit>

    /**
     * Delete a tour.
     *
     * @param id The tour id
     */
    fun deleteTour(
        id: String
    ): BaseRequest<Unit>

    /**
     * Get ids of all tracks that belong to the authenticated user's tracks.
     */
    fun loadTrackIds(): BaseRequest<IdListAnswer>

    /**
     * Get several tracks.
     *
     * @param ids The track ids
     */
    fun loadTracks(
        ids: List<String>
    ): BaseRequest<List<Track>>

    /**
     * Create a track.
     *
     * @param json The track json
     */
    fun createTrack(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Track>>

    /**
     * Update a track.
     *
     * @param id   The track id
     * @param json The track json
     */
    fun updateTrack(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Track>>

    /**
     * Delete a track.
     *
     * @param id The track id
     */
    fun deleteTrack(
        id: String
    ): BaseRequest<Unit>

    /**
     * Get a list of all challenge ids that were signed up by the authenticated user.
     */
    fun loadChallengeIds(): BaseRequest<IdListAnswer>

    /**
     * Get a list of challenges that were signed up by the authenticated user.
     *
     * @param ids The list of challenge ids
     */
    fun loadChallenges(
        ids: List<String>
    ): BaseRequest<List<Challenge>>

    /**
     * Sign up a challenge.
     *
     * @param id The challenge id
     */
    fun signupChallenge(
        id: String
    ): BaseRequest<Challenge>

    /**
     * Leave a challenge.
     *
     * @param id The challenge id
     */
    fun leaveChallenge(
        id: String
    ): BaseRequest<Unit>

    /**
     * Invalidate an [ooi] cache entry using the built-in cache invalidation strategy.
     *
     * @param ooiId The ooi id
     */
    fun invalidateCachedOoi(
        ooiId: String
    ): BaseRequest<OoiDetailed>

    /**
     * Invalidate an [ooi] cache entry using the built-in cache invalidation strategy.
     *
     * @param ooiId The ooi id
     * @param ooiType The ooi type (to avoid multiple object queries)
     */
    fun invalidateCachedOoiWithType(
        ooiId: String,
        ooiType: OoiType
    ): BaseRequest<OoiDetailed>

    /**
     * Invalidates a cached related content query using the built-in cache
     * invalidation strategy.
     *
     * @param ooiId The ooi id
     * @param relatedQuery The related query
     */
    fun invalidateCachedRelatedContentIds(
        ooiId: String,
        relatedQuery: RelatedQuery
    ): BaseRequest<IdListResponse>

    /**
     * Invalidates a cached user recommendations query using the built-in cache
     * invalidation strategy.
     *
     * @param recommendationsQuery The user recommendations query
     */
    fun invalidateCachedUserRecommendationIds(
        recommendationsQuery: UserRecommendationsQuery
    ): BaseRequest<IdListResponse>

    /**
     * Get a list of all social groups that the user is a member of.
     */
    fun loadSocialGroupIds(): BaseRequest<IdListAnswer>

    /**
     * Get a list of social groups that the user is a member of.
     *
     * @param ids The list of social group ids
     */
    fun loadSocialGroups(
        ids: List<String>
    ): BaseRequest<List<SocialGroup>>

    /**
     * Create a social group.
     *
     * @param json The social group json
     */
    fun createSocialGroup(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<SocialGroup>>

    /**
     * Update a social group.
     *
     * @param id   The social group id
     * @param json The social group json
     */
    fun updateSocialGroup(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<SocialGroup>>

    /**
     * Delete a social group.
     *
     * @param id The social group id
     */
    fun deleteSocialGroup(
        id: String
    ): BaseRequest<Unit>

    /**
     * Let a user join a social group.
     *
     * @param id The social group id
     */
    fun joinSocialGroup(
        id: String
    ): BaseRequest<Unit>

    /**
     * Let the user leave a social group.
     *
     * @param id The social group id
     */
    fun leaveSocialGroup(
        id: String
    ): BaseRequest<Unit>

    /**
     * Accepts an invitation for a social group.
     *
     * @param id The social group id
     */
    fun acceptInvitationToSocialGroup(
        id: String
    ): BaseRequest<Unit>

    /**
     * Rejects an invitation for a social group.
     *
     * @param groupId The social group id
     */
    fun rejectInvitationToSocialGroup(
        groupId: String
    ): BaseRequest<Unit>

    /**
     * Requests access for a social group.
     *
     * @param groupId The social group id
     */
    fun requestAccessToSocialGroup(
        groupId: String
    ): BaseRequest<Unit>

    /**
     * Invites users to a social group.
     *
     * @param groupId The social group id
     * @param participantIds The user ids to invite
     */
    fun inviteToSocialGroup(
        groupId: String,
        participantIds: List<String>
    ): BaseRequest<Unit>

    /**
     * Returns a list of team activity ids.
     */
    fun loadTeamActivityIds(): BaseRequest<IdListAnswer>

    /**
     * Returns a list of team activities.
     *
     * @param ids The team activity ids
     */
    fun loadTeamActivities(
        ids: List<String>
    ): BaseRequest<List<TeamActivity>>

    /**
     * Updates a team activity.
     *
     * @param id The team activity id
     * @param json The team activity json
     */
    fun updateTeamActivity(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<TeamActivity>>

    /**
     * Creates a team activity.
     *
     * @param json The team activity json
     */
    fun createTeamActivity(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<TeamActivity>>

    /**
     * Deletes a team activity.
     *
     * @param id The team activity id
     */
    fun deleteTeamActivity(
        id: String
    ): BaseRequest<Unit>

    /**
     * Joins a team activity.
     *
     * @param id The team activity id
     */
    fun joinTeamActivity(
        id: String
    ): BaseRequest<Unit>

    /**
     * Leaves a team activity.
     *
     * @param id The team activity id
     */
    fun leaveTeamActivity(
        id: String
    ): BaseRequest<Unit>

    /**
     * Invites users to a team activity.
     *
     * @param id The team activity id
     * @param participantIds The user ids to invite
     */
    fun inviteToTeamActivity(
        id: String,
        participantIds: List<String>
    ): BaseRequest<Unit>

    /**
     * Requests to join a team activity.
     *
     * @param id The team activity id
     */
    fun requestToJoinTeamActivity(
        id: String
    ): BaseRequest<Unit>

    /**
     * Accepts an invitation to join a team activity.
     *
     * @param id The team activity id
     */
    fun acceptInvitationToTeamActivity(
        id: String
    ): BaseRequest<Unit>

    /**
     * Rejects an invitation to join a team activity.
     *
     * @param id The team activity id
     */
    fun rejectInvitationToTeamActivity(
        id: String
    ): BaseRequest<Unit>

    /**
     * Accepts a join request to a team activity.
     *
     * @param id The team activity id
     * @param participantIds The user ids that should be accepted
     */
    fun acceptJoinRequestToTeamActivity(
        id: String,
        participantIds: List<String>
    ): BaseRequest<Unit>

    /**
     * Rejects a join request to a team activity.
     *
     * @param id The team activity id
     * @param participantIds The user ids that should be rejected
     */
    fun rejectJoinRequestToTeamActivity(
        id: String,
        participantIds: List<String>
    ): BaseRequest<Unit>

    /**
     * Returns ids of all users that are blocked by the authenticated user.
     */
    fun loadBlockingIds(): BaseRequest<IdListAnswer>

    /**
     * Returns ids of all users that block the authenticated user.
     */
    fun loadBlockerIds(): BaseRequest<IdListAnswer>

    /**
     * Returns ids of users that follow the authenticated user.
     */
    fun loadFollowerIds(): BaseRequest<IdListAnswer>

    /**
     * Returns ids of users that the authenticated user follows.
     */
    fun loadFollowingIds(): BaseRequest<IdListAnswer>

    /**
     * Returns ids of all images that belong to the authenticated user.
     */
    fun loadImageIds(): BaseRequest<IdListAnswer>

    /**
     * Returns several images.
     *
     * @param ids The image ids
     */
    fun loadImages(
        ids: List<String>
    ): BaseRequest<List<Image>>

    /**
     * Create an image.
     *
     * @param ooiId Id of a related ooi that will contain the image.
     * @param json The image json
     */
    fun createImage(
        ooiId: String?,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Image>>

    /**
     * Update an image.
     *
     * @param ooiId The ooi id
     * @param imageId The image id
     * @param json The image json to update
     */
    fun updateImage(
        ooiId: String?,
        imageId: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Image>>

    /**
     * Delete an image.
     *
     * @param ooiId The ooi id
     * @param imageId The image id
     */
    fun deleteImage(
        ooiId: String?,
        imageId: String
    ): BaseRequest<SyncAnswer<Image>>

    /**
     * Get ids of all gastronomies that belong to the authenticated user.
     */
    fun loadGastronomyIds(): BaseRequest<IdListAnswer>

    /**
     * Returns several gastronomies and their related objects by their ids.
     *
     * @param ids The gastronomy ids
     */
    fun loadGastronomies(
        ids: List<String>
    ): BaseRequest<List<Gastronomy>>

    /**
     * Update a gastronomy.
     *
     * @param id The gastronomy id
     * @param json The gastronomy json
     */
    fun updateGastronomy(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Gastronomy>>

    /**
     * Create a gastronomy.
     *
     * @param json The gastronomy json
     */
    fun createGastronomy(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Gastronomy>>

    /**
     * Deletes a gastronomy.
     *
     * @param id The gastronomy id
     */
    fun deleteGastronomy(
        id: String
    ): BaseRequest<Unit>

    /**
     * Get the ids of all offline caches (aka offline maps).
     */
    fun loadOfflineMapIds(): BaseRequest<IdListAnswer>

    /**
     * Get several offline caches (aka offline maps).
     *
     * @param ids The offline map ids
     */
    fun loadOfflineMaps(
        ids: List<String>
    ): BaseRequest<List<OfflineMap>>

    /**
     * Update an offline cache (aka offline map).
     *
     * @param id The offline map id
     * @param json The JSON object with the offline map values to update
     */
    fun updateOfflineMap(
        id: String,
        json: ObjectNode
    ): BaseRequest<Unit>

    /**
     * Create an offline cache (aka offline map).
     *
     * @param json The JSON object with the offline values to create
     */
    fun createOfflineMap(
        json: ObjectNode
    ): BaseRequest<Unit>

    /**
     * Delete an offline cache (aka offline map).
     *
     * @param id The offline map id
     */
    fun deleteOfflineMap(
        id : String
    ) : BaseRequest<Unit>

    /**
     * Returns the current user profile.
     */
    fun loadProfile(): BaseRequest<User>

    /**
     * Updates the users profile.
     *
     * @param json The user json
     */
    fun updateProfile(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<User>>

    /**
     * Returns users profile timestamps.
     */
    fun loadProfileTimestamp(): BaseRequest<IdListAnswer>

    /**
     * Returns all OOI ids that the user has purchased.
     */
    fun loadPurchaseIds(): BaseRequest<IdListAnswer>

    /**
     * Returns OOI snippets, both private and known ooi's.
     *
     * @param ids The ooi ids
     */
    fun loadOoiSnippets(
        ids: List<String>
    ): BaseRequest<List<OoiSnippet>>

    /**
     * Returns OOI, both private and known ooi's.
     *
     * @param ids The ooi ids
     */
    fun loadOois(
        ids: List<String>
    ): BaseRequest<List<OoiDetailed>>

    /**
     * Returns the sync timestamps for ooi's.
     *
     * @param ids The ooi ids
     */
    fun loadTimestamps(
        ids: List<String>
    ): BaseRequest<IdListAnswer>
}
