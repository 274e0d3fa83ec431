/*
 * Builds read-only GET requests for the platform's shared reference data, each at a path under the
 * API's base URL and its platform segment. Every endpoint gets its path from platformUri and its
 * typed answer from createBaseRequest. Most go through loadList and so use the class's default
 * caching. Waypoint icons, team activity durations, flight video audios and knowledge pages take
 * caching options from the caller and fall back to the defaults on null. The knowledge page lookup
 * reads a list and narrows it to one result, and the icon font method only builds a URL string
 * without sending anything.
 */
package com.zendelix.sdk.api.platformdata

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.modules.PlatformDataModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.UriBuilder

/**
 * Loads the platform's shared data from `platform/...` under the API's base URL.
 */
internal open class PlatformDataApi internal constructor(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), PlatformDataModule {

    /** Platform data rarely changes: a day old answer is good enough, refreshed in the background. */
    override fun getDefaultCachingOptions(): CachingOptions = CachingOptions.builder()
        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
        .maxStale(24 * 60 * 60)
        .build()

    /**
     * Appends the platform segment and then each given segment in order, so
     * platformUri("coordinates", "grids") gives base/platform/coordinates/grids; with no segments
     * the result is just base/platform.
     */
    private fun platformUri(vararg path: String): UriBuilder =
        getBaseUriBuilder().appendPath("platform").apply { path.forEach { appendPath(it) } }

    /**
     * The caller can't pass other caching options here. The defaults are read through the open
     * getDefaultCachingOptions on each call, so a subclass override applies to every endpoint
     * built this way.
     */
    private fun <T> loadList(uriBuilder: UriBuilder, typeReference: TypeReference<List<T>>): BaseRequest<List<T>> =
        createBaseRequest(createHttpGet(uriBuilder), typeReference, getDefaultCachingOptions())

    /**
     * Latitude and longitude are sent as their toString text in the lat and lng parameters, for
     * example platform/coordinates?lat=47.5&lng=10.2, and the answer is a list of coordinate items
     * for that point.
     */
    override fun convertCoordinate(location: ApiLocation): BaseRequest<List<CoordinatesItem>> =
        loadList(
            platformUri("coordinates")
                .appendQueryParameter("lat", location.latitude.toString())
                .appendQueryParameter("lng", location.longitude.toString()),
            object : TypeReference<List<CoordinatesItem>>() {}
        )

    override fun loadCoordinateGrids(): BaseRequest<List<PlatformDataObject>> =
        loadList(platformUri("coordinates", "grids"), object : TypeReference<List<PlatformDataObject>>() {})

    override fun loadCountryCodes(): BaseRequest<List<PlatformDataObject>> =
        loadList(platformUri("countries"), object : TypeReference<List<PlatformDataObject>>() {})

    /**
     * Unlike its neighbours, this endpoint is read as categories rather than plain platform data
     * objects, from platform/sports/favored.
     */
    override fun loadFavoredSports(): BaseRequest<List<Category>> =
        loadList(platformUri("sports", "favored"), object : TypeReference<List<Category>>() {})

    override fun loadFootings(): BaseRequest<List<PlatformDataObject>> =
        loadList(platformUri("footings"), object : TypeReference<List<PlatformDataObject>>() {})

    override fun loadMountings(): BaseRequest<List<PlatformDataObject>> =
        loadList(platformUri("mountings"), object : TypeReference<List<PlatformDataObject>>() {})

    override fun loadPoles(): BaseRequest<List<PlatformDataObject>> =
        loadList(platformUri("poles"), object : TypeReference<List<PlatformDataObject>>() {})

    override fun loadReachabilities(): BaseRequest<List<PlatformDataObject>> =
        loadList(platformUri("reachabilities"), object : TypeReference<List<PlatformDataObject>>() {})

    override fun loadTouristicWays(): BaseRequest<List<PlatformDataObject>> =
        loadList(platformUri("touristicways"), object : TypeReference<List<PlatformDataObject>>() {})

    override fun loadImageLicenses(): BaseRequest<List<PlatformDataObject>> =
        loadList(platformUri("imagelicenses"), object : TypeReference<List<PlatformDataObject>>() {})

    /**
     * The answer is read as qualifications grouped per country, not as flat platform data objects.
     */
    override fun loadOutdoorQualifications(): BaseRequest<List<OutdoorQualificationCountry>> =
        loadList(platformUri("qualifications"), object : TypeReference<List<OutdoorQualificationCountry>>() {})

    /**
     * The category string is sent unchanged as the category query parameter, and the server
     * decides which views match it.
     */
    override fun loadResolvableViews(category: String): BaseRequest<List<ResolvableView>> =
        loadList(platformUri("views").appendQueryParameter("category", category), object : TypeReference<List<ResolvableView>>() {})

    /**
     * Has the same shape as the views call, platform/tags?category=<category>, but is answered
     * with tag groups.
     */
    override fun loadTags(category: String): BaseRequest<List<TagGroup>> =
        loadList(platformUri("tags").appendQueryParameter("category", category), object : TypeReference<List<TagGroup>>() {})

    /**
     * Passing null makes the overload below fall back to the default caching options.
     */
    override fun loadWaypointIcons(): BaseRequest<List<WaypointIcon>> = loadWaypointIcons(null)

    /**
     * Non-null caching options replace the defaults entirely; the two are not merged.
     */
    override fun loadWaypointIcons(cachingOptions: CachingOptions?): BaseRequest<List<WaypointIcon>> =
        createBaseRequest(
            createHttpGet(platformUri("waypointicons")),
            object : TypeReference<List<WaypointIcon>>() {},
            cachingOptions ?: getDefaultCachingOptions()
        )

    override fun loadTeamActivityDurations(cachingOptions: CachingOptions?): BaseRequest<List<TeamActivityDuration>> =
        createBaseRequest(
            createHttpGet(platformUri("teamactivitydurations")),
            object : TypeReference<List<TeamActivityDuration>>() {},
            cachingOptions ?: getDefaultCachingOptions()
        )

    /**
     * Uses two path segments, giving platform/flightvideo/audios.
     */
    override fun loadFlightVideoAudios(cachingOptions: CachingOptions?): BaseRequest<List<MediaValue>> =
        createBaseRequest(
            createHttpGet(platformUri("flightvideo", "audios")),
            object : TypeReference<List<MediaValue>>() {},
            cachingOptions ?: getDefaultCachingOptions()
        )

    /**
     * The server answers with a list, which is read as such and then handed to RequestFactory to
     * become a request for a single snippet; the page name goes in the name query parameter.
     */
    override fun lookupKnowledgePageSnippet(pageName: String, cachingOptions: CachingOptions?): BaseRequest<KnowledgePageSnippet> =
        RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createHttpGet(platformUri("knowledgepage").appendQueryParameter("name", pageName)),
                object : TypeReference<List<KnowledgePageSnippet>>() {},
                cachingOptions ?: getDefaultCachingOptions()
            )
        )

    /** `platform/iconfont/<name>` with the query's size, colour and density as parameters. */
    override fun iconFontIconUrl(query: IconFontIconQuery): String =
        query.appendAsParams(platformUri("iconfont", query.name)).build().toString()
}
