/*
 * Fetches the user's membership record from user/profile/membership as a single MembershipAnswer.
 * Unlike the banner call, it goes through an optional-session request, so the lambda may get no
 * session and then builds the GET with a null token. The response is decoded as a list and then
 * narrowed to one result. Default caching uses the DONT_CACHE policy.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.community.CommunityMembershipModule
import com.zendelix.sdk.objects.community.MembershipAnswer
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Community membership-related API implementation.
 */
public class CommunityMembershipApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CommunityMembershipModule {

    /**
     * token is nullable here and is passed unchanged to createHeaders, so building this request
     * does not depend on a signed-in user.
     */
    private fun createMemberShipRequest(token: String?): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("profile")
            .appendPath("membership")

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(token))
    }

    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions
            .builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build()

    override fun membership(): BaseRequest<MembershipAnswer> {
        // Delegates with null caching options, so both overloads build the same request.
        return membership(null)
    }

    override fun membership(
        cachingOptions: CachingOptions?
    ): BaseRequest<MembershipAnswer> {
        // The server answer is typed as List<MembershipAnswer>, while the method returns
        // BaseRequest<MembershipAnswer>; createSingleResultRequest bridges the two by yielding one
        // element of that list.
        return RequestFactory.createOptionalSessionBasedRequest(getOA()) { session: Session? ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMemberShipRequest(session?.token),
                    object : TypeReference<List<MembershipAnswer>>() {},
                    cachingOptions
                )
            )
                .transform { it }
        }
    }
}
