/*
 * Runs one queue's sync as a WorkManager coroutine job. doWork reads the queue type from the input
 * data and finds the queue through the QueueManager singleton. For periodic runs it returns early
 * when the queue's last sync is more recent than its interval. A null from Queue.sync counts as
 * success; any other value fails the job and is stored in the output data under the queue type's
 * raw value. getForegroundInfo supplies an ongoing notification for runs that WorkManager moves
 * into the foreground.
 */
package com.zendelix.sdk.api.sync.workmanager.queue

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.zendelix.sdk.api.sync.workmanager.queue.Queue.Type
import com.zendelix.sdk.utils.TimestampUtils
import resources.R

internal class QueueWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * Uses the fixed id from QueueManager, so every run shows the same notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(QueueManager.FOREGROUND_SERVICE_ID, createNotification())
    }

    private fun createNotification(): Notification {
        val title = applicationContext.getString(R.string.sync_running)

        // The channel id comes from a string resource, and setOngoing keeps the notification from
        // being swiped away while the sync runs.
        return NotificationCompat.Builder(applicationContext, applicationContext.getString(R.string.sync_channel_id))
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }

    override suspend fun doWork(): Result {
        val queueType = Type.from(inputData.getString(QueueManager.KEY_QUEUE_TYPE))
        // When Type.from yields no type, the job fails, and WorkManager does not retry a failed
        // result.
        if (queueType == null) {
            QueueManager.getInstance(applicationContext).syncLogger?.e(javaClass.name, "Queue type missing or null (${inputData.getString(QueueManager.KEY_QUEUE_TYPE)}), exiting with Result.failure()")
            return Result.failure()
        }

        val queue = QueueManager.getInstance(applicationContext).getQueueByType(type = queueType)
        if (queue == null) {
            QueueManager.getInstance(applicationContext).syncLogger?.e(javaClass.name, "Queue for type $queueType not found, exiting with Result.failure()")
            return Result.failure()
        }

        if (inputData.getBoolean(QueueManager.KEY_PERIODIC_SYNC, false)) {
            val intervalMillis = queue.periodicInterval?.millis
            // The interval is read from the queue at run time, not from the request, so it can be
            // missing even for a periodic job.
            if (intervalMillis == null) {
                QueueManager.getInstance(applicationContext).syncLogger?.e(javaClass.name, "Running periodic sync but Queue has no periodicInterval set, exiting with Result.failure()")
                return Result.failure()
            }

            val lastSyncTimestampMillis = queue.getLastSyncTimestamp()?.let {
                TimestampUtils.millisFromIso8601Timestamp(it)
            } ?: 0L
            val millisSinceLastSync = System.currentTimeMillis() - lastSyncTimestampMillis

            // Skip this periodic run if the queue was synced within the interval
            if (millisSinceLastSync < intervalMillis) {
                QueueManager.getInstance(applicationContext).syncLogger?.d(
                    javaClass.name,
                    "Running periodic sync but Queue was already synced recently: millisSinceLastSync=$millisSinceLastSync, intervalMillis=$intervalMillis,  exiting with Result.success()"
                )
                return Result.success()
            }
        }

        // sync returns null on success. Otherwise it returns an error, whose rawValue is logged
        // and passed out as failure data.
        queue.sync().let { result ->
            return if (result != null) {
                QueueManager.getInstance(applicationContext).syncLogger?.e(javaClass.name, "${queue.type.rawValue}: returned error: " + result.rawValue)
                Result.failure(
                    Data.Builder()
                        .putString(queue.type.rawValue, result.rawValue)
                        .build()
                )
            } else {
                QueueManager.getInstance(applicationContext).syncLogger?.d(javaClass.name, "${queue.type.rawValue}: finished successfully")
                Result.success()
            }
        }
    }
}
