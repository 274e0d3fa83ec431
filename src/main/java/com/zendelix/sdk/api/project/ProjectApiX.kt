/*
 * Builds the HTTP requests and URLs for project-level content: CMS settings, map configuration,
 * portal pages, 3D flight links, touchpoint and UGC report dialogs, and flight-video creation.
 * Private builders start from the base API or portal URI builder, add a path and query parameters,
 * and return okhttp Requests or URL strings. The module methods wrap those Requests into
 * BaseRequest objects with caching options. Flight URL and flight-video calls go through the inner
 * RemoteDataSource. An optional external data source is asked first, and its non-null result wins.
 * Otherwise the remote request is used.
 */
package com.zendelix.sdk.api.project

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.UriBuilder
import java.io.InputStream
import okhttp3.Request

/**
 * Implementation of the [ProjectModuleX] interface.
 */
@Suppress("KotlinConstantConditions")
internal class ProjectApiX @JvmOverloads constructor(
    oa: OABase,
    configuration: Configuration,
    private val mExternalDataSource: ProjectModuleX.DataSource? = null
) : ProjectApi(oa, configuration), ProjectModuleX {

    /**
     * Built eagerly as an inner class so it can reach this class's URL builders. It is passed to
     * the external data source as its default.
     */
    private val mRemoteDataSource: ProjectModuleX.DataSource = RemoteDataSource()

    // -------------------------------------------------------------------------
    //region Create requests
    // -------------------------------------------------------------------------

    internal inner class RemoteDataSource : ProjectModuleX.DataSource {

        override fun flight3DUrl(
            defaultDataSource: ProjectModuleX.DataSource?,
            ooiId: String,
            virtualReality: Boolean
        ): BaseRequest<String> {
            // Regex.matches needs the whole string to match, so "" and "12a" are rejected while
            // "0042" passes.
            if (Regex("[0-9]+").matches(ooiId)) {
                // The session is optional here: a user with no session still gets a URL, only
                // without the token parameter.
                return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
                    return@createOptionalSessionBasedRequest RequestFactory.createResultRequest(
                        createFlight3DUrl(
                            ooiId,
                            virtualReality,
                            session?.token
                        )
                    )
                }
            }
            // A bad id does not throw; the caller gets a request that resolves to an
            // InvalidParameterException.
            return RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
        }

        // Uses the same numeric-id check as flight3DUrl, but this one needs a session, because the
        // user token goes into the POST headers.
        override fun requestFlightVideoCreation(
            defaultDataSource: ProjectModuleX.DataSource?,
            ooiId: String,
            ooiType: String,
            audio: String?,
            oneMinuteVideo: Boolean,
            publishToYouTube: Boolean,
            directDownload: Boolean
        ): BaseRequest<List<FlightVideoCreationResponse>> {
            if (Regex("[0-9]+").matches(ooiId)) {
                return RequestFactory.createSessionBasedRequest(oa) { session ->
                    val params = ObjectMappers.getSharedMapper().createObjectNode()
                        .put("oneMinuteVideo", oneMinuteVideo)
                        .put("publishToYouTube", publishToYouTube)
                        .put("directDownload", directDownload)
                    // When audio is null the key is left out of the JSON body entirely rather than
                    // sent as null.
                    if (audio != null) {
                        params.put("audio", audio)
                    }
                    val request = createFlightVideoCreationRequest(session.token, ooiId, ooiType, params)
                    // The anonymous subclass keeps the generic List element type at runtime, so
                    // Jackson can parse a list of responses.
                    val parser = object : TypeReference<List<FlightVideoCreationResponse>>() {}

                    // Passes its own caching options (maxStale -1, UPDATE policy) instead of the
                    // one-week background default.
                    return@createSessionBasedRequest createBaseRequest(
                        request,
                        parser,
                        CachingOptions.builder().maxStale(-1).policy(CachingOptions.Policy.UPDATE).build()
                    )
                }
            }
            return RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
        }
    }

    /**
     * Plain GET on the base API path "settings", with no session headers.
     */
    private fun createCmsProjectSettingsRequest(): Request {
        return getBaseUriBuilder()
            .appendPath("settings")
            .let { createHttpGet(it) }
    }

    /**
     * For example, ooiId "123", virtualReality true and token "t" add the parameters i=123, vr=1
     * and token=t, in that order, to app-fly-ooi.html.
     */
    internal fun createFlight3DUrl(ooiId: String, virtualReality: Boolean, token: String?): String {
        return getBasePortalUriBuilder()
            .appendPath("app-fly-ooi.html")
            .appendQueryParameter("i", ooiId)
            .apply {
                if (virtualReality) {
                    appendQueryParameter("vr", "1")
                }
                if (token != null) {
                    appendQueryParameter("token", token)
                }
            }
            .build()
            .toString()
    }

    /**
     * The path is flightvideo/{ooiType}/{ooiId}, e.g. type "tour" and id "42" give
     * flightvideo/tour/42. The JSON params form the POST body and the token goes into the headers.
     */
    internal fun createFlightVideoCreationRequest(
        userToken: String,
        ooiId: String,
        ooiType: String,
        paramJson: ObjectNode
    ): Request {
        return getBaseUriBuilder()
            .appendPath("flightvideo")
            .appendPath(ooiType)
            .appendPath(ooiId)
            .let { createHttpPost(it, RequestFactory.createHeaders(userToken), paramJson) }
    }

    private fun createHttpStreamRequest(request: Request, cachingOptions: CachingOptions?): BaseRequest<InputStream> {
        // Null caching options fall back to getDefaultCachingOptions: one week of staleness with a
        // background update.
        return BaseApiX.createHttpStreamRequest(this, request, cachingOptions ?: getDefaultCachingOptions())
    }

    /**
     * apiCacheKey keeps cached configs apart per account and language. Account 7 with language
     * "de" gives "mapConfig.json-7-de"; without a session it is "mapConfig.json-de". The token
     * header is built from the session token, which is null when there is no session.
     */
    private fun createMapConfigurationRequest(session: Session?): Request {
        return getBasePortalUriBuilder()
            .appendPath(MAP_CONFIG_PATH)
            .appendQueryParameter(
                "apiCacheKey",
                if (session != null) "$MAP_CONFIG_PATH-${session.accountId}-${getLanguageFromLocale(configuration.locale)}"
                else "$MAP_CONFIG_PATH-${getLanguageFromLocale(configuration.locale)}"
            )
            .let { createHttpGet(it, RequestFactory.createHeaders(session?.token)) }
    }

    private fun createPortalPageRequest(portalPage: ProjectModuleX.PortalPage): Request {
        // Reuses portalPageUrlBuilder, so the fetched page and the URL from portalPageUrl are the
        // same.
        return portalPageUrlBuilder(portalPage)
            .let { createHttpGet(it) }
    }

    private fun pathForPortalPage(portalPage: ProjectModuleX.PortalPage): String {
        // The when is exhaustive over the enum, so a new PortalPage constant won't compile until
        // it gets a path here. COMMUNITY is the only entry without an .html file name.
        return when (portalPage) {
            ProjectModuleX.PortalPage.IMPRINT -> "app-imprint.html"
            ProjectModuleX.PortalPage.PRIVACY -> "app-privacy.html"
            ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS -> "app-terms-and-conditions.html"
            ProjectModuleX.PortalPage.IMAGE_HANDLING -> "app-image-handling.html"
            ProjectModuleX.PortalPage.MAP_COPYRIGHT -> "app-map-copyright.html"
            ProjectModuleX.PortalPage.CUSTOMER_INFORMATION -> "app-customer-information.html"
            ProjectModuleX.PortalPage.RIGHT_OF_REVOCATION -> "app-right-of-revocation.html"
            ProjectModuleX.PortalPage.PRO -> "app-pro.html"
            ProjectModuleX.PortalPage.PRO_BENEFITS -> "app-pro-benefits.html"
            ProjectModuleX.PortalPage.COMMUNITY -> "community"
        }
    }

    /**
     * For example, PRIVACY with language "en" gives
     * app-privacy.html?inlineScripts=true&apiCacheKey=app-privacy.html-en.
     */
    private fun portalPageUrlBuilder(portalPage: ProjectModuleX.PortalPage): UriBuilder {
        val path = pathForPortalPage(portalPage)

        return getBasePortalUriBuilder()
            .appendPath(path)
            .appendQueryParameter("inlineScripts", "true")
            .appendQueryParameter("apiCacheKey", "$path-${getLanguageFromLocale(configuration.locale)}")
    }

    //endregion

    companion object {
        //region Constants

        private const val MAP_CONFIG_PATH = "mapConfig.json"

        //endregion
    }

    // -------------------------------------------------------------------------
    //region Module methods
    // -------------------------------------------------------------------------

    override fun cmsProjectSettings(): BaseRequest<CmsProjectSettings> {
        // The no-argument overloads pass null, so the caching-aware overloads below choose the
        // caching behaviour.
        return cmsProjectSettings(null)
    }

    override fun flight3DUrl(ooiId: String, virtualReality: Boolean): BaseRequest<String> {
        // The remote request is built first, even when an external source exists, so it is ready
        // as the fallback. The fallback is used in two cases: when there is no external source,
        // and when the external source's URL comes back null.
        val defaultRequest = mRemoteDataSource.flight3DUrl(null, ooiId, virtualReality)
        // An external source may provide the URL; fall back to the default request otherwise
        return mExternalDataSource?.flight3DUrl(mRemoteDataSource, ooiId, virtualReality)
            ?.chainOptional { url -> url?.let { RequestFactory.createResultRequest(it) } ?: defaultRequest }
            ?: defaultRequest
    }

    /**
     * Used by createHttpStreamRequest here when portalPage is called without caching options.
     */
    override fun getDefaultCachingOptions(): CachingOptions {
        return CachingOptions.builder()
            .maxStale(604800) // one week in seconds
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()
    }

    /**
     * Unlike ugcReportUrl, no session token is added; the URL holds only the snippet id.
     */
    override fun inquireUrl(snippet: OoiSnippet): String {
        return getBasePortalUriBuilder()
            .appendPath("app-touchpoint-dialog.html")
            .appendQueryParameter("i", snippet.id)
            .build().toString()
    }

    override fun mapConfiguration(): BaseRequest<MapConfiguration> {
        return mapConfiguration(null)
    }

    override fun portalPage(portalPage: ProjectModuleX.PortalPage): BaseRequest<InputStream> {
        return portalPage(portalPage, null)
    }

    override fun portalPageUrl(portalPage: ProjectModuleX.PortalPage): String {
        return portalPageUrlBuilder(portalPage)
            .build().toString()
    }

    override fun requestFlightVideoCreation(
        ooiId: String,
        ooiType: String,
        audio: String?,
        oneMinuteVideo: Boolean,
        publishToYouTube: Boolean,
        directDownload: Boolean
    ): BaseRequest<List<FlightVideoCreationResponse>> {
        // Same fallback pattern as flight3DUrl: a null list from the external source, or no
        // external source at all, yields the remote request.
        val defaultRequest = mRemoteDataSource.requestFlightVideoCreation(
            null, ooiId, ooiType, audio, oneMinuteVideo, publishToYouTube, directDownload
        )
        // An external source may provide the result; fall back to the default request otherwise
        return mExternalDataSource?.requestFlightVideoCreation(
            mRemoteDataSource, ooiId, ooiType, audio, oneMinuteVideo, publishToYouTube, directDownload
        )
            ?.chainOptional { list -> list?.let { RequestFactory.createResultRequest(it) } ?: defaultRequest }
            ?: defaultRequest
    }

    /**
     * Reads the active session when the URL is built. The token is appended only if a session
     * exists then.
     */
    override fun ugcReportUrl(ooiId: String): String {
        return getBasePortalUriBuilder()
            .appendPath("app-ugc-report-dialog.html")
            .appendQueryParameter("i", ooiId)
            .apply {
                (oa.community().user().getActiveSession())
                    ?.let { session ->
                        appendQueryParameter("token", session.token)
                    }
            }
            .build().toString()
    }

    /**
     * The endpoint returns a list, and createSingleResultRequest turns it into a single settings
     * object. Default caching has allowStaleDataBeforeFailing false, so a failed fetch is not
     * covered by stale cached data.
     */
    override fun cmsProjectSettings(cachingOptions: CachingOptions?): BaseRequest<CmsProjectSettings> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createCmsProjectSettingsRequest(),
                object : TypeReference<List<CmsProjectSettings>>() {},
                cachingOptions ?: CachingOptions.builder()
                    .maxStale(-1)
                    .policy(CachingOptions.Policy.UPDATE)
                    .allowStaleDataBeforeFailing(false)
                    .build()
            )
        )
    }

    /**
     * Null cachingOptions is passed straight to createBaseRequest rather than replaced with a
     * default as in cmsProjectSettings. The session is optional, and it shapes both the cache key
     * and the headers.
     */
    override fun mapConfiguration(
        cachingOptions: CachingOptions?
    ): BaseRequest<MapConfiguration> {
        return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
            return@createOptionalSessionBasedRequest RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMapConfigurationRequest(session),
                    object : TypeReference<List<MapConfiguration>>() {},
                    cachingOptions
                )
            )
        }
    }

    /**
     * Yields the raw page body as an InputStream instead of a parsed object.
     */
    override fun portalPage(
        portalPage: ProjectModuleX.PortalPage,
        cachingOptions: CachingOptions?
    ): BaseRequest<InputStream> {
        return createHttpStreamRequest(
            createPortalPageRequest(portalPage),
            cachingOptions
        )
    }

    //endregion
}
