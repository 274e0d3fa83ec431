/*
 * Issues the authenticated user's community calls against the backend: creating, updating and
 * deleting content, media and offline maps, loading id lists and timestamps, and joining or
 * leaving groups, team activities and challenges. Nearly every public method follows one path: a
 * session-based request hands over the session, its token goes into headers, a private builder
 * makes the okhttp Request, and createBaseRequest pairs it with a callback that parses the body
 * through the shared Jackson mapper. Full objects are instead loaded through the contents module,
 * mutated to carry the token. The invalidate methods reload through mutated modules with the
 * UPDATE caching policy.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseAnswer
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.ContentsAnswer
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.NoResultException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.mutate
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
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.UriBuilder

import okhttp3.Request
import okhttp3.Response

/**
 *
 * Synchronisation with the community (needs an authenticated user).
 *
 */
public class CommunitySynchronizationApi internal constructor(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CommunitySynchronizationModule {

    /**
     * Jackson builds this through the annotated constructor, mapping the JSON properties
     * connectedAccounts and errors onto the item list and error list of ContentsAnswer.
     */
    public class ConnectedAccountsAnswer
    @JsonCreator constructor(
        @param:JsonProperty("connectedAccounts") connectedAccounts: List<ConnectedAccount>,
        @param:JsonProperty("errors") errors: List<BaseAnswer.Error>
    ) : ContentsAnswer<ConnectedAccount>(connectedAccounts, errors)

    /**
     * A fun interface, so callers can pass a lambda that picks which contents-module load to run
     * for a list of ids. A null return tells loadOoisWithToken that no request applies.
     */
    fun interface OoiRequestProvider<T> {
        fun provideRequest(
            contentsModule: ContentsModule,
            ids: List<String>
        ): BaseRequest<List<T>>?
    }

    /**
     * The caching policy for this module is always [CachingOptions.Policy.UPDATE] with maxStale -1.
     *
     * @return The default (caching) options
     */
    override fun getDefaultCachingOptions(): CachingOptions {
        // A new options object is built on each call. Most requests below pass it to
        // createBaseRequest, but sendTourToConnectedAccounts and updatePoiChallengeProgress pass
        // null, and loadConnectedAccounts uses the caller's options.
        return CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
    }

    /**
     * Builds a GET to user/profile/connectedaccounts under the base URI, with headers made from
     * the user's token.
     */
    private fun createConnectedAccountsRequest(userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("user").appendPath("profile")
            .appendPath("connectedaccounts")

        return createHttpGet(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Parses the body straight into a list of ConnectedAccount. ListTypeReference keeps the
     * element type, which erasure would otherwise lose, so Jackson builds ConnectedAccount objects
     * rather than maps.
     */
    private fun loadConnectedAccountsCallback(): BaseApi.Callback<List<ConnectedAccount>> {
        return object : BaseApi.Callback<List<ConnectedAccount>>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): List<ConnectedAccount> {
                return ObjectMappers.getSharedMapper().readValue(
                    response.body?.byteStream(),
                    ConnectedAccount.ListTypeReference()
                )
            }
        }
    }

    /**
     * These one-line factories only choose a parser for each content type. Most use the generic
     * createSyncAnswerCallback, while images and documents go through createImageDocumentCallback.
     */
    private fun createBasketCallback(): BaseApi.Callback<SyncAnswer<Basket>> {
        return createSyncAnswerCallback<Basket>()
    }

    private fun createCommentCallback(): BaseApi.Callback<SyncAnswer<Comment>> {
        return createSyncAnswerCallback<Comment>()
    }

    private fun createConditionCallback(): BaseApi.Callback<SyncAnswer<Condition>> {
        return createSyncAnswerCallback<Condition>()
    }

    private fun createDocumentCallback(): BaseApi.Callback<SyncAnswer<Document>> {
        // Documents share the image and document parser, not the generic SyncAnswer parser the
        // other content types use.
        return createImageDocumentCallback<Document>()
    }

    private fun createGastronomyCallback(): BaseApi.Callback<SyncAnswer<Gastronomy>> {
        return createSyncAnswerCallback<Gastronomy>()
    }

    private fun createImageCallback(): BaseApi.Callback<SyncAnswer<Image>> {
        return createImageDocumentCallback<Image>()
    }

    /**
     * Creating an offline map yields Unit, so any response body is not parsed into an object.
     */
    private fun createOfflineMapCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun createPoiCallback(): BaseApi.Callback<SyncAnswer<Poi>> {
        return createSyncAnswerCallback<Poi>()
    }

    private fun createSocialGroupCallback(): BaseApi.Callback<SyncAnswer<SocialGroup>> {
        return createSyncAnswerCallback<SocialGroup>()
    }

    private fun createTeamActivityCallback(): BaseApi.Callback<SyncAnswer<TeamActivity>> {
        return createSyncAnswerCallback<TeamActivity>()
    }

    private fun createTourCallback(): BaseApi.Callback<SyncAnswer<Tour>> {
        return createSyncAnswerCallback<Tour>()
    }

    private fun createTrackCallback(): BaseApi.Callback<SyncAnswer<Track>> {
        return createSyncAnswerCallback<Track>()
    }

    /**
     * Every delete that goes through deleteContentRequest uses this callback, so callers get Unit
     * rather than the deleted object.
     */
    private fun deleteContentRequestCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    /**
     * Unlike content deletes, deleting an image still parses a SyncAnswer<Image> from the
     * response.
     */
    private fun deleteImageCallback(): BaseApi.Callback<SyncAnswer<Image>> {
        return createImageDocumentCallback<Image>()
    }

    private fun deleteOfflineMapCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun updateBasketCallback(): BaseApi.Callback<SyncAnswer<Basket>> {
        return createSyncAnswerCallback<Basket>()
    }

    private fun updateCommentCallback(): BaseApi.Callback<SyncAnswer<Comment>> {
        return createSyncAnswerCallback<Comment>()
    }

    private fun updateConditionCallback(): BaseApi.Callback<SyncAnswer<Condition>> {
        return createSyncAnswerCallback<Condition>()
    }

    private fun updateGastronomyCallback(): BaseApi.Callback<SyncAnswer<Gastronomy>> {
        return createSyncAnswerCallback<Gastronomy>()
    }

    private fun updateImageCallback(): BaseApi.Callback<SyncAnswer<Image>> {
        return createImageDocumentCallback<Image>()
    }

    /**
     * Updating an offline map yields Unit, the same as creating one.
     */
    private fun updateOfflineMapCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun updatePoiCallback(): BaseApi.Callback<SyncAnswer<Poi>> {
        return createSyncAnswerCallback<Poi>()
    }

    /**
     * The profile update parses a SyncAnswer<User>, while loadProfileCallback parses a bare User.
     */
    private fun updateProfileCallback(): BaseApi.Callback<SyncAnswer<User>> {
        return createSyncAnswerCallback<User>()
    }

    private fun updateSocialGroupCallback(): BaseApi.Callback<SyncAnswer<SocialGroup>> {
        return createSyncAnswerCallback<SocialGroup>()
    }

    private fun updateTeamActivityCallback(): BaseApi.Callback<SyncAnswer<TeamActivity>> {
        return createSyncAnswerCallback<TeamActivity>()
    }

    private fun updateTourCallback(): BaseApi.Callback<SyncAnswer<Tour>> {
        return createSyncAnswerCallback<Tour>()
    }

    private fun updateTrackCallback(): BaseApi.Callback<SyncAnswer<Track>> {
        return createSyncAnswerCallback<Track>()
    }

    /**
     * Builds a DELETE to <type raw value>/<id> under the base URI. The OoiType's mRawValue is the
     * first path segment, so one builder serves every content type.
     */
    private fun createDeleteContentRequest(
        type: OoiType,
        id: String,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder().appendPath(type.mRawValue).appendPath(id)

        return createHttpDelete(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a DELETE for an image. With an ooiId the path is <ooiId>/media/images/<imageId>; with
     * null it is media/images/<imageId> directly under the base URI.
     */
    private fun createDeleteImageRequest(
        ooiId: String?,
        imageId: String,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder()
        // The ooiId segment must be added before media/images, because appendPath adds segments in
        // call order.
        if (ooiId != null) {
            urlBuilder.appendPath(ooiId)
        }
        urlBuilder.appendPath("media").appendPath("images").appendPath(imageId)

        return createHttpDelete(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a DELETE to user/profile/offlinemap/<id>. The offline map's id is the last path
     * segment.
     */
    private fun createDeleteOfflineMapRequest(id: String, userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("user").appendPath("profile")
            .appendPath("offlinemap").appendPath(id)

        return createHttpDelete(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Leaving a challenge is a DELETE to challenge/<id>/leave, while signing up is a POST to
     * challenge/<id>/signup.
     */
    private fun createLeaveChallengeRequest(id: String, userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("challenge").appendPath(id).appendPath("leave")

        return createHttpDelete(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a GET to sync/user/<path> with the type and count query parameters. For example,
     * loadSocialIds("followers") gives sync/user/social?type=followers&count=35000, and
     * loadContentIds with "purchase" gives sync/user/content?type=purchase&count=35000.
     */
    private fun createLoadIdsRequest(path: String, type: String, userToken: String): Request {
        val urlBuilder =
            getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath(path)
                .appendQueryParameter("type", type)
                .appendQueryParameter("count", ID_REQUEST_MAX_SIZE.toString())

        return createHttpGet(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Joins all ids with commas into one path segment. For example, ids a and b give
     * user/profile/offlinemap/a,b, so every map is fetched in a single GET.
     */
    internal fun createLoadOfflineMapsRequest(
        ids: List<String>,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("user").appendPath("profile")
            .appendPath("offlinemap").appendPath(UriBuilder.joinTokens(",", ids))
        return createHttpGet(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * The profile is read from sync/user/profile, while updates go to user/profile through
     * createPutProfileRequest.
     */
    private fun createLoadProfileRequest(userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath("profile")

        return createHttpGet(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a GET to sync/user/slice. Its body is parsed as an IdListAnswer by
     * loadProfileTimestampCallback.
     */
    private fun createLoadProfileTimestampRequest(userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath("slice")

        return createHttpGet(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a GET to sync/ooi/content/<ids>, with every id joined by commas into one segment, as
     * in createLoadOfflineMapsRequest.
     */
    internal fun createLoadTimestampsRequest(
        ids: List<String>,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("sync").appendPath("ooi")
            .appendPath("content").appendPath(UriBuilder.joinTokens(",", ids))

        return createHttpGet(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a POST to the type's raw path and sends the caller's ObjectNode as the body as it is.
     * Media and offline map requests wrap their JSON in a one-element array instead.
     */
    fun createPostContentRequest(
        type: OoiType,
        json: ObjectNode,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder().appendPath(type.mRawValue)

        return createHttpPost(urlBuilder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * Builds a POST to <ooiId>/media/documents. The ooiId is required here, unlike the image
     * variants. The document JSON goes inside a new one-element ArrayNode, so the body is
     * [documentJson].
     */
    private fun createPostDocumentRequest(
        ooiId: String,
        documentJson: ObjectNode,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder().appendPath(ooiId).appendPath("media")
            .appendPath("documents")

        return createHttpPost(
            urlBuilder,
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(documentJson)
        )
    }

    /**
     * Uses the same optional ooiId path rule as createDeleteImageRequest, ending at media/images
     * with no image id. It also wraps the image JSON in a one-element array.
     */
    private fun createPostImageRequest(
        ooiId: String?,
        imageJson: ObjectNode,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder()
        if (ooiId != null) {
            urlBuilder.appendPath(ooiId)
        }
        urlBuilder.appendPath("media").appendPath("images")

        return createHttpPost(
            urlBuilder,
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(imageJson)
        )
    }

    /**
     * Creating an offline map sends the same PUT to user/profile/offlinemap that an update sends,
     * not a POST.
     */
    private fun createPostOfflineMapRequest(json: ObjectNode, userToken: String): Request {
        return createPutOfflineMapRequest(json, userToken)
    }

    /**
     * Builds a PUT to <type raw value>/<id> with the ObjectNode sent as it is. Every updateX
     * method for a content type goes through here.
     */
    fun createPutContentRequest(
        type: OoiType,
        id: String,
        json: ObjectNode,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder().appendPath(type.mRawValue).appendPath(id)

        return createHttpPut(urlBuilder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * Builds a PUT for an image. The path is <ooiId>/media/images/<imageId>, or
     * media/images/<imageId> when ooiId is null, and the body is [imageJson].
     */
    private fun createPutImageRequest(
        ooiId: String?,
        imageId: String,
        imageJson: ObjectNode,
        userToken: String
    ): Request {
        val urlBuilder = getBaseUriBuilder()
        if (ooiId != null) {
            urlBuilder.appendPath(ooiId)
        }
        urlBuilder.appendPath("media").appendPath("images").appendPath(imageId)

        return createHttpPut(
            urlBuilder,
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(imageJson)
        )
    }

    /**
     * Builds a PUT to user/profile/offlinemap with no id segment. The map is sent in the body as a
     * one-element array.
     */
    private fun createPutOfflineMapRequest(json: ObjectNode, userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("user").appendPath("profile")
            .appendPath("offlinemap")

        return createHttpPut(
            urlBuilder,
            RequestFactory.createHeaders(userToken),
            ObjectMappers.getSharedMapper().createArrayNode().add(json)
        )
    }

    /**
     * Builds a PUT to user/profile. The JSON is sent unwrapped, unlike the media and offline map
     * payloads.
     */
    private fun createPutProfileRequest(json: ObjectNode, userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("user").appendPath("profile")

        return createHttpPut(urlBuilder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * The token comes first and the tour id second, the reverse of the other builders, so callers
     * must keep this order. The result is a GET to tour/<id>/sendToConnectedAccounts with a fixed
     * key query parameter.
     */
    private fun createSendToConnectedAccountsRequest(userToken: String, id: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("tour").appendPath(id)
            .appendPath("sendToConnectedAccounts")
            .appendQueryParameter("key", "sdfs")

        return createHttpGet(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a POST to challenge/<id>/signup with no body argument. The response is parsed as the
     * Challenge by signupChallengeCallback.
     */
    private fun createSignupChallengeRequest(id: String, userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("challenge").appendPath(id).appendPath("signup")

        return createHttpPost(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a POST to <type>/<socialGroupId>/participate?action=<action>. The shown callers pass
     * accept, invite, join, remove, reject and request.
     */
    private fun createSocialGroupParticipateRequest(
        type: OoiType,
        socialGroupId: String,
        action: String,
        userToken: String,
        participantIds: List<String>? = null
    ): Request {
        val urlBuilder = getBaseUriBuilder().appendPath(type.mRawValue).appendPath(socialGroupId)
            .appendPath("participate")

        // The action query parameter is always set. The server tells the operations apart only by
        // this value, since the path is the same for all of them.
        urlBuilder.appendQueryParameter("action", action)
        // A null list leaves the participantIds parameter out entirely. A list is joined with
        // commas, so u1 and u2 give participantIds=u1,u2, and an empty list gives an empty value.
        if (participantIds != null) {
            urlBuilder.appendQueryParameter("participantIds", participantIds.joinToString(","))
        }

        return createHttpPost(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Starring is a POST to list/<id>/star. Unstarring uses the same path with DELETE, and both
     * return an IdListAnswer.
     */
    private fun createStarBasketRequest(id: String, userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("list").appendPath(id).appendPath("star")

        return createHttpPost(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Uses the same URL scheme as createSocialGroupParticipateRequest, for team activities. The
     * only other difference is the body passed to createHttpPost.
     */
    private fun createTeamActivityParticipateRequest(
        type: OoiType,
        id: String,
        action: String,
        userToken: String,
        participantIds: List<String>? = null
    ): Request {
        val urlBuilder = getBaseUriBuilder().appendPath(type.mRawValue).appendPath(id)
            .appendPath("participate")

        urlBuilder.appendQueryParameter("action", action)
        if (participantIds != null) {
            urlBuilder.appendQueryParameter("participantIds", participantIds.joinToString(","))
        }

        // Sends an empty JSON array as payload.
        return createHttpPost(urlBuilder, RequestFactory.createHeaders(userToken), "[]")
    }

    /**
     * Uses the same list/<id>/star path as createStarBasketRequest, sent as a DELETE.
     */
    private fun createUnstarBasketRequest(id: String, userToken: String): Request {
        val urlBuilder = getBaseUriBuilder().appendPath("list").appendPath(id).appendPath("star")

        return createHttpDelete(urlBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Builds a PUT to challenge/<challengeParticipantId>/checkPois with display set to the VERBOSE
     * raw value. The caller's ArrayNode is sent as it is, not wrapped again.
     */
    private fun createUpdatePoiChallengeProgressRequest(
        challengeParticipantId: String,
        json: ArrayNode,
        userToken: String
    ): Request {
        val urlBuilder =
            getBaseUriBuilder().appendPath("challenge").appendPath(challengeParticipantId)
                .appendPath("checkPois")
                .appendQueryParameter("display", DisplayOption.VERBOSE.rawValue)

        return createHttpPut(urlBuilder, RequestFactory.createHeaders(userToken), json)
    }

    /**
     * Each id-list load gets a new callback that reads the body as one IdListAnswer with the
     * shared mapper.
     */
    private fun loadIdsCallback(): BaseApi.Callback<IdListAnswer> {
        return object : BaseApi.Callback<IdListAnswer>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): IdListAnswer {
                return ObjectMappers.getSharedMapper()
                    .readValue(response.body?.byteStream(), IdListAnswer::class.java)
            }
        }
    }

    /**
     * Shared by every id-list load. The token is read inside the session lambda, so the HTTP
     * request is built only once a session has been supplied. The single base request is then
     * wrapped as a single-result request.
     */
    private fun loadIds(path: String, type: String): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLoadIdsRequest(path, type, userToken),
                    loadIdsCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Reads the profile body as one User object, with no SyncAnswer wrapper.
     */
    private fun loadProfileCallback(): BaseApi.Callback<User> {
        return object : BaseApi.Callback<User>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): User {
                return ObjectMappers.getSharedMapper()
                    .readValue(response.body?.byteStream(), User::class.java)
            }
        }
    }

    /**
     * The slice endpoint's body is read as an IdListAnswer, the same type the id-list and
     * timestamp loads use.
     */
    private fun loadProfileTimestampCallback(): BaseApi.Callback<IdListAnswer> {
        return object : BaseApi.Callback<IdListAnswer>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): IdListAnswer {
                return ObjectMappers.getSharedMapper()
                    .readValue(response.body?.byteStream(), IdListAnswer::class.java)
            }
        }
    }

    /**
     * An anonymous TypeReference keeps the generic List<OfflineMap> type at runtime, so Jackson
     * builds OfflineMap elements.
     */
    private fun loadOfflineMapsCallback(): BaseApi.Callback<List<OfflineMap>> {
        return object : BaseApi.Callback<List<OfflineMap>>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): List<OfflineMap> {
                return ObjectMappers.getSharedMapper().readValue(
                    response.body?.byteStream(),
                    object : TypeReference<List<OfflineMap>>() {}
                )
            }
        }
    }

    /**
     * Parses the timestamps response of sync/ooi/content into an IdListAnswer.
     */
    private fun loadTimestampsCallback(): BaseApi.Callback<IdListAnswer> {
        return object : BaseApi.Callback<IdListAnswer>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): IdListAnswer {
                return ObjectMappers.getSharedMapper()
                    .readValue(response.body?.byteStream(), IdListAnswer::class.java)
            }
        }
    }

    /**
     * Wraps a contents-module load so that every request it issues carries the session user's
     * token. When editable is true, editable=true is added as a query parameter; otherwise no
     * extra parameters are sent. The provider receives the mutated module and the caller's ids
     * unchanged. If it returns null, the request fails with NoResultException.
     */
    private fun <T> loadOoisWithToken(
        editable: Boolean, ids: List<String>,
        provider: OoiRequestProvider<T>
    ): BaseRequest<List<T>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val queryParameters = mutableMapOf<String, String>()
            // Only the true case adds a parameter. With false the map stays empty, so loads such
            // as loadOois send no extra query parameters.
            if (editable) {
                queryParameters["editable"] = "true"
            }
            // Contents module that sends the user's token with every request.
            val contents = getOA().contents().mutate(
                RequestFactory.createHeaders(session.token), queryParameters,
                getDefaultCachingOptions(), true
            )
            provider.provideRequest(contents, ids) ?: RequestFactory.createResultRequest(NoResultException())
        }
    }

    /**
     * The two-argument form always loads with editable=true. Baskets, challenges, comments,
     * conditions, gastronomies, images, POIs, tours and tracks use it, while snippets, generic
     * OOIs, social groups and team activities call the three-argument form with false.
     */
    internal fun <T> loadOoisWithToken(
        ids: List<String>,
        provider: OoiRequestProvider<T>
    ): BaseRequest<List<T>> {
        return loadOoisWithToken(true, ids, provider)
    }

    /**
     * Social relations are all listed under sync/user/social. The blockers, blocking, followers
     * and following loads differ only in the type query value.
     */
    private fun loadSocialIds(
        type: String
    ): BaseRequest<IdListAnswer> {
        return loadIds("social", type)
    }

    /**
     * Converts the OoiType to its raw value and goes through the same content id path as the
     * string overload.
     */
    fun loadContentIds(type: OoiType): BaseRequest<IdListAnswer> {
        return loadContentIds(type.mRawValue)
    }

    /**
     * The string overload also serves id kinds that are not OoiType values, such as offlinemap,
     * purchase and starred, all under sync/user/content.
     */
    private fun loadContentIds(
        type: String
    ): BaseRequest<IdListAnswer> {
        return loadIds("content", type)
    }

    /**
     * All participation, leave and send callbacks from here down return Unit through
     * getEmptyResponseCallback. Callers learn only whether the call succeeded, not any returned
     * content.
     */
    private fun acceptInvitationToSocialGroupCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun acceptInvitationToTeamActivityCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun acceptJoinRequestToTeamActivityCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun inviteToSocialGroupCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun inviteToTeamActivityCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun joinSocialGroupCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun joinTeamActivityCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun leaveChallengeCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun leaveSocialGroupCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun leaveTeamActivityCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun rejectInvitationToSocialGroupCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun rejectInvitationToTeamActivityCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun rejectJoinRequestToTeamActivityCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun requestAccessToSocialGroupCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun requestToJoinTeamActivityCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    private fun sendTourToConnectedAccountsCallback(): BaseApi.Callback<Unit> {
        return getEmptyResponseCallback()
    }

    /**
     * The contents module is mutated with no headers, no query parameters and an UPDATE policy,
     * then used to load the OOI. No user token is attached to this reload.
     */
    override fun invalidateCachedOoi(
        ooiId: String
    ): BaseRequest<OoiDetailed> {
        // These options match getDefaultCachingOptions, but they are built inline here and in each
        // invalidate method.
        val contentsOptions = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1).build()
        val contents =
            getOA().contents().mutate(
                null,
                null,
                contentsOptions,
                true
            )

        return contents.loadOoi(ooiId)
    }

    /**
     * Same as invalidateCachedOoi, but passes the known type to loadOoi along with the id.
     */
    override fun invalidateCachedOoiWithType(
        ooiId: String,
        ooiType: OoiType
    ): BaseRequest<OoiDetailed> {
        val contentsOptions = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1).build()
        val contents =
            getOA().contents().mutate(
                null,
                null,
                contentsOptions,
                true
            )

        return contents.loadOoi(ooiId, ooiType)
    }

    /**
     * Reloads only the first page of related ids under the UPDATE policy. newBuilder copies the
     * caller's query, then count is set to the snippet block size and startIndex to 0, whatever
     * the caller's paging was.
     */
    override fun invalidateCachedRelatedContentIds(
        ooiId: String,
        relatedQuery: RelatedQuery
    ): BaseRequest<IdListResponse> {
        val contentsOptions = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1).build()
        val related =
            getOA().contents().related.mutate(
                null,
                null,
                contentsOptions,
                true
            )

        return related.findIds(
            relatedQuery.newBuilder().count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
                .startIndex(0).build()
        )
    }

    /**
     * Uses the same first-page reload as invalidateCachedRelatedContentIds, through the community
     * recommendations module. The caller's paging values are replaced by startIndex 0 and the
     * snippet block size.
     */
    override fun invalidateCachedUserRecommendationIds(
        recommendationsQuery: UserRecommendationsQuery
    ): BaseRequest<IdListResponse> {
        val contentsOptions = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1).build()
        val userRecommendations =
            getOA().community().recommendations().mutate(
                null,
                null,
                contentsOptions,
                true
            )

        return userRecommendations.findIds(
            recommendationsQuery.newBuilder().count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))
                .startIndex(0).build()
        )
    }

    /**
     * A successful signup returns the Challenge itself, parsed from the response body.
     */
    private fun signupChallengeCallback(): BaseApi.Callback<Challenge> {
        return object : BaseApi.Callback<Challenge>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): Challenge {
                return ObjectMappers.getSharedMapper()
                    .readValue(response.body?.byteStream(), Challenge::class.java)
            }
        }
    }

    /**
     * Starring returns an IdListAnswer, which is parsed from the body the same way as the id-list
     * loads.
     */
    private fun starBasketCallback(): BaseApi.Callback<IdListAnswer> {
        return object : BaseApi.Callback<IdListAnswer>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): IdListAnswer {
                return ObjectMappers.getSharedMapper()
                    .readValue(response.body?.byteStream(), IdListAnswer::class.java)
            }
        }
    }

    /**
     * This parser is the same as starBasketCallback. It is kept separate so each call gets its own
     * callback object.
     */
    private fun unstarBasketCallback(): BaseApi.Callback<IdListAnswer> {
        return object : BaseApi.Callback<IdListAnswer>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): IdListAnswer {
                return ObjectMappers.getSharedMapper()
                    .readValue(response.body?.byteStream(), IdListAnswer::class.java)
            }
        }
    }

    /**
     * The checkPois response is parsed into the updated ChallengeParticipant.
     */
    private fun updatePoiChallengeProgressCallback(): BaseApi.Callback<ChallengeParticipant> {
        return object : BaseApi.Callback<ChallengeParticipant>() {
            public override fun parseResponse(
                response: Response,
                requestId: String
            ): ChallengeParticipant {
                return ObjectMappers.getSharedMapper().readValue(
                    response.body?.byteStream(),
                    ChallengeParticipant::class.java
                )
            }
        }
    }

    /**
     * Sends the accept action with no participantIds. This makes it the current user's own
     * acceptance of a group invitation.
     */
    override fun acceptInvitationToSocialGroup(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(
                        OoiType.SOCIAL_GROUP,
                        id,
                        "accept",
                        userToken
                    ), acceptInvitationToSocialGroupCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Uses the same accept action as acceptJoinRequestToTeamActivity. Here participantIds is left
     * out, which is what distinguishes the user's own acceptance.
     */
    override fun acceptInvitationToTeamActivity(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY,
                        id,
                        "accept",
                        userToken
                    ), acceptInvitationToTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Passing participantIds with the accept action turns the same endpoint into approving other
     * users' join requests. For example, ids p1 and p2 give action=accept&participantIds=p1,p2.
     */
    override fun acceptJoinRequestToTeamActivity(
        id: String,
        participantIds: List<String>
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY, id, "accept", userToken,
                        participantIds
                    ), acceptJoinRequestToTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Each createX content method follows this shape: a POST to the type path with the JSON
     * unwrapped, parsed by that type's SyncAnswer callback under the default caching options.
     */
    override fun createBasket(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Basket>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.BASKET,
                        json,
                        userToken
                    ), createBasketCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun createComment(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Comment>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.COMMENT,
                        json,
                        userToken
                    ), createCommentCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun createCondition(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Condition>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.CONDITION,
                        json,
                        userToken
                    ), createConditionCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * The request is built before wrapping so that ooiId and the one-element array body are set. A
     * document always belongs to an OOI.
     */
    override fun createDocument(
        ooiId: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Document>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            val request = createPostDocumentRequest(ooiId, json, userToken)
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request,
                    createDocumentCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun createGastronomy(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Gastronomy>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.GASTRONOMY,
                        json,
                        userToken
                    ), createGastronomyCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * A null ooiId posts the image to media/images under the base URI instead of under an OOI.
     */
    override fun createImage(
        ooiId: String?,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Image>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            val request = createPostImageRequest(ooiId, json, userToken)
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request,
                    createImageCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Routes through createPostOfflineMapRequest, which sends a PUT to user/profile/offlinemap,
     * and returns Unit.
     */
    override fun createOfflineMap(
        json: ObjectNode
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostOfflineMapRequest(
                        json,
                        userToken
                    ), createOfflineMapCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun createPoi(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Poi>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.POI,
                        json,
                        userToken
                    ), createPoiCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun createSocialGroup(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<SocialGroup>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.SOCIAL_GROUP,
                        json,
                        userToken
                    ), createSocialGroupCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Posts to the TEAM_ACTIVITY type path. Joining and leaving an existing activity go through
     * the participate endpoint instead.
     */
    override fun createTeamActivity(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<TeamActivity>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.TEAM_ACTIVITY, json,
                        userToken
                    ), createTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun createTour(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Tour>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.TOUR,
                        json,
                        userToken
                    ), createTourCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun createTrack(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Track>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPostContentRequest(
                        OoiType.TRACK,
                        json,
                        userToken
                    ), createTrackCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Each typed delete, here and below, only picks the OoiType and hands it to
     * deleteContentRequest.
     */
    override fun deleteBasket(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.BASKET, id)
    }

    override fun deleteComment(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.COMMENT, id)
    }

    override fun deleteCondition(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.CONDITION, id)
    }

    /**
     * Public, so any content type, including ones without a typed wrapper, can be deleted through
     * DELETE <type>/<id>. The result is always Unit.
     */
    fun deleteContentRequest(
        type: OoiType,
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createDeleteContentRequest(
                        type,
                        id,
                        userToken
                    ), deleteContentRequestCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun deleteGastronomy(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.GASTRONOMY, id)
    }

    /**
     * Deletes through the optional ooiId path, so a null ooiId targets media/images/<imageId>
     * directly under the base URI.
     */
    override fun deleteImage(
        ooiId: String?,
        imageId: String
    ): BaseRequest<SyncAnswer<Image>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            val request = createDeleteImageRequest(ooiId, imageId, userToken)
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request,
                    deleteImageCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Offline maps are deleted under user/profile/offlinemap, not through deleteContentRequest,
     * because they have no OoiType path here.
     */
    override fun deleteOfflineMap(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createDeleteOfflineMapRequest(
                        id,
                        userToken
                    ), deleteOfflineMapCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun deletePoi(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.POI, id)
    }

    override fun deleteSocialGroup(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.SOCIAL_GROUP, id)
    }

    override fun deleteTeamActivity(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.TEAM_ACTIVITY, id)
    }

    override fun deleteTour(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.TOUR, id)
    }

    override fun deleteTrack(
        id: String
    ): BaseRequest<Unit> {
        return deleteContentRequest(OoiType.TRACK, id)
    }

    /**
     * Invites the given users with the invite action. For example, group g1 with u1 and u2 posts
     * to <social group type>/g1/participate?action=invite&participantIds=u1,u2.
     */
    override fun inviteToSocialGroup(
        groupId: String,
        participantIds: List<String>
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(
                        OoiType.SOCIAL_GROUP, groupId,
                        "invite", userToken, participantIds
                    ), inviteToSocialGroupCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Sends the same invite action as inviteToSocialGroup, but through the team activity builder,
     * which also sends a [] body.
     */
    override fun inviteToTeamActivity(
        id: String,
        participantIds: List<String>
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY, id,
                        "invite", userToken, participantIds
                    ), inviteToTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * The join action carries no participantIds, so it acts for the session's own user.
     */
    override fun joinSocialGroup(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(
                        OoiType.SOCIAL_GROUP, id, "join",
                        userToken
                    ), joinSocialGroupCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun joinTeamActivity(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY, id, "join",
                        userToken
                    ), joinTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Unlike groups and team activities, a challenge is left by a DELETE on challenge/<id>/leave
     * rather than by a participate action.
     */
    override fun leaveChallenge(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLeaveChallengeRequest(
                        id,
                        userToken
                    ), leaveChallengeCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Leaving is sent as the remove action on the participate endpoint, with no participantIds.
     */
    override fun leaveSocialGroup(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(
                        OoiType.SOCIAL_GROUP, id, "remove",
                        userToken
                    ), leaveSocialGroupCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Uses the same remove action as leaveSocialGroup, sent through the team activity builder with
     * its [] body.
     */
    override fun leaveTeamActivity(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY, id, "remove",
                        userToken
                    ), leaveTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun loadBasketIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.BASKET)
    }

    /**
     * Loads through the contents module with the token and editable=true. Each load method below
     * that passes only ids does the same for its own type.
     */
    override fun loadBaskets(ids: List<String>): BaseRequest<List<Basket>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadBaskets(ids) }
    }

    /**
     * Reads sync/user/social?type=blockers. The result is an id list, not user objects.
     */
    override fun loadBlockerIds(): BaseRequest<IdListAnswer> {
        return loadSocialIds("blockers")
    }

    override fun loadBlockingIds(): BaseRequest<IdListAnswer> {
        return loadSocialIds("blocking")
    }

    override fun loadChallengeIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.CHALLENGE)
    }

    override fun loadChallenges(ids: List<String>): BaseRequest<List<Challenge>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadChallenges(ids) }
    }

    override fun loadCommentIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.COMMENT)
    }

    override fun loadComments(ids: List<String>): BaseRequest<List<Comment>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadComments(ids) }
    }

    override fun loadConditionIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.CONDITION)
    }

    override fun loadConditions(ids: List<String>): BaseRequest<List<Condition>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadConditions(ids) }
    }

    /**
     * Uses the caller's caching options instead of the defaults, and skips the single-result
     * wrapper. Instead, transform flattens the base request's result, a collection of lists, into
     * one List<ConnectedAccount>.
     */
    override fun loadConnectedAccounts(
        cachingOptions: CachingOptions
    ): BaseRequest<List<ConnectedAccount>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            createBaseRequest(
                createConnectedAccountsRequest(userToken), loadConnectedAccountsCallback(),
                cachingOptions
            ).transform { it.flatten() }
        }
    }

    override fun loadFollowerIds(): BaseRequest<IdListAnswer> {
        return loadSocialIds("followers")
    }

    override fun loadFollowingIds(): BaseRequest<IdListAnswer> {
        return loadSocialIds("following")
    }

    override fun loadGastronomies(
        ids: List<String>
    ): BaseRequest<List<Gastronomy>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadGastronomies(ids) }
    }

    override fun loadGastronomyIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.GASTRONOMY)
    }

    override fun loadImageIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.IMAGE)
    }

    override fun loadImages(ids: List<String>): BaseRequest<List<Image>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadImages(ids) }
    }

    /**
     * Offline maps have no OoiType, so the literal offlinemap is passed as the type query value.
     */
    override fun loadOfflineMapIds(): BaseRequest<IdListAnswer> {
        return loadContentIds("offlinemap")
    }

    /**
     * All ids go into one comma-joined GET. Like loadConnectedAccounts, the base result is
     * flattened into a single list rather than wrapped as a single result.
     */
    override fun loadOfflineMaps(ids: List<String>): BaseRequest<List<OfflineMap>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            createBaseRequest(
                createLoadOfflineMapsRequest(ids, userToken),
                loadOfflineMapsCallback(), getDefaultCachingOptions()
            ).transform { it.flatten() }
        }
    }

    /**
     * Snippets are loaded with editable false, so the mutated contents module sends only the token
     * headers and no extra query parameter.
     */
    override fun loadOoiSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> {
        return loadOoisWithToken(
            false, ids
        ) { contentsModule, list -> contentsModule.loadOoiSnippets(list) }
    }

    /**
     * Loads mixed detailed OOIs without editable=true, unlike the per-type loads such as
     * loadTours.
     */
    override fun loadOois(ids: List<String>): BaseRequest<List<OoiDetailed>> {
        return loadOoisWithToken(
            false, ids
        ) { contentsModule, list -> contentsModule.loadOois(list) }
    }

    override fun loadPoiIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.POI)
    }

    override fun loadPois(ids: List<String>): BaseRequest<List<Poi>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadPois(ids) }
    }

    /**
     * Reads the user from sync/user/profile as a single result under the default caching options.
     */
    override fun loadProfile(): BaseRequest<User> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLoadProfileRequest(
                        userToken
                    ), loadProfileCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Fetches sync/user/slice. The caller receives the body parsed as an IdListAnswer.
     */
    override fun loadProfileTimestamp(): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLoadProfileTimestampRequest(
                        userToken
                    ), loadProfileTimestampCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Purchases are listed under the content id path with the literal type purchase.
     */
    override fun loadPurchaseIds(): BaseRequest<IdListAnswer> {
        return loadContentIds("purchase")
    }

    override fun loadSocialGroupIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.SOCIAL_GROUP)
    }

    /**
     * Social groups and team activities are loaded with editable false, unlike the other per-type
     * loads.
     */
    override fun loadSocialGroups(
        ids: List<String>
    ): BaseRequest<List<SocialGroup>> {
        return loadOoisWithToken(
            false, ids
        ) { contentsModule, list -> contentsModule.loadSocialGroups(list) }
    }

    /**
     * Starred baskets are listed through the content id path with type starred, not under the
     * basket type.
     */
    override fun loadStarredBasketIds(): BaseRequest<IdListAnswer> {
        return loadContentIds("starred")
    }

    override fun loadTeamActivities(
        ids: List<String>
    ): BaseRequest<List<TeamActivity>> {
        return loadOoisWithToken(
            false, ids
        ) { contentsModule, list -> contentsModule.loadTeamActivities(list) }
    }

    override fun loadTeamActivityIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.TEAM_ACTIVITY)
    }

    /**
     * Sends all ids in one comma-joined GET to sync/ooi/content and returns the parsed
     * IdListAnswer.
     */
    override fun loadTimestamps(
        ids: List<String>
    ): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLoadTimestampsRequest(ids, userToken),
                    loadTimestampsCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun loadTourIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.TOUR)
    }

    override fun loadTours(ids: List<String>): BaseRequest<List<Tour>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadTours(ids) }
    }

    override fun loadTrackIds(): BaseRequest<IdListAnswer> {
        return loadContentIds(OoiType.TRACK)
    }

    override fun loadTracks(ids: List<String>): BaseRequest<List<Track>> {
        return loadOoisWithToken(
            ids
        ) { contentsModule, ids -> contentsModule.loadTracks(ids) }
    }

    /**
     * Declines an invitation with the reject action and no participantIds.
     */
    override fun rejectInvitationToSocialGroup(
        groupId: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(
                        OoiType.SOCIAL_GROUP, groupId,
                        "reject", userToken
                    ), rejectInvitationToSocialGroupCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun rejectInvitationToTeamActivity(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY, id,
                        "reject", userToken
                    ), rejectInvitationToTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * With participantIds, the reject action declines other users' join requests rather than the
     * user's own invitation.
     */
    override fun rejectJoinRequestToTeamActivity(
        id: String,
        participantIds: List<String>
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY, id, "reject", userToken,
                        participantIds
                    ), rejectJoinRequestToTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * The request action asks for access to the group for the current user. No participantIds are
     * sent.
     */
    override fun requestAccessToSocialGroup(
        groupId: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSocialGroupParticipateRequest(
                        OoiType.SOCIAL_GROUP, groupId,
                        "request", userToken
                    ), requestAccessToSocialGroupCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun requestToJoinTeamActivity(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createTeamActivityParticipateRequest(
                        OoiType.TEAM_ACTIVITY, id,
                        "request", userToken
                    ), requestToJoinTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * This call passes null caching options instead of the defaults. The builder takes the token
     * first and the id second, which is why the arguments appear in this order.
     */
    override fun sendTourToConnectedAccounts(
        id: String
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSendToConnectedAccountsRequest(
                        userToken,
                        id
                    ), sendTourToConnectedAccountsCallback(), null
                )
            )
        }
    }

    /**
     * Signs up by POST and returns the Challenge parsed from the response.
     */
    override fun signupChallenge(
        id: String
    ): BaseRequest<Challenge> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSignupChallengeRequest(
                        id,
                        userToken
                    ), signupChallengeCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Stars the list for the session's user and returns the IdListAnswer parsed from the response.
     */
    override fun starBasket(
        id: String
    ): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createStarBasketRequest(
                        id,
                        userToken
                    ), starBasketCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Unlike the other methods, this works with or without a session. With one, contentReach is
     * mutated to send the token headers; without one, it gets no headers or parameters. Either way
     * the same aspects are tracked under the default caching options.
     */
    override fun track(aspects: List<ContentReachAspect>): BaseRequest<Unit> {
        return RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            if (session != null) {
                val headers =
                    mutableMapOf<String, String>()

                // An empty map is passed as the second argument to mutate. The only difference
                // from the anonymous branch is the token headers.
                return@createOptionalSessionBasedRequest getOA().contentReach().mutate(
                    RequestFactory.createHeaders(session.token), headers,
                    getDefaultCachingOptions(), true
                ).track(
                    aspects
                )
            }

            getOA().contentReach().mutate(
                null, null,
                getDefaultCachingOptions(), true
            )
                .track(aspects)
        }
    }

    /**
     * Removes the star with a DELETE and returns the IdListAnswer parsed from the response, like
     * starBasket.
     */
    override fun unstarBasket(
        id: String
    ): BaseRequest<IdListAnswer> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createUnstarBasketRequest(
                        id,
                        userToken
                    ), unstarBasketCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Each updateX content method follows this shape: a PUT to <type>/<id> with the JSON
     * unwrapped, parsed by that type's SyncAnswer callback.
     */
    override fun updateBasket(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Basket>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.BASKET,
                        id,
                        json,
                        userToken
                    ), updateBasketCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun updateComment(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Comment>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.COMMENT, id,
                        json, userToken
                    ), updateCommentCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun updateCondition(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Condition>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.CONDITION,
                        id,
                        json,
                        userToken
                    ), updateConditionCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun updateGastronomy(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Gastronomy>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.GASTRONOMY,
                        id,
                        json,
                        userToken
                    ), updateGastronomyCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Updates an image through the optional ooiId path. A null ooiId targets
     * media/images/<imageId> directly, and the body is [json].
     */
    override fun updateImage(
        ooiId: String?,
        imageId: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Image>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            val request = createPutImageRequest(ooiId, imageId, json, userToken)
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request, updateImageCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Sends the same PUT to user/profile/offlinemap that createOfflineMap sends, with the JSON
     * wrapped in a one-element array.
     */
    override fun updateOfflineMap(
        id: String,
        json: ObjectNode
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutOfflineMapRequest(
                        json,
                        userToken
                    ), updateOfflineMapCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun updatePoi(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Poi>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.POI,
                        id,
                        json,
                        userToken
                    ), updatePoiCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * The caller's ArrayNode of POIs becomes the PUT body as it is. Caching options are null here,
     * as in sendTourToConnectedAccounts.
     */
    override fun updatePoiChallengeProgress(
        challengeParticipantId: String,
        newlyAchievedPoisAsJson: ArrayNode
    ): BaseRequest<ChallengeParticipant> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createUpdatePoiChallengeProgressRequest(
                        challengeParticipantId, newlyAchievedPoisAsJson,
                        userToken
                    ), updatePoiChallengeProgressCallback(), null
                )
            )
        }
    }

    /**
     * Writes the profile with a PUT to user/profile. The response is parsed as a SyncAnswer<User>,
     * while loadProfile returns a bare User.
     */
    override fun updateProfile(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<User>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutProfileRequest(
                        json,
                        userToken
                    ), updateProfileCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun updateSocialGroup(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<SocialGroup>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.SOCIAL_GROUP,
                        id,
                        json,
                        userToken
                    ), updateSocialGroupCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun updateTeamActivity(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<TeamActivity>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.TEAM_ACTIVITY,
                        id,
                        json,
                        userToken
                    ), updateTeamActivityCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    override fun updateTour(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Tour>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.TOUR, id,
                        json, userToken
                    ), updateTourCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * The last typed update. Like the others, it changes only the OoiType passed to
     * createPutContentRequest and the matching callback.
     */
    override fun updateTrack(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Track>> {
        return RequestFactory.createSessionBasedRequest(getOA()) { session ->
            val userToken = session.token
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createPutContentRequest(
                        OoiType.TRACK, id,
                        json, userToken
                    ), updateTrackCallback(), getDefaultCachingOptions()
                )
            )
        }
    }

    /**
     * Holds only the private constant that createLoadIdsRequest reads to fill the count query
     * parameter.
     */
    public companion object {
        /**
         * Maximum number of ids requested by a sync id list request.
         */
        private const val ID_REQUEST_MAX_SIZE: Int = 35000
    }
}
