/*
 * Runs the beacon as a foreground service. It starts PelvaNixManager, feeds it medium-priority
 * locations and keeps an ongoing notification with the last send time. Start and stop arrive as
 * intent actions in onStartCommand, and the persisted active flag lets a sticky restart with a
 * null intent resume sending. A logout stops everything, and an optional end time comes from the
 * interval preference at start and whenever that preference changes.
 */
package com.zendelix.showcase.pelvanix

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.IntentFactory
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import positioning.MediumPriorityLocationLiveData
import app.settings.CrashlyticsAccess
import app.menu.MainMenuType
import app.ui.MembershipGates.observeLogout
import formatting.TextFormatter

class PelvaNixService : LifecycleService(), PelvaNixManager.BeaconSentListener {

    /**
     * Set in onCreate; reading these fields, or isActive, before onCreate runs throws.
     */
    lateinit var settings: PelvaNixPreferences
    lateinit var manager: PelvaNixManager
    lateinit var oaClient: OAX

    val isActive: Boolean
        get() = manager.active

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): PelvaNixService = this@PelvaNixService
    }

    private val preferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        onPreferenceChanged(preferences, key)
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        oaClient = OAX(application)
        PelvaNixPreferences.addListener(this, preferencesListener)
        settings = PelvaNixPreferences(this)
        manager = PelvaNixManager.getInstance(this)
        manager.addListener(this)

        // This is tied to the service's lifecycle. On logout, the beacon and the service are shut
        // down through stop.
        observeLogout(this) {
            CrashlyticsAccess.logException("service stopped user logged out")
            stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        manager.removeListener(this)
        // Writes the flag only when it is set. It then zeroes the stored last sent time so nothing
        // from an earlier session remains.
        if (settings.isActive) {
            settings.setActive(false)
        }
        settings.lastSentTime = 0
        PelvaNixPreferences.removeListener(this, preferencesListener)

        oaClient.cancel()
    }

    override fun onBeaconSent(lastBeaconSentAt: Long) {
        settings.lastSentTime = lastBeaconSentAt
        updateNotification(lastBeaconSentAt)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null action is what the system delivers on a START_STICKY restart, and any other
        // action is ignored.
        when (intent?.action) {
            ACTION_BEACON_START -> startBeacon()
            ACTION_BEACON_STOP -> stop()
            null -> {
                //check if service should be active
                if (settings.isActive) {
                    CrashlyticsAccess.logException("service re-started by android")
                    startBeacon()
                }
            }
        }

        return Service.START_STICKY
    }

    /**
     * An intervalHours of 0 or less schedules no end, so the beacon runs until stopped. For
     * example, 2 hours sets an end 7,200,000 ms from now.
     */
    private fun startBeacon() {
        val interval = settings.intervalHours

        if (interval > 0) {
            scheduleEnd(interval)
        }

        manager.start()
        // The manager receives locations while this service's lifecycle lasts, or until stop
        // removes it.
        MediumPriorityLocationLiveData.getInstance(this).observe(this, manager)

        startForeground(NOTIFICATION_ID, buildNotification(0))
        if (!settings.isActive) {
            settings.setActive(true)
        }
    }

    /**
     * The beacon is stopped before the notification is cancelled and the service ends itself.
     * Clearing the active flag keeps a later sticky restart from resuming the beacon.
     */
    private fun stop() {
        manager.stop()
        MediumPriorityLocationLiveData.getInstance(this).removeObservers(this)
        clearEndTime()
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)

        stopForeground(true)
        stopSelf()
        if (settings.isActive) {
            settings.setActive(false)
        }
    }

    fun buildNotification(lastBeaconSentTime: Long): Notification {
        val timeFormat = android.text.format.DateFormat.getTimeFormat(this)

        val alertMessage: String
        when {
            // A positive time is shown in the device's time format inside the last-seen text. A
            // value of 0 or less means nothing has been sent yet.
            lastBeaconSentTime > 0 -> {
                val text = TextFormatter.fromResource(this, R.string.pelvanix_alert_message_last_seen)
                val time = timeFormat.format(Date(lastBeaconSentTime))
                alertMessage = text.arg(time).build()
            }
            else -> alertMessage = getString(R.string.pelvanix_alert_message_not_sent)
        }

        val menuItemIntent = IntentFactory.createMenuItemIntent(this, MainMenuType.SEARCH)
        val menuItemPendingIntent = PendingIntent.getActivity(this, 0, menuItemIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(
                this,
                getString(R.string.notification_channel_pelvanix_id))
                .setSmallIcon(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pelvanix_24dp)
                .setContentTitle(getString(R.string.pelvanix_heading))
                .setOngoing(true)
                .setContentIntent(menuItemPendingIntent)
                .setContentText(alertMessage)

        // The stop action is left out in auto mode. When it is shown, it sends ACTION_BEACON_STOP
        // back to this service, and onStartCommand routes that to stop.
        if (!settings.isAutoMode) {
            builder.addAction(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_stop_24dp, getText(R.string.stop), PendingIntent.getService(this, 0, Intent(this, PelvaNixService::class.java).apply {
                action = ACTION_BEACON_STOP
            }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return builder.build()
    }

    fun clearEndTime() {
        manager.intervalMillis = null
    }

    fun scheduleEnd(duration: Int) {
        val cal = Calendar.getInstance()
        // Example: a duration of 3 gives now plus 10,800,000 ms, an absolute end time in epoch
        // milliseconds.
        cal.timeInMillis = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(duration.toLong())
        manager.intervalMillis = cal.timeInMillis
    }

    fun updateNotification(lastBeaconSentAt: Long) {
        // Inside this method, this local manager shadows the PelvaNixManager field.
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(lastBeaconSentAt))
    }

    /**
     * Only the sending duration key is handled. While the service is running, a positive interval
     * moves the end time to that many hours from now.
     */
    private fun onPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            "pelvanix_pref_sending_duration_until_interval" -> {
                val interval = settings.intervalHours

                if (interval > 0 && isActive) {
                    scheduleEnd(interval)
                }
            }
        }
    }

    companion object {
        /**
         * One id is shared by startForeground, notify and cancel, so each update replaces the same
         * notification.
         */
        private const val NOTIFICATION_ID = 29420
        const val ACTION_BEACON_START = "action_beacon_start"
        const val ACTION_BEACON_STOP = "action_beacon_stop"
    }
}
