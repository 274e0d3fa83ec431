package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.Identifiable

/** Null-safe helpers for lists and sets of objects and ids. */
object CollectionUtils {

    /** A new mutable list holding just [item]. */
    @JvmStatic
    fun <T> wrap(item: T): MutableList<T> = mutableListOf(item)

    /** A new mutable set holding just [item]. */
    @JvmStatic
    fun <T> wrapInSet(item: T): MutableSet<T> = mutableSetOf(item)

    /** The first element, or null for a null or empty collection. */
    @JvmStatic
    fun <T> unwrap(collection: Collection<T>?): T? = collection?.firstOrNull()

    /** The ids of the non-null objects, in order. */
    @JvmStatic
    fun asIdList(objects: Collection<Identifiable?>?): MutableList<String> =
        objects.orEmpty().mapNotNullTo(ArrayList()) { it?.id }

    /** The ids of the non-null objects, in order, without repetitions. */
    @JvmStatic
    fun asIdSet(objects: Collection<Identifiable?>?): MutableSet<String> =
        objects.orEmpty().mapNotNullTo(LinkedHashSet()) { it?.id }

    /** An [IdObject] for each non-null id, in order. */
    @JvmStatic
    fun asIdObjectList(ids: Collection<String?>?): MutableList<IdObject> =
        ids.orEmpty().mapNotNullTo(ArrayList()) { id -> id?.let { IdObject.Builder().id(it).build() } }

    /** A mutable copy of [collection], empty for null. */
    @JvmStatic
    fun <T> safeCopy(collection: Collection<T>?): MutableList<T> = ArrayList(collection.orEmpty())

    /** [list] itself, or an empty list for null. */
    @JvmStatic
    fun <T> safe(list: List<T>?): List<T> = list ?: emptyList()

    /**
     * Removes the nulls from [collection] (in place when it can be changed) and returns its non-null
     * elements as a new list.
     */
    @JvmStatic
    fun <T> removeNulls(collection: Collection<T?>?): MutableList<T> {
        if (collection is MutableCollection<T?>) {
            try {
                collection.removeAll { it == null }
            } catch (e: UnsupportedOperationException) {
                // read-only collection: only the returned list is without nulls
            }
        }
        return ArrayList<T>().apply { collection?.forEach { if (it != null) add(it) } }
    }

    /** The elements of [a] that are not in [b]; [keepOrder] keeps the order of [a]. */
    @JvmStatic
    @JvmOverloads
    fun <T> subtraction(a: Collection<T>?, b: Collection<T>?, keepOrder: Boolean = false): MutableSet<T> {
        val other = b.orEmpty().toHashSet()
        val result: MutableSet<T> = if (keepOrder) LinkedHashSet() else HashSet()
        a.orEmpty().filterTo(result) { it !in other }
        return result
    }

    /** The elements of [a] that are also in [b], in the order of [a]. */
    @JvmStatic
    fun <T> intersection(a: Collection<T>?, b: Collection<T>?): MutableSet<T> {
        val other = b.orEmpty().toHashSet()
        return a.orEmpty().filterTo(LinkedHashSet()) { it in other }
    }

    /** The elements of [a] followed by those of [b], without repetitions. */
    @JvmStatic
    fun <T> union(a: Collection<T>?, b: Collection<T>?): MutableSet<T> =
        LinkedHashSet<T>(a.orEmpty()).apply { addAll(b.orEmpty()) }

    /** [list] split into consecutive blocks of at most [size] elements. */
    @JvmStatic
    fun <T> splitBy(list: Collection<T>?, size: Int): List<List<T>> =
        if (size <= 0) listOf(list.orEmpty().toList()).filter { it.isNotEmpty() } else list.orEmpty().chunked(size)
}
