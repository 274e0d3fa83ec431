package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree

/**
 * The category with the id: this tree itself or the first match below it, depth first; null
 * for a null id or when none matches.
 */
fun CategoryTree.findCategory(id: String?): CategoryTree? {
    if (id == null) {
        return null
    }
    if (this.id == id) {
        return this
    }
    for (child in categories.orEmpty()) {
        child.findCategory(id)?.let { return it }
    }
    return null
}
