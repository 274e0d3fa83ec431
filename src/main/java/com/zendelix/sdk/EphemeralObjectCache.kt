package com.zendelix.sdk

import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.LruMemoryCache

/**
 * A simple in-memory cache with a fixed max size.
 *
 * If the `id` and the `timestamp` of an object are the same, the cached
 * object is returned, otherwise a miss is reported back and the object
 * can be reloaded.
 *
 * The cache size defaults to 100 objects.
 */
public class EphemeralObjectCache @JvmOverloads public constructor(cacheSize: Int = 100) : TimestampObjectCache() {

    private val cache: LruMemoryCache<String, OoiSnippet>

    init {
        cache = LruMemoryCache(cacheSize)
    }

    /**
     * Keys combine display option, id and timestamp, so a changed timestamp gives a new key and
     * the old entry simply misses. A null timestamp leaves an empty suffix, e.g. id "42" ends the
     * key in "-42-".
     */
    private fun cacheId(id: String, timestamp: String?, displayOption: DisplayOption): String {
        return displayOption.rawValue + "-" + id + "-" + (timestamp ?: "")
    }

    /**
     * The cast is unchecked under erasure, so a wrong type fails where the item is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> safeCast(from: Any?) = from as T?

    override fun <T : OoiSnippet> cache(
        objects: List<T>?,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ) {
        objects?.forEach { item ->
            cache[cacheId(item.id, timestampMapping[item.id], displayOption)] =
                item
        }
    }

    override fun <T : OoiSnippet> load(
        ids: List<String>,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ): List<T> {
        // DONT_CACHE reports every id as a miss.
        if (cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return listOf()
        }

        val result = mutableListOf<T>()

        // Ids without a hit are skipped, so the result can be shorter than ids; hits keep the
        // order of ids.
        ids.forEach { id ->
            safeCast<T>(cache[cacheId(id, timestampMapping[id], displayOption)])?.let { item ->
                result += item
            }
        }

        return result
    }

}
