/*
 * Declares loaders for project-wide configuration and content: content types, menus, a page chosen
 * by ProjectPage.Type, the map configuration, and baskets matching a ProjectBasketsQuery. Baskets
 * come at three levels: ids, snippets or full Basket objects, the latter two as pageable requests.
 * Every call has an overload with nullable CachingOptions.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.sdk.api.project.ProjectBasketsQuery

public interface ProjectModule : BaseModule {
    public fun contentTypes(): BaseRequest<List<ContentType>>
    public fun contentTypes(cachingOptions: CachingOptions?): BaseRequest<List<ContentType>>
    /**
     * All three basket loaders take the same ProjectBasketsQuery, so one query can be reused to go
     * from ids to snippets to full baskets.
     */
    public fun loadBasketIds(query: ProjectBasketsQuery): BaseRequest<IdListResponse>
    public fun loadBasketIds(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse>
    public fun loadBasketSnippets(query: ProjectBasketsQuery): PageableRequest<BasketSnippet>
    public fun loadBasketSnippets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<BasketSnippet>
    public fun loadBaskets(query: ProjectBasketsQuery): PageableRequest<Basket>
    public fun loadBaskets(query: ProjectBasketsQuery, cachingOptions: CachingOptions?): PageableRequest<Basket>
    /**
     * Menus come as one complete list, not paged.
     */
    public fun loadMenus(): BaseRequest<List<Menu>>
    public fun loadMenus(cachingOptions: CachingOptions?): BaseRequest<List<Menu>>
    /**
     * Each call loads one page, selected by its type, so several page types need several requests.
     */
    public fun loadPage(type: ProjectPage.Type): BaseRequest<ProjectPage>
    public fun loadPage(type: ProjectPage.Type, cachingOptions: CachingOptions?): BaseRequest<ProjectPage>
    /**
     * Takes no arguments besides optional caching and yields a single MapConfiguration.
     */
    public fun mapConfiguration(): BaseRequest<MapConfiguration>
    public fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration>
}
