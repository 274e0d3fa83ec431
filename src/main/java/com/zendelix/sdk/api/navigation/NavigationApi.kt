/*
 * Implements navigation and way-attribute lookups against a map web service, plus a lookup of
 * navigation data stored offline. GeoJSON inputs are first serialized in a blocking request, then
 * chained into an HTTP POST whose URL carries the key, language, project and query parameters.
 * Id-based lookups go through an optional external data source, which can defer to the built-in
 * remote source. Every URL targets one of four randomly numbered hosts. Responses are decoded as
 * lists and turned into single-result requests.
 */
package com.zendelix.sdk.api.navigation

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.NavigationModule.AvailableOfflineNavigation
import com.zendelix.sdk.modules.RoutingModule.RoutingSource
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.WayAttributes
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.util.Locale
import java.util.Random

/**
 * Implementation of a [NavigationModule] based on the API.
 *
 * @param oa The current [OAX] instance.
 * @param configuration The current [Configuration] object.
 * @param externalDataSource An optional external data source.
 */
public class NavigationApi @JvmOverloads constructor(
    oa: OAX,
    configuration: Configuration,
    private val externalDataSource: NavigationModule.DataSource? = null,
) : BaseApiX(oa, configuration), NavigationModule {
    /**
     * Shared by every authority lookup, so host choice varies from request to request.
     */
    private val random = Random()

    /**
     * Only the language part of the configured locale is sent, so a German-Swiss locale yields
     * "de". The host is chosen anew on each call.
     */
    private fun createMapUriBuilder(version: String, subPath: String): UriBuilder = UriBuilder()
        .scheme("https")
        .authority(authority)
        .appendPath("map")
        .appendPath(version)
        .appendPath(subPath)
        .appendQueryParameter("key", configuration.apiKey)
        .appendQueryParameter("languageCode", configuration.locale.language)
        .appendQueryParameter("proj", configuration.projectId)

    override fun availableOfflineNavigation(id: String): BaseRequest<AvailableOfflineNavigation> {
        val offlineRequest = RepositoryManager.instance(oax.context)
            .offline
            .getBlob(id, "navigation")

        // A missing blob becomes a null result rather than an error, meaning nothing is stored
        // offline for this id.
        return offlineRequest.transformOptional { blob ->
            if (blob == null) {
                return@transformOptional null
            }

            // Non-positive speeds count as absent: a stored 0.0 becomes null.
            val speed = blob.metadata?.get("speed")?.asDouble()?.takeIf { it > 0.0 }
            val sourcesNode = blob.metadata?.get("sources")
            val reader = ObjectMappers.sharedValidatingMapper.readerFor(object : TypeReference<Set<RoutingSource>>() {})
            // The sources are parsed with the shared validating mapper, and only when the metadata
            // has that node.
            val sources: Set<RoutingSource>? = sourcesNode?.let { reader.readValue(it) }
            // An empty profile string is treated the same as no profile.
            val profile = blob.metadata?.get("profile")?.asText()?.takeIf { it.isNotEmpty() }
            return@transformOptional AvailableOfflineNavigation(
                id = id,
                profile = profile,
                speed = speed,
                sources = sources,
            )
        }
    }

    override fun getDefaultCachingOptions(): CachingOptions = CachingOptions.builder()
        .maxStale(900)
        .policy(CachingOptions.Policy.UPDATE)
        .build()

    override fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery,
    ): BaseRequest<GeoJsonFeatureCollection> {
        // Passes null caching options, leaving the choice of caching to createBaseRequest.
        return loadNavigationGeoJson(geoJson, query, cachingOptions = null)
    }

    override fun loadNavigationGeoJson(
        geoJson: GeoJson,
        query: NavigationQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<GeoJsonFeatureCollection> {
        // The GeoJSON is serialized inside a request so it runs in the request pipeline; the POST
        // is built only once the JSON is available.
        val jsonRequest = oax.util().block { geoJson.asJson() }

        return jsonRequest.chain { json ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(createNavigationGeoJsonRequest(json!!, query),
                    object : TypeReference<List<GeoJsonFeatureCollection>>() {},
                    cachingOptions))
        }
    }

    override fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery,
    ): BaseRequest<GeoJsonFeatureCollection> {
        return loadNavigationGeoJson(id, query, cachingOptions = null)
    }

    override fun loadNavigationGeoJson(
        id: String,
        query: NavigationQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<GeoJsonFeatureCollection> {
        // The external source receives the remote source as its default. If it returns no request,
        // or its request yields no result, the remote source is called instead.
        externalDataSource?.let { externalDataSource ->
            externalDataSource.loadNavigationGeoJson(remoteDataSource, id, query, cachingOptions)?.let { externalRequest ->
                externalRequest.chainOptional { result ->
                    // Return the result or call the remote default data source:
                    result?.let { RequestFactory.createResultRequest(it) }
                        ?: remoteDataSource.loadNavigationGeoJson(null, id, query, cachingOptions)
                }?.let {
                    // Returns from the whole method, skipping the direct remote fallback below.
                    return it
                }
            }
        }

        // Passes null as the default source, because the remote source is the last step in the
        // chain.
        return remoteDataSource.loadNavigationGeoJson(null, id, query, cachingOptions)
    }

    //
    // MARK: - Remote data source
    //

    inner class RemoteDataSource : NavigationModule.DataSource {
        override fun loadNavigationGeoJson(
            defaultDataSource: NavigationModule.DataSource?,
            id: String,
            query: NavigationQuery,
            cachingOptions: CachingOptions?,
        ): BaseRequest<GeoJsonFeatureCollection> {
            // The whole id must be digits, so "12a" and the empty string are rejected. The error
            // comes back as a failed request instead of being thrown.
            if (!id.matches(Regex("[0-9]+"))) {
                return RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }

            // The session is optional; without one, the token parameter is simply left out of the
            // URL.
            return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
                RequestFactory.createSingleResultRequest(
                    createBaseRequest(createNavigationGeoJsonRequest(id, session?.token, query),
                        object : TypeReference<List<GeoJsonFeatureCollection>>() {},
                        cachingOptions))
            }
        }
    }

    /**
     * Used both as the direct fallback and as the default handed to the external source.
     */
    private val remoteDataSource: NavigationModule.DataSource = RemoteDataSource()

    //
    // MARK: - Request
    //

    private fun createNavigationGeoJsonRequest(geoJson: String, navigationQuery: NavigationQuery): Request {
        // The serialized GeoJSON is sent as the POST body, and the query adds its parameters to
        // the URL.
        return createHttpPost(navigationQuery.appendAsParams(navigationUriBuilder), geoJson)
    }

    private fun createNavigationGeoJsonRequest(id: String, token: String?, navigationQuery: NavigationQuery): Request {
        // Parameter order is the id, then the token if present, then the query parameters. The
        // request is a POST with no body.
        var uriBuilder = navigationUriBuilder.appendQueryParameter("id", id)
        if (token != null) {
            uriBuilder.appendQueryParameter("token", token)
        }
        uriBuilder = navigationQuery.appendAsParams(uriBuilder)
        return createHttpPost(uriBuilder)
    }

    /**
     * A getter, so each access builds a fresh builder on a freshly chosen host, and appended
     * parameters never carry over into later requests.
     */
    private val navigationUriBuilder: UriBuilder
        get() = createMapUriBuilder("v4", "navigation")

    override fun loadWayAttributes(geoJson: GeoJson, query: WayAttributesQuery): BaseRequest<WayAttributes> {
        return loadWayAttributes(geoJson, query, cachingOptions = null)
    }

    override fun loadWayAttributes(
        geoJson: GeoJson,
        query: WayAttributesQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<WayAttributes> {
        // Same serialize-then-POST sequence as the GeoJSON navigation lookup, but it decodes
        // WayAttributes from the v1 endpoint.
        val jsonRequest = oax.util().block { geoJson.asJson() }

        return jsonRequest.chain { json ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(createWayAttributesRequest(json!!, query),
                    object : TypeReference<List<WayAttributes>>() {},
                    cachingOptions))
        }
    }

    private fun createWayAttributesRequest(geoJson: String, query: WayAttributesQuery): Request {
        return createHttpPost(query.appendAsParams(wayAttributesUriBuilder), geoJson)
    }

    private val wayAttributesUriBuilder: UriBuilder
        get() = createMapUriBuilder("v1", "wayattributes")

    private val authority: String
        get() {
            // Locale.ENGLISH keeps the digit ASCII whatever the default locale is; nextInt(4)
            // gives 0 to 3, so there are four possible hosts.
            return String.format(Locale.ENGLISH, AUTHORITY_TEMPLATE, random.nextInt(4))
        }

    companion object {
        private const val AUTHORITY_TEMPLATE = "w%d.maps.example"
    }
}
