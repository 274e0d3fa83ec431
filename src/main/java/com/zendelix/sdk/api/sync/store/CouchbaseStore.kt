/*
 * Keeps the sync engine's local data in the default collection of one Couchbase Lite database,
 * with a "type" field set on every document this class creates. Sync objects are stored under
 * their localId and carry a backendId, a state (NEW, UPDATED, SYNCED or DELETED) and JSON
 * payloads. Media and blob documents point to their owner through parentId and to a data file
 * under the local_media directory through dataUri. Single documents hold the FIFO queue, the
 * settings, a key-value cache and two id-to-timestamp caches. Queries are built through the select
 * helper and createWhereExpression, and deletion either purges a document at once or soft-deletes
 * it: the state becomes DELETED, an expiry two days ahead is set, and compactDb later removes it.
 */
package com.zendelix.sdk.api.sync.store

import android.content.Context
import android.net.Uri
import androidx.core.util.Pair
import com.couchbase.lite.ArrayExpression
import com.couchbase.lite.ArrayFunction
import com.couchbase.lite.BuilderQuery
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Document
import com.couchbase.lite.Expression
import com.couchbase.lite.Function
import com.couchbase.lite.LogDomain
import com.couchbase.lite.LogLevel
import com.couchbase.lite.MaintenanceType
import com.couchbase.lite.Meta
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Ordering
import com.couchbase.lite.Query
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.Result
import com.couchbase.lite.Select
import com.couchbase.lite.SelectResult
import com.couchbase.lite.UnitOfWork
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueue
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Each public operation looks up database.defaultCollection again and returns an empty list, null
 * or false when it is absent. Nearly every failure is printed with printStackTrace and turned into
 * such a value instead of being thrown, so callers see errors only through return values.
 */
@Suppress("DeprecatedCallableAddReplaceWith")
internal class CouchbaseStore(context: Context, name: String) : SyncEngineStore {
    /**
     * Assigned in createDatabase to filesDir/local_media; writeDataToFile stores every media and
     * blob payload here, one file per URL-encoded document id.
     */
    private var mediaDir: File? = null
    /**
     * Holds the application context rather than the context passed in, so the store does not keep
     * a short-lived component alive for as long as it exists.
     */
    private val context: Context
    /**
     * Shared Jackson mapper: get and set convert between ObjectNode and Couchbase dictionaries,
     * and saveAsString and loadFromString hold the FIFO queue as JSON text.
     */
    private val objectMapper: ObjectMapper

    /**
     * Assigned only by createDatabase, which init calls. Every method reads it, so reading it
     * before init has finished would throw.
     */
    private lateinit var database: Database

    /**
     * When true, softDelete purges sync objects at once instead of marking them DELETED with an
     * expiry. This affects deleteObjectsAndRelatedMedia and trimToObjectCount called with
     * softDelete set.
     */
    var softDeletionDisabled: Boolean = false

    /**
     * CouchbaseLite.init has to run before createDatabase builds the Database, which is why the
     * two steps come in this order.
     */
    init {
        this.context = context.applicationContext

        // getExternalFilesDir returns null when shared storage is not available. In that case the
        // library is pointed explicitly at the app's internal files and cache directories.
        if (context.getExternalFilesDir("CouchbaseLiteTemp") == null) {
            CouchbaseLite.init(this.context, false, context.filesDir, context.cacheDir)
        } else {
            // With external storage available, the library picks its own default directories.
            CouchbaseLite.init(this.context)
        }
        // Assigned before createDatabase so that every field is set once init returns.
        objectMapper = ObjectMappers.getSharedMapper()
        createDatabase(name)
    }

    // region ImageDao

    private fun cleanupMigratedOfflineImages() {
        // Purges every document of type sync_data_image. It runs after migrateOfflineImagesToBlobs
        // has written blob documents that reuse those images' dataUri, so the image files
        // themselves stay on disk.
        val collection = database.defaultCollection ?: return

        // Only Meta.id is selected, so column 0 of each row is the document id that delete needs.
        val where =
            QueryBuilder.select(SelectResult.expression(Meta.id)).from(DataSource.collection(collection))
                .where(Expression.property("type").equalTo(Expression.string("sync_data_image")))

        try {
            val results = where.execute()
                .allResults()

            // All purges run inside one inBatch call, which catches and prints any exception
            // thrown inside the batch.
            inBatch {
                for (result in results) {
                    // A row without an id is skipped rather than ending the loop.
                    val docId = result.getString(0) ?: continue

                    delete(docId)
                }
            }

        } catch (e: CouchbaseLiteException) {
            // A failed query leaves the legacy documents in place. The error is only printed, and
            // nothing is passed back to the caller.
            e.printStackTrace()
        }
    }

    // Moves legacy offline image documents to blob documents stored under the given key
    internal fun migrateOfflineImagesToBlobs(imagesKey: String): Boolean {
        // Without a default collection nothing can be migrated, and false is returned.
        val collection = database.defaultCollection ?: return false

        // The select helper gives each column an alias equal to its property name, so rows are
        // read by name below.
        val where =
            select("backendId", "parentId", "dataUri")
                .from(DataSource.collection(collection))
                .where(Expression.property("type").equalTo(Expression.string("sync_data_image")))

        try {
            // A row is dropped unless backendId, parentId and dataUri are all present.
            // cleanupMigratedOfflineImages later purges every sync_data_image document without
            // looking at these fields.
            val results = where.execute()
                .allResults()
                .mapNotNull {
                    val backendId = it.getString("backendId") ?: return@mapNotNull null
                    val parentId = it.getString("parentId") ?: return@mapNotNull null
                    val dataUri = it.getString("dataUri") ?: return@mapNotNull null
                    Triple(backendId, parentId, dataUri)
                }

            // With no legacy images there is nothing to copy or clean up, and this counts as
            // success.
            if (results.isEmpty()) {
                return true
            }

            // Each image becomes a blob document with id "<backendId>_<imagesKey>" and empty
            // metadata. The existing dataUri is reused, so no file is copied.
            inBatch {
                for ((backendId, parentId, dataUri) in results) {
                    addBlobForMigratedOfflineImage(backendId, imagesKey, parentId, objectMapper.createObjectNode(), dataUri)
                }
            }
            // Runs only after the batch has finished, so the legacy documents are purged only
            // after their blob copies were written.
            cleanupMigratedOfflineImages()
            return true
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }
    }

    // endregion

    // region SyncBlobDao

    private fun addBlobForMigratedOfflineImage(
        id: String,
        key: String,
        parentId: String?,
        metadata: ObjectNode,
        dataUri: String?
    ): Boolean {
        // For example, id "a1" and key "avatar" give the document id "a1_avatar".
        val blobId = createBlobId(id, key)
        // recreate=true purges any document that already has this id, so migrating a second time
        // replaces the blob instead of failing.
        val document =
            createDocument(blobId, SYNC_DATA_BLOB_TYPE, true) ?: return false

        // Both localId and backendId hold the composite id, which getBlobIdsForKey later shortens
        // back to the plain id.
        document.setString("localId", blobId)
        document.setString("backendId", blobId)
        document.setString("parentId", parentId)

        document.setString("key", key)
        set("metadata", metadata, document)
        // The legacy file location is stored as it is; writeDataToFile is not called here.
        document.setString("dataUri", dataUri)
        // The blob gets the time of migration as its timestamp, not the time the image was first
        // stored.
        document.setString("timestamp", TimestampUtils.iso8601Timestamp())
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    // endregion

    // region Blobs

    override fun getBlob(id: String, key: String): SyncBlob? {
        // Reads the document with the composite id built by createBlobId. Missing dataUri or
        // timestamp makes the result null, while metadata may be null.
        val document = getDocument(createBlobId(id, key)) ?: return null

        // get returns null when "metadata" is missing or is not a dictionary.
        val metadata = get("metadata", ObjectNode::class.java, document)
        val dataUri = document.getString("dataUri") ?: return null
        val timestamp = document.getString("timestamp") ?: return null

        // The id and key passed in are returned, not the composite id stored in localId.
        return SyncBlob(
            id,
            key,
            metadata,
            dataUri,
            timestamp
        )
    }

    /**
     * Replaces the blob: createDocument purges any earlier document with the same composite id,
     * and writeDataToFile truncates a file of the same name.
     */
    override fun addBlob(id: String, key: String, parentId: String, metadata: ObjectNode, data: InputStream, timestamp: String): Boolean {
        val blobId = createBlobId(id, key)
        val document =
            createDocument(blobId, SYNC_DATA_BLOB_TYPE, true) ?: return false

        document.setString("localId", blobId)
        document.setString("backendId", blobId)
        document.setString("parentId", parentId)
        document.setString("key", key)
        set("metadata", metadata, document)

        // If the file cannot be written, false is returned before save, so no document with this
        // id is stored.
        val dataUri = writeDataToFile(blobId, data) ?: return false
        document.setString("dataUri", dataUri)

        // The timestamp passed in is stored unchanged, unlike the migration path, which stamps the
        // current time.
        document.setString("timestamp", timestamp)
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    /**
     * Purges only the document with the composite id and returns false when none exists. The data
     * file is not touched here.
     */
    override fun deleteBlob(id: String, key: String): Boolean {
        return delete(createBlobId(id, key))
    }

    /**
     * Finds blob ids stored under one key by matching the "key" field and stripping the key suffix
     * from each localId.
     */
    override fun getBlobIdsForKey(key: String): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        // With key "avatar", queryKey is "_avatar", so the stored localId "a1_avatar" yields "a1".
        val queryKey = "_$key"
        val where =
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type")
                        .equalTo(Expression.string(SYNC_DATA_BLOB_TYPE))
                        .and(Expression.property("key").equalTo(Expression.string(key)))
                )

        try {
            val results = where.execute()
                .allResults()

            // Rows without a localId are dropped, and the suffix is removed with String.replace.
            return results.mapNotNull { result ->
                result.getString("localId")?.replace(queryKey, "")
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return listOf()
        }
    }

    // endregion

    // region SyncLegacyDao

    override fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean {
        // The whole queue lives in one document whose "fifo_queue" field holds the queue as JSON
        // text.
        var document = getMutableDocument(FIFO_QUEUE_ID)
        if (document == null) {
            // With recreate=false, createDocument returns null only when the document already
            // exists, which the null check just above has ruled out.
            document =
                createDocument(FIFO_QUEUE_ID, FIFO_QUEUE_ID, false)
                    ?: return false
        }

        // When the queue field is absent, setData replaces the document's whole content with an
        // empty map before the queue is written.
        if (!document.contains(FIFO_QUEUE_ID)) {
            document.setData(mutableMapOf())
        }

        // loadFromString returns null both for a missing field and for JSON it cannot parse.
        // Either way the queue restarts from an empty list, so unreadable content is replaced.
        val queue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)
        val queueObjects: MutableList<FifoQueueObject> = queue?.objects?.toMutableList() ?: mutableListOf()
        // New objects go to the end, which keeps first-in, first-out order.
        queueObjects.addAll(objects)
        // The whole queue is serialized again and saved on every call, so the cost grows with the
        // queue's length.
        return saveAsString(FIFO_QUEUE_ID, FifoQueue(queueObjects), document)
    }

    override fun removeObjectsFromQueue(key: String, tag: SyncEngineQueueStore.Tag): Boolean {
        // With no queue document there is nothing to remove, and the call counts as success.
        val document = getMutableDocument(FIFO_QUEUE_ID) ?: return true

        if (!document.contains(FIFO_QUEUE_ID)) {
            document.setData(HashMap())
        }

        // An unreadable or empty queue field is treated the same way: nothing to remove, so true.
        val queue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)
        if (queue == null) {
            return true
        }

