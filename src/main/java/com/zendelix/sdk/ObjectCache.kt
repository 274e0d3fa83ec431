package com.zendelix.sdk

import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * A cache of loaded content objects, consulted before the network when passed in [CachingOptions].
 */
public abstract class ObjectCache {

    public abstract fun <T : OoiSnippet> cache(
        objects: List<T>?,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    )

    /** Returns the cached objects among [ids]; ids without an entry are left out. */
    public abstract fun <T : OoiSnippet> load(
        ids: List<String>,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ): List<T>
}
