/*
 * Issues a GET for the signed-in user's profile banners and decodes the answer as a list of
 * ProfileBanner. profileBanners wraps the request in a session-based request, so the URL and auth
 * headers are built only from the token of the Session that RequestFactory hands to the lambda.
 * createProfileBannersRequest builds the user/profile/banner path plus an optional version
 * parameter. Default caching uses the DONT_CACHE policy.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CommunityIncentivesModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import okhttp3.Request

/**
 * Community incentive-related API implementation.
 */
public class CommunityIncentivesApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), CommunityIncentivesModule {

    private fun createProfileBannersRequest(userToken: String, appVersion: String?): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("user")
            .appendPath("profile")
            .appendPath("banner")

        // The v parameter is added only when a version is given: appVersion "4.1" yields
        // user/profile/banner?v=4.1, while null leaves the path without it.
        if (appVersion != null) {
            uriBuilder.appendQueryParameter("v", appVersion)
        }

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(userToken))
    }

    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

    override fun profileBanners(
        appVersion: String?
    ): BaseRequest<List<ProfileBanner>> {
        // Delegates with null caching options, so both overloads build the same request.
        return profileBanners(appVersion, null)
    }

    override fun profileBanners(
        appVersion: String?,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ProfileBanner>> {
        // The lambda receives a non-null Session, so the token goes into the headers only once a
        // session exists; the anonymous TypeReference keeps the List<ProfileBanner> element type
        // for decoding.
        return RequestFactory.createSessionBasedRequest(getOA()) { session: Session ->
            createBaseRequest(
                createProfileBannersRequest(session.token, appVersion),
                object : TypeReference<List<ProfileBanner>>() {},
                cachingOptions
            )
        }
    }
}
