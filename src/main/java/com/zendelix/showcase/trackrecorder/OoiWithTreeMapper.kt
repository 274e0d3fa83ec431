/*
 * Pairs the ooi given at construction with a loaded category tree, as the transform step after the
 * tree request in LoadTreeForOoi.
 */
package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class OoiWithTreeMapper internal constructor(private val ooi: OoiDetailed) :
    Function1<CategoryTree, Pair<OoiDetailed, CategoryTree>> {
    override fun invoke(tree: CategoryTree): Pair<OoiDetailed, CategoryTree> {
        return Pair(ooi, tree)
    }

}
