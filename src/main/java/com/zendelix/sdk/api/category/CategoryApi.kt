/*
 * Loads category trees for one or more OOI types through a single HTTP GET. Every public overload
 * fills in defaults and funnels into the three-argument loadTrees, which builds the URL, picks
 * caching options and tags the cache entry. A single-tree load is a one-element list load wrapped
 * by RequestFactory.createSingleResultRequest.
 */
package com.zendelix.sdk.api.category

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request

internal class CategoryApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CategoryModule {

    /**
     * Used whenever a caller passes null caching options: maxStale of 86400 with background
     * updating.
     */
    override fun getDefaultCachingOptions(): CachingOptions = CachingOptions.builder()
        .maxStale(86400)
        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
        .build()

    /**
     * Overloads without a pruned flag default it to true; overloads without caching options pass
     * null, which later selects the defaults.
     */
    override fun loadTree(type: OoiType): BaseRequest<CategoryTree?> {
        return loadTree(type, true, null)
    }

    override fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, true, null)
    }

    override fun loadTree(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree?> {
        return loadTree(type, pruned, null)
    }

    override fun loadTrees(
        types: List<OoiType>,
        pruned: Boolean
    ): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, pruned, null)
    }

    override fun loadTree(
        type: OoiType,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree?> {
        return loadTree(type, true, cachingOptions)
    }

    override fun loadTrees(
        types: List<OoiType>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        return loadTrees(types, true, cachingOptions)
    }

    override fun loadTree(
        type: OoiType,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<CategoryTree?> {
        // Reuses the list path with listOf(type), so single loads share the URL and cache tag of a
        // one-type list load.
        return RequestFactory.createSingleResultRequest(loadTrees(listOf(type), pruned, cachingOptions))
    }

    override fun loadTrees(
        types: List<OoiType>,
        pruned: Boolean,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<CategoryTree>> {
        // An empty type list returns a ready empty-list result and sends no request.
        if (types.isEmpty()) return RequestFactory.createResultRequest(listOf())

        // The cache tag joins class name, comma-joined raw type values and the pruned flag, e.g.
        // types A,B with pruned true give "com.zendelix.sdk.api.category.CategoryApi:A,B:true";
        // type order changes the tag.
        return createBaseRequest(
            createCategoryRequest(types, pruned),
            object : TypeReference<List<CategoryTree>>() {},
            (cachingOptions?.newBuilder() ?: getDefaultCachingOptions().newBuilder())
                .tag("${CategoryApi::class.java.name}:${UriBuilder.joinTokens(",", types) { it.mRawValue }}:$pruned")
                .build()
        )
    }

    /**
     * Builds category/tree?pruned=true|false&type=<comma-joined raw values>.
     */
    private fun createCategoryRequest(types: List<OoiType>, pruned: Boolean): Request {
        val uriBuilder = getBaseUriBuilder()
            .appendPath("category").appendPath("tree")
            .appendQueryParameter("pruned", pruned.toString())
            .appendQueryParameter("type", UriBuilder.joinTokens(",", types) { it.mRawValue })

        return createHttpGet(uriBuilder)
    }
}
