/*
 * Builds requests that create share links and load content opened through a share token. Link
 * requests go out as GET to link/share/{id}, with or without a user session, and decode into a
 * ShareableObject. Load requests pass the token to the contents module as a "share" header and
 * reuse its item loading. The shorter overloads fill in null for the type and the caching options
 * and end in the four-argument load.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityShareModule
import com.zendelix.sdk.mutate
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import okhttp3.Request

internal class CommunityShareApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    CommunityShareModule {

    /**
     * The default options come from an unchanged builder, so no policy or staleness is set here.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder().build()

    override fun link(id: String): BaseRequest<ShareableObject> {
        return link(id, null)
    }

    override fun load(id: String, shareKey: String): BaseRequest<OoiDetailed> {
        return load(id, shareKey, null)
    }

    /**
     * Uses the optional-session factory, so a token is added only when a session exists. With no
     * session, session?.token is null and the request is still built.
     */
    override fun link(
        id: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<ShareableObject> =
        RequestFactory.createOptionalSessionBasedRequest(oa) { session: Session? ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createShareLinkRequest(
                        id,
                        session?.token
                    ),
                    object : TypeReference<ShareableObject>() {},
                    cachingOptions
                )
            )
        }

    override fun load(
        id: String,
        type: OoiType?,
        shareKey: String
    ): BaseRequest<OoiDetailed> {
        return load(id, type, shareKey, null)
    }

    override fun load(
        id: String,
        type: OoiType?,
        shareToken: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed> {
        // The share token travels in a header named "share", not in the URL path or query.
        val headers: Map<String, String> = mapOf("share" to shareToken)
        // mutate receives the header map, the caching options and true. loadOoi then gets the same
        // id, type and caching options.
        return oa.contents()
            .mutate(
                null,
                headers,
                cachingOptions,
                true
            )
            .loadOoi(id, type, cachingOptions)
    }

    /**
     * Passes a null type, so callers that do not know the OOI type end up here.
     */
    override fun load(
        id: String,
        shareToken: String,
        cachingOptions: CachingOptions?
    ): BaseRequest<OoiDetailed> {
        return load(id, null, shareToken, cachingOptions)
    }

    // ---------------------------------------------------------------------------------------------

    private fun createShareLinkRequest(
        id: String,
        token: String?
    ): Request =
        createHttpGet(
            getBaseUriBuilder()
                .appendPath("link")
                .appendPath("share")
                .appendPath(id),
            RequestFactory.createHeaders(token)
        )
}
