/*
 * Every method locks the instance because the wrapped LinkedHashMap runs in access order, so even
 * get reorders its entries; snapshot copies the map while holding that lock.
 */
package com.zendelix.sdk.utils

/** A thread-safe in-memory cache that drops the least recently used entry above [maxSize] entries. */
class LruMemoryCache<K, V>(private val maxSize: Int) {

    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        // This is checked after each insert: with maxSize 2, adding a third key drops the key
        // touched longest ago.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > maxSize
    }

    fun maxSize(): Int = maxSize

    @Synchronized
    operator fun get(key: K): V? = map[key]

    @Synchronized
    operator fun set(key: K, value: V) {
        map[key] = value
    }

    @Synchronized
    fun put(key: K, value: V): V? = map.put(key, value)

    @Synchronized
    fun remove(key: K): V? = map.remove(key)

    @Synchronized
    fun evictAll() = map.clear()

    @Synchronized
    fun size(): Int = map.size

    @Synchronized
    fun snapshot(): Map<K, V> = LinkedHashMap(map)
}
