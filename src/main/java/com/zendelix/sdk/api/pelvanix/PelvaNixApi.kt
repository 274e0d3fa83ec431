/*
 * Builds the authenticated HTTP calls for the pelvanix endpoints: sending locations, reading last
 * and historical locations, managing followers and followed users, and creating, reading and
 * revoking a share link. Private create…Request helpers each assemble one okhttp Request from the
 * base URI, a fixed path and headers built from the user token. Public overloads without
 * CachingOptions delegate with null. The others wrap a helper in
 * RequestFactory.createSessionBasedRequest, so the token comes from the session passed to the
 * lambda, and then hand the Request and an expected JSON type to createBaseRequest. Calls that
 * expect one result reduce the parsed list with createSingleResultRequest, and the share-link
 * calls then map that element to its url.
 */
package com.zendelix.sdk.api.pelvanix

import android.os.Build
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ArrayNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.modules.PelvaNixModule
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.objects.pelvanix.DeviceInfo
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import java.util.regex.Pattern
import okhttp3.Request

/**
 * Every request under the pelvanix path is session-based and carries the user token in its
 * headers. Overloads without CachingOptions pass null.
 */
class PelvaNixApi(oa: OAX, configuration: Configuration) :
    BaseApiX(oa, configuration), PelvaNixModule {

    /**
     * Built fresh on each call: the UPDATE policy with a maxStale of -1, exactly as set here.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .maxStale(-1)
            .build()

    /**
     * Describes the current handset from android.os.Build. For example, MANUFACTURER "Acme", MODEL
     * "X1" and DEVICE "x1" give name "X1" and model "Acme X1 (x1)". RELEASE "13" with SDK_INT 33
     * gives version "13 (33)". The leading "" makes each expression string concatenation, so a
     * null Build field would appear as the text null.
     */
    override fun createDeviceInfo(): DeviceInfo {
        val name = Build.MODEL
        val model = "" + Build.MANUFACTURER + " " + name + " (" + Build.DEVICE + ")"
        val version = "" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"

        // appVersion is a fixed literal here, while externalId comes from the device id that the
        // util helper derives for the app version.
        return DeviceInfo.builder()
            .name(name)
            .model(model)
            .version(version)
            .appVersion("3.14.7 (3703160)")
            .externalId(oax.util().uniqueDeviceIdForAppVersion())
            .build()
    }

    /**
     * POSTs the already converted JSON array of messages to pelvanix/addlocation. Only send builds
     * this request, and it does so after its conversion step.
     */
    private fun createSendRequest(messagesJson: ArrayNode, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("addlocation")

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken), messagesJson)
    }

    /**
     * GET on pelvanix/locationhistory with the ids joined by a comma into one path segment.
     * fetchLocationHistory calls this once per block of ids.
     */
    private fun createFetchLocationHistoryRequest(ids: List<String>, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("locationhistory")
            .appendPath(UriBuilder.joinTokens(",", ids))

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Uses the same pelvanix/sharelink path as the fetch and revoke helpers below, and only the
     * HTTP verb differs. This POST requests a new link and sends no body.
     */
    private fun createRequestShareLinkRequest(userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("sharelink")

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * A GET on the share-link path reads the existing link.
     */
    private fun createFetchShareLinkRequest(userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("sharelink")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * A DELETE on the share-link path revokes the link.
     */
    private fun createRevokeShareLinkRequest(userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("sharelink")

        return createHttpDelete(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * POSTs the comma-joined ids under users/followingMe. createRemoveFollowersRequest sends a
     * DELETE to this same URL shape, so the verb alone decides between adding and removing.
     */
    private fun createAddFollowersRequest(ids: List<String>, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("followingMe")
            .appendPath(UriBuilder.joinTokens(",", ids))

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * A GET on followingMe with no id segment lists the followers.
     */
    private fun createFetchFollowersListRequest(userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("followingMe")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * A GET on iFollow with no id segment lists the users being followed.
     */
    private fun createFetchFollowingListRequest(userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("iFollow")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * A DELETE on iFollow with the comma-joined ids unfollows those users.
     */
    private fun createUnfollowRequest(ids: List<String>, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("iFollow")
            .appendPath(UriBuilder.joinTokens(",", ids))

        return createHttpDelete(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Unlike the other follow calls, the target is passed as the share query parameter instead of
     * an id path segment, and it is POSTed to iFollow.
     */
    private fun createFollowUsingShareLinkRequest(shareHash: String, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("iFollow")
            .appendQueryParameter("share", shareHash)

        return createHttpPost(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * Mirrors createAddFollowersRequest, but with DELETE.
     */
    private fun createRemoveFollowersRequest(ids: List<String>, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("users")
            .appendPath("followingMe")
            .appendPath(UriBuilder.joinTokens(",", ids))

        return createHttpDelete(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    /**
     * A GET on lastlocation with the comma-joined ids. Unlike history, every id goes into this
     * single request with no batching.
     */
    private fun createFetchLastLocationsRequest(ids: List<String>, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("pelvanix")
            .appendPath("lastlocation")
            .appendPath(UriBuilder.joinTokens(",", ids))

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    override fun addFollowers(ids: List<String>): BaseRequest<List<Buddy>> {
        return addFollowers(ids, null)
    }

    override fun addFollowers(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<Buddy>> {
        // The lambda builds the POST with the session token and asks createBaseRequest to parse
        // the reply as a list of Buddy. That list is returned as it is, not reduced to one
        // element.
        return RequestFactory.createSessionBasedRequest(oax) { session ->
            val createAddFollowersRequest = createAddFollowersRequest(ids, session.token)
            createBaseRequest(
                createAddFollowersRequest,
                object : TypeReference<List<Buddy>>() {},
                cachingOptions
            )
        }
    }

    override fun fetchFollowersList(): BaseRequest<List<Buddy>> {
        return fetchFollowersList(null)
    }

    override fun fetchFollowersList(cachingOptions: CachingOptions?): BaseRequest<List<Buddy>> {
        // Same flow as addFollowers, but the helper issues a GET on followingMe and sends no ids.
        return RequestFactory.createSessionBasedRequest(oax) { session ->
            val createAddFollowersRequest = createFetchFollowersListRequest(session.token)
            createBaseRequest(
                createAddFollowersRequest,
                object : TypeReference<List<Buddy>>() {},
                cachingOptions
            )
        }
    }

    override fun fetchFollowingList(): BaseRequest<List<Buddy>> {
        return fetchFollowingList(null)
    }

    override fun fetchFollowingList(cachingOptions: CachingOptions?): BaseRequest<List<Buddy>> {
        // Same flow as fetchFollowersList, pointed at iFollow instead.
        return RequestFactory.createSessionBasedRequest(oax) { session ->
            val createAddFollowersRequest = createFetchFollowingListRequest(session.token)
            createBaseRequest(
                createAddFollowersRequest,
                object : TypeReference<List<Buddy>>() {},
                cachingOptions
            )
        }
    }

    override fun fetchLastLocations(ids: List<String>): BaseRequest<List<PelvaNixMessage>> {
        return fetchLastLocations(ids, null)
    }

    override fun fetchLastLocations(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<List<PelvaNixMessage>> {
        // All ids go into one GET, and the reply is parsed as the full list of PelvaNixMessage.
        return RequestFactory.createSessionBasedRequest(oax) { session ->
            val createAddFollowersRequest = createFetchLastLocationsRequest(ids, session.token)
            createBaseRequest(
                createAddFollowersRequest,
                object : TypeReference<List<PelvaNixMessage>>() {},
                cachingOptions
            )
        }
    }

    override fun fetchLocationHistory(ids: List<String>): BaseRequest<List<PelvaNixMessage>> {
        return fetchLocationHistory(ids, null)
    }

    override fun fetchLocationHistory(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<PelvaNixMessage>> {
        return RequestFactory.createSessionBasedRequest(oax) { session ->
            // Fetch the history in blocks of at most 10 ids per request
            val blocks = CollectionUtils.splitBy(ids, 10)
            // Each block becomes its own GET with the same token. For 23 ids, blocks of at most 10
            // mean at least three requests, such as 10, 10 and 3.
            val requests: List<Request> = blocks.map { batch ->
                createFetchLocationHistoryRequest(batch, session.token)
            }

            // The list overload of createBaseRequest receives every block request together with a
            // single expected element type.
            createBaseRequest(
                requests,
                object : TypeReference<List<PelvaNixMessage>>() {},
                cachingOptions
            )
        }
    }

    override fun fetchShareLink(): BaseRequest<String> {
        return fetchShareLink(null)
    }

    override fun fetchShareLink(cachingOptions: CachingOptions?): BaseRequest<String> {
        return RequestFactory
            .createSessionBasedRequest(oax) { session ->
                val createFetchShareLinkRequest = createFetchShareLinkRequest(session.token)
                // The server answers with a list of ShareableObject. createSingleResultRequest
                // narrows it to one element, and transform maps that element to its url string,
                // which is what the caller gets.
                val request = createBaseRequest(
                    createFetchShareLinkRequest,
                    object : TypeReference<List<ShareableObject>>() {},
                    cachingOptions
                )
                RequestFactory.createSingleResultRequest(request)
                    .transform { fetchShareLinkResponse ->
                        fetchShareLinkResponse.url
                    }
            }
    }

    override fun followUsingShareLink(shareLink: String): BaseRequest<Unit> {
        return followUsingShareLink(shareLink, null)
    }

    override fun followUsingShareLink(
        shareLink: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<Unit> {
        // The hash is extracted before any session work, so a link without a usable hash fails
        // without building a network request.
        val shareHash = extractId(shareLink)

        return if (shareHash == null) {
            // Returns a request that already holds the InvalidParameterException. For example, a
            // link with no /bb/ segment ends here.
            RequestFactory.createResultRequest(InvalidParameterException("Could not extract shareHas from $shareLink"))
        } else {
            RequestFactory
                .createSessionBasedRequest(oax) { session ->
                    val createFollowUsingShareLinkRequest =
                        createFollowUsingShareLinkRequest(shareHash, session.token)
                    // The reply is parsed as a list of Unit and reduced to one result, so the
                    // caller receives no data beyond completion.
                    val request = createBaseRequest(
                        createFollowUsingShareLinkRequest,
                        object : TypeReference<List<Unit>>() {},
                        cachingOptions
                    )
                    RequestFactory.createSingleResultRequest(request)
                }
        }
    }

    override fun removeFollowers(ids: List<String>): BaseRequest<Unit> {
        return removeFollowers(ids, null)
    }

    override fun removeFollowers(
        ids: List<String>,
        cachingOptions: CachingOptions?
    ): BaseRequest<Unit> {
        return RequestFactory
            .createSessionBasedRequest(oax) { session ->
                val createRemoveFollowersRequest = createRemoveFollowersRequest(ids, session.token)
                // Same list-of-Unit handling as followUsingShareLink, applied to the DELETE on
                // followingMe.
                val request = createBaseRequest(
                    createRemoveFollowersRequest,
                    object : TypeReference<List<Unit>>() {},
                    cachingOptions
                )
                RequestFactory.createSingleResultRequest(request)
            }
    }

    override fun requestShareLink(): BaseRequest<String> {
        return requestShareLink(null)
    }

    override fun requestShareLink(cachingOptions: CachingOptions?): BaseRequest<String> {
        return RequestFactory
            .createSessionBasedRequest(oax) { session ->
                val createRequestShareLinkRequest = createRequestShareLinkRequest(session.token)
                // The POST creates a link, and the reply is handled exactly like fetchShareLink's,
                // ending in the url string.
                val request = createBaseRequest(
                    createRequestShareLinkRequest,
                    object : TypeReference<List<ShareableObject>>() {},
                    cachingOptions
                )
                RequestFactory.createSingleResultRequest(request)
                    .transform { shareLink ->
                        shareLink.url
                    }
            }
    }

    override fun revokeShareLink(): BaseRequest<Unit> {
        return revokeShareLink(null)
    }

    override fun revokeShareLink(cachingOptions: CachingOptions?): BaseRequest<Unit> {
        return RequestFactory
            .createSessionBasedRequest(oax) { session ->
                val createRevokeShareLinkRequest = createRevokeShareLinkRequest(session.token)
                // The DELETE reply is reduced to a single Unit result.
                val request = createBaseRequest(
                    createRevokeShareLinkRequest,
                    object : TypeReference<List<Unit>>() {},
                    cachingOptions
                )
                RequestFactory.createSingleResultRequest(request)
            }
    }

    override fun send(messages: List<PelvaNixMessage>): BaseRequest<Unit> {
        return send(messages, null)
    }

    override fun send(
        messages: List<PelvaNixMessage>,
        cachingOptions: CachingOptions?
    ): BaseRequest<Unit> {
        return RequestFactory
            .createSessionBasedRequest(oax) { session ->
                oax.util()
                    .block<ArrayNode> {
                        // Jackson's convertValue turns the message objects into a JSON array tree
                        // through the shared validating mapper. This runs inside the block step,
                        // and chain receives its result to build the POST.
                        ObjectMappers.getSharedValidatingMapper()
                            .convertValue(messages, ArrayNode::class.java)
                    }
                    .chain { messagesJsonArrayNode ->
                        val createSendRequest =
                            createSendRequest(messagesJsonArrayNode!!, session.token)
                        // The body is the converted array, and the reply is handled as a single
                        // Unit result like the other write calls.
                        val request =
                            createBaseRequest(
                                createSendRequest,
                                object : TypeReference<List<Unit>>() {},
                                cachingOptions
                            )
                        RequestFactory.createSingleResultRequest(request)
                    }
            }
    }

    override fun unfollow(ids: List<String>): BaseRequest<Unit> {
        return unfollow(ids, null)
    }

    override fun unfollow(ids: List<String>, cachingOptions: CachingOptions?): BaseRequest<Unit> {
        return RequestFactory
            .createSessionBasedRequest(oax) { session ->
                val createUnfollowRequest = createUnfollowRequest(ids, session.token)
                // A DELETE on iFollow, with the reply reduced to one Unit result.
                val request =
                    createBaseRequest(
                        createUnfollowRequest,
                        object : TypeReference<List<Unit>>() {},
                        cachingOptions
                    )
                RequestFactory.createSingleResultRequest(request)
            }
    }

    companion object {

        /**
         * Matches /bb/ followed by one or more ASCII letters or digits. Group 1 captures that run
         * of characters.
         */
        private val URL_PATTERN = Pattern.compile("/bb/([0-9a-zA-Z]+)")

        /**
         * Returns the captured run from the first match, or null. For text ending in /bb/Ab12?x=1
         * it yields "Ab12". For /bb/Ab-12 it yields "Ab", because the hyphen ends the run.
         */
        private fun extractId(shareLink: String?): String? {
            var result: String? = null
            // Null and empty inputs skip matching entirely and fall through to the null result.
            if (shareLink?.isNotEmpty() == true) {
                val matcher = URL_PATTERN.matcher(shareLink)
                // find searches anywhere in the string, not only at its start. The pattern has
                // exactly one group, so groupCount() >= 1 holds whenever find succeeds.
                if (matcher.find() && matcher.groupCount() >= 1) {
                    result = matcher.group(1)
                }
            }

            return result
        }
    }

}
