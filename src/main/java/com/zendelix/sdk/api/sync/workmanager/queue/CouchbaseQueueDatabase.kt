/*
 * Stores queued JSON objects in a CouchbaseStore opened under the given name, implementing
 * QueueDatabase. Each suspend method moves its blocking store call onto Dispatchers.IO, and the
 * bulk add and remove wrap their work in the store's inBatch. Added objects get a random key, and
 * getObjects returns each stored object's local id with its JSON as a QueueObject.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.content.Context

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.utils.iso8601Timestamp

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CouchbaseQueueDatabase(
    context: Context,
    private val name: String
) : QueueDatabase {

    private val couchbaseStore = CouchbaseStore(context, name)

    init {
        // Runs at construction, so this store setting is in place before any queue method touches
        // the store.
        couchbaseStore.softDeletionDisabled = true
    }

    private fun addObjectBlocking(json: ObjectNode): Boolean {
        val uuid: UUID = UUID.randomUUID()
        // A name of "jobs" gives a key like "jobs:<random UUID>", passed as both of the first two
        // arguments to addObject.
        val primaryKey = "$name:$uuid"

        return couchbaseStore.addObject(
            primaryKey,
            primaryKey,
            null,
            json,
            null,
            iso8601Timestamp()
        )
    }

    override suspend fun addObject(json: ObjectNode): Boolean = withContext(Dispatchers.IO) {
        addObjectBlocking(json)
    }

    override suspend fun addObjects(jsons: List<ObjectNode>): Boolean = withContext(Dispatchers.IO) {
        var result = true

        couchbaseStore.inBatch {
            for (json in jsons) {
                // The && short-circuits: after the first failed add, the remaining objects are not
                // added and the method returns false.
                result = result && addObjectBlocking(json)
            }
        }

        return@withContext result
    }

    override suspend fun clear(): Boolean = withContext(Dispatchers.IO) {
        couchbaseStore.resetAll(false)
    }

    override suspend fun getObjects(): List<QueueObject> = withContext(Dispatchers.IO) {

        return@withContext couchbaseStore.getObjectsByLocalIds(null, false)
            .map { QueueObject(it.localId, it.json) }
    }

    override suspend fun getTimestamp(key: String): String? = withContext(Dispatchers.IO) {
        couchbaseStore.getTimestamp(key)
    }

    override suspend fun putTimestamp(key: String, value: String): Boolean = withContext(Dispatchers.IO) {
        couchbaseStore.putTimestamp(key, value)
    }

    override suspend fun removeObject(id: String): Boolean = withContext(Dispatchers.IO) {
        couchbaseStore.deleteObjectsAndRelatedMediaByLocalIds(listOf(id))
    }

    override suspend fun removeObjects(ids: List<String>): Boolean = withContext(Dispatchers.IO) {
        var result = true

        couchbaseStore.inBatch {
            // One delete call covers all ids, so result is simply that call's outcome.
            result = couchbaseStore.deleteObjectsAndRelatedMediaByLocalIds(ids)
        }

        return@withContext result
    }

}