        // Removes, in place, every entry whose key and tag both match. Entries with the same key
        // but another tag stay in the queue.
        val objects = queue.objects
        val objIterator = objects.iterator()
        while (objIterator.hasNext()) {
            val obj = objIterator.next()
            if (obj.key == key && obj.tag == tag) {
                objIterator.remove()
            }
        }
        // The remaining entries are serialized again in their original order.
        return saveAsString(FIFO_QUEUE_ID, FifoQueue(objects), document)
    }

    override fun getObjectsFromQueue(tag: SyncEngineQueueStore.Tag): List<FifoQueueObject> {
        // Read-only, so an immutable Document is enough. A missing document yields an empty list.
        val document = getDocument(FIFO_QUEUE_ID) ?: return listOf()
        val queue = loadFromString(FIFO_QUEUE_ID, FifoQueue::class.java, document)

        // Keeps queue order and returns only the entries with the requested tag.
        val objectsForTag = mutableListOf<FifoQueueObject>()
        queue?.objects?.forEach {
            if (it.tag == tag) {
                objectsForTag += it
            }
        }

        return objectsForTag
    }

    override fun clearQueue(): Boolean {
        // Purges the queue document. The result is false if no queue document exists.
        return delete(FIFO_QUEUE_ID)
    }

    /**
     * Settings live as top-level fields of one document that putInt, putTimestamp and
     * removeSetting also write. A null value removes the key instead of storing null.
     */
    override fun putString(key: String, value: String?): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document =
                createDocument(SETTINGS_ID, SETTINGS_ID, false)
                    ?: return false
        }

        if (value != null) {
            document.setString(key, value)
        } else {
            document.remove(key)
        }
        return save(document)
    }

    /**
     * Returns null when the settings document or the key is missing. getTimestamp reads through
     * this method.
     */
    override fun getString(key: String): String? {
        val document = getDocument(SETTINGS_ID) ?: return null
        return document.getString(key)
    }

    /**
     * Shares the settings document with the string settings, so a string and an int under the same
     * key overwrite each other.
     */
    override fun putInt(key: String, value: Int): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document =
                createDocument(SETTINGS_ID, SETTINGS_ID, false)
                    ?: return false
        }

        document.setInt(key, value)
        return save(document)
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        val document = getDocument(SETTINGS_ID)
        // The contains check is needed because Document.getInt returns 0 for a missing key, which
        // would otherwise hide defaultValue.
        return if (document == null || !document.contains(key)) {
            defaultValue
        } else document.getInt(key)
    }

    /**
     * Creates the settings document when it is missing, so after a successful call a settings
     * document always exists.
     */
    override fun removeSetting(key: String): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document =
                createDocument(SETTINGS_ID, SETTINGS_ID, false)
                    ?: return false
        }

        document.remove(key)
        return save(document)
    }

    override fun clearSettings(): Boolean {
        // Purges the settings document, which removes every string, int and timestamp setting
        // together.
        return delete(SETTINGS_ID)
    }

    /**
     * Turns the cache document into pairs, one per field. The "type" field written by
     * createDocument is removed first, and fields whose value is not a String are skipped.
     */
    override fun getKeyValuePairs(): List<KeyValuePair> {
        val document = getDocument(KV_CACHE_ID) ?: return listOf()
        return document.toMap()
            .toMutableMap()
            .apply {
                remove("type")
            }
            .mapNotNull {
                val key = it.key
                val value = it.value
                if (value is String) {
                    KeyValuePair(key, value)
                } else {
                    null
                }
            }
    }

    /**
     * Merges into the existing cache: keys that are not passed in keep their values, and a key
     * listed twice ends with its last value.
     */
    override fun setKeyValuePairs(keyValuePairs: List<KeyValuePair>): Boolean {
        var document = getMutableDocument(KV_CACHE_ID)
        if (document == null) {
            document =
                createDocument(KV_CACHE_ID, KV_CACHE_ID, false)
                    ?: return false
        }

        keyValuePairs.forEach {
            document.setString(it.key, it.value)
        }
        return save(document)
    }

    override fun removeValuesForKeys(keys: List<String>): Boolean {
        // A missing cache document means there is nothing to remove, so true. Keys that are not
        // present are ignored by remove.
        val document = getMutableDocument(KV_CACHE_ID) ?: return true
        keys.forEach {
            document.remove(it)
        }
        return save(document)
    }

    /**
     * The two id caches are documents whose field names are ids and whose values are the
     * milliseconds of the last add. The methods below only choose which document to use.
     */
    override fun addLocalDeletedId(id: String): Boolean {
        return addIdToKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, id)
    }

    override fun addLocalDeletedIds(ids: List<String>): Boolean {
        return addIdsToKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, ids)
    }

    override fun recentlyLocalDeletedIds(): List<String> {
        return keyTimestampCacheIds(KT_CACHE_LOCAL_DELETED_IDS_ID)
    }

    override fun removeRecentlyLocalDeletedId(id: String): Boolean {
        return removeIdFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, id)
    }

    override fun removeRecentlyLocalDeletedIds(ids: List<String>): Boolean {
        return removeIdsFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, ids)
    }

    /**
     * Removes locally deleted ids whose stored time is more than olderThanMillis in the past; see
     * the age-based removeIdsFromKeyTimestampCache.
     */
    override fun removeRecentlyLocalDeletedIds(olderThanMillis: Long): Boolean {
        return removeIdsFromKeyTimestampCache(KT_CACHE_LOCAL_DELETED_IDS_ID, olderThanMillis)
    }

    /**
     * Adding an id again overwrites its stored time with the current time, which restarts its age.
     */
    override fun addUpdatedId(id: String): Boolean {
        return addIdToKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, id)
    }

    override fun addUpdatedIds(ids: List<String>): Boolean {
        return addIdsToKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, ids)
    }

    override fun recentlyUpdatedIds(): List<String> {
        return keyTimestampCacheIds(KT_CACHE_UPDATED_IDS_ID)
    }

    /**
     * Same age rule as removeRecentlyLocalDeletedIds, applied to the updated-ids cache.
     */
    override fun removeRecentlyUpdatedIds(olderThanMillis: Long): Boolean {
        return removeIdsFromKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, olderThanMillis)
    }

    override fun removeRecentlyUpdatedIds(ids: List<String>): Boolean {
        return removeIdsFromKeyTimestampCache(KT_CACHE_UPDATED_IDS_ID, ids)
    }

    /**
     * Removes data from the store in one of two modes and returns false if any step fails, while
     * still attempting every step.
     */
    override fun resetAll(onlySyncedObjects: Boolean): Boolean {
        val collection = database.defaultCollection ?: return false

        // Synced-only mode selects sync_data documents in state SYNCED. The other mode selects
        // every document id in the collection, including media, blobs and the single-document
        // stores.
        val query: Query = if (onlySyncedObjects) {
            QueryBuilder.select(SelectResult.expression(Meta.id))
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(Expression.property("state").equalTo(Expression.string(SyncObject.State.SYNCED.rawValue)))
                )
        } else {
            QueryBuilder.select(SelectResult.expression(Meta.id))
                .from(DataSource.collection(collection))
        }

        try {
            val results = query.execute()

            var success = true

            // Each id is purged separately. A failure clears success, but the loop goes on with
            // the remaining ids.
            for (result in results) {
                val id = result.getString(0) ?: continue

                StringBuilder().append("Deleting document with id: ").append(id)
                if (!delete(id)) {
                    success = false
                }
            }

            // The FIFO queue is purged explicitly only in full mode, so synced-only mode keeps
            // pending queue entries.
            if (!onlySyncedObjects) {
                if (!delete(FIFO_QUEUE_ID)) {
                    success = false
                }
            }
            // Settings, the key-value cache and both id caches are purged in either mode. delete
            // returns false when the document is already gone.
            if (!delete(SETTINGS_ID)) {
                success = false
            }
            if (!delete(KV_CACHE_ID)) {
                success = false
            }
            if (!delete(KT_CACHE_UPDATED_IDS_ID)) {
                success = false
            }
            if (!delete(KT_CACHE_LOCAL_DELETED_IDS_ID)) {
                success = false
            }

            return success

        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }
    }

    // endregion

    // region SyncMediaDao

    override fun getMediaBackendIds(type: SyncMedia.Type, parentId: String?): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        var where = Expression.property("type").equalTo(Expression.string(type.rawValue))

        if (parentId != null) {
            where = where.and(Expression.property("parentId").equalTo(Expression.string(parentId)))
        }

        val mediaQuery =
            select("backendId")
                .from(DataSource.collection(collection))
                .where(where)
        try {
            // ResultSet is iterable, so mapNotNull runs over the rows directly and drops rows
            // without a backendId.
            return mediaQuery.execute().mapNotNull { it.getString("backendId") }
        } catch (e: CouchbaseLiteException) {
            // A failed query falls through to the empty list below.
            e.printStackTrace()
        }

        return listOf()
    }

    /**
     * Same filter as getMediaBackendIds, but returns localIds, which are also the media document
     * ids.
     */
    override fun getMediaLocalIds(type: SyncMedia.Type, parentId: String?): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        var where = Expression.property("type").equalTo(Expression.string(type.rawValue))

        if (parentId != null) {
            where = where.and(Expression.property("parentId").equalTo(Expression.string(parentId)))
        }

        val mediaQuery =
            select("localId")
                .from(DataSource.collection(collection))
                .where(where)
        try {
            return mediaQuery.execute().mapNotNull { it.getString("localId") }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return listOf()
    }

    /**
     * Returns a list because several media documents of any media type can share one backendId.
     * The IN over all media type values leaves out sync objects and blobs.
     */
    override fun getMediaByBackendId(backendId: String): List<SyncMedia> {
        val collection = database.defaultCollection ?: return listOf()

        val query =
            select(
                "type",
                "localId",
                "backendId",
                "parentId",
                "json",
                "dataUri",
                "timestamp",
                "state"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").`in`(*SyncMedia.Type.allRawValues().asStringExpressionsArray())
                        .and(Expression.property("backendId").equalTo(Expression.string(backendId)))
                )

        try {
            return query.execute()
                .mapNotNull { result ->
                    val localId = result.getString("localId") ?: return@mapNotNull null
                    val backendIdLoaded = result.getString("backendId") ?: return@mapNotNull null
                    val json =
                        get("json", ObjectNode::class.java, result) ?: return@mapNotNull null
                    val dataUri = result.getString("dataUri") ?: return@mapNotNull null
                    val timestamp = result.getString("timestamp") ?: return@mapNotNull null
                    val parentId = result.getString("parentId")
                    val state = SyncMedia.State.from(result.getString("state"))
                    // A type value that SyncMedia.Type.from does not recognize falls back to
                    // IMAGE.
                    val resultType = SyncMedia.Type.from(result.getString("type")) ?: SyncMedia.Type.IMAGE

                    SyncMedia(resultType, backendIdLoaded, localId, parentId, json, dataUri, timestamp, state)
                }

        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return listOf()
        }
    }

    /**
     * Media of one type in any state other than SYNCED. addMedia starts documents as NEW, so they
     * stay here until updateMedia stores SYNCED.
     */
    override fun getUnsyncedMediaIds(type: SyncMedia.Type): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        val where =
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type")
                        .equalTo(Expression.string(type.rawValue))
                        .and(
                            Expression.property("state")
                                .notEqualTo(Expression.string(SyncMedia.State.SYNCED.rawValue))
                        )
                )

        try {
            return where.execute()
                .mapNotNull { result ->
                    result.getString("localId")
                }

        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return listOf()
    }

    /**
     * Returns the localIds of media documents (not blobs) whose parentId equals any of the given
     * ids. Callers pass a localId, a backendId or both, since a parent can be referred to either
     * way.
     */
    private fun getRelatedMediaDocuments(vararg possibleParentIds: String): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        // Returning early avoids building an IN expression with no values.
        if (possibleParentIds.isEmpty()) return listOf()

        val where =
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type")
                        .`in`(*SyncMedia.Type.allRawValues().asStringExpressionsArray())
                        .and(
                            Expression.property("parentId")
                                .`in`(*possibleParentIds.toList().asStringExpressionsArray())
                        )
                )


        return try {
            val iterator = where.execute()
                .iterator()
            iterator.asSequence()
                .mapNotNull { it.getString("localId") }
                .toList()
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            listOf()
        }
    }

    /**
     * Sync objects that still need uploading: every state except SYNCED and DELETED, so NEW and
     * UPDATED objects are returned.
     */
    override fun getUnsyncedObjectIds(): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        val where =
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type")
                        .equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(Expression.string(SyncObject.State.SYNCED.rawValue))
                        )
                        .and(
                            Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
                        )
                )

        try {
            return where.execute()
                .mapNotNull { result ->
                    result.getString("localId")
                }

        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return listOf()
    }

    /**
     * One entry per unsynced media row, so a parent with several unsynced media appears several
     * times. Rows without a parentId are dropped.
     */
    override fun getParentIdsOfUnsyncedMedia(): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        val where =
            select("parentId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").`in`(*SyncMedia.Type.allRawValues().asStringExpressionsArray())
                        .and(Expression.property("state").notEqualTo(Expression.string(SyncMedia.State.SYNCED.rawValue)))
                )

        try {
            return where.execute()
                .mapNotNull { result ->
                    result.getString("parentId")
                }

        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return listOf()
    }

    /**
     * Stores a media payload as a document whose id is localId and whose type is the media type's
     * raw value, with recreate=true purging any earlier document with that id.
     */
    override fun addMedia(
        type: SyncMedia.Type,
        backendId: String?,
        localId: String,
        parentId: String?,
        json: ObjectNode,
        data: InputStream,
        timestamp: String
    ): Boolean {
        val document = createDocument(localId, type.rawValue, true) ?: return false

        document.setString("localId", localId)
        // Until the server assigns an id, backendId falls back to localId; updateMedia replaces it
        // when given a new one.
        document.setString("backendId", backendId ?: localId)

        document.setString("parentId", parentId)
        set("json", json, document)

        // The file name is the URL-encoded localId, for example "img/1" becomes "img%2F1". On an
        // I/O failure nothing is saved.
        val dataUri = writeDataToFile(localId, data) ?: return false
        document.setString("dataUri", dataUri)

        document.setString("timestamp", timestamp)

        // Every new media starts as NEW, which puts it in getUnsyncedMediaIds and
        // getParentIdsOfUnsyncedMedia.
        document.setString("state", SyncMedia.State.NEW.rawValue)
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    override fun getMedia(localId: String): SyncMedia? {
        // Looks up by document id alone, without checking the type. Required fields decide whether
        // a SyncMedia is built.
        val document = getDocument(localId) ?: return null

        val resultLocalId = document.getString("localId") ?: return null
        val backendId = document.getString("backendId") ?: return null
        val json = get("json", ObjectNode::class.java, document) ?: return null
        val dataUri = document.getString("dataUri") ?: return null
        val timestamp = document.getString("timestamp") ?: return null
        val parentId = document.getString("parentId")
        val state = SyncMedia.State.from(document.getString("state"))
        // An unrecognized type falls back to IMAGE, as in getMediaByBackendId.
        val type = SyncMedia.Type.from(document.getString("type")) ?: SyncMedia.Type.IMAGE

        return SyncMedia(
            type,
            backendId,
            resultLocalId,
            parentId,
            json,
            dataUri,
            timestamp,
            state
        )
    }

    override fun updateMedia(localId: String, newBackendId: String?, json: ObjectNode, state: SyncMedia.State, timestamp: String): Boolean {
        // Returns false when no document has this localId. The data file and dataUri are left
        // unchanged.
        val document = getMutableDocument(localId) ?: return false

        set("json", json, document)
        document.setString("timestamp", timestamp)
        document.setLong("updatedAt", System.currentTimeMillis())

        // A null newBackendId keeps the current backendId, which may still be the localId fallback
        // from addMedia.
        if (newBackendId != null) {
            document.setString("backendId", newBackendId)
        }

        document.setString("state", state.rawValue)

        return save(document)
    }

    /**
     * The query checks that the document is a media document and, when parentId is given, that its
     * parent matches, before anything is purged. Only the first match is used.
     */
    override fun deleteMedia(localId: String, parentId: String?): Boolean {
        val collection = database.defaultCollection ?: return false

        var where =
            Expression.property("localId").equalTo(Expression.string(localId))
                .and(Expression.property("type").`in`(*SyncMedia.Type.allRawValues().asStringExpressionsArray()))

        if (parentId != null) {
            where = where.and(Expression.property("parentId").equalTo(Expression.string(parentId)))
        }

        val mediaQuery =
            select("localId", "dataUri")
                .from(DataSource.collection(collection))
                .where(where)

        try {
            val iterator = mediaQuery.execute()
                .iterator()
            // With no match the method falls through and returns false.
            if (iterator.hasNext()) {
                val result = iterator.next()
                val resultLocalId = result.getString("localId") ?: return false
                val dataUri =
                    result.getString("dataUri")

                val document = getDocument(resultLocalId) ?: return false

                // The file is removed only after the document was purged. The result is then
                // file.delete()'s result, so a file that cannot be removed reports false even
                // though the document is gone.
                if (delete(document)) {
                    (if (dataUri != null) Uri.parse(dataUri) else null)?.path?.let {
                        val file = File(it)
                        if (file.exists()) {
                            return file.delete()
                        }
                    }
                    // No dataUri, no path in it, or no file on disk still counts as a successful
                    // delete.
                    return true
                }
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Purges the media documents of one parent, only the SYNCED ones when onlySyncedState is set.
     * Their data files are not removed here.
     */
    override fun deleteMediaByParentId(parentId: String, onlySyncedState: Boolean): Boolean {
        val collection = database.defaultCollection ?: return false

        val mediaQuery =
            if (onlySyncedState) {
                select("localId")
                    .from(DataSource.collection(collection))
                    .where(
                        Expression.property("type")
                            .`in`(*SyncMedia.Type.allRawValues().asStringExpressionsArray())
                            .and(Expression.property("parentId").equalTo(Expression.string(parentId)))
                            .and(Expression.property("state").equalTo(Expression.string(SyncMedia.State.SYNCED.rawValue)))
                    )
            } else {
                select("localId")
                    .from(DataSource.collection(collection))
                    .where(
                        Expression.property("type")
                            .`in`(*SyncMedia.Type.allRawValues().asStringExpressionsArray())
                            .and(Expression.property("parentId").equalTo(Expression.string(parentId)))
                    )
            }

        try {
            val iterator = mediaQuery.execute()
                .iterator()

            // Starts true, so a parent with no matching media reports success. Each failed purge
            // clears it while the loop continues.
            var result = true

            while (iterator.hasNext()) {
                val itemResult = iterator.next()
                val resultLocalId = itemResult.getString("localId") ?: continue

                if (!delete(resultLocalId)) {
                    result = false
                }
            }

            return result
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        // Reached only when the query threw.
        return false
    }

    /**
     * Removes media and blob documents, and their files, whose parent sync object no longer
     * exists. It collects every sync object id, queries for orphans, and purges them in one batch.
     */
    override fun deleteUnusedMediaAndBlobs() {
        val collection = database.defaultCollection ?: return

        val firstQuery =
            select(
                "localId",
                "backendId"
            )
                .from(DataSource.collection(collection))
                .where(Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE)))

        // Both localId and backendId of every sync_data document go into the set, deleted ones
        // included, because a child's parentId may hold either id.
        val localIds = mutableSetOf<String>()
        try {
            val iterator = firstQuery.execute()

            for (result in iterator) {
                val localId = result.getString("localId")
                if (localId != null) {
                    localIds.add(localId)
                }
                val backendId = result.getString("backendId")
                if (backendId != null) {
                    localIds.add(backendId)
                }
            }

        } catch (e: CouchbaseLiteException) {
            // If this query fails the set stays empty, the next query then returns every media and
            // blob, and only the per-parent document check in the batch protects live children.
            e.printStackTrace()
        }

        // Blob documents are cleaned up together with every media type.
        val relatedDataTypeValues = SyncMedia.Type.allRawValues().toMutableSet()
        relatedDataTypeValues.add(SYNC_DATA_BLOB_TYPE)

        // The parent exclusion is added only for a non-empty set, which avoids an IN with no
        // values.
        val where =
            Expression.property("type").`in`(*relatedDataTypeValues.asStringExpressionsArray())
                .let { expression ->
                    if (localIds.isNotEmpty()) {
                        expression.and(Expression.not(Expression.property("parentId").`in`(*localIds.asStringExpressionsArray())))
                    } else {
                        expression
                    }
                }

        val secondQuery =
            select(
                "localId",
                "parentId",
                "dataUri"
            )
                .from(DataSource.collection(collection))
                .where(where)

        // Candidates are grouped by parentId, with null as a valid key, so each parent is checked
        // only once in the batch.
        val deleteCandidates = mutableMapOf<String?, MutableList<Pair<String, String?>>>()
        try {
            val iterator = secondQuery.execute()

            for (result in iterator) {
                val localId = result.getString("localId") ?: continue
                val parentId = result.getString("parentId")
                val dataUri = result.getString("dataUri")

                val deleteCandidatesForParentId = deleteCandidates.getOrPut(parentId) { mutableListOf() }
                deleteCandidatesForParentId += Pair.create(localId, dataUri)
            }

        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        inBatch {
            deleteCandidates.forEach { (parentId, deleteCandidatesForParentId) ->
                // Skip media/blobs for existing syncObjects
                if (parentId != null && getDocument(parentId) != null) {
                    return@forEach
                }

                for (candidate in deleteCandidatesForParentId) {
                    val mediaId = candidate.first
                    val dataUri = candidate.second
                    // Each candidate is fetched again and skipped if it has already gone. The file
                    // is touched only after a successful purge.
                    val document = getDocument(mediaId) ?: continue
                    if (!delete(document)) continue

                    (if (dataUri != null) Uri.parse(dataUri) else null)?.path?.let {
                        // The result of removing the file is ignored, so a file that cannot be
                        // removed stays on disk.
                        File(it).delete()
                    }
                }
            }
        }
    }

    // endregion

    // region SyncObjectDao

    override fun getSyncObject(id: String): SyncObject? {
        val collection = database.defaultCollection ?: return null

        val query =
            select(
                "localId",
                "backendId",
                "parentId",
                "state",
                "timestamp",
                "serverTimestamp",
                "json",
                "serverJson"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        ).and(Expression.property("backendId").equalTo(Expression.string(id)))
                )

        try {
            val iterator = query.execute()
                .iterator()
            if (iterator.hasNext()) {
                val result = iterator.next()

                // A first row missing a required field makes the result null; later rows are not
                // tried.
                val resultBackendId = result.getString("backendId") ?: return null
                val localId = result.getString("localId") ?: return null
                val json = get("json", ObjectNode::class.java, result) ?: return null
                val timestamp = result.getString("timestamp") ?: return null
                val parentId = result.getString("parentId")
                val serverTimestamp = result.getString("serverTimestamp")
                val serverJson = get("serverJson", ObjectNode::class.java, result)
                // serverJson, serverTimestamp and parentId may be null, for example on objects
                // that addObject created and that have not been synced yet.
                val state = SyncObject.State.fromValue(result.getString("state"))

                return SyncObject(
                    resultBackendId,
                    localId,
                    parentId,
                    json,
                    timestamp,
                    serverJson,
                    serverTimestamp,
                    state
                )
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Batch form of getSyncObject keyed by backendId. An empty input returns early, and backendIds
     * with no live object are missing from the map.
     */
    override fun getSyncObjects(backendIds: Collection<String>): Map<String, SyncObject> {
        val collection = database.defaultCollection ?: return mapOf()

        if (backendIds.isEmpty()) return mapOf()

        val query =
            select(
                "localId",
                "backendId",
                "parentId",
                "state",
                "timestamp",
                "serverTimestamp",
                "json",
                "serverJson"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        ).and(
                            Expression.property("backendId")
                                .`in`(*backendIds.toList().asStringExpressionsArray())
                        )
                )

        val resultSet = mutableMapOf<String, SyncObject>()
        try {
            val iterator = query.execute()
                .iterator()

            while (iterator.hasNext()) {
                val result = iterator.next()

                // Incomplete rows are skipped rather than ending the batch, and a later row with
                // the same backendId replaces an earlier one.
                val resultBackendId = result.getString("backendId") ?: continue
                val localId = result.getString("localId") ?: continue
                val json =
                    get("json", ObjectNode::class.java, result) ?: continue
                val timestamp = result.getString("timestamp") ?: continue
                val parentId = result.getString("parentId")
                val serverTimestamp = result.getString("serverTimestamp")
                val serverJson = get("serverJson", ObjectNode::class.java, result)
                val state = SyncObject.State.fromValue(result.getString("state"))

                resultSet[resultBackendId] = SyncObject(
                    resultBackendId,
                    localId,
                    parentId,
                    json,
                    timestamp,
                    serverJson,
                    serverTimestamp,
                    state
                )
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
        return resultSet
    }

    /**
     * Mirror of getSyncObject that matches only state DELETED, that is objects soft-deleted and
     * not yet removed by expiry or compactDb.
     */
    override fun getDeletedSyncObject(id: String): SyncObject? {
        val collection = database.defaultCollection ?: return null

        val query =
            select(
                "localId",
                "backendId",
                "parentId",
                "state",
                "timestamp",
                "serverTimestamp",
                "json",
                "serverJson"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(Expression.property("state").equalTo(Expression.string(SyncObject.State.DELETED.rawValue)))
                        .and(Expression.property("backendId").equalTo(Expression.string(id)))
                )

        try {
            val iterator = query.execute()
                .iterator()
            if (iterator.hasNext()) {
                val result = iterator.next()

                val resultBackendId = result.getString("backendId") ?: return null
                val localId = result.getString("localId") ?: return null
                val json = get("json", ObjectNode::class.java, result) ?: return null
                val timestamp = result.getString("timestamp") ?: return null
                val parentId = result.getString("parentId")
                val serverTimestamp = result.getString("serverTimestamp")
                val serverJson = get("serverJson", ObjectNode::class.java, result)
                val state = SyncObject.State.fromValue(result.getString("state"))

                return SyncObject(
                    resultBackendId,
                    localId,
                    parentId,
                    json,
                    timestamp,
                    serverJson,
                    serverTimestamp,
                    state
                )
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Writes the server's version of an object and marks it SYNCED, unless it was deleted locally
     * meanwhile. An existing document keeps fields not written here, such as parentId. A new
     * document is created under localId.
     */
    override fun setSyncObject(
        id: String,
        localId: String,
        localJson: ObjectNode,
        localSnippetJson: ObjectNode,
        localTimestamp: String,
        serverJson: ObjectNode,
        serverTimestamp: String
    ): Boolean {
        var document = getMutableDocument(localId)
        // Stays true unless saving a re-pointed media document fails; it is combined into the
        // return value.
        var maintainParentIdOfMediaObjects = true
        if (document != null) {
            // A changed backendId means the server replaced the id that related documents still
            // refer to.
            val previousBackendId = document.getString("backendId")
            if (previousBackendId != null && id != previousBackendId) {
                // Point related media documents to the new backend id
                val mediaRelatedDocuments = getRelatedMediaDocuments(previousBackendId)
                for (relatedDocumentId in mediaRelatedDocuments) {
                    val relatedDocument = getMutableDocument(relatedDocumentId) ?: continue
                    relatedDocument.setString("parentId", id)
                    if (!save(relatedDocument)) {
                        maintainParentIdOfMediaObjects = false
                    }
                }
            }
        } else {
            // Reached only when no document has this localId, so with recreate=false
            // createDocument returns a fresh document here.
            document =
                createDocument(localId, SYNC_DATA_TYPE, false) ?: return false
        }

        // localId is written again on existing documents, keeping the field equal to the document
        // id.
        document.setString("localId", localId)
        document.setString("timestamp", localTimestamp)
        document.setString("serverTimestamp", serverTimestamp)
        document.setString("backendId", id)
        // A document deleted locally while its upload ran (an unfollow tapped while the follow is
        // sent) stays DELETED, so the next sync deletes it on the server instead of keeping it.
        if (document.getString("state") != SyncObject.State.DELETED.rawValue) document.setString("state", SyncObject.State.SYNCED.rawValue)
        // updatedAt is the order trimToObjectCount uses, so a synced object counts as recently
        // used.
        document.setLong("updatedAt", System.currentTimeMillis())

        set("json", localJson, document)
        set("snippetJson", localSnippetJson, document)
        set("serverJson", serverJson, document)

        // A failed media re-point makes the call report false even though the object itself was
        // saved.
        return save(document) && maintainParentIdOfMediaObjects
    }

    override fun addObject(backendId: String, localId: String, parentId: String?, json: ObjectNode, snippetJson: ObjectNode?, timestamp: String): Boolean {
        // recreate=false refuses to overwrite. Any document with this id blocks the add, including
        // a soft-deleted one still waiting to expire.
        val document = createDocument(localId, SYNC_DATA_TYPE, false)
        if (document == null) {
            StringBuilder().append("DOCUMENT WITH ID ").append(localId).append(" ALREADY CREATED...")
            return false
        }

        document.setString("localId", localId)
        document.setString("backendId", backendId)
        // parentId is written only when given, so the field is absent rather than null for
        // top-level objects.
        if (parentId != null) {
            document.setString("parentId", parentId)
        }
        // NEW marks the object for upload; updateObject keeps NEW so the first upload still looks
        // like a creation.
        document.setString("state", SyncObject.State.NEW.rawValue)

        set("json", json, document)
        if (snippetJson != null) {
            set("snippetJson", snippetJson, document)
        }

        document.setString("timestamp", timestamp)
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    override fun updateSyncObjectState(localId: String, newState: SyncObject.State): Boolean {
        // Writes the state alone. The document's type is not checked, and updatedAt and timestamp
        // stay as they are.
        val document = getMutableDocument(localId) ?: return false

        document.setString("state", newState.rawValue)

        return save(document)
    }

    /**
     * Maps backendId to localId for live objects. Ids not found are missing from the map, and if
     * two documents share a backendId the later row wins.
     */
    override fun getBackendLocalIdMapping(backendIds: Collection<String>): Map<String, String> {
        val collection = database.defaultCollection ?: return mapOf()

        if (backendIds.isEmpty()) return mapOf()

        val query =
            select(
                "backendId",
                "localId"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        ).and(
                            Expression.property("backendId")
                                .`in`(*backendIds.toList().asStringExpressionsArray())
                        )
                )

        val results = mutableMapOf<String, String>()
        try {
            val iterator = query.execute()
                .iterator()
            while (iterator.hasNext()) {
                val result = iterator.next()

                val localId = result.getString("localId") ?: continue
                val backendId = result.getString("backendId") ?: continue

                results[backendId] = localId
            }

        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return results
    }

    /**
     * Every requested localId is a key in the result, with null when no live object matches. For
     * example, ["a","b"] with only "a" stored under backend id "X" gives {a=X, b=null}.
     */
    override fun getMappedBackendIds(localIds: List<String>): Map<String, String?> {
        val collection = database.defaultCollection ?: return mapOf()

        if (localIds.isEmpty()) return mapOf()

        val query =
            select(
                "localId",
                "backendId"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(Expression.property("localId").`in`(*localIds.asStringExpressionsArray()))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        )
                )

        val results = mutableMapOf<String, String?>()
        localIds.forEach {
            results[it] = null
        }
        try {
            for (result in query.execute()) {
                val localId = result.getString("localId") ?: continue
                results[localId] = result.getString("backendId")
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return results
    }

    /**
     * Inverse of getMappedBackendIds: every requested backendId is a key, mapped to its localId or
     * to null.
     */
    override fun getMappedLocalIds(backendIds: List<String>): Map<String, String?> {
        val collection = database.defaultCollection ?: return mapOf()

        if (backendIds.isEmpty()) return mapOf()

        val query =
            select(
                "localId",
                "backendId"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(Expression.property("backendId").`in`(*backendIds.asStringExpressionsArray()))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        )
                )

        val results = mutableMapOf<String, String?>()
        backendIds.forEach {
            results[it] = null
        }
        try {
            for (result in query.execute()) {
                val backendId = result.getString("backendId") ?: continue
                results[backendId] = result.getString("localId")
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return results
    }

    /**
     * Pairs each live object's backendId with its local timestamp. Rows missing either field are
     * dropped.
     */
    override fun getLocalSyncIds(): List<ResultIdObject> {
        val collection = database.defaultCollection ?: return listOf()

        val query =
            select("backendId", "timestamp")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        )
                )

        try {
            return query.execute()
                .mapNotNull { result ->
                    val id = result.getString("backendId")
                    val timestamp = result.getString("timestamp")

                    if (id != null && timestamp != null) {
                        ResultIdObject(id, timestamp)
                    } else {
                        StringBuilder()
                            .append("Found invalid entry: backendId=")
                            .append(id)
                            .append(", timestamp=")
                            .append(timestamp)
                        null
                    }
                }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return listOf()
    }

    /**
     * LocalIds of all live sync objects, in the order the query returns them.
     */
    override fun getLocalIds(): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        val query =
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        )
                )

        try {
            return query.execute()
                .mapNotNull { result ->
                    result.getString("localId")
                }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return listOf()
    }

    /**
     * BackendIds of all live sync objects; until setSyncObject stores a server id, this is
     * whatever addObject was given.
     */
    override fun getBackendIds(): List<String> {
        val collection = database.defaultCollection ?: return listOf()

        val query =
            select("backendId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        )
                )

        try {
            return query.execute()
                .mapNotNull { result ->
                    result.getString("backendId")
                }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return listOf()
    }

    /**
     * Replaces json, and snippetJson when given, and marks the object for upload.
     */
    override fun updateObject(localId: String, json: ObjectNode, snippetJson: ObjectNode?, timestamp: String): Boolean {
        val document = getMutableDocument(localId) ?: return false

        set("json", json, document)
        if (snippetJson != null) {
            set("snippetJson", snippetJson, document)
        }

        document.setString("timestamp", timestamp)

        // NEW stays NEW. Every other state becomes UPDATED, including SYNCED and DELETED.
        val state = SyncObject.State.fromValue(document.getString("state"))
        document.setString(
            "state",
            if (state == SyncObject.State.NEW) {
                SyncObject.State.NEW.rawValue
            } else {
                SyncObject.State.UPDATED.rawValue
            }
        )

        // Refreshing updatedAt moves the object to the back of trimToObjectCount's removal order.
        document.setLong("updatedAt", System.currentTimeMillis())

        return save(document)
    }

    /**
     * The four getters differ only in the id field they filter on and the JSON field they return.
     * getObjects keeps the order of the ids passed in.
     */
    override fun getObjectsByBackendIds(backendIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        return getObjects(backendIds, "backendId", "json", allowDeletedObjects)
    }

    override fun getObjectsByLocalIds(localIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        return getObjects(localIds, "localId", "json", allowDeletedObjects)
    }

    override fun getSnippetObjectsByBackendIds(backendIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        return getObjects(backendIds, "backendId", "snippetJson", allowDeletedObjects)
    }

    override fun getSnippetObjectsByLocalIds(localIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        return getObjects(localIds, "localId", "snippetJson", allowDeletedObjects)
    }

    /**
     * Changes only the backendId field of the first live match. Media documents that refer to the
     * old id through parentId are left as they are.
     */
    override fun updateSyncObjectBackendId(backendId: String, newBackendId: String): Boolean {
        val collection = database.defaultCollection ?: return false

        StringBuilder().append("updating object with backendId ").append(backendId).append(" to new backendId ").append(newBackendId)

        val query =
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        ).and(
                            Expression.property("backendId")
                                .equalTo(Expression.string(backendId))
                        )
                )

        try {
            val iterator = query.execute()
                .iterator()

            // With no match the method falls through and returns false.
            if (iterator.hasNext()) {
                val localId = iterator.next().getString("localId")
                    ?: return false
                val document = getMutableDocument(localId) ?: return false
                document.setString("backendId", newBackendId)
                StringBuilder()
                    .append("updated object with backendId ")
                    .append(backendId)
                    .append(" to new backendId ")
                    .append(newBackendId)
                return save(document)
            } else {
                StringBuilder()
                    .append("object with backendId ")
                    .append(backendId)
                    .append(" not found")
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            StringBuilder()
                .append("error while updating object with backendId ")
                .append(backendId)
                .append(" to new backendId ")
                .append(newBackendId)
        }

        return false
    }

    override fun deleteObjectsAndRelatedMediaByLocalIds(localIds: List<String>): Boolean {
        return deleteObjectsAndRelatedMedia("localId", localIds)
    }

    override fun deleteObjectsAndRelatedMediaByBackendIds(backendIds: List<String>): Boolean {
        return deleteObjectsAndRelatedMedia("backendId", backendIds)
    }

    override fun restoreObjects(localIds: List<String>): Boolean {
        // An empty list reports false rather than a trivial success.
        if (localIds.isEmpty()) return false

        var result = true
        localIds.forEach {
            // The && stops after the first failure, so later ids are not restored. For
            // ["a","b","c"] where "b" fails, "c" is never tried and the result is false.
            result = result && restore(it)
        }
        return result
    }

    /**
     * Matches sync objects whose idProperty is one of ids, deleted ones included. For each it
     * purges related media, then soft-deletes a live object or purges one already marked DELETED,
     * so a second call removes it for good.
     */
    private fun deleteObjectsAndRelatedMedia(idProperty: String, ids: List<String>): Boolean {
        val collection = database.defaultCollection ?: return false

        // An empty id list reports false before an IN with no values is built.
        if (ids.isEmpty()) return false

        val query =
            select(
                "localId",
                "backendId",
                "state"
            )
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(Expression.property(idProperty).`in`(*ids.asStringExpressionsArray()))
                )

        return try {
            query.execute()
                .forEach { result ->
                    val localId = result.getString("localId")
                        ?: return@forEach
                    // A row without a backendId is skipped entirely: neither its media nor the
                    // object itself is touched.
                    val backendId = result.getString("backendId")
                        ?: return@forEach
                    val state = SyncObject.State.fromValue(result.getString("state"))

                    // Media may point to the object by either id, so both are passed.
                    val mediaRelatedDocumentIds = getRelatedMediaDocuments(localId, backendId)

                    mediaRelatedDocumentIds.forEach {
                        delete(it)
                    }

                    if (state != SyncObject.State.DELETED) {
                        softDelete(localId)
                    } else {
                        delete(localId)
                    }
                }
            // The results of individual deletes are not collected; only a failed query makes this
            // false.
            true
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            false
        }
    }

    // endregion

    // region Common store methods

    override fun inBatch(runnable: UnitOfWork<*>) {
        try {
            // Runs the unit of work as one Couchbase batch. Any exception from the batch or from
            // the work itself is caught and printed, so the caller cannot tell whether it took
            // effect.
            database.inBatch { runnable.run() }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Purges soft-deleted sync objects whose expiry has passed or that have none, then asks
     * Couchbase to compact the database files.
     */
    override fun compactDb() {
        val collection = database.defaultCollection ?: return

        try {
            val deletedQuery =
                select("localId")
                    .from(DataSource.collection(collection))
                    .where(
                        Expression.property("type")
                            .equalTo(Expression.string(SYNC_DATA_TYPE))
                            .and(Expression.property("state").equalTo(Expression.string(SyncObject.State.DELETED.rawValue)))
                    )
            try {
                deletedQuery
                    .execute()
                    .forEach { result ->
                        val localId = result.getString("localId")
                            ?: return@forEach
                        // For example, an object soft-deleted at 10:00 on day 1 expires at 10:00
                        // on day 3. A compactDb on day 2 keeps it, and one on day 4 purges it.
                        val expiration: Date? = collection.getDocumentExpiration(localId)
                        if (expiration == null || expiration.time < System.currentTimeMillis()) {
                            delete(localId)
                        }
                    }
            } catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }
            // The inner try lets compaction run even when the purge query failed.
            database.performMaintenance(MaintenanceType.COMPACT)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs a caller-described query over live sync objects and returns the selected properties of
     * each match. localId is always selected and always returned.
     */
    override fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult> {
        val collection = database.defaultCollection ?: return listOf()

        // A set, so a property named in several typed lists is selected once. The result loop
        // below still applies every matching typed getter to it.
        val selectionProperties = mutableSetOf("localId")
        if (query?.selectedStringProperties != null) {
            selectionProperties.addAll(query.selectedStringProperties)
        }
        if (query?.selectedDoubleProperties != null) {
            selectionProperties.addAll(query.selectedDoubleProperties)
        }
        if (query?.selectedIntegerProperties != null) {
            selectionProperties.addAll(query.selectedIntegerProperties)
        }
        if (query?.selectedLongProperties != null) {
            selectionProperties.addAll(query.selectedLongProperties)
        }

        val where = createWhereExpression(query)
        val buildQuery: BuilderQuery =
            if (query != null) {
                val ordering =
                    if (query.orderingProperty != null) {
                        val orderBy = if (query.isOrderingLowercase) {
                            // Lower-casing the ordering expression sorts letters
                            // case-insensitively.
                            Ordering.expression(Function.lower(Expression.property(query.orderingProperty)))
                        } else {
                            Ordering.property(query.orderingProperty)
                        }
                        if (query.isOrderingDescending) orderBy.descending() else orderBy.ascending()
                    } else {
                        // Without an ordering property, results come newest first by
                        // json.meta.timestamp.lastModifiedAt.
                        Ordering.property("json.meta.timestamp.lastModifiedAt").descending()
                    }
                val queryNoPagination =
                    select(selectionProperties)
                        .from(DataSource.collection(collection))
                        .where(where)
                        .orderBy(ordering)
                // -1 means not set. count=20 with startIndex=-1 gives LIMIT 20 OFFSET 0, and
                // count=-1 with startIndex=40 gives LIMIT Int.MAX_VALUE OFFSET 40.
                if (query.count != -1 || query.startIndex != -1) {
                    queryNoPagination.limit(
                        Expression.intValue(
                            if (query.count != -1) query.count else Int.MAX_VALUE
                        ),
                        Expression.intValue(
                            if (query.startIndex != -1) query.startIndex else 0
                        )
                    )
                } else {
                    queryNoPagination
                }
            } else {
                // With no query only the base filter and the default newest-first order apply,
                // without pagination.
                select(selectionProperties)
                    .from(DataSource.collection(collection))
                    .where(where)
                    .orderBy(Ordering.property("json.meta.timestamp.lastModifiedAt").descending())
            }

        val items = mutableListOf<SyncEngineObjectStoreQueryResult>()
        try {
            val results = buildQuery.execute()

            results.forEach { result ->
                val builder = SyncEngineObjectStoreQueryResult.builder()

                result.getString("localId")?.let { localId ->
                    builder.stringProperty("localId", localId)
                }

                if (query != null) {
                    selectionProperties.forEach {
                        // LocalId is already set
                        if (it == "localId") return@forEach
                        // If the property holds a dictionary rather than a string, its JSON text
                        // is returned under the same name.
                        if (query.selectedStringProperties != null && query.selectedStringProperties.contains(it)) {
                            val selectedProperty = result.getString(it)
                            if (selectedProperty != null) {
                                builder.stringProperty(it, selectedProperty)
                            } else {
                                result.getDictionary(it)?.let { dictionaryProperty ->
                                    builder.stringProperty(it, dictionaryProperty.toJSON())
                                }
                            }
                        }
                        if (query.selectedDoubleProperties != null && query.selectedDoubleProperties.contains(it)) {
                            // Result.getDouble, getInt and getLong return 0 for a missing or
                            // non-numeric value, so a missing numeric property comes back as 0
                            // rather than being left out.
                            builder.doubleProperty(it, result.getDouble(it))
                        }
                        if (query.selectedIntegerProperties != null && query.selectedIntegerProperties.contains(it)) {
                            builder.integerProperty(it, result.getInt(it))
                        }
                        if (query.selectedLongProperties != null && query.selectedLongProperties.contains(it)) {
                            builder.longProperty(it, result.getLong(it))
                        }
                    }

                    // Items are appended only inside the non-null branch.
                    items += builder.build()
                }
            }
        } catch (e: CouchbaseLiteException) {
            // A failed query returns whatever items were collected before the failure.
            e.printStackTrace()
        }

        return items
    }

    override fun queryLocalIds(query: SyncEngineObjectStoreQuery?): IdListResponse {
        // Keeps the caller's filters, ordering and pagination, but clears every typed selection
        // and selects only localId.
        val finalQuery = (
            query ?: SyncEngineObjectStoreQuery.builder()
                .build()
        )
            .newBuilder()
            .selectedDoubleProperties(null)
            .selectedIntegerProperties(null)
            .selectedLongProperties(null)
            .selectedStringProperties(CollectionUtils.wrapInSet("localId"))
            .build()

        val results = query(finalQuery)
        val ids = results.mapNotNull { it.getString("localId") }

        // Number of ids on this page.
        val size = ids.size
        val start = if (finalQuery.startIndex != -1) finalQuery.startIndex else 0

        // When paging, a second query counts all matches with the same filter for the fourth
        // field. For example, 95 matches with count 20 and start 40 give 20 ids, start 40, size 20
        // and 95.
        val limit = if (finalQuery.count != -1 || start != 0) {
            val collection = database.defaultCollection
            if (collection != null) {
                val query =
                    QueryBuilder.select(SelectResult.expression(Function.count(Expression.string("*"))))
                        .from(DataSource.collection(collection))
                        .where(createWhereExpression(finalQuery))
                        .orderBy(Ordering.property("updatedAt"))
                try {
                    query.execute()
                        .iterator()
                        .next()
                        .getInt(0)
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                    // If the count query fails, the page size is used as the total.
                    size
                }
            } else {
                // Without paging, the page already holds every match, so size is the total.
                size
            }
        } else {
            size
        }
        return IdListResponse.Simple(
            ids,
            start,
            size,
            limit
        )
    }

    // endregion

    // region Advanced store methods

    override fun hasBackendId(backendId: String): Boolean {
        // True when a live sync object has this backendId; soft-deleted objects are not counted.
        val collection = database.defaultCollection ?: return false

        val query =
            select("backendId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("backendId")
                                .equalTo(Expression.string(backendId))
                        )
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        )
                )

        try {
            val iterator = query.execute().iterator()
            return iterator.hasNext()
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            return false
        }
    }

    override fun getTimestamp(key: String): String? {
        // Timestamps share the settings document and its key space with string settings, so
        // clearSettings removes them too.
        return getString(key)
    }

    /**
     * Same behavior as putString: a null timestamp removes the key, and the settings document is
     * created when missing.
     */
    override fun putTimestamp(key: String, timestamp: String?): Boolean {
        var document = getMutableDocument(SETTINGS_ID)
        if (document == null) {
            document =
                createDocument(SETTINGS_ID, SETTINGS_ID, false)
                    ?: return false
        }

        if (timestamp != null) {
            document.setString(key, timestamp)
        } else {
            document.remove(key)
        }
        return save(document)
    }

    // Removes the oldest (by updatedAt) sync objects until at most objectCount remain
    fun trimToObjectCount(objectCount: Int, softDelete: Boolean) {
        val collection = database.defaultCollection ?: return

        // A negative count does nothing, and zero removes every live sync object.
        if (objectCount < 0) return

        // Ascending updatedAt puts the least recently written objects first, so they are removed
        // first.
        val query =
            select("localId")
                .from(DataSource.collection(collection))
                .where(
                    Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))
                        .and(
                            Expression.property("state").notEqualTo(
                                Expression.string(SyncObject.State.DELETED.rawValue)
                            )
                        )
                )
                .orderBy(Ordering.property("updatedAt").ascending())

        val localIds = mutableListOf<String>()
        try {
            for (result in query.execute()) {
                val localId = result.getString("localId") ?: continue
                localIds.add(localId)
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            // If the ids cannot be listed, nothing is removed.
            return
        }

        // With 120 live objects and objectCount 100, toRemove is 20, and indices 0 to 19, the
        // oldest, are removed.
        val count = localIds.size.toLong()
        val maxCount = objectCount.toLong()
        if (count <= maxCount) return

        val toRemove = count - maxCount
        var index = 0L
        while (index < toRemove) {
            if (softDelete) {
                // Soft-deleted objects are left out of the query above, so they no longer count
                // toward the limit on later calls.
                this.softDelete(localIds[index.toInt()])
            } else {
                delete(localIds[index.toInt()])
            }
            index += 1L
        }
    }

    // endregion

    // region Private methods

    private fun createDatabase(name: String) {
        val config = DatabaseConfiguration()
        // The default configuration places the database in the directory set up by
        // CouchbaseLite.init.
        database = Database(name, config)
        // mkdirs creates local_media if needed; an existing directory is left as it is.
        mediaDir = File(context.filesDir, "local_media").also { it.mkdirs() }

        // All log domains are enabled, but level NONE keeps the console log silent.
        Database.log.console.domains = LogDomain.ALL_DOMAINS
        Database.log.console.level = LogLevel.NONE
    }

    /**
     * With recreate=true, any existing document with this id, of any type, is purged; otherwise an
     * existing id makes the result null. The returned document is new and unsaved, with only its
     * "type" field set.
     */
    private fun createDocument(id: String, type: String, recreate: Boolean): MutableDocument? {
        val existingDocument = getDocument(id)
        if (existingDocument != null) {
            if (recreate) {
                try {
                    database.defaultCollection?.purge(existingDocument)
                } catch (e: CouchbaseLiteException) {
                    // A failed purge is only printed, and a fresh document is still returned.
                    e.printStackTrace()
                }
            } else {
                return null
            }
        }
        // Every document this class creates gets a "type" field. The single-document stores use
        // their own id as the type.
        return MutableDocument(id).apply {
            setString("type", type)
        }
    }

    private fun save(document: MutableDocument): Boolean {
        // Only CouchbaseLiteException is caught; any other exception propagates to the caller.
        try {
            database.defaultCollection?.save(document)
            return true
        } catch (e: CouchbaseLiteException) {
            StringBuilder().append("Error while saving document with id ").append(document.id)
            e.printStackTrace()
        }

        return false
    }

    /**
     * Returns a read-only snapshot, or null when the collection or document is missing.
     */
    private fun getDocument(id: String): Document? {
        return database.defaultCollection?.getDocument(id)
    }

    private fun getMutableDocument(id: String): MutableDocument? {
        // toMutable gives an editable copy; changes take effect only when it is passed to save.
        return getDocument(id)?.toMutable()
    }

    /**
     * Reads a dictionary column from a query row and converts it with Jackson. A missing or
     * non-dictionary value gives null.
     */
    private fun <T> get(key: String, objectClass: Class<T>, result: Result): T? {
        val dictionary = result.getDictionary(key)
        return dictionary?.let {
            objectMapper.convertValue(it.toMap(), objectClass)
        }
    }

    /**
     * Same conversion as the Result overload, reading from a stored document.
     */
    private fun <T> get(key: String, objectClass: Class<T>, document: Document): T? {
        val dictionary = document.getDictionary(key)
        return dictionary?.let {
            objectMapper.convertValue(it.toMap(), objectClass)
        }
    }

    private fun <T> set(
        key: String,
        objectValue: T,
        document: MutableDocument
    ) {
        // Jackson turns the value, usually an ObjectNode, into nested maps and lists that
        // Couchbase can store as a dictionary.
        val map = objectMapper.convertValue(objectValue, object : TypeReference<Map<String, Any?>>() {})
        // A mutable copy is needed because removeInvalidNumberEntries casts the map to MutableMap
        // and removes keys from it.
        val objectAsMap = map.toMutableMap()

        // Remove NaN and infinite numbers, also in nested maps
        removeInvalidNumberEntries(objectAsMap)
        document.setValue(key, objectAsMap)
    }

    /**
     * Stores the value as JSON text in a string field instead of a dictionary. A serialization
     * error returns false without saving.
     */
    private fun <T> saveAsString(key: String, objectValue: T, document: MutableDocument): Boolean {
        return try {
            val json = objectMapper.writeValueAsString(objectValue)
            document.setString(key, json)
            save(document)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * JsonProcessingException extends IOException, so parse errors land here and give null, just
     * like a missing field.
     */
    private fun <T> loadFromString(key: String, objectClass: Class<T>, document: Document): T? {
        val json = document.getString(key)
        if (json != null) {
            try {
                return objectMapper.readValue(json, objectClass)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Purges the document so it is removed from the local store at once and leaves no tombstone.
     * Returns false when the document does not exist.
     */
    private fun delete(documentId: String): Boolean {
        try {
            val document = database.defaultCollection?.getDocument(documentId)
            return if (document != null) {
                delete(document)
            } else false
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Unlike the soft path, this always purges, whatever the document's type or state.
     */
    private fun delete(document: Document): Boolean {
        return try {
            database.defaultCollection?.purge(document)
            true
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Soft-deletes the document with this id, or returns false when there is none.
     */
    private fun softDelete(localId: String): Boolean {
        try {
            val document = database.defaultCollection?.getDocument(localId)
            return if (document != null) {
                softDelete(document)
            } else false
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return false
    }

    private fun softDelete(document: Document): Boolean {
        // Documents other than sync objects, and every document while soft deletion is off, are
        // purged at once.
        if (softDeletionDisabled || SYNC_DATA_TYPE != document.getString("type")) {
            return delete(document)
        }

        // The expiry is two days ahead, for example a call at 10:00 on a Monday gives 10:00 on
        // Wednesday, after which Couchbase or compactDb removes the document.
        try {
            database.defaultCollection?.setDocumentExpiration(
                document.id,
                Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2))
            )
            val mutableDocument = document.toMutable()
            // DELETED hides the object from the live queries and lets getDeletedSyncObject and
            // deleteObjectsAndRelatedMedia find it.
            mutableDocument.setString("state", SyncObject.State.DELETED.rawValue)
            save(mutableDocument)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        // True is returned once past the type check; the result of save is not looked at.
        return true
    }

    /**
     * Undoes softDelete for sync objects in state DELETED. Any other document makes it return
     * false.
     */
    private fun restore(document: Document): Boolean {
        if (SYNC_DATA_TYPE != document.getString("type") || SyncObject.State.DELETED.rawValue != document.getString(
                "state"
            )
        ) {
            return false
        }
        try {
            // Clearing the expiry stops Couchbase from purging the document automatically.
            database.defaultCollection?.setDocumentExpiration(document.id, null)
            val mutableDocument = document.toMutable()
            // UPDATED puts the object back in getUnsyncedObjectIds so it is sent again.
            mutableDocument.setString("state", SyncObject.State.UPDATED.rawValue)
            save(mutableDocument)
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * Returns false when no document has this localId.
     */
    private fun restore(localId: String): Boolean {
        val document = database.defaultCollection?.getDocument(localId)
            ?: return false

        return restore(document)
    }

    private fun writeDataToFile(localId: String, data: InputStream): String? {
        try {
            // URL-encoding turns any id into a single file name inside mediaDir, for example "a/b"
            // becomes "a%2Fb".
            val imageFile = File(mediaDir, URLEncoder.encode(localId, StandardCharsets.UTF_8.name()))
            // append=false truncates any existing file with this name.
            // The input stream is closed here, so callers must not read it afterwards.
            data.use {
                FileOutputStream(imageFile, false).use { fos ->
                    StreamUtils.copyStream(data, fos)
                    fos.flush()
                }
            }
            // The stored dataUri is a file: URI; deleteMedia and deleteUnusedMediaAndBlobs recover
            // the path with Uri.parse(...).path.
            return Uri.fromFile(imageFile).toString()
        } catch (e: IOException) {
            // Any I/O error, including one while copying, makes the result null, and the caller
            // then saves nothing.
            e.printStackTrace()
        }

        return null
    }

    /**
     * Loads objects with their json or snippetJson, filtered by ids when given. Results follow the
     * order of ids, so callers get back the order they asked for.
     */
    private fun getObjects(ids: List<String>?, idProperty: String, jsonProperty: String, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        val collection = database.defaultCollection ?: return listOf()

        StringBuilder()
            .append("Getting objects with jsonProperty: ")
            .append(jsonProperty)
        if (ids != null) {
            StringBuilder()
                .append("Filtered to ids ")
                .append(ids.toTypedArray().contentToString())
        }

        var where = Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))

        if (!allowDeletedObjects) {
            where = where.and(
                Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
            )
        }

        // A null or empty id list adds no id filter, so every sync object allowed by the state
        // rule is returned.
        if (ids != null && ids.isNotEmpty()) {
            where = where.and(Expression.property(idProperty).`in`(*ids.asStringExpressionsArray()))
        }

        val query =
            select(
                "localId",
                "backendId",
                "timestamp",
                jsonProperty
            )
                .from(DataSource.collection(collection))
                .where(where)

        val objects = mutableListOf<SyncDatabaseObject>()
        // Records, for each object built, where its id appears in ids; the sort below uses this.
        val indices: MutableMap<SyncDatabaseObject, Int?> = LinkedHashMap()
        try {
            query.execute()
                .forEach { result ->
                    val localId = result.getString("localId")
                    val backendId = result.getString("backendId")
                    val timestamp = result.getString("timestamp")
                    val json =
                        get(
                            jsonProperty,
                            ObjectNode::class.java,
                            result
                        )
                    // A row missing localId, timestamp or the JSON field is skipped.
                    if (localId != null && timestamp != null && json != null) {
                        SyncDatabaseObject(localId, timestamp, json).let { item ->
                            objects += item
                            if (ids != null) {
                                // The position is looked up by the same id field the filter used.
                                val index = if (idProperty == "backendId") {
                                    ids.indexOf(backendId)
                                } else {
                                    ids.indexOf(localId)
                                }

                                indices[item] = index
                            }
                        }
                    }
                }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }

        // For ids ["c","a","b"], results are reordered to c, a, b whatever order the query
        // returned. With an empty ids list every index is -1, and the stable sort leaves the order
        // unchanged.
        if (indices.isNotEmpty()) {
            val indexOfById = indices::get
            objects.sortWith { a, b -> indexOfById(a)!!.compareTo(indexOfById(b)!!) }
        }

        return objects
    }

    /**
     * Walks nested maps and removes Double and Float entries that are NaN or infinite, since JSON
     * has no representation for them. Values inside lists are not examined.
     */
    private fun removeInvalidNumberEntries(objectAsMap: Map<*, *>) {
        val removeKeys = mutableSetOf<Any?>()
        objectAsMap.forEach {
            val key = it.key ?: return@forEach
            val value = it.value ?: return@forEach
            if (value is Double) {
                if (value.isNaN() || value.isInfinite()) {
                    removeKeys.add(key)
                }
            }
            if (value is Float) {
                if (value.isNaN() || value.isInfinite()) {
                    removeKeys.add(key)
                }
            }
            if (value is MutableMap<*, *>) {
                removeInvalidNumberEntries(value)
            }
        }

        // Keys are removed after the walk so that the map being iterated is not changed during
        // iteration.
        removeKeys.forEach {
            @Suppress("UNCHECKED_CAST")
            val mutableMap = objectAsMap as MutableMap<Any?, Any?>
            mutableMap.remove(it)
        }
    }

    /**
     * Every selected property is aliased by its own name, so rows can be read with
     * getString("backendId") and so on; a path like "json.meta.x" becomes an alias with that same
     * text.
     */
    private fun select(vararg properties: String): Select {
        return select(properties.toList())
    }

    private fun select(properties: Collection<String>): Select {
        val selectionResults = mutableListOf<SelectResult>()

        properties.forEach {
            SelectResult.expression(Expression.property(it)).also { selectResult ->
                selectionResults += selectResult.`as`(it)
            }
        }

        return QueryBuilder.select(*selectionResults.toTypedArray())
    }

    /**
     * Builds the filter shared by query and queryLocalIds: sync_data type, live objects unless
     * allowDeletedObjects is true, then every condition in the query joined with AND. Within the
     * bounding-box group and within the regex group, entries are joined with OR.
     */
    private fun createWhereExpression(rawQuery: SyncEngineObjectStoreQuery?): Expression {
        var whereExpression = Expression.property("type").equalTo(Expression.string(SYNC_DATA_TYPE))

        if (rawQuery?.allowDeletedObjects != true) {
            whereExpression = whereExpression.and(
                Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
            )
        }

        if (rawQuery == null) return whereExpression

        var docsAreWithinOrIntersectBoundingBoxesExpression: Expression? = null

        // A contained-in box holds a point stored as [longitude, latitude]. Key "geo" with
        // south-west (10, 50) and north-east (11, 51) matches a stored [10.5, 50.5].
        if (rawQuery.containedInBoundingBoxProperties != null || rawQuery.intersectBoundingBoxProperties != null) {
            if (rawQuery.containedInBoundingBoxProperties != null) {
                rawQuery.containedInBoundingBoxProperties.forEach {
                    val southWest = it.value.southWest
                    val northEast = it.value.northEast
                    val key = it.key
                    val whereBboxInExpression =
                        Expression.property(key + "[" + 0 + "]")
                            .lessThanOrEqualTo(Expression.doubleValue(northEast.longitude))
                            .and(Expression.property(key + "[" + 0 + "]").greaterThanOrEqualTo(Expression.doubleValue(southWest.longitude)))
                            .and(Expression.property(key + "[" + 1 + "]").lessThanOrEqualTo(Expression.doubleValue(northEast.latitude)))
                            .and(
                                Expression.property(key + "[" + 1 + "]").greaterThanOrEqualTo(Expression.doubleValue(southWest.latitude))
                            )
                    docsAreWithinOrIntersectBoundingBoxesExpression =
                        if (docsAreWithinOrIntersectBoundingBoxesExpression != null) {
                            docsAreWithinOrIntersectBoundingBoxesExpression!!.or(whereBboxInExpression)
                        } else {
                            whereBboxInExpression
                        }
                }
            }

            if (rawQuery.intersectBoundingBoxProperties != null) {
                rawQuery.intersectBoundingBoxProperties.forEach {
                    val southWest = it.value.southWest
                    val northEast = it.value.northEast
                    val key = it.key
                    // Axis-aligned overlap test of the stored box [[minLng, minLat], [maxLng, maxLat]] with the query box
                    val whereBBoxIntersectsExpression =
                        Expression.property("$key[0][0]")
                            .lessThanOrEqualTo(Expression.doubleValue(northEast.longitude))
                            .and(
                                Expression.property("$key[1][0]").greaterThanOrEqualTo(Expression.doubleValue(southWest.longitude))
                            )
                            .and(Expression.property("$key[0][1]").lessThanOrEqualTo(Expression.doubleValue(northEast.latitude)))
                            .and(
                                Expression.property("$key[1][1]").greaterThanOrEqualTo(Expression.doubleValue(southWest.latitude))
                            )

                    // The stored box [[10,50],[12,52]] against south-west (11,51) and north-east
                    // (13,53): 10≤13, 12≥11, 50≤53, 52≥51, so the boxes intersect.
                    docsAreWithinOrIntersectBoundingBoxesExpression =
                        if (docsAreWithinOrIntersectBoundingBoxesExpression != null) {
                            docsAreWithinOrIntersectBoundingBoxesExpression!!.or(whereBBoxIntersectsExpression)
                        } else {
                            whereBBoxIntersectsExpression
                        }
                }
            }

            // The OR of all boxes is added once, so a document matches if it is inside or touches
            // any one of them.
            if (docsAreWithinOrIntersectBoundingBoxesExpression != null) {
                whereExpression = whereExpression.and(docsAreWithinOrIntersectBoundingBoxesExpression!!)
            }
        }

        // The property value is lower-cased before matching, so uppercase letters in a pattern
        // never match. With an array field name given, any element of the array whose named field
        // matches is enough.
        if (rawQuery.regexProperties != null && rawQuery.regexProperties.isNotEmpty()) {
            var regexExpression: Expression? = null
            rawQuery.regexProperties.forEach { entry ->
                val key = entry.key
                val regexValue = entry.value
                val arrayVariable = regexValue.first
                val innerExpression =
                    if (arrayVariable == null) {
                        // lower(property('key')) regex string(valueRegex)
                        Function.lower(Expression.property(key))
                            .regex(Expression.string(regexValue.second))
                    } else {
                        ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(key))
                            .satisfies(
                                Function.lower(ArrayExpression.variable("OBJECT.$arrayVariable"))
                                    .regex(Expression.string(regexValue.second))
                            )
                    }
                // Regex conditions are joined with OR, so matching one of them is enough.
                regexExpression =
                    if (regexExpression != null) {
                        regexExpression!!.or(innerExpression)
                    } else {
                        innerExpression
                    }
            }
            if (regexExpression != null) {
                whereExpression = whereExpression.and(regexExpression!!)
            }
        }

        // Equality conditions each add an AND, so every listed property must match its value.
        if (rawQuery.equalStringProperties != null && rawQuery.equalStringProperties.isNotEmpty()) {
            rawQuery.equalStringProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).equalTo(Expression.string(value)))
            }
        }

        if (rawQuery.equalDoubleProperties != null && rawQuery.equalDoubleProperties.isNotEmpty()) {
            rawQuery.equalDoubleProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).equalTo(Expression.doubleValue(value.toDouble())))
            }
        }

        if (rawQuery.equalIntegerProperties != null && rawQuery.equalIntegerProperties.isNotEmpty()) {
            rawQuery.equalIntegerProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).equalTo(Expression.intValue(value)))
            }
        }

        if (rawQuery.equalLongProperties != null && rawQuery.equalLongProperties.isNotEmpty()) {
            rawQuery.equalLongProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).equalTo(Expression.longValue(value)))
            }
        }

        if (rawQuery.trueBooleanProperties != null && rawQuery.trueBooleanProperties.isNotEmpty()) {
            rawQuery.trueBooleanProperties.forEach { key ->
                whereExpression = whereExpression.and(Expression.property(key).equalTo(Expression.booleanValue(true)))
            }
        }

        // isNotValued matches a property that is null or missing entirely.
        if (rawQuery.nullOrMissingProperties != null && rawQuery.nullOrMissingProperties.isNotEmpty()) {
            rawQuery.nullOrMissingProperties.forEach { key ->
                whereExpression = whereExpression.and(Expression.property(key).isNotValued())
            }
        }

        // Not-equal conditions are also joined with AND, so a document must differ from every
        // given value.
        if (rawQuery.notEqualStringProperties != null && rawQuery.notEqualStringProperties.isNotEmpty()) {
            rawQuery.notEqualStringProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression =
                    whereExpression.and(Expression.property(key).notEqualTo(Expression.string(value)))
            }
        }

        if (rawQuery.notEqualDoubleProperties != null && rawQuery.notEqualDoubleProperties.isNotEmpty()) {
            rawQuery.notEqualDoubleProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression =
                    whereExpression.and(Expression.property(key).notEqualTo(Expression.doubleValue(value.toDouble())))
            }
        }

        if (rawQuery.notEqualIntegerProperties != null && rawQuery.notEqualIntegerProperties.isNotEmpty()) {
            rawQuery.notEqualIntegerProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression =
                    whereExpression.and(Expression.property(key).notEqualTo(Expression.intValue(value)))
            }
        }

        if (rawQuery.notEqualLongProperties != null && rawQuery.notEqualLongProperties.isNotEmpty()) {
            rawQuery.notEqualLongProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression =
                    whereExpression.and(Expression.property(key).notEqualTo(Expression.longValue(value)))
            }
        }

        if (rawQuery.falseBooleanProperties != null && rawQuery.falseBooleanProperties.isNotEmpty()) {
            rawQuery.falseBooleanProperties.forEach { key ->
                whereExpression = whereExpression.and(Expression.property(key).equalTo(Expression.booleanValue(false)))
            }
        }

        // isValued requires the property to exist and to be non-null.
        if (rawQuery.notNullOrMissingProperties != null && rawQuery.notNullOrMissingProperties.isNotEmpty()) {
            rawQuery.notNullOrMissingProperties.forEach { key ->
                whereExpression = whereExpression.and(Expression.property(key).isValued())
            }
        }

        // Each key must equal one of its listed values. An empty value list adds no condition
        // instead of an IN that could never match.
        if (rawQuery.anyOfStringProperties != null && rawQuery.anyOfStringProperties.isNotEmpty()) {
            rawQuery.anyOfStringProperties.forEach {
                val key = it.key
                val conditions = it.value
                if (conditions.isNotEmpty()) {
                    whereExpression = whereExpression
                        .and(Expression.property(key).`in`(*conditions.asStringExpressionsArray()))
                }
            }
        }

        if (rawQuery.anyOfDoubleProperties != null && rawQuery.anyOfDoubleProperties.isNotEmpty()) {
            rawQuery.anyOfDoubleProperties.forEach {
                val key = it.key
                val conditions = it.value
                if (conditions.isNotEmpty()) {
                    whereExpression =
                        whereExpression.and(Expression.property(key).`in`(*conditions.asDoubleExpressionsArray()))
                }
            }
        }

        if (rawQuery.anyOfIntegerProperties != null && rawQuery.anyOfIntegerProperties.isNotEmpty()) {
            rawQuery.anyOfIntegerProperties.forEach {
                val key = it.key
                val conditions = it.value
                if (conditions.isNotEmpty()) {
                    whereExpression =
                        whereExpression.and(Expression.property(key).`in`(*conditions.asIntegerExpressionsArray()))
                }
            }
        }

        if (rawQuery.anyOfLongProperties != null && rawQuery.anyOfLongProperties.isNotEmpty()) {
            rawQuery.anyOfLongProperties.forEach {
                val key = it.key
                val conditions = it.value
                if (conditions.isNotEmpty()) {
                    whereExpression =
                        whereExpression.and(Expression.property(key).`in`(*conditions.asLongExpressionsArray()))
                }
            }
        }

        // Negating the IN requires the property to equal none of the listed values.
        if (rawQuery.noneOfStringProperties != null && rawQuery.noneOfStringProperties.isNotEmpty()) {
            rawQuery.noneOfStringProperties.forEach {
                val key = it.key
                val conditions = it.value
                if (conditions.isNotEmpty()) {
                    whereExpression = whereExpression
                        .and(
                            Expression.negated(
                                Expression.property(key)
                                    .`in`(*conditions.asStringExpressionsArray())
                            )
                        )
                }
            }
        }

        if (rawQuery.noneOfDoubleProperties != null && rawQuery.noneOfDoubleProperties.isNotEmpty()) {
            rawQuery.noneOfDoubleProperties.forEach {
                val key = it.key
                val conditions = it.value
                if (conditions.isNotEmpty()) {
                    whereExpression = whereExpression
                        .and(
                            Expression.negated(
                                Expression.property(key)
                                    .`in`(*conditions.asDoubleExpressionsArray())
                            )
                        )
                }
            }
        }

        if (rawQuery.noneOfIntegerProperties != null && rawQuery.noneOfIntegerProperties.isNotEmpty()) {
            rawQuery.noneOfIntegerProperties.forEach {
                val key = it.key
                val conditions = it.value
                if (conditions.isNotEmpty()) {
                    whereExpression = whereExpression
                        .and(
                            Expression.negated(
                                Expression.property(key)
                                    .`in`(*conditions.asIntegerExpressionsArray())
                            )
                        )
                }
            }
        }

        if (rawQuery.noneOfLongProperties != null && rawQuery.noneOfLongProperties.isNotEmpty()) {
            rawQuery.noneOfLongProperties.forEach {
                val key = it.key
                val conditions = it.value
                if (conditions.isNotEmpty()) {
                    whereExpression = whereExpression
                        .and(
                            Expression.negated(
                                Expression.property(key)
                                    .`in`(*conditions.asLongExpressionsArray())
                            )
                        )
                }
            }
        }

        // Strict comparisons: a document whose value equals the bound does not match.
        if (rawQuery.greaterThanDoubleProperties != null && rawQuery.greaterThanDoubleProperties.isNotEmpty()) {
            rawQuery.greaterThanDoubleProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).greaterThan(Expression.doubleValue(value.toDouble())))
            }
        }

        if (rawQuery.greaterThanIntegerProperties != null && rawQuery.greaterThanIntegerProperties.isNotEmpty()) {
            rawQuery.greaterThanIntegerProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).greaterThan(Expression.intValue(value)))
            }
        }

        if (rawQuery.greaterThanLongProperties != null && rawQuery.greaterThanLongProperties.isNotEmpty()) {
            rawQuery.greaterThanLongProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).greaterThan(Expression.longValue(value)))
            }
        }

        if (rawQuery.lessThanDoubleProperties != null && rawQuery.lessThanDoubleProperties.isNotEmpty()) {
            rawQuery.lessThanDoubleProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).lessThan(Expression.doubleValue(value.toDouble())))
            }
        }

        if (rawQuery.lessThanIntegerProperties != null && rawQuery.lessThanIntegerProperties.isNotEmpty()) {
            rawQuery.lessThanIntegerProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).lessThan(Expression.intValue(value)))
            }
        }

        if (rawQuery.lessThanLongProperties != null && rawQuery.lessThanLongProperties.isNotEmpty()) {
            rawQuery.lessThanLongProperties.forEach {
                val key = it.key
                val value = it.value

                whereExpression = whereExpression.and(Expression.property(key).lessThan(Expression.longValue(value)))
            }
        }

        // Each value adds its own AND, so the array must contain every listed value; ["a","b"]
        // needs both "a" and "b". With an array field name, an element's named field must equal
        // each value.
        if (rawQuery.containedInStringProperties != null && rawQuery.containedInStringProperties.isNotEmpty()) {
            rawQuery.containedInStringProperties.forEach { entry ->
                val key = entry.key
                val valueList = entry.value
                val values = valueList.second
                // An entry with no values is skipped rather than filtering everything out.
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                values.forEach { stringValue ->
                    whereExpression =
                        if (arrayVariableName != null) {
                            whereExpression.and(
                                ArrayExpression.any(
                                    ArrayExpression.variable(
                                        "OBJECT",
                                    )
                                )
                                    .`in`(Expression.property(key))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.$arrayVariableName")
                                            .equalTo(
                                                Expression.string(stringValue)
                                            )
                                    )
                            )
                        } else {
                            whereExpression.and(ArrayFunction.contains(Expression.property(key), Expression.string(stringValue)))
                        }
                }
            }
        }

        if (rawQuery.containedInDoubleProperties != null && rawQuery.containedInDoubleProperties.isNotEmpty()) {
            rawQuery.containedInDoubleProperties.forEach {
                val key = it.key
                val valueList = it.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                values.forEach { value ->
                    val doubleValueAsDouble = value.toDouble()

                    whereExpression =
                        if (arrayVariableName != null) {
                            whereExpression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(key))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.$arrayVariableName")
                                            .equalTo(Expression.doubleValue(doubleValueAsDouble))
                                    )
                            )
                        } else {
                            whereExpression.and(
                                ArrayFunction.contains(Expression.property(key), Expression.doubleValue(doubleValueAsDouble))
                            )
                        }
                }
            }
        }

        if (rawQuery.containedInIntegerProperties != null && rawQuery.containedInIntegerProperties.isNotEmpty()) {
            rawQuery.containedInIntegerProperties.forEach {
                val key = it.key
                val valueList = it.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                values.forEach { value ->
                    val intValue = value.toInt()

                    whereExpression =
                        if (arrayVariableName != null) {
                            whereExpression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(key))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.$arrayVariableName")
                                            .equalTo(
                                                Expression.intValue(intValue)
                                            )
                                    )
                            )
                        } else {
                            whereExpression.and(ArrayFunction.contains(Expression.property(key), Expression.intValue(intValue)))
                        }
                }
            }
        }

        if (rawQuery.containedInLongProperties != null && rawQuery.containedInLongProperties.isNotEmpty()) {
            rawQuery.containedInLongProperties.forEach {
                val key = it.key
                val valueList = it.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                values.forEach { value ->
                    val longValue = value.toLong()

                    whereExpression =
                        if (arrayVariableName != null) {
                            whereExpression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(key))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.$arrayVariableName")
                                            .equalTo(
                                                Expression.longValue(longValue)
                                            )
                                    )
                            )
                        } else {
                            whereExpression.and(ArrayFunction.contains(Expression.property(key), Expression.longValue(longValue)))
                        }
                }
            }
        }

        // A single negated ANY over all values: no element, or no element's named field, may equal
        // any listed string.
        if (rawQuery.notContainedInStringProperties != null && rawQuery.notContainedInStringProperties.isNotEmpty()) {
            rawQuery.notContainedInStringProperties.forEach {
                val key = it.key
                val valueList = it.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                if (arrayVariableName != null) {
                    whereExpression = whereExpression.and(
                        Expression.negated(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(key))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.$arrayVariableName")
                                        .`in`(*values.asStringExpressionsArray())
                                )
                        )
                    )
                } else {
                    whereExpression = whereExpression.and(
                        Expression.negated(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(key))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*values.asStringExpressionsArray())
                                )
                        )
                    )
                }
            }
        }

        // Each value adds its own negated check, which has the same effect as the string form: no
        // element may equal any listed value.
        if (rawQuery.notContainedInDoubleProperties != null && rawQuery.notContainedInDoubleProperties.isNotEmpty()) {
            rawQuery.notContainedInDoubleProperties.forEach { doubleProperty ->
                val key = doubleProperty.key
                val valueList = doubleProperty.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first

                values.forEach { value ->
                    val doubleValueAsDouble = value.toDouble()
                    if (arrayVariableName != null) {
                        whereExpression = whereExpression.and(
                            Expression.negated(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(key))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.$arrayVariableName")
                                            .equalTo(Expression.doubleValue(doubleValueAsDouble))
                                    )
                            )
                        )
                    } else {
                        whereExpression =
                            whereExpression.and(
                                Expression.negated(
                                    ArrayFunction.contains(Expression.property(key), Expression.doubleValue(doubleValueAsDouble))
                                )
                            )
                    }
                }
            }
        }

        if (rawQuery.notContainedInIntegerProperties != null && rawQuery.notContainedInIntegerProperties.isNotEmpty()) {
            rawQuery.notContainedInIntegerProperties.forEach { integerProperty ->
                val key = integerProperty.key
                val valueList = integerProperty.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first

                values.forEach { value ->
                    val intValue = value.toInt()
                    if (arrayVariableName != null) {
                        whereExpression = whereExpression.and(
                            Expression.negated(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(key))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.$arrayVariableName")
                                            .equalTo(
                                                Expression.intValue(intValue)
                                            )
                                    )
                            )
                        )
                    } else {
                        whereExpression =
                            whereExpression.and(
                                Expression.negated(
                                    ArrayFunction.contains(Expression.property(key), Expression.intValue(intValue))
                                )
                            )
                    }
                }
            }
        }

        if (rawQuery.notContainedInLongProperties != null && rawQuery.notContainedInLongProperties.isNotEmpty()) {
            rawQuery.notContainedInLongProperties.forEach { longProperty ->
                val key = longProperty.key
                val valueList = longProperty.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first

                values.forEach { value ->
                    val longValue = value.toLong()
                    if (arrayVariableName != null) {
                        whereExpression = whereExpression.and(
                            Expression.negated(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(key))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.$arrayVariableName")
                                            .equalTo(
                                                Expression.longValue(longValue)
                                            )
                                    )
                            )
                        )
                    } else {
                        whereExpression =
                            whereExpression.and(
                                Expression.negated(
                                    ArrayFunction.contains(Expression.property(key), Expression.longValue(longValue))
                                )
                            )
                    }
                }
            }
        }

        // The ANY test passes when at least one array element, or its named field, equals one of
        // the listed values.
        if (rawQuery.anyContainedInStringProperties != null && rawQuery.anyContainedInStringProperties.isNotEmpty()) {
            rawQuery.anyContainedInStringProperties.forEach {
                val key = it.key
                val valueList = it.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                if (arrayVariableName != null) {
                    whereExpression = whereExpression.and(
                        ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT.$arrayVariableName")
                                    .`in`(*values.asStringExpressionsArray())
                            )
                    )
                } else {
                    whereExpression = whereExpression.and(
                        ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                            .`in`(Expression.property(key))
                            .satisfies(
                                ArrayExpression.variable("OBJECT")
                                    .`in`(*values.asStringExpressionsArray())
                            )
                    )
                }
            }
        }

        if (rawQuery.anyContainedInDoubleProperties != null && rawQuery.anyContainedInDoubleProperties.isNotEmpty()) {
            rawQuery.anyContainedInDoubleProperties.forEach { doubleProperty ->
                val key = doubleProperty.key
                val valueList = doubleProperty.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                if (arrayVariableName != null) {
                    whereExpression =
                        whereExpression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(key))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.$arrayVariableName")
                                        .`in`(*values.asDoubleExpressionsArray())
                                )
                        )
                } else {
                    whereExpression =
                        whereExpression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(key))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*values.asDoubleExpressionsArray())
                                )
                        )
                }
            }
        }

        // Same at-least-one rule as the string form, with values converted to int expressions.
        if (rawQuery.anyContainedInIntegerProperties != null && rawQuery.anyContainedInIntegerProperties.isNotEmpty()) {
            rawQuery.anyContainedInIntegerProperties.forEach { integerProperty ->
                val key = integerProperty.key
                val valueList = integerProperty.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                if (arrayVariableName != null) {
                    whereExpression =
                        whereExpression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(key))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.$arrayVariableName")
                                        .`in`(*values.asIntegerExpressionsArray())
                                )
                        )
                } else {
                    whereExpression =
                        whereExpression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(key))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*values.asIntegerExpressionsArray())
                                )
                        )
                }
            }
        }

        if (rawQuery.anyContainedInLongProperties != null && rawQuery.anyContainedInLongProperties.isNotEmpty()) {
            rawQuery.anyContainedInLongProperties.forEach { longProperty ->
                val key = longProperty.key
                val valueList = longProperty.value
                val values = valueList.second
                if (values == null || values.isEmpty()) {
                    return@forEach
                }
                val arrayVariableName = valueList.first
                if (arrayVariableName != null) {
                    whereExpression =
                        whereExpression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(key))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.$arrayVariableName")
                                        .`in`(*values.asLongExpressionsArray())
                                )
                        )
                } else {
                    whereExpression =
                        whereExpression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(key))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*values.asLongExpressionsArray())
                                )
                        )
                }
            }
        }

        return whereExpression
    }

    /**
     * These helpers turn values into literal expressions for the spread IN arguments. Number
     * values are converted first, so 2.7 becomes 2 for int and long.
     */
    private fun List<String>.asStringExpressionsArray(): Array<Expression> {
        return map { Expression.string(it) }.toTypedArray()
    }

    private fun List<Number>.asDoubleExpressionsArray(): Array<Expression> {
        return map { Expression.doubleValue(it.toDouble()) }.toTypedArray()
    }

    private fun List<Number>.asIntegerExpressionsArray(): Array<Expression> {
        return map { Expression.intValue(it.toInt()) }.toTypedArray()
    }

    private fun List<Number>.asLongExpressionsArray(): Array<Expression> {
        return map { Expression.longValue(it.toLong()) }.toTypedArray()
    }

    /**
     * Set overloads reuse the List versions, so values keep the set's iteration order.
     */
    private fun Set<String>.asStringExpressionsArray(): Array<Expression> {
        return toList().asStringExpressionsArray()
    }

    private fun Set<Number>.asDoubleExpressionsArray(): Array<Expression> {
        return toList().asDoubleExpressionsArray()
    }

    private fun Set<Number>.asIntegerExpressionsArray(): Array<Expression> {
        return toList().asIntegerExpressionsArray()
    }

    private fun Set<Number>.asLongExpressionsArray(): Array<Expression> {
        return toList().asLongExpressionsArray()
    }

    // endregion

    // region Keys

    private fun addIdToKeyTimestampCache(documentKey: String, id: String): Boolean {
        // Single-id form; the id gets the current time like any batch entry.
        return addIdsToKeyTimestampCache(documentKey, CollectionUtils.wrap(id))
    }

    /**
     * Creates the cache document when missing and stamps every id with the same current time;
     * adding an existing id again refreshes its time.
     */
    private fun addIdsToKeyTimestampCache(documentKey: String, ids: List<String>): Boolean {
        var document = getMutableDocument(documentKey)
        if (document == null) {
            document =
                createDocument(documentKey, documentKey, false)
                    ?: return false
        }

        ids.forEach {
            document.setLong(it, System.currentTimeMillis())
        }
        return save(document)
    }

    private fun removeIdFromKeyTimestampCache(documentKey: String, idToRemove: String): Boolean {
        return removeIdsFromKeyTimestampCache(documentKey, CollectionUtils.wrap(idToRemove))
    }

    /**
     * Removes the listed ids that are present and saves only if something changed. A missing
     * document or a list with no matching ids counts as success.
     */
    private fun removeIdsFromKeyTimestampCache(documentKey: String, idsToRemove: List<String>) =
        getMutableDocument(documentKey)?.let {
            var hasBeenUpdated = false
            val idSet = idsToRemove.toSet()
            // keys is copied to a list first, so removing fields does not affect the iteration.
            it.keys.toList().forEach { id ->
                if (idSet.contains(id)) {
                    it.remove(id)
                    hasBeenUpdated = true
                }
            }
            if (hasBeenUpdated) {
                save(it)
            } else {
                true
            }
        } ?: true

    /**
     * Removes ids whose stamp is older than olderThanMillis and saves only if something changed; a
     * missing document counts as success.
     */
    private fun removeIdsFromKeyTimestampCache(documentKey: String, olderThanMillis: Long) =
        getMutableDocument(documentKey)?.let {
            var hasBeenUpdated = false
            val currentTimeMillis = System.currentTimeMillis()

            it.keys.toList().forEach { id ->
                val timestamp = it.getLong(id)
                // With now 1,000,000 and olderThanMillis 60,000, an id stamped 900,000 (age
                // 100,000) is removed and one stamped 950,000 is kept. getLong gives 0 for the
                // string "type" field, so the 0 check keeps the type marker.
                if (timestamp != 0L && currentTimeMillis - timestamp > olderThanMillis) {
                    it.remove(id)
                    hasBeenUpdated = true
                }
            }
            if (hasBeenUpdated) {
                save(it)
            } else {
                true
            }
        } ?: true

    /**
     * Returns every field name of the cache document except its "type" marker field.
     */
    private fun keyTimestampCacheIds(documentKey: String): List<String> {
        return getDocument(documentKey)?.keys?.filter { it != "type" } ?: listOf()
    }

    // endregion

    // region Constants

    companion object {
        /**
         * Document type values and fixed document ids. Each single-document store is created with
         * its id also as its type.
         */
        private const val SYNC_DATA_TYPE = "sync_data"
        private const val SYNC_DATA_BLOB_TYPE = "sync_data_blob"
        private const val FIFO_QUEUE_ID = "fifo_queue"
        private const val SETTINGS_ID = "settings"
        private const val KV_CACHE_ID = "kv_cache"
        private const val KT_CACHE_UPDATED_IDS_ID = "kt_cache"
        private const val KT_CACHE_LOCAL_DELETED_IDS_ID = "kt_cache_local_deleted_ids"

        /**
         * Builds the composite blob id, for example "a1" and "avatar" give "a1_avatar";
         * getBlobIdsForKey strips the "_key" suffix again.
         */
        private fun createBlobId(id: String, key: String): String {
            return "${id}_$key"
        }
    }

    // endregion

}
