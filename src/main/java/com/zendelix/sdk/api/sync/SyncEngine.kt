/*
 * Keeps one repository type's objects, media, blobs and settings in a local store and reconciles
 * them with a server. sync() paces itself against the last sync, then runs the BEFORE queue,
 * syncObjects and the AFTER queue in that order, and reports the outcome to the repository.
 * syncObjects compares the server id list and the local id list against the stored key-value pairs
 * of the last sync. It then downloads, uploads, merges and deletes, each step in batches. All
 * store access goes through the store created by lazyInit, and the shared cancel flag is polled
 * between server calls, so a running sync stops at its next check.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.os.Process

import androidx.core.util.Pair

import com.couchbase.lite.UnitOfWork
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.sync.diff.JsonDiffTool
import com.zendelix.sdk.api.sync.diff.JsonWithTimestamp
import com.zendelix.sdk.api.sync.engine.ResultObject
import com.zendelix.sdk.api.sync.engine.SyncData
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.api.sync.store.SyncEngineStore
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob
import com.zendelix.sdk.api.sync.store.images.SyncMedia
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.search.SearchIdListAnswer
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils

import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.min

/**
 * High level API used by [Repository].
 *
 * Contains the local db access as well as the sync logic. Objects are identified by
 * backend-ids and local-ids, with maps to translate between both.
 */
class SyncEngine(val context: Context, private val repository: Repository<*>) {

    /**
     * Callbacks fired after a successful local create, update or state change made through this
     * engine; the writes done by the sync steps do not call them.
     */
    interface ObjectListener {
        fun onCreateObject(type: Repository.Type, data: ObjectNode)

        fun onUpdateObject(type: Repository.Type, data: ObjectNode)

        fun onUpdateObjectState(type: Repository.Type, newState: SyncObject.State)
    }

    /**
     * Only one listener is held: setObjectListener replaces it, and null turns notifications off.
     */
    private var objectListener: ObjectListener? = null

    /**
     * Null until lazyInit runs; while it is null, every store-backed method returns its fallback,
     * such as null, false, an empty list or SyncError.UNKNOWN_ERROR.
     */
    private var syncEngineStore: SyncEngineStore? = null
    /**
     * Set by cancelSync, possibly from another thread, and cleared at the start of each sync; the
     * sync steps poll it between server calls and return SyncError.SYNC_CANCELLED once it is set.
     */
    private val syncCancelled = AtomicBoolean(false)

