package com.zendelix.sdk.api.sync.store

import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject

/**
 * Comparator which tries to keep the original order from a list of [SyncDatabaseObject].
 *
 * Ids which are not in the order list will be sorted to the end of the result array.
 */
internal class PreferredIndexComparator(
    private val preferredIndices: Map<SyncDatabaseObject, Int>,
    private val objects: List<SyncDatabaseObject>
) {

    /**
     * Objects missing from preferredIndices get objects.size, so they sort after every indexed
     * object as long as the indices are below the list size. All such objects compare equal, so
     * their relative order depends on the sort used.
     */
    private var comparator: Comparator<SyncDatabaseObject> =
        Comparator { o1, o2 ->
            val prio1 = preferredIndices[o1] ?: objects.size
            val prio2 = preferredIndices[o2] ?: objects.size
            prio1.compareTo(prio2)
        }

    operator fun invoke(obj1: SyncDatabaseObject, obj2: SyncDatabaseObject) =
        comparator.compare(obj1, obj2)
}
