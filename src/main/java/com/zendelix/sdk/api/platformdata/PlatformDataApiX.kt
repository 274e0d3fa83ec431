package com.zendelix.sdk.api.platformdata

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.PlatformDataModuleX
import okhttp3.Request

internal class PlatformDataApiX internal constructor(
    oa: OABase,
    configuration: Configuration,
) : PlatformDataApi(oa, configuration), PlatformDataModuleX {

    /**
     * All ids go into one comma-joined path segment, for example {"a","b"} becomes
     * ".../platform/map/royalties/a,b". Because the ids come from a Set, duplicates are already
     * gone.
     */
    private fun createMapRoyaltiesHitRequest(offlineMapIds: Set<String>, userToken: String): Request {
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("map")
            .appendPath("royalties")
            .appendPath(offlineMapIds.joinToString(","))

        // This is a POST carrying the user token as a header, not as a query parameter.
        return createHttpPost(
            uriBuilder = uriBuilder,
            headers = RequestFactory.createHeaders(userToken),
        )
    }

    /**
     * Hit the royalties for the given offline maps.
     *
     * @param offlineMapIds The offline map ids
     * @return An empty [BaseRequest]
     */
    override fun mapRoyaltiesHit(offlineMapIds: Set<String>): BaseRequest<Unit> {
        return mapRoyaltiesHit(offlineMapIds, null)
    }

    /**
     * Hit the royalties for the given offline maps.
     *
     * @param offlineMapIds  The offline map ids
     * @param cachingOptions The caching options, or null to always update
     * @return An empty [BaseRequest]
     */
    override fun mapRoyaltiesHit(offlineMapIds: Set<String>, cachingOptions: CachingOptions?): BaseRequest<Unit> {
        // A null value falls back to the UPDATE policy. The shadowing val keeps the same name,
        // non-null, for the rest of the method.
        @Suppress("NAME_SHADOWING")
        val cachingOptions = cachingOptions
            ?: CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()

        // The body is parsed as a list of Unit, so only the request's completion matters, not its
        // content.
        return RequestFactory.createSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(createBaseRequest(createMapRoyaltiesHitRequest(offlineMapIds, session.token), object : TypeReference<List<Unit>>() {}, cachingOptions))
        }
    }
}
