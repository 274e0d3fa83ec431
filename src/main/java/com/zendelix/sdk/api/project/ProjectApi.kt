/*
 * Fetches project-level data: content types, menus, CMS pages, the map configuration and basket
 * lists. Each method builds an okhttp GET with a private create*Request helper and hands it, with
 * a Jackson type reference, to `createBaseRequest`. Where the server returns a list for one
 * object, `createSingleResultRequest` narrows it to a single result. Baskets are loaded in two
 * stages: blocks of ids are paged from this API, and each block is resolved through the contents
 * module, which first receives this API's configuration. Every overload without `CachingOptions`
 * passes null.
 */
package com.zendelix.sdk.api.project

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.ProjectModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Gives access to project data (e.g. contents, pages)
 */
public open class ProjectApi internal constructor(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), ProjectModule {

    private fun createBasketsRequest(query: ProjectBasketsQuery): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("lists") // yes "lists"...
            .appendPath(query.selection.rawValue)

        // The selection's raw value is already in the path; `appendAsParams` adds the rest of the
        // query to the URL.
        return createHttpGet(query.appendAsParams(uriBuilder))
    }

    private fun createContentTypesRequest(): Request {
        val uriBuilder = getBaseUriBuilder().appendPath("contentTypes")
        return createHttpGet(uriBuilder)
    }

    private fun createMapConfigurationRequest(session: Session?): Request {
        // The map configuration comes from the portal base URI, not from the project base URI that
        // the other requests use.
        val uriBuilder = getBasePortalUriBuilder().appendPath(MAP_CONFIG_PATH)
        // Without a session, `createHeaders` receives a null token.
        return createHttpGet(uriBuilder, RequestFactory.createHeaders(session?.token))
    }

    private fun createMenusRequest(): Request {
        val uriBuilder = getBaseUriBuilder().appendPath("menu")
        return createHttpGet(uriBuilder)
    }

    private fun createProjectPageRequest(type: ProjectPage.Type): Request {
        val uriBuilder = getBaseUriBuilder().appendPath("page")
            .appendQueryParameter("type", type.mRawValue)
            .appendQueryParameter("display", DisplayOption.VERBOSE.rawValue)

        return createHttpGet(uriBuilder)
    }

    private fun getContentsModule(): ContentsModule {
        // The contents module gets this API's configuration on every call. This keeps the basket
        // objects loaded for an id block under the same settings, such as locale, as the id query
        // itself.
        return oa.contents().apply {
            configuration = this@ProjectApi.configuration
        }
    }

    private fun mapConfigurationCachingOptions(session: Session?, cachingOptions: CachingOptions?): CachingOptions {
        // Tag the cache entry per account (if any) and language
        val tag = if (session != null)
            "$MAP_CONFIG_PATH-${session.accountId}-${BaseApi.getLanguageFromLocale(configuration.locale)}"
        else
            "$MAP_CONFIG_PATH-${BaseApi.getLanguageFromLocale(configuration.locale)}"

        // Only the tag is replaced; a caller's policy and other settings are kept. Without
        // options, the one-day default is tagged. Example: account 42 with a locale whose language
        // is de gives "mapConfig.json-42-de".
        return (cachingOptions ?: defaultCachingOptions).newBuilder().tag(tag).build()
    }

    override fun getDefaultCachingOptions(): CachingOptions {
        // 86400 seconds is one day. `loadMenus` and `mapConfiguration` derive their options from
        // these. The other methods pass the caller's options, possibly null, straight to
        // `createBaseRequest`.
        return CachingOptions.builder().maxStale(86400).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()
    }

    override fun contentTypes(): BaseRequest<List<ContentType>> {
        return contentTypes(null)
    }

    /**
     * Loads the content types that are available for this project.
     */
    override fun contentTypes(cachingOptions: CachingOptions?): BaseRequest<List<ContentType>> {
        return createBaseRequest(createContentTypesRequest(), object : TypeReference<List<ContentType>>() {}, cachingOptions)
    }

    override fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse> {
        return loadBasketIds(query, null)
    }

    /**
     * Loads basket ids from the server.
     */
    override fun loadBasketIds(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        // The server answers with a list holding one `IdListAnswer`. The identity transform only
        // changes the declared type to `IdListResponse`.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createBasketsRequest(query), object : TypeReference<List<IdListAnswer>>() {}, cachingOptions),
        ).transform { answer -> answer }
    }

    override fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet> {
        return loadBasketSnippets(query, null)
    }

    /**
     * Returns [BasketSnippet] objects of the [ProjectBasketsQuery.selection] argument.
     */
    override fun loadBasketSnippets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet> {
        // The pager receives `query.count` and two stages. The first asks `loadBasketIds` for the
        // ids in a block, using `newBlockQuery` with the given offset and count. The second turns
        // that id list into snippets through the contents module. Both stages use the same
        // `cachingOptions`.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { list -> getContentsModule().loadBasketSnippets(list, cachingOptions) },
            { offset, cnt -> loadBasketIds(query.newBlockQuery(offset, cnt), cachingOptions) },
        )
    }

    override fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket> {
        return loadBaskets(query, null)
    }

    /**
     * Returns [Basket] objects of the [ProjectBasketsQuery.selection] argument.
     */
    override fun loadBaskets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<Basket> {
        // This uses the same two-stage paging as `loadBasketSnippets`, but the second stage loads
        // full `Basket` objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { list -> getContentsModule().loadBaskets(list, cachingOptions) },
            { offset, cnt -> loadBasketIds(query.newBlockQuery(offset, cnt), cachingOptions) },
        )
    }

    override fun loadMenus(): BaseRequest<List<Menu>> {
        return loadMenus(null)
    }

    /**
     * Loads the menu structure from the server.
     */
    override fun loadMenus(cachingOptions: CachingOptions?): BaseRequest<List<Menu>> {
        // The tag includes the runtime class name, so subclasses of this open class get separate
        // cache entries. Example: "com.zendelix.sdk.api.project.ProjectApi:menus".
        val tag = "${this.javaClass.name}:menus"

        // Without caller options, the defaults are narrowed to a maxStale of 900 seconds, which is
        // 15 minutes. In both cases the tag is overwritten, so any tag the caller set is
        // discarded.
        return createBaseRequest(
            createMenusRequest(),
            object : TypeReference<List<Menu>>() {},
            (cachingOptions ?: defaultCachingOptions.newBuilder().maxStale(900).build())
                .newBuilder().tag(tag).build(),
        )
    }

    override fun loadPage(type: ProjectPage.Type): BaseRequest<ProjectPage> {
        return loadPage(type, null)
    }

    /**
     * Returns an explicit page from the CMS.
     */
    override fun loadPage(type: ProjectPage.Type, cachingOptions: CachingOptions?): BaseRequest<ProjectPage> {
        // The page type and verbose display are both encoded in the request URL, so each page type
        // is a separate request.
        return RequestFactory.createSingleResultRequest(createBaseRequest(createProjectPageRequest(type), object : TypeReference<List<ProjectPage>>() {}, cachingOptions))
    }

    override fun mapConfiguration(): BaseRequest<MapConfiguration> {
        return mapConfiguration(null)
    }

    /**
     * Returns a [MapConfiguration] object.
     */
    override fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration> {
        // The session may be null, so the map configuration also loads when no one is signed in.
        // The session decides both the token header and the cache tag, which keeps the signed-in
        // and signed-out results apart.
        return RequestFactory.createOptionalSessionBasedRequest(oa) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request = createMapConfigurationRequest(session),
                    parser = object : TypeReference<List<MapConfiguration>>() {},
                    cachingOptions = mapConfigurationCachingOptions(session, cachingOptions),
                ),
            )
        }
    }

    companion object {
        /**
         * This name serves as both the URL path segment and the prefix of the cache tag.
         */
        private const val MAP_CONFIG_PATH = "mapConfig.json"
    }
}
