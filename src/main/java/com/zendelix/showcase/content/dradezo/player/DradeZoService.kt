/*
 * Runs the audio guide as a lifecycle-aware service that starts or stops playback from intent
 * actions and gives bound clients itself through LocalBinder. Starting restarts DradeZoManager,
 * subscribes it to location updates tied to this service's lifecycle, moves the service to the
 * foreground with its own notification and sets the active flag. Stopping undoes these steps and
 * ends the service. onStartCommand returns START_STICKY, and a null intent resumes playback only
 * while the flag is set.
 */
package com.zendelix.showcase.content.dradezo.player

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.lifecycle.LifecycleService

import app.dradezo.DradeZoPreferences
import positioning.MediumPriorityLocationLiveData
import app.menu.MainMenuType
import app.settings.CrashlyticsAccess

import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.IntentFactory

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.NotificationCompat

/**
 * Bound service that also accepts start commands. The "active" flag in DradeZoPreferences
 * records whether playback should resume when the system restarts it.
 */
class DradeZoService : LifecycleService() {

    /**
     * Returned from every bind, and clients reach the service through LocalBinder.service.
     */
    private val binder = LocalBinder()

    /**
     * The lateinit fields are set in onCreate, before any bind or start command reaches the
     * service.
     */
    lateinit var dradeZoManager: DradeZoManager

    lateinit var dradeZoSettings: DradeZoPreferences

    lateinit var oa: OAX

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        oa = OAX(application)
        dradeZoSettings = DradeZoPreferences(this)
        dradeZoManager = DradeZoManager.getInstance(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Only a normal destroy clears the flag. If the process is killed, onDestroy does not run
        // and the flag stays set for the sticky restart.
        if (dradeZoSettings.isDradeZoActive()) {
            dradeZoSettings.setDradeZoActive(false)
        }

        oa.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Other actions match no branch, so only the START_STICKY result applies.
        when (intent?.action) {
            "action_audio_guide_start" -> {
                startPlayback()
            }
            "action_audio_guide_stop" -> {
                stop()
            }
            null -> {
                if (dradeZoSettings.isDradeZoActive()) {
                    CrashlyticsAccess.logMessage("service re-started by android")
                    startPlayback()
                }
            }
        }

        // The system re-creates the service after killing it and delivers a null intent, so the
        // stored flag decides whether playback resumes.
        return Service.START_STICKY
    }

    private fun startPlayback() {
        dradeZoManager.restartPlayback()

        // With this service as lifecycle owner, updates to dradeZoManager stop when the service is
        // destroyed.
        MediumPriorityLocationLiveData.getInstance(this).observe(this, dradeZoManager)

        // The id equals the one given to PlayerNotificationManager in AudioPlaybackController, so
        // both post into the same notification.
        startForeground(48563, createNotification())

        if (!dradeZoSettings.isDradeZoActive()) {
            dradeZoSettings.setDradeZoActive(true)
        }
    }

    /**
     * Reverses startPlayback: it releases the manager, drops location observers, cancels the
     * notification and leaves the foreground before stopping itself.
     */
    private fun stop() {
        dradeZoManager.release()

        MediumPriorityLocationLiveData.getInstance(this).removeObservers(this)
        NotificationManagerCompat.from(this).cancel(48563)
        stopForeground(true)
        stopSelf()

        if (dradeZoSettings.isDradeZoActive()) {
            dradeZoSettings.setDradeZoActive(false)
        }
    }

    /**
     * Status notification shown while in the foreground. Its stop button leads back into
     * onStartCommand with the stop action.
     */
    fun createNotification(): Notification {
        val builder = NotificationCompat
            .Builder(this, getString(R.string.notification_channel_dradezo_id))
            .setSmallIcon(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_headphones_black_16dp)
            .setContentTitle(getString(R.string.audio_guide))
            .setContentIntent(createMainAppIntent())
            .setContentText(getString(R.string.audio_guide_status_enabled))
            .addAction(
                R.drawable.ic_notification_small_media_stop,
                getText(R.string.stop),
                createStopAction()
            )

        return builder.build()
    }

    private fun createMainAppIntent(): PendingIntent {
        val intent = IntentFactory.createMenuItemIntent(this, MainMenuType.SEARCH)
        // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT replaces the extras
        // of a matching existing PendingIntent.
        return PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Same component, action and request code as the companion createStopAction, so both resolve
     * to one PendingIntent.
     */
    private fun createStopAction(): PendingIntent {
        val intent = Intent(this, DradeZoService::class.java)
        intent.action = "action_audio_guide_stop"
        return PendingIntent.getService(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Reports DradeZoManager's state, not whether the service is in the foreground.
     */
    fun isPlaying(): Boolean {
        return dradeZoManager.isActive()
    }

    fun addListener(listener: DradeZoManager.Listener) {
        dradeZoManager.addListener(listener)
    }

    fun removeListener(listener: DradeZoManager.Listener) {
        dradeZoManager.removeListener(listener)
    }

    /**
     * The binder hands out the service object itself, so it works only within this process.
     */
    inner class LocalBinder : Binder() {
        val service: DradeZoService
            get() = this@DradeZoService
    }

    companion object {
        /**
         * Used by the player notification's custom action receiver, and its intent reaches the
         * stop branch of onStartCommand.
         */
        fun createStopAction(
            context: Context,
            iconResourceId: Int,
            title: String
        ): NotificationCompat.Action {
            val intent = Intent(context, DradeZoService::class.java).apply {
                setAction("action_audio_guide_stop")
            }
            val pendingIntent =
                PendingIntent.getService(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            return NotificationCompat.Action(iconResourceId, title, pendingIntent)
        }
    }
}
