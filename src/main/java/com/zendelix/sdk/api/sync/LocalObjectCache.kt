/*
 * Stores OoiSnippet objects as JSON in a Couchbase-backed store and reads them back, keyed by
 * display option and backend id. cache writes a whole list in one batch, trims the store to a
 * fixed object count, and compacts the database about every five days. load returns only stored
 * entries whose timestamp still matches the timestamp held in timestampMapping. If the store could
 * not be opened, or the caching policy is DONT_CACHE, cache does nothing and load returns an empty
 * list.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.TimestampObjectCache
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils
import java.util.concurrent.TimeUnit

class LocalObjectCache(context: Context) : TimestampObjectCache() {

    /**
     * Null when the CouchbaseStore constructor threw; each public method returns early in that
     * case.
     */
    private val couchbaseStore: CouchbaseStore?

    private val dbJson = DbJson()

    init {
        couchbaseStore = try {
            CouchbaseStore(context, DB_LOCAL_OBJECT_CACHE_DATA_SOURCE)
        } catch (ignore: Exception) {
            null
        }
    }

    @Synchronized
    override fun <T : OoiSnippet> cache(
        objects: List<T>?,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ) {
        if (couchbaseStore == null || objects == null || cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return
        }

        // The updates, the trim and the compaction bookkeeping all run inside one inBatch call.
        couchbaseStore.inBatch {
            for (obj in objects) {
                val id = SyncUtils.getBackendId(obj)
                // The store key is displayOption.rawValue, a dash, then the backend id, so the
                // snippet and verbose forms of one object are separate entries.
                val shortId = cacheId(id, displayOption)
                val objClone = dbJson.asJson(obj)
                val objOrig = dbJson.asJson(obj)
                // A timestamp already recorded in timestampMapping for this id takes priority over
                // the object's own lastModifiedAt; with neither available, the current time is
                // used.
                var timestamp = timestampMapping[id]
                if (timestamp == null) {
                    timestamp = obj.meta?.timestamp?.lastModifiedAt ?: TimestampUtils.iso8601Timestamp()
                }

                // An update is tried first under the prefixed key; only when updateObject returns
                // false is a new entry added under both the backend id and that key.
                if (!couchbaseStore.updateObject(shortId, objClone, objOrig, timestamp)) {
                    couchbaseStore.addObject(id, shortId, null, objClone, objOrig, timestamp)
                }
            }

            // Runs after every batch, so the store is cut back to CACHE_MAX_OBJECT_COUNT objects
            // each time cache writes.
            couchbaseStore.trimToObjectCount(CACHE_MAX_OBJECT_COUNT, false)

            val lastCompactTimestamp = couchbaseStore.getTimestamp(KEY_LAST_COMPACT_DB)
                ?.run { TimestampUtils.millisFromIso8601Timestamp(this) }
                ?: 0L

            // Zero means no compaction timestamp is stored yet. Example: a last compaction six
            // days ago exceeds the five-day limit, so the database is compacted and restamped; one
            // three days ago changes nothing.
            if (lastCompactTimestamp > 0 && (System.currentTimeMillis() - lastCompactTimestamp) > TimeUnit.DAYS.toMillis(5)) {
                couchbaseStore.compactDb()
                couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
            } else if (lastCompactTimestamp == 0L) {
                // This is written on the first run and after each compaction, so the five-day
                // check measures time since the last compaction.
                couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
            }
        }
    }

    override fun <T : OoiSnippet> load(
        ids: List<String>,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?
    ): List<T> {
        if (couchbaseStore == null || cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return emptyList()
        }

        // Captures, for each requested id, the timestamp timestampMapping holds now; later entries
        // are compared against these.
        val backendIds = mutableListOf<String>()
        val backendTimestamps = mutableMapOf<String, Any?>()
        for (id in ids) {
            backendIds.add(id)
            backendTimestamps[id] = timestampMapping[id]
        }

        val syncObjects = couchbaseStore.getObjectsByBackendIds(backendIds, false)

        // An entry survives only if its stored timestamp equals the one captured for its localId.
        // It is then parsed as OoiDetailed for VERBOSE or OoiSnippet for SNIPPET, and mapNotNull
        // drops any entry that yields null.
        return syncObjects.takeIf { it.isNotEmpty() }
            ?.mapNotNull {
                if (it.timestamp == backendTimestamps[it.localId]) {
                    when (displayOption) {
                        DisplayOption.VERBOSE -> safeCast<T>(dbJson.fromJson(it.json, OoiDetailed::class.java, true))
                        DisplayOption.SNIPPET -> safeCast<T>(dbJson.fromJson(it.json, OoiSnippet::class.java, true))
                    }
                } else {
                    null
                }
            }
            ?: emptyList()
    }

    private fun cacheId(id: String, displayOption: DisplayOption): String {
        return displayOption.rawValue + "-" + id
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun <T> safeCast(from: Any?) =
        try {
            from as? T
        } catch (e: ClassCastException) {
            null
        }

    companion object {
        private const val DB_LOCAL_OBJECT_CACHE_DATA_SOURCE = "local_object_cache_data_source"
        private const val KEY_LAST_COMPACT_DB = "last_compact_db"

        /**
         * Limit handed to trimToObjectCount after each cached batch.
         */
        private const val CACHE_MAX_OBJECT_COUNT = 1000
    }
}
