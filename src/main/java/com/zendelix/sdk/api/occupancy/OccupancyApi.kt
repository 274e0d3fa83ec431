/*
 * Loads the occupancy data for one tour. `loadOccupancy` first obtains a session, then builds a
 * GET to tour/{id}/occupancy carrying the session token, parses the body as a list of
 * `TourOccupancy` and narrows it to a single result. Caching is turned off through the default
 * options, and callers cannot override it.
 */
package com.zendelix.sdk.api.occupancy

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.OccupancyModule
import com.zendelix.sdk.objects.occupancy.TourOccupancy
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import okhttp3.Request

internal class OccupancyApi internal constructor(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), OccupancyModule {

    private fun createOccupancyRequest(tourSnippet: TourSnippet, token: String?): Request {
        val uriBuilder = getBaseUriBuilder(true)
            .appendPath("tour")
            .appendPath(tourSnippet.id)
            .appendPath("occupancy")

        // A null token leaves the URL without a token query parameter instead of sending an empty
        // one.
        if (token != null) {
            uriBuilder.appendQueryParameter("token", token)
        }

        return createHttpGet(uriBuilder)
    }

    /**
     * `loadOccupancy` has no caching parameter, so every occupancy load uses this DONT_CACHE
     * policy.
     */
    override fun getDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()
    }

    /**
     * Load the occupancy data for a tour.
     */
    override fun loadOccupancy(tourSnippet: TourSnippet): BaseRequest<TourOccupancy> {
        // The session must be resolved before the URL can be built, because its token goes into
        // the query string.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createOccupancyRequest(
                        tourSnippet = tourSnippet,
                        token = session.token,
                    ),
                    object : TypeReference<List<TourOccupancy>>() {},
                    defaultCachingOptions,
                ),
            )
        }
    }
}
