/*
 * Declares loading category trees for one object type or a list of types; the single form may
 * yield null, the list form a list. Overloads add a pruned flag, caching options or both.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

public interface CategoryModule : BaseModule {
    public fun loadTree(type: OoiType): BaseRequest<CategoryTree?>
    public fun loadTrees(types: List<OoiType>): BaseRequest<List<CategoryTree>>
    /**
     * pruned is passed through to the implementation; the interface fixes no default for the
     * overloads without it.
     */
    public fun loadTree(type: OoiType, pruned: Boolean): BaseRequest<CategoryTree?>
    public fun loadTrees(types: List<OoiType>, pruned: Boolean): BaseRequest<List<CategoryTree>>
    public fun loadTree(type: OoiType, cachingOptions: CachingOptions?): BaseRequest<CategoryTree?>
    public fun loadTrees(types: List<OoiType>, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
    public fun loadTree(type: OoiType, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<CategoryTree?>
    public fun loadTrees(types: List<OoiType>, pruned: Boolean, cachingOptions: CachingOptions?): BaseRequest<List<CategoryTree>>
}
