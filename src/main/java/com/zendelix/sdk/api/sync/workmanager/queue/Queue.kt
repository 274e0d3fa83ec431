/*
 * Base for a persisted outbound queue: subclasses define type, batch size, intervals and
 * handleQueue, while a QueueEngine stores the objects and the last-sync timestamp. sync() lets the
 * engine call syncShouldStart, syncDidStart, willSyncObjects, handleQueue per batch and
 * syncDidFinish, in that order. addToQueue stores objects and then starts a QueueManager sync of
 * this type if the caller asks for one or an immediate interval exists.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.logging.Logger

internal abstract class Queue(
    private val context: Context,
    val intervals: List<QueueInterval>,
) {

    /**
     * Removes every "Queue" from the runtime class name, so a.b.ReportQueue gives a.b.Report; this
     * name keys the engine's database and the log tag.
     */
    private val queueName: String
        get() = javaClass.name.replace("Queue", "")

    private val syncLogger: Logger?
        get() = RepositoryManager.instance(context)
            .syncLogger

    private val queueEngine = QueueEngine(context, queueName)

    abstract val type: Type

    /**
     * Null sends all objects in a single handleQueue call.
     */
    abstract val batchSize: Int?

    open fun syncShouldStart(): Boolean = true

    open fun syncDidStart() {}

    open fun syncDidFinish(error: QueueError?) {}

    open fun willSyncObjects(objects: List<QueueObject>): List<QueueObject> = objects

    /**
     * Null or FAILED_CONTINUE_SYNC_CLEAR_QUEUE makes the engine remove the batch, while
     * FAILED_CONTINUE_SYNC keeps it for the next sync.
     */
    abstract suspend fun handleQueue(objects: List<QueueObject>): QueueError?

    suspend fun addToQueue(json: ObjectNode, syncAfterAdd: Boolean): Boolean = addToQueue(listOf(json), syncAfterAdd)

    suspend fun addToQueue(jsons: List<ObjectNode>, syncAfterAdd: Boolean): Boolean {
        val didAdd = queueEngine.addObjects(jsons)

        if (didAdd && (syncAfterAdd || hasImmediateInterval)) {
            QueueManager.getInstance(context)
                .sync(type)
        }

        return didAdd
    }

    val hasAfterSyncRepositoriesInterval: Boolean
        get() = intervals.any { it is AfterSyncRepositoriesInterval }

    val hasImmediateInterval: Boolean
        get() = intervals.any { it is ImmediateInterval }

    /**
     * When there are several periodic intervals, the shortest one wins.
     */
    val periodicInterval: PeriodicInterval?
        get() = intervals.filterIsInstance<PeriodicInterval>()
            .minByOrNull { it.millis }

    suspend fun getLastSyncTimestamp(): String? = queueEngine.getLastSyncTimestamp()

    suspend fun reset(): Boolean {
        syncLogger?.d(queueName, "reset()")
        return queueEngine.clear()
    }

    suspend fun safeReset(): Boolean {
        syncLogger?.d(queueName, "safeReset()")
        return queueEngine.clear()
    }

    suspend fun sync(): QueueError? = queueEngine.sync(this)

    internal enum class Type(val rawValue: String) {

        CONTENT_REACH_REPORT("content_reach_report");

        companion object {
            @JvmStatic
            fun from(rawValue: String?) = values().firstOrNull { it.rawValue == rawValue }
        }
    }
}
