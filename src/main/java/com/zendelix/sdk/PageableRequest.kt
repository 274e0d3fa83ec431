package com.zendelix.sdk

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/**
 * A request for a list whose items can also be loaded page by page through a [Pager].
 */
public interface PageableRequest<T : Identifiable> : BaseRequest<@JvmSuppressWildcards List<T>> {
    public fun pager(pageSize: Int): Pager<T>
}
