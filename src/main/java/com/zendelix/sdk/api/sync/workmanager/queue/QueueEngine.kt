package com.zendelix.sdk.api.sync.workmanager.queue

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils

/**
 * Queue Engine class
 *
 * Stores QueueObjects via [QueueDatabase] and handles syncing of those objects.
 *
 * @param context Application context for Database and Logging.
 * @param queueName Queue identifier for Logging and Database.
 */
internal class QueueEngine(
    private val context: Context,
    private val queueName: String,
) {

    enum class SyncTimestamp(val value: String) {
        LAST_SYNC_WITH_SERVER("last_sync_with_server")
    }

    private val database: QueueDatabase = CouchbaseQueueDatabase(context, queueName)

    val syncLogger: Logger?
        get() = RepositoryManager.instance(context)
            .syncLogger

    /**
     * Sync Queue Engine with specific queue implementation.
     *
     * @param [queue] [Queue] implementation for specific data to be synced to the server
     * @return [QueueError] if the sync failed
     */
    suspend fun sync(queue: Queue): QueueError? {
        // Returns before syncDidStart, so syncDidFinish is not called on this path.
        if (!queue.syncShouldStart()) {
            syncLogger?.d(queueName, "queue.syncShouldStart returned false, early exit")
            return null
        }

        queue.syncDidStart()

        // The queue may filter or reorder the stored objects before they are sent.
        val objects = queue.willSyncObjects(database.getObjects())

        if (objects.isEmpty()) {
            syncLogger?.d(queueName, "No queue objects to sync, early exit")
            // Empty input still completes the start/finish pair, without touching the timestamp.
            queue.syncDidFinish(null)
            return null
        }

        syncLogger?.d(queueName, "Syncing ${objects.size} queue object(s)")

        // Without a batch size, all objects go to handleQueue in a single call.
        val batches = queue.batchSize?.let { CollectionUtils.splitBy(objects, it) } ?: listOf(objects)

        syncLogger?.d(queueName, "Invoking Queue handle() for ${batches.size} object batch(es)")

        var error: QueueError? = null
        // Every batch runs even after a failure; the last non-null error is kept and later
        // successes don't clear it.
        for (subObjects in batches) {
            val subError = handle(queue, subObjects)
            error = subError ?: error
        }

        // Recorded even when batches failed.
        val currentTimestamp = TimestampUtils.iso8601Timestamp()
        setLastSyncTimestamp(currentTimestamp)

        queue.syncDidFinish(error)

        return error
    }

    private suspend fun handle(queue: Queue, queueObjects: List<QueueObject>): QueueError? {
        val error = queue.handleQueue(queueObjects)

        // Success and FAILED_CONTINUE_SYNC_CLEAR_QUEUE drop the batch; FAILED_CONTINUE_SYNC keeps
        // it for the next sync.
        when (error) {
            null -> {
                syncLogger?.d(queueName, "Queue handle() finished successfully")
                database.removeObjects(queueObjects.map { it.id })
            }

            QueueError.FAILED_CONTINUE_SYNC -> syncLogger?.e(queueName, "Queue handle() returned FAILED_CONTINUE_SYNC")

            QueueError.FAILED_CONTINUE_SYNC_CLEAR_QUEUE -> {
                syncLogger?.e(queueName, "Queue handle() returned FAILED_CONTINUE_SYNC_CLEAR_QUEUE")
                database.removeObjects(queueObjects.map { it.id })
            }
        }

        return error
    }

    /**
     * Add one object to the queue.
     */
    suspend fun addObject(json: ObjectNode): Boolean = database.addObject(json)

    /**
     * Add multiple objects to the queue.
     */
    suspend fun addObjects(jsons: List<ObjectNode>): Boolean = database.addObjects(jsons)

    /**
     * Clear the queue.
     */
    suspend fun clear(): Boolean = database.clear()

    // Sync

    suspend fun getLastSyncTimestamp(): String? = database.getTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER.value)

    suspend fun setLastSyncTimestamp(timestamp: String): Boolean = database.putTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER.value, timestamp)
}
