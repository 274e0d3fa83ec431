/*
 * Builds and sends the GET request that reads the availability list of one content item from the
 * path contents/<type raw value>/<id>/availability. Both loadAvailabilities overloads end in the
 * three-argument form; the short one passes null caching options. That form builds the HTTP
 * request with createAvailabilityRequest and hands it to createBaseRequest together with a Jackson
 * type reference, so the response body is read as a list of Availability.
 */
package com.zendelix.sdk.api.contents.availability

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.contents.ContentsAvailabilityModule
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

internal class ContentsAvailabilityApi : BaseApi, ContentsAvailabilityModule {

    constructor(oa: OABase, configuration: Configuration) : super(oa, configuration)

    private fun createAvailabilityRequest(ooiId: String, ooiType: OoiType): Request {
        // The type's raw value and the id become separate path segments, in this order and
        // unchanged, after the base path and before the fixed availability segment.
        val uriBuilder = getBaseUriBuilder()
                .appendPath("contents")
                .appendPath(ooiType.mRawValue)
                .appendPath(ooiId)
                .appendPath("availability")

        return createHttpGet(uriBuilder)
    }

    /**
     * Default caching for this module, with a stale limit of 86400 in the units CachingOptions
     * uses and the UPDATE_BACKGROUND policy.
     */
    override fun getDefaultCachingOptions(): CachingOptions?
        = CachingOptions.builder()
                .maxStale(86400)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build()

    override fun loadAvailabilities(
            ooiId: String,
            ooiType: OoiType
    ): BaseRequest<List<Availability>> {
        // Passes null caching options; whatever createBaseRequest does with null applies here.
        return loadAvailabilities(ooiId, ooiType, null)
    }

    override fun loadAvailabilities(
            ooiId: String,
            ooiType: OoiType,
            cachingOptions: CachingOptions?
    ): BaseRequest<List<Availability>> {
        // The anonymous TypeReference subclass keeps the generic List<Availability> type at
        // runtime, which a plain class literal would lose to erasure.
        return createBaseRequest(
                createAvailabilityRequest(ooiId, ooiType),
                object : TypeReference<List<Availability>>() {},
                cachingOptions
        )
    }

}

// /contents/${type}/{id}/availability
