/*
 * Schedules and starts background syncing of the queues listed here, using WorkManager and a
 * main-thread Handler. setup clears all earlier scheduling, then gives each queue that has a
 * periodic interval either a unique periodic WorkManager job or a repeating Handler loop. sync and
 * syncAfterRepositories enqueue one-time jobs instead. Every job carries the queue type in its
 * input data, and QueueWorker reads it back and finds the queue through getQueueByType on this
 * same singleton.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.queue.Queue.Type
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import com.zendelix.sdk.logging.Logger
import java.util.concurrent.TimeUnit
import util.SingletonHolder

internal class QueueManager private constructor(context: Context) {

    private val context = context.applicationContext

    /**
     * Runs the non-background periodic loops on the main thread; setup clears it before scheduling
     * so loops are not doubled.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val queues = listOf(
        ContentReachReportQueue(OAX(context))
    )

    /**
     * Looked up from RepositoryManager on each read and may be null, so every log call is guarded
     * with a safe call.
     */
    val syncLogger: Logger?
        get() = RepositoryManager.instance(context).syncLogger

    fun setup() {
        // Drops every Handler loop and all work tagged WORK_TAG, including pending one-time syncs,
        // so a repeated setup call starts clean instead of adding duplicates.
        handler.removeCallbacksAndMessages(null)
        WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)

        val periodicQueues = queues.filter { it.periodicInterval != null }
        if (periodicQueues.isEmpty())
            return

        periodicQueues.forEach { queue ->
            val uniqueWorkName = "${UNIQUE_PERIODIC_WORK_NAME}_${queue.type.rawValue}"
            var intervalMillis = queue.periodicInterval?.millis ?: QueueManager.MIN_PERIODIC_BACKGROUND_INTERVAL_MILLIS

            // Background queues go to WorkManager; the others get a Handler loop, which runs only
            // while the process is alive.
            if (queue.periodicInterval?.background == true) {
                // WorkManager rejects periodic intervals under 15 minutes, so a 5 minute interval
                // (300000 ms) is raised to 900000 ms here.
                if (intervalMillis < QueueManager.MIN_PERIODIC_BACKGROUND_INTERVAL_MILLIS) {
                    intervalMillis = QueueManager.MIN_PERIODIC_BACKGROUND_INTERVAL_MILLIS
                    syncLogger?.e(QueueManager::class.java.name, "Updated Background queue execution interval to 15 minutes, which is the minimum allowed by the WorkManager apis")
                }

                // Setting the initial delay to the interval stops the first run from firing right
                // after setup. The periodic flag lets QueueWorker skip a run that follows a recent
                // sync.
                val periodicRequest = PeriodicWorkRequest.Builder(QueueWorker::class.java, intervalMillis, TimeUnit.MILLISECONDS)
                    .setInitialDelay(intervalMillis, TimeUnit.MILLISECONDS)
                    .setInputData(
                        Data.Builder()
                            .putString(KEY_QUEUE_TYPE, queue.type.rawValue)
                            .putBoolean(KEY_PERIODIC_SYNC, true)
                            .build()
                    )
                    .addTag(WORK_TAG)
                    .addTag(queue.type.rawValue)
                    .build()

                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    uniqueWorkName,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    periodicRequest
                )

            } else {
                // The Runnable reposts itself after each sync, so it fires first after one
                // interval and then every interval until removeCallbacksAndMessages clears it.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        sync(queue.type)
                        handler.postDelayed(this, intervalMillis)
                    }
                }, intervalMillis)
            }
        }
    }

    /**
     * Types with no matching queue are dropped and duplicates are kept. The remaining requests are
     * enqueued together as one set under a single unique name.
     */
    fun sync(types: List<Type>) {
        val queues = getQueuesByTypes(types = types)
        // With nothing to run, this returns before any work chain is started.
        if (queues.isEmpty())
            return

        val requests = queues.map { queue: Queue ->
            OneTimeWorkRequest.Builder(QueueWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_QUEUE_TYPE, queue.type.rawValue)
                        .build()
                )
                .addTag(WORK_TAG)
                .build()
        }

        // APPEND_OR_REPLACE places these requests after any unfinished work of the same name, but
        // starts fresh if that work already failed or was cancelled.
        WorkManager.getInstance(context)
            .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, requests)
            .enqueue()
    }

    fun sync(type: Type) {
        sync(listOf(type))
    }

    fun syncAfterRepositories() {
        val types = queues.filter { it.hasAfterSyncRepositoriesInterval }.map { it.type }
        sync(types)
    }

    fun getQueueByType(type: Type): Queue? {
        return queues.firstOrNull { it.type == type }
    }

    private fun getQueuesByTypes(types: List<Type>): List<Queue> {
        val result = mutableListOf<Queue>()
        types.forEach { type ->
            getQueueByType(type)?.let { result.add(it) }
        }
        return result
    }

    /**
     * getInstance(context) hands out one shared QueueManager, which QueueWorker also uses to find
     * its queue.
     */
    companion object :
        SingletonHolder<QueueManager, Context>(::QueueManager) {

        /**
         * Input-data keys written here and read back by QueueWorker.
         */
        internal const val KEY_QUEUE_TYPE = "queue_type"
        internal const val KEY_PERIODIC_SYNC = "periodic_sync"

        private const val WORK_TAG = "queue_manager_work_tag"

        private const val UNIQUE_WORK_NAME = "queue_manager_work_name"
        private const val UNIQUE_PERIODIC_WORK_NAME = "queue_manager_periodic_work_name"

        internal const val FOREGROUND_SERVICE_ID = 61119

        // 15 minutes is the minimum interval on WorkManager apis
        internal const val MIN_PERIODIC_BACKGROUND_INTERVAL_MILLIS = 15L * 60 * 1000
    }
}
