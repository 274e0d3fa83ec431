/*
 * Holds a pager together with a full element list and an optional current page.
 */
package app.overlay

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

class PagerData<T : Identifiable>(
    val pager: Pager<T>,
    val allElements: List<T>,
    val currentPage: List<T>?
)
