/*
 * Builds HTTPS GET requests for routes, routing category trees and elevation, and wraps them as
 * BaseRequest objects with caching options. Each overload without caching options passes null to
 * the overload that takes them. That overload builds an okhttp Request with a private
 * create*Request helper. It hands the Request to createBaseRequest with a TypeReference for a list
 * response, then reduces the list to one result with RequestFactory.createSingleResultRequest.
 * Elevation responses arrive as GeoJSON feature collections and are mapped to locations, and the
 * single-location overload goes through the list path.
 */
package com.zendelix.sdk.api.routing

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.modules.RoutingModule.RoutingSource
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.routing.RoutingAnswer
import com.zendelix.sdk.transform
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.util.concurrent.TimeUnit

class RoutingApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), RoutingModule {

    /**
     * Allows cached answers up to one day stale (86400 seconds) and refreshes them in the
     * background.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder()
            .maxStale(TimeUnit.DAYS.toSeconds(1).toInt())
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    /**
     * Falls back to the class default when cachingOptions is null, then tags a copy with the class
     * name plus tagValue, so each tree type gets its own tag, e.g. "…RoutingApi:routingTree:"
     * followed by the type's raw value.
     */
    private fun getDefaultCachingOptions(cachingOptions: CachingOptions?, tagValue: String): CachingOptions {
        return (cachingOptions ?: defaultCachingOptions)
            .newBuilder()
            .tag("${RoutingApi::class.java.name}:$tagValue")
            .build()
    }

    private fun createRoutingRequest(routingSources: List<RoutingSource>, routingQuery: RoutingQuery): Request {
        val uriBuilder = UriBuilder().apply {
            scheme("https").apply {
                // OSM alone uses the OSM route path, and OSM mixed with other sources uses the OAC
                // wrapper path. Any list without OSM, including an empty one, uses the OAC route
                // path. For example, [OSM, OAC] goes to OAC/wrapper.
                if (routingSources.contains(RoutingSource.OSM)) {
                    if (routingSources.size == 1) {
                        authority("api-static.example")
                            .appendPath(RoutingSource.OSM.rawValue)
                            .appendPath("route")
                    } else {
                        authority("api-static.example")
                            .appendPath(RoutingSource.OAC.rawValue)
                            .appendPath("wrapper")
                    }
                } else {
                    authority("api-static.example")
                        .appendPath(RoutingSource.OAC.rawValue)
                        .appendPath("route")
                }
            }
            appendQueryParameter("key", configuration.apiKey)
            appendQueryParameter("proj", configuration.projectId)
            // Lists every requested source, comma-separated, in the given order, whichever path
            // was chosen above.
            appendQueryParameter(
                "sources",
                UriBuilder.joinTokens(",", routingSources) { it.rawValue }
            )
        }

        // The query's own parameters are added after key, proj and sources.
        routingQuery.appendAsParams(uriBuilder)

        return createHttpGet(uriBuilder)
    }

    private fun createRoutingTreeRequest(type: OoiType): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("category")
            .appendPath("tree")
            .appendPath("routing")
            .appendQueryParameter("type", type.mRawValue)
        return createHttpGet(uriBuilder)
    }

    /**
     * Each location becomes "latitude,longitude", and the locations are joined with "|". Two
     * points give "47.1,11.2|47.3,11.4".
     */
    private fun createElevationRequest(locations: List<ApiLocation>): Request {
        val uriBuilder = UriBuilder()
            .scheme("https")
            .authority("api-static.example")
            .appendPath("elevation")
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("proj", configuration.projectId)
            .appendQueryParameter("format", "geojson")
            .appendQueryParameter(
                "locations",
                locations.joinToString("|") { "${it.latitude},${it.longitude}" }
            )
        return createHttpGet(uriBuilder)
    }

    override fun loadElevation(locations: List<ApiLocation>): BaseRequest<List<ApiLocation>> {
        return loadElevation(locations, null)
    }

    override fun loadRoutes(routingSources: List<RoutingSource>, routingQuery: RoutingQuery): BaseRequest<RoutingAnswer> {
        return loadRoutes(routingSources, routingQuery, null)
    }

    override fun loadTree(type: OoiType): BaseRequest<CategoryTree> {
        return loadTree(type, null)
    }

    override fun loadElevation(location: ApiLocation): BaseRequest<ApiLocation> {
        return loadElevation(location, null)
    }

    override fun loadRoutes(
        routingSources: List<RoutingSource>,
        routingQuery: RoutingQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<RoutingAnswer> {
        // With no caching options, routes use the UPDATE policy with maxStale -1 instead of the
        // class default from getDefaultCachingOptions.
        val options = cachingOptions
            ?: CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createRoutingRequest(routingSources, routingQuery),
                object : TypeReference<List<RoutingAnswer>>() {},
                options
            )
        )
    }

    override fun loadTree(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree> {
        // Only TOUR and TRACK build an HTTP request; any other type yields a request carrying an
        // InvalidParameterException.
        return when (type) {
            OoiType.TOUR, OoiType.TRACK -> RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createRoutingTreeRequest(type),
                    object : TypeReference<List<CategoryTree>>() {},
                    getDefaultCachingOptions(cachingOptions, "routingTree:${type.mRawValue}")
                )
            )
            else -> RequestFactory.createResultRequest(InvalidParameterException("OoiType must be TOUR or TRACK"))
        }
    }

    override fun loadElevation(
        locations: List<ApiLocation>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<ApiLocation>> {
        // cachingOptions is passed on as given, possibly null, without the default fallback and
        // tag that tree loading applies.
        val request = createBaseRequest(
            createElevationRequest(locations),
            object : TypeReference<List<GeoJsonFeatureCollection>>() {},
            cachingOptions
        )

        // The single feature collection is turned into a flat list of locations by
        // joinedCoordinates.
        return RequestFactory.createSingleResultRequest(request)
            .transform { it.joinedCoordinates() }
    }

    override fun loadElevation(
        location: ApiLocation,
        cachingOptions: CachingOptions?
    ): BaseRequest<ApiLocation> {
        // Wraps the one location in a list, reuses the list overload, and keeps a single location
        // from its resulting list.
        return RequestFactory.createSingleResultRequest(
            loadElevation(
                locations = CollectionUtils.wrap(location),
                cachingOptions = cachingOptions
            )
        )
    }
}
