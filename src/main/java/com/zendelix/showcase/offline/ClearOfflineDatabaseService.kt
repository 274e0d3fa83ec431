/*
 * Runs as a foreground service that resets the Mapbox offline database and then packs it,
 * announcing start and end through local broadcasts. onCreate prepares the managers and the
 * notification and raises the process-wide running flag. onStartCommand ignores a start while its
 * wake lock is held, then chains reset and pack asynchronously. Every error path and the final
 * success end in broadcastResult, which sends the finish broadcast and stops the service.
 */
package com.zendelix.showcase.offline

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.zendelix.navigation.R
import com.zendelix.showcase.IntentFactory
import java.util.concurrent.TimeUnit
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.snippet.Logger2

/**
 * A service to reset the mapbox offline database and
 * clean unused mapbox resources.
 *
 * Runs as a foreground service so the work can continue in the background.
 */
class ClearOfflineDatabaseService : Service() {

    /**
     * Stays null until the first start. While it is held, it marks a clear in progress.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var broadcastManager: LocalBroadcastManager
    private lateinit var offlineManager: OfflineManager

    /**
     * A null errorMessage means success. Receivers read the error from the "clear_database_error"
     * extra.
     */
    private fun broadcastResult(errorMessage: String?) {
        broadcastManager.sendBroadcast(Intent("com.zendelix.offline.CLEAR_DATABASE_FINISHED")
                .putExtra("clear_database_error", errorMessage))
        releaseAndStop()
    }

    /**
     * The isHeld check matters because releasing a wake lock that is not held throws, for example
     * after its timeout has expired.
     */
    private fun releaseAndStop() {
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }

        // Passing true removes the ongoing notification together with the foreground state.
        stopForeground(true)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? =
            null

    override fun onCreate() {
        super.onCreate()

        // Set here, so isRunning reports true from creation until onDestroy.
        running = true

        offlineManager = OfflineManager.getInstance(this)
        broadcastManager = LocalBroadcastManager.getInstance(this)

        // The channel id must name a registered channel on Android 8 and later. The progress bar
        // is indeterminate, so its 100 and 0 are ignored. Tapping the notification opens the
        // storage settings screen.
        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_offline_downloads_id))
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.cache_setting_title))
                .setContentInfo("")
                .setContentText(getString(R.string.cache_setting_progress))
                .setProgress(100, 0, true)
                .setContentIntent(PendingIntent.getActivity(this, 1932,
                        IntentFactory.createSettingsIntent(this, getString(R.string.preference_key_app_storage_screen), getString(R.string.my_downloads)),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    override fun onDestroy() {
        super.onDestroy()

        // Also releases the wake lock if the service is destroyed before the callbacks finish.
        running = false

        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // A second start during a run returns at once. The running operation still sends its own
        // finish broadcast.
        if (wakeLock?.isHeld == true) {
            return START_NOT_STICKY
        }

        broadcastManager.sendBroadcast(Intent("com.zendelix.offline.CLEAR_DATABASE_STARTED"))

        // The service must go to the foreground soon after being started in the background, so
        // this runs before the long work begins.
        startForeground(900, notificationBuilder.build())
        // The safe cast leaves wakeLock null if no PowerManager is returned. The 4-hour timeout,
        // 14,400,000 ms, releases the lock even if no callback ever fires.
        wakeLock = (getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ClearOfflineDatabaseService::class.java.name)
                ?.apply { acquire(TimeUnit.HOURS.toMillis(4)) }

        // Packing starts only after the reset succeeds. An error at either stage reports its
        // message and skips the rest.
        offlineManager.resetDatabase(object : OfflineManager.FileSourceCallback {
            override fun onError(message: String) {
                Logger2.error(ClearOfflineDatabaseService::class.java.name, "Map internal error while resetting database: $message")
                broadcastResult(message)
            }

            override fun onSuccess() {
                offlineManager.packDatabase(object : OfflineManager.FileSourceCallback {
                    override fun onError(message: String) {
                        Logger2.error(ClearOfflineDatabaseService::class.java.name, "Map internal error while packing database: $message")
                        broadcastResult(message)
                    }

                    override fun onSuccess() {
                        broadcastResult(null)
                    }
                })
            }
        })

        // If the process is killed, the system does not restart the service or redeliver the
        // intent.
        return START_NOT_STICKY
    }

    companion object {

        /**
         * Lives only in memory, so it reads false again after a process restart.
         */
        private var running: Boolean = false

        @JvmStatic
        fun isRunning(): Boolean = running
    }
}
