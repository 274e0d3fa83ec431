/*
 * Singleton that turns location updates into buddy-beacon messages and sends them through a
 * PelvaNixSendQueue. As a Location observer it ignores null fixes. It sends the first fix only if
 * that fix is at most a minute old and within 250 m. After that it sends only when the throttle
 * interval has passed since lastSentAt. Each send holds a partial wake lock while a coroutine on
 * oax pushes the message, logs the result, notifies BeaconSentListeners and may stop
 * PelvaNixService. stop additionally sends a final empty message and clears the sent listeners.
 */
package com.zendelix.showcase.pelvanix

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.pelvanix.PelvaNixSendQueue
import app.extensions.toApiLocation
import app.settings.CrashlyticsAccess
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.OAApplication
import util.SingletonHolder
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * The constructor is private, so instances come only from the companion SingletonHolder.
 */
class PelvaNixManager private constructor(context: Context) : Observer<Location?> {

    private val appContext: Context = context.applicationContext
    val oax: OAX
    /**
     * Notified after every send attempt, successful or not. stop clears this list, so listeners
     * must register again after a restart.
     */
    private val listeners: MutableList<BeaconSentListener> = ArrayList<BeaconSentListener>()
    private val activeListeners: MutableList<ActiveListener> = ArrayList<ActiveListener>()
    private var beaconApi: PelvaNixSendQueue? = null
    private var batteryManager: BatteryManager? = null
    var active: Boolean = false
        private set
    fun start() {
        active = true
        notifyActiveChanged()
    }

    /**
     * The empty message goes out with lastMessage true, which also cancels running oax requests
     * once that send finishes.
     */
    fun stop() {
        active = false
        notifyActiveChanged()

        // Send empty beacon to indicate that we're no longer sending
        sendMessage(null, true)

        // Remove all listeners to not get unnecessary callbacks until manager is enabled again
        listeners.clear()
    }

    /**
     * Wall-clock ms of the last send from onChanged; 0 means none yet and selects the stricter
     * first-fix checks. Nothing in this class resets it, not even stop.
     */
    private var lastSentAt: Long = 0
    /**
     * Compared against System.currentTimeMillis() after each send as an absolute end time; null
     * means no end.
     */
    var intervalMillis: Long? = null
    /**
     * Returns the queue's lastSentTime, or 0 without a queue. This value is what
     * BeaconSentListeners receive.
     */
    val beaconInterval: Long
        get() = if (beaconApi != null) beaconApi!!.lastSentTime else 0

    interface BeaconSentListener {
        fun onBeaconSent(lastBeaconSentAt: Long)
    }

    interface ActiveListener {
        fun onActiveChanged(active: Boolean)
    }

    init {
        oax = OAX(context)
        beaconApi = PelvaNixSendQueue(oax)
        batteryManager =
            context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
    }

    /**
     * A null location yields no point and no accuracy, and speed 0.0; stop uses this as its empty
     * message. For a last message, expectNextDateTime is now. Otherwise it is now plus the larger
     * of the preferred interval and 60 s (2 s in developer mode), so a 30 s preference gives now +
     * 60 s.
     */
    private fun buildMessage(location: Location?, lastMessage: Boolean = false): PelvaNixMessage {
        return PelvaNixMessage.builder()
            .point(location?.let(Location::toApiLocation))
            .accuracy(if (location != null) location.accuracy.toDouble() else null)
            .deviceInfo(oax.pelvaNix().createDeviceInfo())
            .batteryPercent(
                batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            )
            .speed(if (location != null && location.hasSpeed()) location.speed.toDouble() else 0.0)
            .let {
                it.messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
            }
            .let {
                return@let if (lastMessage) it.expectNextDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
                else it.expectNextDateTime(
                    TimestampUtils.iso8601Timestamp(
                        System.currentTimeMillis() + max(
                            PelvaNixPreferences(appContext).sendingIntervalMillis,
                            if (OAApplication.getAppServices(appContext)?.isDeveloperModeActive == true) 2000L else 60000L
                        )
                    )
                )
            }
            .build();
    }