    /**
     * Guards against a server id list that suddenly turns up empty although the last one had entries.
     *
     * The first empty list is rejected and its time is stored; further empty lists are rejected
     * within 10 minutes after that. Otherwise the count of the server ids is stored.
     *
     * @return true if the server ids can be used for the sync
     */
    private fun checkIfServerIdsAreCorrect(serverIds: List<ResultIdObject>): Boolean {
        // when the last known server ids count is larger than 0 but the new server ids list is empty, check with the timestamp if this is allowed
        if (getInt(SyncSettingsKey.LAST_COUNT_SERVER_IDS, -1) > 0 && serverIds.isEmpty()) {
            // Example: the stored count is 42 and an empty list arrives. With no stored time, the
            // time is saved and false is returned. A second empty list four minutes later is also
            // rejected. One eleven minutes later falls through, stores a count of 0 and clears the
            // time, so later empty lists pass because the count is no longer above 0.
            val lastTimestampWasEmpty = getTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND)
            if (lastTimestampWasEmpty == null) {
                // store as last EMPTY_SERVER_IDS_FOUND timestamp
                putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, TimestampUtils.iso8601Timestamp())
                repository.syncLogger.e(
                    SyncEngine::class.java.simpleName,
                    LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED + " " + repository.type.mIdentifier
                )

                repository.oa.configuration.logger.e(
                    LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED,
                    repository.type.mIdentifier
                )
                // Returning false makes syncObjects end with SyncError.UNKNOWN_ERROR before any
                // local data or queue entry is touched.
                return false
            } else if (System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(
                    lastTimestampWasEmpty
                ) < TimeUnit.MINUTES.toMillis(
                    10
                )
            ) {
                // too early to accept the empty list
                return false
            }
        }
        // store last count first
        putInt(SyncSettingsKey.LAST_COUNT_SERVER_IDS, serverIds.size)
        // reset timestamp empty server IDs
        putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, null)
        // Reached for any non-empty list, for an empty list when the stored count is 0 or unset
        // (-1), and for an empty list once the 10 minutes have passed.
        return true
    }

    private fun getInt(key: SyncSettingsKey, defaultValue: Int): Int {
        // Without a store the default is returned, so checkIfServerIdsAreCorrect sees -1 and
        // treats the list as if no count had ever been stored.
        return syncEngineStore?.getInt(key.rawValue, defaultValue) ?: defaultValue
    }

    private fun getString(key: SyncSettingsKey): String? {
        return syncEngineStore?.getString(key.rawValue)
    }

    /**
     * Hands the queued items of one tag to the repository, grouped by key. Keys that succeed, or
     * that answer QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY, are removed from the queue, while keys
     * that answer QUEUE_FAILED_CONTINUE_SYNC stay and are sent again on a later sync.
     */
    private fun handleSyncQueue(order: SyncEngineQueueStore.Tag): SyncError? {
        val syncEngineStore = syncEngineStore ?: return SyncError.UNKNOWN_ERROR
        val queueObjects = syncEngineStore.getObjectsFromQueue(order)

        if (queueObjects.isEmpty()) {
            return null
        }

        if (syncCancelled.get()) {
            return SyncError.SYNC_CANCELLED
        }

        // mutableMapOf keeps insertion order, so keys are handled in the order their first item
        // appears in the queue, and items keep their queue order within a key.
        val orderedQueue: MutableMap<String, MutableList<ObjectNode>> = mutableMapOf()

        queueObjects.forEach { queueObject ->
            val objects = orderedQueue[queueObject.key] ?: mutableListOf()
            // An item without json is passed on as an empty object node instead of being dropped,
            // so the repository still receives one node per queued item.
            objects.add(queueObject.json ?: ObjectMappers.getSharedMapper().createObjectNode())
            orderedQueue[queueObject.key] = objects
        }

        orderedQueue.forEach { (key, queueObjects) ->
            val error = repository.handleQueue(order, key, queueObjects)
            if (error != null) {
                if (error == SyncError.QUEUE_FAILED_CONTINUE_SYNC) {
                    // Skips the removal below, so this key's items stay queued for the next sync
                    // while the remaining keys still run.
                    return@forEach // key
                } else if (error == SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY) {
                    // continue with next key but remove current key
                } else {
                    // Any other error stops the queue at this key: keys handled before it are
                    // already removed, and later keys stay queued.
                    return error
                }
            }
            // The cancel check comes after the repository call and before the removal, so a key
            // that was just processed when the cancel arrived stays in the queue.
            if (syncCancelled.get()) {
                return SyncError.SYNC_CANCELLED
            } else {
                syncEngineStore.removeObjectsFromQueue(key, order)
            }
        }

        return null
    }

    /**
     * Applies the delete sets computed by syncObjects. Ids gone on both sides only lose their
     * key-value base entry. Server-side deletes remove the local object and its media. Local
     * deletes are sent to the server one id at a time.
     */
    private fun processDeletedObjects(
        deletedLocallyAndRemotelyIds: Set<String>,
        serverIdsRemoved: Set<String>,
        localIdsRemoved: Set<String>
    ): SyncError? {
        val syncEngineStore = syncEngineStore ?: return SyncError.UNKNOWN_ERROR

        // All three sets empty is the usual case, and it returns before the cancel check and the
        // log.
        if (deletedLocallyAndRemotelyIds.isEmpty() && serverIdsRemoved.isEmpty() && localIdsRemoved.isEmpty()) {
            return null
        }

        if (syncCancelled.get()) {
            return SyncError.SYNC_CANCELLED
        }

        repository.syncLogger.d(
            SyncEngine::class.java.simpleName,
            "${repository.type}: " +
                "Deleting ${localIdsRemoved.size} (localIdsRemoved) objects on the server. " +
                "Deleting ${serverIdsRemoved.size} (serverIdsRemoved) object locally, " +
                "and clearing ${deletedLocallyAndRemotelyIds.size} (deletedLocallyAndRemotelyIds) ids which were already removed locally and remotely"
        )

        // clean up deletedLocallyAndRemotelyIds
        if (deletedLocallyAndRemotelyIds.isNotEmpty()) {
            // Both sides have already dropped these, so only the last-sync entries are cleared to
            // keep them out of the next comparison.
            syncEngineStore.removeValuesForKeys(deletedLocallyAndRemotelyIds.toList())
        }

        // objects which were removed remotely
        // if the removal of the sync object was successful, remove the object too
        if (serverIdsRemoved.isNotEmpty()) {
            serverIdsRemoved.toList().let { serverIdsToRemove ->
                if (syncEngineStore.removeValuesForKeys(serverIdsToRemove)) {
                    syncEngineStore.deleteObjectsAndRelatedMediaByBackendIds(serverIdsToRemove)

                    // remove recently local deleted ids by backend id
                    syncEngineStore.removeRecentlyLocalDeletedIds(serverIdsToRemove)
                }
            }
        }

        // objects which were removed locally
        // remove from server; if successful, delete key-value pair
        localIdsRemoved.forEach { uuid ->
            val deletedSyncObject = syncEngineStore.getDeletedSyncObject(uuid)

            // The stored copy of the deleted object goes along when getDeletedSyncObject finds
            // one; otherwise the call gets null as json.
            repository.deleteObjectOnServer(uuid, deletedSyncObject?.localJson).let {
                if (it.error != null) {
                    // A per-object error keeps both the marker and the key-value entry, so the id
                    // is again missing locally but present in the base on the next sync, and the
                    // delete is retried while its marker is within the 90-day window.
                    if (it.error == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                        // continue with next id
                        return@forEach
                    }
                    // Any other error ends the delete pass here; ids not yet reached keep their
                    // entries and markers.
                    return it.error
                }

                // remove from recently local deleted id
                syncEngineStore.removeRecentlyLocalDeletedId(uuid)

                // remove key-value pair
                syncEngineStore.removeValuesForKeys(listOf(it.data?.id ?: uuid))
            }

            // Checked after each id, so a cancel takes effect between two server deletes.
            if (syncCancelled.get()) {
                return SyncError.SYNC_CANCELLED
            }
        }

        return null
    }

    /**
     * Sends objects changed only on this device: new ones are created, and known ones are updated
     * with their whole json, in batches of repository.objectsBatchSize(). Each accepted reply is
     * written back locally and becomes the new key-value base. Backend ids of created objects are
     * added to newlyCreatedBackendIds for the caller.
     */
    private fun processLocalOnlyUpdates(
        newLocalObjectIds: Set<String>,
        updatedLocalObjectIds: Set<String>,
        newlyCreatedBackendIds: MutableSet<String>
    ): SyncError? {
        val syncEngineStore = syncEngineStore ?: return SyncError.UNKNOWN_ERROR

        if (newLocalObjectIds.isEmpty() && updatedLocalObjectIds.isEmpty()) {
            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processLocalOnlyUpdates(): ${repository.type}: no local-only created or updated objects"
            )
            return null
        }

        if (syncCancelled.get()) {
            return SyncError.SYNC_CANCELLED
        }

        repository.syncLogger.d(
            SyncEngine::class.java.simpleName,
            "${repository.type}: processLocalOnlyUpdates(): ${repository.type}: uploading ${newLocalObjectIds.toTypedArray().contentToString()}, updating ${updatedLocalObjectIds.toTypedArray().contentToString()}"
        )

        // distinguish between creating a new object on the server and updating an existing one
        // after each create/update operation: set returned json data + timestamp in the local db (since this is considered "in sync" now)
        CollectionUtils.splitBy(
            CollectionUtils.union(newLocalObjectIds, updatedLocalObjectIds),
            repository.objectsBatchSize()
        ).forEach { uuids ->
            // get objects batch-wise for all
            val objects = syncEngineStore.getSyncObjects(uuids)

            // will be set on the local db after each create/update operation
            val objectsToUpdateOnDb = mutableListOf<ResultObject>()

            for (uuid in uuids) {
                // Ids missing from the loaded batch are logged and skipped; they are neither sent
                // nor written, so their local state stays as it was.
                val objectData = objects[uuid]

                if (objectData == null) {
                    repository.syncLogger.e(
                        SyncEngine::class.java.simpleName,
                        "${repository.type}: processLocalOnlyUpdates(): ObjectData not found for id: $uuid"
                    )
                    continue
                }

                val localId = objectData.localId
                val data = JsonWithTimestamp(objectData.localJson, objectData.localTimestamp)
                // id and localId are put into the payload so the server receives both; for an
                // object made by create without a preset id, id is the same value as localId.
                data.json.put("id", uuid)
                data.json.put("localId", localId)

                val isUpdate = updatedLocalObjectIds.contains(uuid)
                val syncData: SyncData<ResultObject>
                if (isUpdate) {
                    // Recording the id before the update lets syncObjects, within its 5-minute
                    // window, keep this object even if the server id list does not show it yet.
                    syncEngineStore.addUpdatedId(uuid)

                    // no patches needed; the complete local json is sent
                    syncData = repository.updateObjectOnServer(
                        uuid, data.json, mutableListOf(), data.timestamp // empty list
                    )
                } else {
                    // For a create, the batch write below keys the stored object and its key-value
                    // pair by the id in the reply, so an id assigned by the server takes effect
                    // there.
                    syncData = repository.createObjectOnServer(
                        data.json,
                        data.timestamp
                    ) // store returned data
                }

                val returnedData = syncData.data
                if (syncData.error != null) {
                    when (syncData.error) {
                        // The object is neither written back nor removed, so its local timestamp
                        // still differs from the base and it is picked up again on the next sync.
                        SyncError.CONTINUE_WITH_OBJECT_ERROR -> {
                            // continue with next id
                        }
                        SyncError.CONTINUE_BUT_REMOVE_OBJECT -> {
                            // remove the object locally
                            val objectsToRemove = listOf(uuid)
                            // The local object is deleted only after its key-value entry is gone,
                            // the same order used for server deletes in processDeletedObjects.
                            if (syncEngineStore.removeValuesForKeys(objectsToRemove)) {
                                syncEngineStore.deleteObjectsAndRelatedMediaByBackendIds(objectsToRemove)
                            }
                        }
                        else -> {
                            // Any other error is returned at once, ending the whole pass before
                            // this batch's local write.
                            return syncData.error
                        }
                    }
                } else if (returnedData == null) {
                    // A reply with neither data nor error counts as a failed create or update.
                    return SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED
                }
                else {
                    // add localId again
                    returnedData.json.put("localId", localId)
                    // The localId is set again on the reply because the batch write below reads it
                    // from json to pair the reply with its local object.
                    returnedData.snippetJson.put("localId", localId)

                    if (!isUpdate) {
                        // newly created object -> createdBackendIds
                        newlyCreatedBackendIds.add(returnedData.id)
                    }

                    // valid response --> add data to local db
                    objectsToUpdateOnDb.add(returnedData)

                    // On cancel the loop stops, but the batch write below still runs, so what the
                    // server already accepted is stored before SYNC_CANCELLED is returned after
                    // it.
                    if (syncCancelled.get()) {
                        // store what has already been sent to the server
                        break
                    }
                }
            }

            // update objects batch-wise on the local db
            syncEngineStore.inBatch {
                // The objects of this batch and their key-value pairs are written within one
                // inBatch call, and the pairs are set together at the end.
                val keyValuePairs = arrayListOf<KeyValuePair>()

                objectsToUpdateOnDb.forEach { objectData ->
                    objectData.json.path("localId")?.asText()?.let { localId ->
                        syncEngineStore.setSyncObject(
                            objectData.id,
                            localId,
                            objectData.json,
                            objectData.snippetJson,
                            objectData.timestamp,
                            objectData.json,
                            objectData.timestamp
                        )
                            // already synced now
                            .also { syncEngineStore.deleteMediaByParentId(objectData.id, true) }
                        // This stored timestamp is what the next syncObjects compares against, so
                        // a matching timestamp there means the object is reported as unchanged.
                        keyValuePairs.add(KeyValuePair(objectData.id, objectData.timestamp))
                    }
                }

                // set backend id + timestamp
                syncEngineStore.setKeyValuePairs(keyValuePairs)
            }

            if (syncCancelled.get()) {
                return SyncError.SYNC_CANCELLED
            }
        }

        return null
    }

    /**
     * Handles ids changed on both sides. For each batch it fetches the current server objects and
     * three-way merges each one with the local copy and the last known server copy. It then sends
     * the merged json with its patches as an update and stores the reply as the new synced state.
     */
    private fun processRemoteAndLocalUpdates(
        newOrUpdatedLocalAndRemoteObjectIds: Set<String>,
        idTimestampMapping: Map<String, String>
    ): SyncError? {
        val syncEngineStore = syncEngineStore ?: return SyncError.UNKNOWN_ERROR

        if (newOrUpdatedLocalAndRemoteObjectIds.isEmpty()) {
            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: no local-and-remote created or updated objects"
            )
            return null
        }

        if (syncCancelled.get()) {
            return SyncError.SYNC_CANCELLED
        }

        // fetch the server state batch wise, merge it with the local state, send the result to the server
        // and store the returned data in the local db (since this is considered "in sync" now)
        CollectionUtils.splitBy(
            newOrUpdatedLocalAndRemoteObjectIds,
            repository.objectsBatchSize()
        ).forEach { uuids ->
            val objects = syncEngineStore.getSyncObjects(uuids)

            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: loaded SyncObjects: ${
                objects.keys.toTypedArray().contentToString()
                } for IDS ${uuids.toTypedArray().contentToString()}"
            )

            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: Fetching ${uuids.size} updated objects from server"
            )

            // harmonizeTimestamps replaces the fetched timestamps with those from the id list, so
            // the server side of the merge carries the same timestamp that syncObjects compared.
            val syncData = repository.fetchObjectsFromServer(uuids).harmonizeTimestamps(idTimestampMapping)
            if (syncData.error != null) {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: Fetch from server aborted, error: ${syncData.error.name}"
                )
                return syncData.error
            }
            val resultObjects = syncData.data ?: run {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: Fetch from server aborted, resultObjects were null"
                )
                return SyncError.UNKNOWN_ERROR
            }

            // Indexed by id so each requested id can find its server object; if the reply holds an
            // id twice, associateBy keeps the last one.
            val syncIdObjectMapping = resultObjects.associateBy { objectData -> objectData.id }

            val objectsToUpdateOnDb = mutableListOf<ResultObject>()
            for (uuid in uuids) {
                val serverObjectData = syncIdObjectMapping[uuid]
                // An id absent from the fetch is skipped entirely: nothing is merged, sent or
                // written, so it is evaluated again on the next sync.
                if (serverObjectData == null) {
                    // missing object: nothing will be applied
                    repository.syncLogger.d(
                        SyncEngine::class.java.simpleName,
                        "${repository.type}: processRemoteAndLocalUpdates(): ${repository.type}: serverObject missing, id vanished -> ignoring $uuid"
                    )
                    continue
                }

                val serverData = JsonWithTimestamp(serverObjectData.json, serverObjectData.timestamp)
                val objectData = objects[uuid]
                val localData = if (objectData != null) JsonWithTimestamp(objectData.localJson, objectData.localTimestamp) else null
                // The last known server copy is used only when both its json and its timestamp are
                // stored; otherwise the merge gets null for it, just as the local side is null
                // when the store has no object for the id.
                val serverDiff = if (objectData != null && objectData.serverJson != null && objectData.serverTimestamp != null) JsonWithTimestamp(objectData.serverJson, objectData.serverTimestamp) else null

                // three-way merge of the local state, the last known server state and the current server state
                val mergeResult = JsonDiffTool.threeWayMerge(
                    localData,
                    serverDiff,
                    serverData,
                    this.repository.mergeStrategies()
                )

                // use the known local id, otherwise the id itself if it is a local id of this type, or a new one
                val localId = objectData?.localId ?: if (Repository.Type.fromId(uuid) == repository.type) uuid else generateId(repository.type)

                // update local id since it might have changed
                mergeResult.json!!.put("id", uuid)
                // An id is reused as localId when Repository.Type.fromId maps it to this
                // repository's type, the shape generateId produces; the reply gets the same
                // localId below so the local write lands on that object.
                mergeResult.json.put("localId", localId)

                // Recorded before the update for the same 5-minute protection against false server
                // deletes as in processLocalOnlyUpdates.
                syncEngineStore.addUpdatedId(uuid)

                // Unlike the local-only path, the merge patches go along with the merged json and
                // the merge timestamp.
                val syncData = repository.updateObjectOnServer(uuid, mergeResult.json, mergeResult.patches, mergeResult.timestamp)
                val returnedData = syncData.data

                if (syncData.error != null) {
                    if (syncData.error == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                        // A per-object error skips only this id; it is not written back and shows
                        // up as a conflict again on the next sync.
                        continue
                    }

                    return syncData.error
                } else if (returnedData == null) {
                    return SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED
                }
                else {
                    // add localId again
                    returnedData.json.put("localId", localId)
                    returnedData.snippetJson.put("localId", localId)

                    // valid response --> add data to local db
                    objectsToUpdateOnDb.add(returnedData)

                    if (syncCancelled.get()) {
                        // store what has already been sent to the server
                        break
                    }
                }
            }

            // update objects batch wise on local db
            syncEngineStore.inBatch {
                val keyValuePairs = arrayListOf<KeyValuePair>()

                objectsToUpdateOnDb.forEach { objectData ->
                    objectData.json.path("localId")?.asText()?.let { localId ->
                        syncEngineStore.setSyncObject(
                            objectData.id, localId,
                            objectData.json, objectData.snippetJson,
                            objectData.timestamp,
                            objectData.json, objectData.timestamp
                        )
                        // Same write as in processLocalOnlyUpdates: the reply's json and timestamp
                        // are passed to setSyncObject twice, and its key-value pair becomes the
                        // new base.
                        syncEngineStore.deleteMediaByParentId(objectData.id, true) // sync done directly
                        keyValuePairs.add(KeyValuePair(objectData.id, objectData.timestamp))
                    }
                }

                // set backend id + timestamp
                syncEngineStore.setKeyValuePairs(keyValuePairs)
            }

            if (syncCancelled.get()) {
                return SyncError.SYNC_CANCELLED
            }
        }

        return null
    }

    /**
     * Downloads objects changed only on the server, in batches, and stores them as already synced.
     * An object reuses the local id its backend id already maps to; otherwise it gets one.
     */
    private fun processRemoteOnlyUpdates(
        newOrUpdatedRemoteObjectIds: Set<String>,
        idTimestampMapping: Map<String, String>
    ): SyncError? {
        val syncEngineStore = syncEngineStore ?: return SyncError.UNKNOWN_ERROR

        if (newOrUpdatedRemoteObjectIds.isEmpty()) {
            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: processRemoteOnlyUpdates(): ${repository.type}: No remote-only created or updated objects"
            )
            return null
        }

        if (syncCancelled.get()) {
            return SyncError.SYNC_CANCELLED
        }

        repository.syncLogger.d(
            SyncEngine::class.java.simpleName,
            "${repository.type}: processRemoteOnlyUpdates(): ${repository.type}: Fetching ${newOrUpdatedRemoteObjectIds.size} new objects from server"
        )

        // fetch the objects batch wise and store them in the local db (since this is considered "in sync" now)
        CollectionUtils.splitBy(
            newOrUpdatedRemoteObjectIds,
            repository.objectsBatchSize()
        ).forEach { uuids ->
            val syncData = repository.fetchObjectsFromServer(uuids).harmonizeTimestamps(idTimestampMapping)
            // A failed fetch ends the pass, and batches stored before it stay stored.
            if (syncData.error != null) {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: processRemoteOnlyUpdates(): ${repository.type}: Fetch from server aborted, error: ${syncData.error.name}"
                )
                return syncData.error
            }
            val resultObjects = syncData.data ?: run {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: processRemoteOnlyUpdates(): ${repository.type}: Fetch from server aborted, resultObjects were null"
                )
                return SyncError.UNKNOWN_ERROR
            }

            if (syncCancelled.get()) {
                return SyncError.SYNC_CANCELLED
            }

            // One lookup per batch gives the existing local ids; backend ids missing from the map
            // are new to this store.
            val localIdsFromBackendIds = syncEngineStore.getBackendLocalIdMapping(uuids)

            // update objects batch wise on local db
            syncEngineStore.inBatch {
                val keyValuePairs = arrayListOf<KeyValuePair>()

                resultObjects.forEach { apiObjectData ->
                    var localId = localIdsFromBackendIds[apiObjectData.id]
                    if (localId == null) {
                        // A server id that is itself a local id of this repository type is kept as
                        // the localId; any other new object gets a fresh generateId value.
                        if (SyncUtils.isLocalId(apiObjectData.id) && Repository.Type.fromId(apiObjectData.id) == repository.type) {
                            localId = apiObjectData.id
                        } else {
                            localId = generateId(repository.type)
                        }
                    }

                    apiObjectData.json.put("localId", localId)
                    apiObjectData.snippetJson.put("localId", localId)

                    syncEngineStore.setSyncObject(
                        apiObjectData.id, localId,
                        apiObjectData.json, apiObjectData.snippetJson,
                        apiObjectData.timestamp,
                        apiObjectData.json, apiObjectData.timestamp
                    )
                    // Example: the id list says T5 for an id, so the object and its pair are
                    // stored with T5; unless the server timestamp moves, the next run reports no
                    // server change for it.
                    keyValuePairs.add(KeyValuePair(apiObjectData.id, apiObjectData.timestamp))

                    // On cancel, the pairs gathered so far are written before leaving;
                    // return@inBatch only leaves the lambda, and the check after the batch returns
                    // SYNC_CANCELLED.
                    if (syncCancelled.get()) {
                        // set backend id + timestamp
                        syncEngineStore.setKeyValuePairs(keyValuePairs)
                        return@inBatch
                    }
                }

                // set backend id + timestamp
                syncEngineStore.setKeyValuePairs(keyValuePairs)
            }

            if (syncCancelled.get()) {
                return SyncError.SYNC_CANCELLED
            }
        }

        return null
    }

    private fun putInt(key: SyncSettingsKey, value: Int): Boolean {
        // Returns false without a store, the same as a failed write.
        return syncEngineStore?.putInt(key.rawValue, value) ?: false
    }

    private fun putString(key: SyncSettingsKey, value: String?): Boolean {
        return syncEngineStore?.putString(key.rawValue, value) ?: false
    }

    /**
     * Very simple implementation of geospatial query support.
     * Reads all matching objects from the database and sorts them in memory by their distance
     * to a reference location. Supported sort orders are the ones containing "nearby" or "bboxcenter".
     *
     * For "nearby" the latitude and longitude of the filter query are used, or the current device
     * location if they are not set. For "bboxcenter" the center of the bounding box is used.
     *
     * @param query the [RepositoryQuery] to use
     *
     * @return the local ids sorted by distance, or null if no filter query is set,
     * the sort order is not a supported one or no reference location is available
     */
    private fun queryLocalIdsWithGeoSpatialSorting(query: RepositoryQuery?): IdListResponse? {
        // Any other query, or one without a filter, returns null, and queryLocalIds then uses the
        // plain store query.
        if (query?.mFilterQuery == null) {
            return null
        }

        val sortedBy = query.mFilterQuery.getStringValue("sortedBy")

        // These are plain substring tests, so any sortedBy value containing either word takes this
        // path; when both words appear, the nearby branch wins.
        if (sortedBy.isNullOrEmpty() || (!sortedBy.contains("bboxcenter") && !sortedBy.contains("nearby"))) {
            return null
        }

        val referenceLocation = if (sortedBy.contains("nearby"))
            query.mFilterQuery.getDoubleValue(FilterQuery.ParameterName.LATITUDE.rawValue, Double.NaN).let { latitude ->
                query.mFilterQuery.getDoubleValue(FilterQuery.ParameterName.LONGITUDE.rawValue, Double.NaN).let { longitude ->
                    if (latitude.isNaN() || longitude.isNaN())
                        // Latitude and longitude default to NaN, so a filter missing either one
                        // falls back to the device location, which is null when no location source
                        // is configured.
                        repository.oa.configuration.locationDataSource?.queryLocation()
                    else
                        ApiLocation.builder().latitude(latitude).longitude(longitude).build()
                }
            }
        else if (sortedBy.contains("bboxcenter"))
            // With no bounding box in the filter, the reference location is null and the method
            // returns null.
            query.mFilterQuery.boundingBox?.center
        else null

        if (referenceLocation == null) {
            return null
        }

        // The store query drops paging and selects only the two point coordinates, so every
        // matching object is read and paging is applied after sorting.
        return this.query(
            QueryConverter.asObjectStoreQuery(query)
                .newBuilder()
                .startIndex(-1) // <- skip pagination
                .count(-1) // <- skip pagination
                .selectedDoubleProperties(hashSetOf("json.point[0]", "json.point[1]")) // <- override selected properties!
                .build()
        ).mapNotNull { objectStoreQueryResult ->
            val localId = objectStoreQueryResult.getString("localId")
                ?: return@mapNotNull null
            // point[0] is read as longitude and point[1] as latitude. Rows lacking either
            // coordinate get Double.MAX_VALUE and sort after all located rows, and rows without a
            // localId are dropped.
            objectStoreQueryResult.getDouble("json.point[0]").let { longitude ->
                objectStoreQueryResult.getDouble("json.point[1]").let { latitude ->
                    if (longitude == null || latitude == null || longitude.isNaN() || latitude.isNaN())
                        localId to Double.MAX_VALUE
                    else
                        localId to referenceLocation.distanceTo(
                            ApiLocation.builder().longitude(longitude)
                                .latitude(latitude).build()
                        ).toDouble()
                }
            }
        }.sortedBy { it.second }.map { it.first }.let { sortedLocalIds ->
            val totalCount = sortedLocalIds.size
            // Example: 25 sorted ids, mCount 10 and mStartIndex 20 give count 10, startIndex 20
            // and subList(20, 25), which is five ids, while count is still reported as 10. A count
            // of -1 means all ids; a startIndex past the end, such as 30, is capped to 25 and
            // yields an empty list.
            val count = min(query.mCount.takeIf { it != -1 } ?: totalCount, totalCount)
            val startIndex = min(query.mStartIndex.takeIf { it != -1 } ?: 0, totalCount)

            return IdListResponse.Simple(
                sortedLocalIds.subList(startIndex, min(startIndex + count, totalCount)),
                startIndex,
                count,
                totalCount
            )
        }
    }

    private fun remove(key: SyncSettingsKey): Boolean {
        return syncEngineStore?.removeSetting(key.rawValue) ?: false
    }

    /**
     * Builds the change sets against the last-sync base and runs the steps in order: remote-only
     * downloads, local-only uploads, merges of conflicts, deletes, and then a wait for new objects
     * to appear in the server id list. Any step error other than CONTINUE_WITH_OBJECT_ERROR ends
     * the sync before the later steps run.
     */
    private fun syncObjects(): SyncError? {
        val syncEngineStore = syncEngineStore ?: return SyncError.UNKNOWN_ERROR

        // get server ids first and return error when an issue occurred
        val serverIdsApi = repository.fetchAllIds()
        if (serverIdsApi.error != null) {
            return serverIdsApi.error
        }

        val serverIdObjects = serverIdsApi.data ?: return SyncError.UNKNOWN_ERROR

        if (syncCancelled.get()) {
            return SyncError.SYNC_CANCELLED
        }

        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: syncDataServerIds size: ${serverIdObjects.size}")

        // Repositories that accept empty id lists skip the guard; for all others, a rejected list
        // ends the sync with UNKNOWN_ERROR before anything changes.
        if (repository.allowEmptyIdListFromServer().not() &&
            checkIfServerIdsAreCorrect(serverIdObjects).not()
        ) {
            return SyncError.UNKNOWN_ERROR
        }

        // the ids and timestamps of the last sync are the base for the id comparison
        val lastSyncedKeyValues = syncEngineStore.keyValuePairs.associate { keyValuePair -> keyValuePair.key to keyValuePair.value }

        // Local sync ids are compared with the base by their id, the same key under which the sync
        // steps store key-value pairs.
        val localIdObjects = syncEngineStore.localSyncIds
        val localSyncDataIdTimestampMapping = localIdObjects.associate { localIdObject -> localIdObject.id to localIdObject.timestamp }

        val serverIdTimestampMapping = serverIdObjects.associate { serverIdObject -> serverIdObject.id to serverIdObject.timestamp }

        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: baseIds size: ${lastSyncedKeyValues.size}")
        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: localIds size: ${localSyncDataIdTimestampMapping.size}")
        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: serverIds size: ${serverIdTimestampMapping.size}")

        // changed and removed ids on the server and locally compared with the base
        val serverChanges = extractSyncIdsFromIdTimestampList(
            serverIdTimestampMapping,
            lastSyncedKeyValues
        )

        // Example: base {a:T1, b:T2, c:T3} and local {a:T1, b:T4, d:T6} give added {b, d} and
        // removed {c}; a is unchanged.
        val localChanges = extractSyncIdsFromIdTimestampList(
            localSyncDataIdTimestampMapping,
            lastSyncedKeyValues
        )

        val serverIdsAdded = serverChanges.first

        // includes force updated objects from server
        val forceUpdatedIds = serverIdObjects.mapNotNull { resultIdObject -> if (resultIdObject.forceUpdate) resultIdObject.id else null }
        // Ids flagged forceUpdate by the server count as server changes even when their timestamp
        // matches the base.
        serverIdsAdded.addAll(forceUpdatedIds.toSet())

        val serverIdsRemoved = serverChanges.second
        val localIdsAdded = localChanges.first
        val localIdsRemoved = localChanges.second

        // Example: a was deleted here and changed on the server. If local deletes are preferred, a
        // leaves serverIdsAdded and is later deleted on the server. Otherwise a leaves
        // localIdsRemoved and, not being in localIdsAdded, is downloaded again as a remote-only
        // update, so it comes back locally.
        if (repository.prioritizeLocalDeletesOverRemoteUpdates()) {
            // object is updated remotely and deleted locally -> keep the local delete
            serverIdsAdded.removeAll(localIdsRemoved)
        } else {
            // object is updated remotely and deleted locally -> keep the remote update
            localIdsRemoved.removeAll(serverIdsAdded)
        }

        // ids updated on the server within the last 5 minutes
        syncEngineStore.removeRecentlyUpdatedIds(TimeUnit.MINUTES.toMillis(5))
        // The remaining ids are those recorded through addUpdatedId before server updates; ids
        // deleted locally are removed from this set, so it never shields a local delete.
        val recentlyUpdatedIds = syncEngineStore.recentlyUpdatedIds().toMutableSet()
        recentlyUpdatedIds.removeAll(localIdsRemoved)

        // only keep local deletes of the last 90 days
        syncEngineStore.removeRecentlyLocalDeletedIds(TimeUnit.DAYS.toMillis(90))
        // An id missing locally counts as a local delete only if it carries a marker from
        // addLocalDeletedIds, as set by deleteObjectsAndRelatedMedia, that is still within 90
        // days; any other missing id is not deleted on the server.
        localIdsRemoved.retainAll(syncEngineStore.recentlyLocalDeletedIds().toMutableSet())

        // recently updated objects missing in the server ids are not treated as deleted
        val possiblyFalseDeletes = CollectionUtils.intersection(serverIdsRemoved, recentlyUpdatedIds)
        // An object this engine updated within the window may not be listed by the server yet, so
        // it is kept locally instead of being deleted.
        serverIdsRemoved.removeAll(possiblyFalseDeletes)

        // Used only for the log below: objects about to be deleted locally that still have
        // unsynced media.
        val unsyncedMediaParentIds = syncEngineStore.parentIdsOfUnsyncedMedia.toMutableList()
        unsyncedMediaParentIds.retainAll(serverIdsRemoved)

        // Possibly false deletes are also not sent again as local changes in this run.
        localIdsAdded.removeAll(possiblyFalseDeletes)

        if (possiblyFalseDeletes.isNotEmpty()) {
            repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: possibly false deletes for ${possiblyFalseDeletes.toTypedArray().contentToString()}")
        }
        if (unsyncedMediaParentIds.isNotEmpty()) {
            repository.syncLogger.d(
                SyncEngine::class.java.simpleName,
                "${repository.type}: local objects are server-deleted but have unsynced images: ${unsyncedMediaParentIds.toTypedArray().contentToString()}"
            )
        }

        // changed locally and on the server
        val updatesWithConflicts = CollectionUtils.intersection(localIdsAdded, serverIdsAdded)

        repository.syncLogger.d(
            SyncEngine::class.java.simpleName,
            "${repository.type}: ${serverIdsAdded.size} serverIdsAdded, ${serverIdsRemoved.size} serverIdsRemoved, " +
                "${localIdsAdded.size} localIdsAdded, ${localIdsRemoved.size} localIdsRemoved, ${updatesWithConflicts.size} updatesWithConflicts, " +
                "${possiblyFalseDeletes.size} possiblyFalseDeletes"
        )

        // allServerIds also holds unchanged ids, so an id counts as created locally only when the
        // server does not list it at all.
        val allServerIds = serverIdTimestampMapping.keys

        // changed on the server only
        val remoteOnlyUpdates = CollectionUtils.subtraction(serverIdsAdded, localIdsAdded)
        // Example: serverIdsAdded {a, b}, localIdsAdded {b, c}, all server ids {a, b, c, x}.
        // Remote-only is {a}; created locally is {b, c} minus the server ids, so empty; updated
        // locally is {b, c} minus {a, b}, so {c}; and the conflict set is {b}.
        processRemoteOnlyUpdates(remoteOnlyUpdates, serverIdTimestampMapping).let { error ->
            if (error != null && error != SyncError.CONTINUE_WITH_OBJECT_ERROR)
                return error
        }

        // changed locally only
        val createdLocalObjectIds = CollectionUtils.subtraction(localIdsAdded, allServerIds)
        val updatedLocalObjectIds =
            CollectionUtils.subtraction(CollectionUtils.intersection(localIdsAdded, allServerIds), serverIdsAdded)

        // Filled by processLocalOnlyUpdates and read after the deletes to wait for the new ids in
        // the server list.
        val newlyCreatedBackendIds = mutableSetOf<String>() // filled with the backend ids of the objects created on the server

        processLocalOnlyUpdates(createdLocalObjectIds, updatedLocalObjectIds, newlyCreatedBackendIds).let { error ->
            if (error != null && error != SyncError.CONTINUE_WITH_OBJECT_ERROR)
                return error
        }

        // changed locally and on the server
        processRemoteAndLocalUpdates(updatesWithConflicts, serverIdTimestampMapping).let { error ->
            if (error != null && error != SyncError.CONTINUE_WITH_OBJECT_ERROR)
                return error
        }

        // DELETES
        val deletedLocallyAndRemotely = CollectionUtils.intersection(serverIdsRemoved, localIdsRemoved)
        // Example: server removed {a, b} and local removed {b, c}. b was deleted on both sides and
        // only loses its base entry, a is deleted locally, and c is deleted on the server.
        val deletedRemoteObjectIds = CollectionUtils.subtraction(serverIdsRemoved, localIdsRemoved)
        val deletedLocalObjectIds = CollectionUtils.subtraction(localIdsRemoved, serverIdsRemoved)

        // Any error returned by the delete step ends the sync here.
        processDeletedObjects(deletedLocallyAndRemotely, deletedRemoteObjectIds, deletedLocalObjectIds).let { error ->
            if (error != null)
                return error
        }

        // Created objects get a key-value entry but no addUpdatedId marker, so if the next sync's
        // id list still lacked them they would fall into serverIdsRemoved; waiting here narrows
        // that gap.
        if (newlyCreatedBackendIds.isNotEmpty()) {
            // wait until the newly created objects are visible in the index
            waitForSolrIndex(newlyCreatedBackendIds)
        }

        val keyValuePairs = syncEngineStore.keyValuePairs
        val lastSyncedKeyValuesAfterChanges =
            keyValuePairs.associate { keyValuePair -> keyValuePair.key to keyValuePair.value }

        // With no base left, the guard state is cleared, so a later empty server list is accepted
        // because the count reads -1.
        if (lastSyncedKeyValuesAfterChanges.isEmpty()) {
            remove(SyncSettingsKey.LAST_COUNT_SERVER_IDS)
            putTimestamp(SyncTimestamp.EMPTY_SERVER_IDS_FOUND, null)
        }

        return null
    }

    /**
     * Polls fetchAllIds every 5 seconds until every given id is listed, SOLR_INDEX_TIMEOUT_MILLIS
     * has passed, a fetch fails, the sync is cancelled or the thread is interrupted. It reports no
     * error, so the sync goes on in every case.
     */
    private fun waitForSolrIndex(ids: Set<String>) {
        if (ids.isEmpty()) {
            return
        }

        // wait as long as every object is visible in the search index
        val nodeIds = ids.toMutableSet()

        val startTimeMillis = System.currentTimeMillis()
        while (true) {
            val idResponse = repository.fetchAllIds()
            if (idResponse.data == null || idResponse.error != null || syncCancelled.get()) {
                repository.syncLogger.e(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: Error: waitForSolrIndex aborted (timeout or error)"
                )
                break
            }

            val indexedIds = idResponse.data.map { it.id }
            if (nodeIds.minus(indexedIds.toSet()).isEmpty()) {
                repository.syncLogger.d(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: All newly created ids are visible in the index, returning"
                )
                break
            } else if (abs(System.currentTimeMillis() - startTimeMillis) > SOLR_INDEX_TIMEOUT_MILLIS) {
                repository.syncLogger.e(
                    SyncEngine::class.java.simpleName,
                    "${repository.type}: waitForSolrIndex: Newly created ids $ids did not appear in the Solr index after $SOLR_INDEX_TIMEOUT_MILLIS millis"
                )
                // The timeout is checked only after a fetch, so the total wait can run past 30
                // seconds by up to one fetch plus the sleep.
                break
            }

            try {
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    fun addObjectsToQueue(objects: List<FifoQueueObject>): Boolean {
        return syncEngineStore?.addObjectsToQueue(objects) ?: false
    }

    fun cancelSync() {
        // Only raises the flag; the running sync stops at its next check, and the next sync()
        // clears the flag.
        syncCancelled.set(true)
    }

    fun compactDb() {
        syncEngineStore?.compactDb()
    }

    fun containsBackendId(backendId: String): Boolean {
        return syncEngineStore?.hasBackendId(backendId) ?: false
    }

    /**
     * Example: json without id and localId gets both set to the same fresh generateId value. A
     * preset localId is kept, and a preset id is kept as backend id. On success, any local-delete
     * marker for that backend id is cleared, so re-creating a deleted id does not delete it on the
     * server, and the listener is told.
     */
    fun create(
        parentId: String?,
        json: ObjectNode,
        snippetJson: ObjectNode,
        timestamp: String
    ): ObjectNode? {
        val syncEngineStore = syncEngineStore ?: return null

        // use a preset localId or generate a new one
        val localIdBefore = json.path("localId").textValue() ?: generateId(repository.type)

        // without a preset id the localId is used as backendId
        val backendIdFromDataJson = json.path("id").textValue() ?: localIdBefore

        // The ids are written into the caller's json, so the returned node is the same instance
        // with id and localId filled in.
        json.put("id", backendIdFromDataJson)
        json.put("localId", localIdBefore)
        snippetJson.put("localId", localIdBefore)

        return if (syncEngineStore.addObject(
                backendIdFromDataJson,
                localIdBefore,
                parentId,
                json,
                snippetJson,
                timestamp
            )
        ) {
            syncEngineStore.removeRecentlyLocalDeletedId(backendIdFromDataJson)

            objectListener?.onCreateObject(repository.type, json)

            json
        } else {
            null
        }
    }

    fun createBlob(
        id: String,
        key: String,
        parentId: String,
        metadata: ObjectNode,
        data: InputStream
    ): Boolean {
        val syncEngineStore = syncEngineStore ?: return false

        // The blob is stored with the current time as its timestamp, and the store's result is
        // returned unchanged.
        return syncEngineStore.addBlob(
            id, key, parentId, metadata, data, TimestampUtils.iso8601Timestamp()
        )
    }

    /**
     * Uses the same id defaults as create, but it neither calls the listener nor touches delete
     * markers.
     */
    fun createMedia(type: SyncMedia.Type, parentId: String?, json: ObjectNode, data: InputStream): ObjectNode? {
        val syncEngineStore = syncEngineStore ?: return null

        val localId = json.path("localId").textValue() ?: generateId(repository.type)
        val backendId = json.path("id").textValue() ?: localId

        json.put("id", backendId)
        json.put("localId", localId)

        return if (syncEngineStore.addMedia(type, backendId, localId, parentId, json, data, TimestampUtils.iso8601Timestamp())) json else null
    }

    fun deleteBlob(id: String, key: String): Boolean {
        return syncEngineStore?.deleteBlob(id, key) ?: false
    }

    fun deleteMedia(id: String, parentId: String?): Boolean {
        return syncEngineStore?.deleteMedia(id, parentId) ?: false
    }

    /**
     * Backend ids are looked up and marked before the delete, while the mapping can still find
     * them. Only local ids with a mapping get a marker, and syncObjects turns markers younger than
     * 90 days into server deletes.
     */
    fun deleteObjectsAndRelatedMedia(localIds: List<String>): Boolean {
        val syncEngineStore = syncEngineStore ?: return false

        // mark the backendIds of all objects to be removed as locally removed
        syncEngineStore.addLocalDeletedIds(
            mapLocalIdsToBackendIds(localIds).values.toList().distinct()
        )

        return syncEngineStore.deleteObjectsAndRelatedMediaByLocalIds(localIds)
    }

    fun deleteUnusedMediaAndBlobs() {
        syncEngineStore?.deleteUnusedMediaAndBlobs()
    }

    /**
     * Accepts either kind of id: a backend id without a mapped local id counts as absent, and the
     * check loads all local ids to test membership.
     */
    fun doesObjectExist(localId: String): Boolean {
        // a backend-id is mapped to its local-id first
        val mappedLocalId = if (!SyncUtils.isLocalId(localId)) mapBackendIdToLocalId(localId) else localId

        // local-id can still be null
        return if (mappedLocalId == null) {
            false
        } else loadLocalIds().contains(mappedLocalId)
    }

    fun getBlob(id: String, key: String): SyncBlob? {
        return syncEngineStore?.getBlob(id, key)
    }

    fun getBlobIdsForKey(key: String): List<String> {
        syncEngineStore?.getBlobIdsForKey(key)?.let {
            return it
        }

        return listOf()
    }

    fun getMedia(id: String): SyncMedia? {
        return syncEngineStore?.getMedia(id)
    }

    fun getMediaByBackendId(imageId: String): List<SyncMedia> {
        syncEngineStore?.getMediaByBackendId(imageId)?.let {
            return it
        }

        return listOf()
    }

    fun getTimestamp(key: SyncTimestamp): String? {
        return syncEngineStore?.getTimestamp(key.rawValue)
    }

    fun inBatch(batchOp: UnitOfWork<*>) {
        // Without a store the unit of work is not run at all.
        syncEngineStore?.inBatch(batchOp)
    }

    /**
     * Must run before any other call. It opens a store named after the repository identifier, and
     * for the OFFLINE type it calls the image migration every time it runs.
     */
    fun lazyInit() {
        syncEngineStore =
            CouchbaseStore(context, repository.type.mIdentifier).also { store ->
                if (repository.type == Repository.Type.OFFLINE) {
                    /* the image data migration is only needed for repository type OFFLINE */
                    store.migrateOfflineImagesToBlobs("image_data")
                }
            }
    }

    fun loadBackendIds(): List<String> {
        syncEngineStore?.let { store ->
            store.backendIds.let {
                return if (it != null) it else listOf()
            }
        }

        return listOf()
    }

    fun loadJsonsByBackendIds(backendIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        val syncEngineStore = syncEngineStore

        if (syncEngineStore != null) {
            // The store may return null; callers always get a list, which is empty when no store
            // is set.
            syncEngineStore.getObjectsByBackendIds(backendIds, allowDeletedObjects).let {
                return it ?: listOf()
            }
        }

        return listOf()
    }

    fun loadJsonsByLocalIds(localIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        syncEngineStore?.let { store ->
            store.getObjectsByLocalIds(localIds, allowDeletedObjects).let {
                return it ?: arrayListOf()
            }
        }

        return arrayListOf()
    }

    fun loadLocalIds(): List<String> {
        syncEngineStore?.let { store ->
            store.localIds.let {
                return if (it != null) it else listOf()
            }
        }

        return listOf()
    }

    fun loadMediaBackendIds(type: SyncMedia.Type): List<String> {
        syncEngineStore?.let { engineStore ->
            engineStore.getMediaBackendIds(type, null)?.let { list ->
                return list
            }
        }

        return listOf()
    }

    fun loadMediaLocalIds(type: SyncMedia.Type, parentId: String?): List<String> {
        syncEngineStore?.let { engineStore ->
            engineStore.getMediaLocalIds(type, parentId)?.let { list ->
                return list
            }
        }

        return listOf()
    }

    fun loadSnippetsJsonsByBackendIds(backendIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        val syncEngineStore = syncEngineStore

        if (syncEngineStore != null) {
            syncEngineStore.getSnippetObjectsByBackendIds(backendIds, allowDeletedObjects).let {
                return it ?: listOf()
            }
        }

        return listOf()
    }

    fun loadSnippetsJsonsByLocalIds(localIds: List<String>?, allowDeletedObjects: Boolean): List<SyncDatabaseObject> {
        syncEngineStore?.let { store ->
            store.getSnippetObjectsByLocalIds(localIds, allowDeletedObjects).let {
                return it ?: listOf()
            }
        }

        return listOf()
    }

    fun loadUnsyncedObjectIds(): List<String> {
        val syncEngineStore = syncEngineStore ?: return listOf()

        syncEngineStore.getUnsyncedObjectIds().let {
            return it ?: listOf()
        }
    }

    fun mapBackendIdToLocalId(backendId: String): String? {
        // Delegates to the list version; the result is null when the id has no mapping or no store
        // is set.
        return mapBackendIdsToLocalIds(listOf(backendId))[backendId]
    }

    fun mapBackendIdsToLocalIds(backendIds: List<String>): Map<String, String> {
        syncEngineStore?.getMappedLocalIds(backendIds)?.let {
            return it
        }

        return emptyMap()
    }

    fun mapLocalIdToBackendId(localId: String): String? {
        return mapLocalIdsToBackendIds(listOf(localId))[localId]
    }

    fun mapLocalIdsToBackendIds(localIds: List<String>): Map<String, String> {
        syncEngineStore?.getMappedBackendIds(localIds)?.let {
            return it
        }

        return emptyMap()
    }

    fun putTimestamp(key: SyncTimestamp, value: String?): Boolean {
        return syncEngineStore?.putTimestamp(key.rawValue, value) ?: false
    }

    fun query(query: SyncEngineObjectStoreQuery?): List<SyncEngineObjectStoreQueryResult> {
        syncEngineStore?.query(query)?.let {
            return it
        }

        return listOf()
    }

    /**
     * Tries the geospatial path first and falls back to the store query. When suggestions are
     * requested and ids exist, a non-empty suggestion list turns the result into a
     * SearchIdListAnswer with the same ids, total and start index.
     */
    fun queryLocalIds(query: RepositoryQuery?): IdListResponse {
        var result = queryLocalIdsWithGeoSpatialSorting(query)
            ?: queryLocalIds(QueryConverter.asObjectStoreQuery(query))

        if (result.ids != null && query != null && query.mGenerateSuggestions) {
            val suggestions = repository.generateSuggestions(result, query)
            if (!suggestions.isNullOrEmpty()) {
                // active suggestions first, then by count in descending order
                val sortedSuggestions = suggestions.sortedWith { first, second ->
                    when {
                        // Example: suggestions inactive with count 3, active, and inactive with
                        // count 7 come out as active, 7, 3; active ones compare equal and keep
                        // their input order, since sortedWith is stable.
                        first.isActive -> {
                            if (second.isActive) 0 else -1
                        }
                        second.isActive -> 1
                        else -> {
                            -first.count.toInt().compareTo(second.count.toInt())
                        }
                    }
                }

                result = SearchIdListAnswer.builder()
                    .contents(CollectionUtils.asIdObjectList(result.ids))
                    .numFound(result.totalCount)
                    .startIndex(result.startIndex)
                    .filterSuggestions(sortedSuggestions)
                    .build()
            }
        }

        return result
    }

    fun reset(): Boolean {
        // reset passes false and safeReset passes true to resetAll; what the flag changes is
        // decided by the store.
        return syncEngineStore?.resetAll(false) ?: false
    }

    fun restoreObjects(localIds: List<String>): Boolean {
        return syncEngineStore?.restoreObjects(localIds) ?: false
    }

    fun safeReset(): Boolean {
        return syncEngineStore?.resetAll(true) ?: false
    }

    fun setObjectListener(listener: ObjectListener?) {
        objectListener = listener
    }

    /**
     * Runs one full sync and returns null on success. After syncDidStart, syncDidFinish is called
     * once on each return path; a refused start returns START_ABORTED before syncDidStart is
     * called.
     */
    fun sync(syncTrigger: SyncTrigger?, syncImages: Boolean): SyncError? {
        // Cleared first so a cancel from an earlier run does not stop this one; a cancel made
        // before this line has no effect.
        syncCancelled.set(false)

        // the repository decides whether the sync may start
        if (!repository.syncShouldStart(syncTrigger)) {
            repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: Sync start aborted")
            return SyncError.START_ABORTED
        }

        repository.syncLogger.d(SyncEngine::class.java.simpleName, "${repository.type}: Sync started")

        val syncStartMillis: Long = System.currentTimeMillis()
        val pid = Process.myPid()
        repository.syncDidStart(pid, syncTrigger)

        // last sync with server timestamp
        getTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER).let { lastSyncWithServerTimestampString ->
            if (lastSyncWithServerTimestampString == null) {
                // The first sync stores its start time right away, so even if it fails, the next
                // sync is paced from it.
                putTimestamp(
                    SyncTimestamp.LAST_SYNC_WITH_SERVER,
                    TimestampUtils.iso8601Timestamp(syncStartMillis)
                )
            } else {
                val duration = syncStartMillis - TimestampUtils.millisFromIso8601Timestamp(
                    lastSyncWithServerTimestampString
                ) - 1000
                // Example: a last sync stored 2 s before this start gives 2000 - 1000 = 1000, so
                // the thread sleeps 4000 ms; a 6.5 s gap gives 5500 and no wait.
                if (duration < 5000) {
                    // wait a bit if we sync again already within 5 seconds
                    try {
                        Thread.sleep(5000 - duration)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // queue: execute all queue items with "before" tag
        handleSyncQueue(SyncEngineQueueStore.Tag.BEFORE)?.let { error ->
            repository.syncDidFinish(pid, syncTrigger, error)
            return error
        }

        // sync objects
        syncObjects()?.let { error ->
            repository.syncDidFinish(pid, syncTrigger, error)
            return error
        }

        // queue: execute all queue items with "after" tag
        handleSyncQueue(SyncEngineQueueStore.Tag.AFTER)?.let { error ->
            repository.syncDidFinish(pid, syncTrigger, error)
            return error
        }

        // Stored only after all three steps succeed, and with the start time rather than the end
        // time.
        putTimestamp(
            SyncTimestamp.LAST_SYNC_WITH_SERVER,
            TimestampUtils.iso8601Timestamp(syncStartMillis)
        )

        repository.syncDidFinish(pid, syncTrigger, null)

        return null
    }

    /**
     * Both json and snippet must already carry a localId, or a RuntimeException is thrown. The
     * object is found by the localId argument and stamped with the current time, and the listener
     * is called only on success.
     */
    fun update(localId: String, json: ObjectNode, snippetJson: ObjectNode): ObjectNode? {
        val syncEngineStore = syncEngineStore ?: return null

        if (json.path("localId").textValue() == null || snippetJson.path("localId").textValue() == null) {
            repository.syncLogger.e(SyncEngine::class.java.simpleName, "localId must not be null")
            throw RuntimeException("localId must not be null")
        }

        return if (syncEngineStore.updateObject(
                localId,
                json,
                snippetJson,
                TimestampUtils.iso8601Timestamp()
            )
        ) {
            objectListener?.onUpdateObject(repository.type, json)

            json
        } else {
            null
        }
    }

    fun updateMedia(id: String, json: ObjectNode): ObjectNode? {
        // Sets the media's state to NEW with the current time; without a store the result is null.
        return syncEngineStore?.let { store ->
            if (store.updateMedia(
                    id,
                    null,
                    json,
                    SyncMedia.State.NEW,
                    TimestampUtils.iso8601Timestamp()
                )
            ) json else null
        }
    }

    fun updateSyncObjectId(id: String, newId: String): Boolean {
        return syncEngineStore?.updateSyncObjectBackendId(id, newId) ?: false
    }

    fun updateSyncObjectState(localId: String, newState: SyncObject.State): Boolean {
        val syncEngineStore = syncEngineStore ?: return false

        // The listener is called only when the store reports success.
        return if (syncEngineStore.updateSyncObjectState(localId, newState)) {
            objectListener?.onUpdateObjectState(repository.type, newState)
            true
        } else {
            false
        }
    }

    private fun queryLocalIds(query: SyncEngineObjectStoreQuery?): IdListResponse {
        syncEngineStore?.queryLocalIds(query)?.let {
            return it
        }

        // Without a store the answer is an empty list with start, count and total all 0.
        return IdListResponse.Simple(listOf(), 0, 0, 0)
    }

    /**
     * rawValue is the key under which the store keeps each timestamp, so changing it would no
     * longer find values stored under the old key.
     */
    enum class SyncTimestamp(val rawValue: String) {
        LAST_SYNC_WITH_SERVER("last_sync_with_server"),
        EMPTY_SERVER_IDS_FOUND("empty_server_ids_found")
    }

    enum class SyncSettingsKey(val rawValue: String) {
        LAST_COUNT_SERVER_IDS("last_count_server_ids")
    }

    companion object {
        const val LOG_TAG_SYNC_SERVERSTATE_IDS_VANISHED = "sync_serverstate_ids_vanished"

        /**
         * An id is the repository identifier, a colon and a random UUID; passing uuid gives a
         * fixed id for that type, which Repository.Type.fromId maps back to the type.
         */
        @JvmStatic
        @JvmOverloads
        fun generateId(type: Repository.Type, uuid: String = UUID.randomUUID().toString()): String = type.mIdentifier + ":" + uuid

        /**
         * Upper bound in milliseconds for the polling in waitForSolrIndex.
         */
        private const val SOLR_INDEX_TIMEOUT_MILLIS = 30000

        /**
         * Compares [newMapping] with [baseMapping].
         *
         * @param newMapping the new state
         * @param baseMapping the state to compare with
         *
         * @return a Pair where first holds the ids which are new or have a changed timestamp in [newMapping]
         * (ids with a zero timestamp are ignored), and second holds the ids of [baseMapping] which are
         * missing in [newMapping]
         */
        private fun extractSyncIdsFromIdTimestampList(
            newMapping: Map<String, String>,
            baseMapping: Map<String, String>
        ): Pair<MutableSet<String>, MutableSet<String>> {
            // Example: base {a:T1, b:T2, c:T3, f:T7} and new {a:T1, b:T5, c:zero, d:T4, e:zero}. b
            // is added because it changed and d because it is new. c counts as unchanged because
            // its new timestamp is the zero date, e is ignored, and f is removed.
            val addedIds = mutableSetOf<String>()
            val deletedIds = mutableSetOf<String>()

            // The zero date is compared as a string, so only timestamps in exactly this ISO-8601
            // form of epoch 0 are skipped.
            val zeroDateString = TimestampUtils.iso8601Timestamp(0L)

            // checks in the new list for updated or deleted ids
            baseMapping.entries.forEach { (backendId, oldTimestamp) ->
                val newTimestamp = newMapping[backendId]

                if (newTimestamp != null) {
                    when (newTimestamp) {
                        oldTimestamp, zeroDateString -> {
                            // unchanged -> do nothing
                        }
                        else -> {
                            addedIds.add(backendId)
                        }
                    }
                } else {
                    // no entry in newMapping -> track as removed object id
                    deletedIds.add(backendId)
                }
            }

            // checks for ids which are missing in the base list
            newMapping.entries.forEach { (backendId, newTimestamp) ->
                if (!baseMapping.containsKey(backendId) && newTimestamp != zeroDateString) {
                    addedIds.add(backendId)
                }
            }

            return Pair.create(addedIds, deletedIds)
        }

        /**
         * Replaces the timestamps of the received [SyncData] objects with the ones from [idTimestampMapping].
         *
         * @param idTimestampMapping the mapping of the backend-id -> timestamp to use
         *
         * @return a new [SyncData] instance which has the same error but the resultObjects have
         * [ResultObject.timestamp] as the value from [idTimestampMapping] based on [ResultObject.id] if available
         */
        private fun SyncData<List<ResultObject>>.harmonizeTimestamps(idTimestampMapping: Map<String, String>?): SyncData<List<ResultObject>> {
            // A result with null data becomes an empty list here, and the error is kept.
            val resultObjects = this.data?.map { originalObject ->
                val newTimestamp = idTimestampMapping?.get(originalObject.id)

                if (newTimestamp != null) {
                    ResultObject(
                        originalObject.id,
                        originalObject.json,
                        originalObject.snippetJson,
                        newTimestamp
                    )
                } else originalObject
            }.orEmpty()

            return SyncData(resultObjects, this.error)
        }
    }
}