    override fun onChanged(location: Location?) {
        if (location == null) {
            return
        }
        val beaconMessage: PelvaNixMessage = buildMessage(location)

        // Only send beacon Message when no previous Message exists, and current is not older than 1 Minute.
        if (lastSentAt == 0L) {
            // Both sides use the monotonic clock, converted from ns to ms, so changes to
            // wall-clock time do not affect the age.
            val locationAge: Long = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1000000
            val locationAgeOk: Boolean =
                locationAge <= 1 * 60 * 1000 // Timespan for location age to consider for sending: at most 1 min
            val accuracyOk: Boolean =
                location.accuracy <= 250 // Accuracy for location to consider for sending: at most 250 meters
            // A rejected first fix leaves lastSentAt at 0, so the next fix faces the same checks.
            if (!locationAgeOk || !accuracyOk) {
                return
            }
            beaconApi?.enqueue(beaconMessage)
            sendMessage(beaconMessage)
            lastSentAt = System.currentTimeMillis()
        } else {
            val now = System.currentTimeMillis()
            // The value is in milliseconds despite the name. With a 120000 preference, a fix 90 s
            // after the last send is ignored and one at 121 s is sent. Ignored fixes do not move
            // lastSentAt.
            val sentSecondsAgo = now - lastSentAt
            if (sentSecondsAgo > max(
                    PelvaNixPreferences(appContext).sendingIntervalMillis, // Timespan for location send: < user preference
                    if (OAApplication.getAppServices(appContext)?.isDeveloperModeActive == true) 2000L else 1 * 60 * 1000L
                )
            ) {
                beaconApi?.enqueue(beaconMessage)
                sendMessage(beaconMessage)
                lastSentAt = now
            }
        }
    }

    /**
     * A duplicate registration is ignored.
     */
    fun addListener(listener: BeaconSentListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun sendMessage(beaconMessage: PelvaNixMessage?, lastMessage: Boolean = false) {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "OAapp::BBSendingWakelock"
        )
        // The 30 s timeout frees the lock even if the send is still running. The release at the
        // end happens only if the lock is still held.
        wakeLock.acquire(30000)
        oax.launch {
            val messages = beaconApi?.sendNewPosition(beaconMessage, lastMessage)
            // Both outcomes are logged as text through logException. A null result from a missing
            // queue counts as an error with "unknown".
            if (messages != null && messages.isSuccess) {
                CrashlyticsAccess.logException("locationQueue sending result " + messages.getOrNull())
            } else {
                CrashlyticsAccess.logException(
                    "locationQueue sending error " + (if (messages != null) messages.exceptionOrNull()?.message
                        ?: "unknown" else "unknown")
                )
            }

            if (lastMessage) {
                cancelRequests()
            }
            notifyListeners()
            // This check runs after every send. Once the end time has passed, a foreground-service
            // intent asks PelvaNixService to stop with "action_beacon_stop".
            if (intervalMillis == null) {
                // do nothing
            } else if (intervalMillis!! <= System.currentTimeMillis()) {
                // all done, stop the service
                val intent = Intent(appContext, PelvaNixService::class.java)
                intent.action = "action_beacon_stop"
                ContextCompat.startForegroundService(appContext, intent)
            }
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }

    private fun cancelRequests() {
        // Cancel running SDK requests if stopping service
        oax.cancel()
    }

    private fun notifyActiveChanged() {
        for (listener in activeListeners) {
            listener.onActiveChanged(active)
        }
    }

    fun removeListener(listener: BeaconSentListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    private fun notifyListeners() {
        // The value is read once, so every listener gets the same timestamp.
        val beaconInterval: Long = this.beaconInterval
        for (listener in listeners) {
            listener.onBeaconSent(beaconInterval)
        }
    }

    companion object : SingletonHolder<PelvaNixManager, Context>(::PelvaNixManager)
}
