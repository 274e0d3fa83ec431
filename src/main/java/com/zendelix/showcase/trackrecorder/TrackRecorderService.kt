/*
 * Runs track recording as a lifecycle-aware Android service that owns a VelriNixManager, a
 * TrackRecorder, and the voice, notification and POI check-in listeners registered on that
 * manager. Screens bind through LocalBinder and call the public methods, most of which forward to
 * the manager or the coordinator. Notification buttons and other callers instead send intents, and
 * onStartCommand dispatches them by their NotificationAction extra. State changes arrive through
 * the TrackingListener callbacks, which persist the state, rebuild the foreground notification,
 * adjust the follow mode and start or stop the beacon service. onCreate initialises every lateinit
 * field, so it must run before any other member; onDestroy releases them.
 */
package com.zendelix.showcase.trackrecorder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.challenge.ChallengeCheckinManager
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.R
import com.zendelix.navigation.VelriNixManager
import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.pelvanix.PelvaNixHelper
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.pelvanix.PelvaNixService
import com.zendelix.showcase.map.LocationTrackingMode
import com.zendelix.showcase.trackrecorder.TrackRecorder.EditRequest
import com.zendelix.showcase.trackrecorder.TrackRecorder.RecordingSnapshot
import com.zendelix.showcase.trackrecorder.TrackRecorder.TemplateMode
import positioning.LocationProvider
import app.navigation2.NavigationNotifier
import app.navigation2.NavigationVoiceAnnouncer
import velrinix.VelriNixSource
import app.settings.CrashlyticsAccess
import tracking.LocationHolder
import tracking.LocationTracker.TrackingListener
import tracking.LocationTracker.TrackingState
import app.ui.MembershipGates
import app.snippet.VibrationHelper
import app.viewmodel.MapViewModel
import java.util.concurrent.TimeUnit

/**
 * Acts as its own TrackingListener and is registered on the manager before any other listener, so
 * state, data and threshold callbacks drive the notifications and follow mode below.
 */
class TrackRecorderService : LifecycleService(), TrackingListener {

    /**
     * Created in onCreate once the manager exists. Track contents, templates, waypoints and
     * recovery all go through it.
     */
    lateinit var trackingCoordinator: TrackRecorder
    // handler for TTS navigation
    lateinit var ttsVelriNixHandler: NavigationVoiceAnnouncer
    // handler for Notification Updates navigation
    lateinit var notificationVelriNixHandler: NavigationNotifier

    /**
     * Created, initialised and given all its listeners in onCreate, and released in onDestroy. The
     * forwarding methods below assume it is still live.
     */
    lateinit var velriNixManager: VelriNixManager
    /**
     * Read once in onCreate to detect a leftover recording, written on every state change, and
     * reset to STOPPED in onDestroy.
     */
    lateinit var trackingSettings: RecordingPreferences

    /**
     * The same binder instance is returned to every client, and it hands back this service object.
     */
    private val binder = LocalBinder()

    /**
     * Starts as FOLLOW. The threshold and state callbacks switch it, and getFollowMode exposes it
     * mutably, so bound screens may set it too.
     */
    private val followMode = MutableLiveData<LocationTrackingMode>().apply {
        value = LocationTrackingMode.FOLLOW
    }

    /**
     * Holds the leftover track found in onCreate, or null. It is emptied by clearActiveTrack or
     * consumed by recoverActiveTrack.
     */
    private val _activeTrack = MutableLiveData<TrackInfo?>()

    private lateinit var powerManager: PowerManager
    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * A single builder is reused for the foreground notification. Its content intent is set once
     * in onCreate, while its text and action buttons are rebuilt by each updateNotification.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var challengesPoiChecker: ChallengeCheckinManager

    /**
     * Each flag is true while its alert is not showing. The first data update that posts the alert
     * vibrates and sets the flag false, so later reposts stay silent. The flag returns to true
     * once the alert's condition no longer holds.
     */
    private var pausedAlertShown = true
    private var movingAlertShown = true
    private var powerSaveAlertShown = true

    /** Called after every recording state change, for a bound screen to refresh from the service. */
    private var onChangeListener: (() -> Unit)? = null

    /**
     * super.onBind is still called so LifecycleService dispatches its lifecycle event; its result
     * is discarded and the local binder returned instead.
     */
    override fun onBind(intent: Intent): IBinder {
        OA.sharedConfiguration?.logger?.d(TAG, "onBind()")
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        val sharedConfiguration = OA.sharedConfiguration
        sharedConfiguration?.logger?.d(TAG, "onCreate()")

        powerManager = getSystemService(POWER_SERVICE) as PowerManager
        notificationManager = NotificationManagerCompat.from(this)

        trackingSettings = RecordingPreferences(this)

        // A left over local state: offer the active track for recovery
        if (trackingSettings.trackingState != TrackingState.STOPPED) {
            // A leftover is offered only when a track id was stored. A non-STOPPED state without
            // an id is still reset below.
            trackingSettings.activeTrackId?.let { trackId ->
                OA.sharedConfiguration?.logger?.e("tracking_invalid_state_on_create", trackingSettings.trackingState.name)

                // The stored timestamp travels with the id so a screen can show how old the
                // leftover track is.
                _activeTrack.value = TrackInfo(trackId, trackingSettings.lastActiveTimestamp)
            }
            // Reset the state to stopped to restore a clear state
            trackingSettings.trackingState = TrackingState.STOPPED
        }

        OA.sharedConfiguration?.logger?.d(TAG, "isActive: " + trackingSettings.isActive + ", Active Track-Id: " + trackingSettings.activeTrackId)
        // This intent carries no NOTIFICATION_ACTION extra, so tapping the notification body
        // reaches onStartCommand, which only logs it.
        val notifyIntent = Intent(this, TrackRecorderService::class.java)
        // The content intent's request code is NotificationAction.values().size, which is 5, one
        // above the highest action ordinal of 4. It therefore never matches a button's
        // PendingIntent, and FLAG_UPDATE_CURRENT cannot overwrite either one's extras.
        notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_tracking_id))
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(getString(R.string.notification_channel_tracking))
            .setOngoing(true)
            .setContentIntent(PendingIntent.getService(applicationContext, NotificationAction.values().size, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        val appServices = OAApplication.getAppServices(applicationContext)
        // Matching stays enabled when the app services are unavailable.
        val disableMatching = (appServices != null) && appServices.isRouteMatchingDisabled
        val gpsFilter = LocationHolder()
        // GPS filtering is on only when the debugging flag is set; null services leave it off.
        gpsFilter.enabled = appServices?.isGpsDebuggingEnabled ?: false
        velriNixManager = VelriNixManager(this, disableMatching, gpsFilter)
        velriNixManager.initialize()
        velriNixManager.registerListener(this)
        trackingCoordinator = TrackRecorder(application, velriNixManager)

        ttsVelriNixHandler = NavigationVoiceAnnouncer(applicationContext)
        ttsVelriNixHandler.initialize()
        // The casts select which registerListener overload is used, so the announcer is registered
        // once as a TrackingListener and once as a VelriNixManager.Listener. onDestroy must
        // unregister it under both.
        velriNixManager.registerListener(ttsVelriNixHandler as TrackingListener)
        velriNixManager.registerListener(ttsVelriNixHandler as VelriNixManager.Listener)

        notificationVelriNixHandler = NavigationNotifier(applicationContext)
        velriNixManager.registerListener(notificationVelriNixHandler)

        // initialize POI checker
        challengesPoiChecker = ChallengeCheckinManager.getInstance(applicationContext)
        // The checker is a shared instance, so onDestroy also resets its POI cache rather than
        // leaving stale entries for the next service.
        velriNixManager.registerListener(challengesPoiChecker)

        // A logout ends any recording through the same path as the STOP action.
        MembershipGates.observeLogout(this) {
            OA.sharedConfiguration?.logger?.d(TAG, "logout detected. Stop Track Recorder")
            stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        OA.sharedConfiguration?.logger?.d(TAG, "onDestroy()")

        // Removes exactly the registrations made in onCreate, which are this service, the
        // announcer twice and the notifier and checker once each, before the manager is released.
        velriNixManager.unregisterListener(this)
        velriNixManager.unregisterListener(ttsVelriNixHandler as TrackingListener)
        velriNixManager.unregisterListener(ttsVelriNixHandler as VelriNixManager.Listener)
        velriNixManager.unregisterListener(notificationVelriNixHandler)
        velriNixManager.unregisterListener(challengesPoiChecker)
        challengesPoiChecker.resetPoiCache()

        velriNixManager.release()
        trackingCoordinator.release()
        ttsVelriNixHandler.shutdown()

        // Reset the local state to stopped
        if (trackingSettings.trackingState != TrackingState.STOPPED)
            // Leaves STOPPED persisted after a normal destroy, so the next onCreate does not
            // report the track as a leftover.
            trackingSettings.trackingState = TrackingState.STOPPED
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        OA.sharedConfiguration?.logger?.d(TAG, "onStartCommand() called")

        if (intent != null) {
            if (intent.hasExtra(NOTIFICATION_ACTION)) {
                // The safe cast yields null for a missing or foreign extra, which falls through to
                // the empty else branch.
                val action = intent.getSerializableExtra(NOTIFICATION_ACTION) as? NotificationAction

                OA.sharedConfiguration?.logger?.d(TAG, "onStartCommand() called. Action: $action")

                when (action) {
                    NotificationAction.START -> startVelriNix()
                    NotificationAction.PAUSE -> pause()
                    NotificationAction.STOP -> stop()
                    // Without an OOI_IDENTIFIER extra, resumeExistingTrack receives null and
                    // returns false without starting anything.
                    NotificationAction.RESUME_EXISTING_TRACK -> resumeExistingTrack(intent.getStringExtra(OOI_IDENTIFIER))
                    NotificationAction.RETRIGGER_START -> retriggerStart()
                    else -> {}
                }
            }
        }

        // The system will not recreate the service by itself after killing it. Only a new start or
        // bind brings it back, and onCreate then handles any leftover state.
        return START_NOT_STICKY
    }

    override fun onLocationsUpdated(locations: List<Location>) {
    }

    /**
     * Each data update re-evaluates three alerts: a long-pause stop alert, a paused-but-moving
     * alert and a power-save alert. Each alert is posted while its condition holds and handled
     * again once the condition clears.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        // Four hours is 14,400,000 ms. A pause of 5 hours also passes the 10-minute test below, so
        // both paused alerts can show together.
        if (state == TrackingState.PAUSED && data.pausedSinceMilliseconds > TimeUnit.HOURS.toMillis(4)) {
            val pendingIntent = PendingIntent.getActivity(this, 1100, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_alerts_id))
                .setSmallIcon(R.drawable.ic_pause)
                .setContentTitle(resources.getString(R.string.alert_stop_tracking_title))
                .setContentText(resources.getString(R.string.alert_stop_tracking_text))
                .setStyle(NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.alert_stop_tracking_text)))
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)

            // Vibrates only on the first update that crosses the threshold; reposts under the same
            // ID stay silent.
            if (pausedAlertShown) {
                VibrationHelper.vibrateLight(applicationContext)
            }
            pausedAlertShown = false

            notificationManager.notify(NOTIFICATION_STOP_TRACKING_ALERT_ID, notificationBuilder.build())
        } else {
            pausedAlertShown = true
        }

        // Compares the manager's newest location with the provider's last known one. distanceTo
        // returns metres, so moving more than 100 m while paused counts as moving.
        val currentLocation = velriNixManager.latestLocations.firstOrNull()
        val lastLocation = LocationProvider.getLastLocation(this)
        // For example, after a 15-minute pause with the two points 150 m apart, this alert posts
        // with continue and cancel buttons. After a 5-minute pause it does not.
        if (state == TrackingState.PAUSED && data.pausedSinceMilliseconds > TimeUnit.MINUTES.toMillis(10) &&
            currentLocation != null && lastLocation != null && lastLocation.distanceTo(currentLocation) > 100
        ) {
            val pendingIntent = PendingIntent.getActivity(this, 1101, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_alerts_id))
                .setSmallIcon(R.drawable.ic_pause)
                .setContentTitle(resources.getString(R.string.alert_continue_tracking_title))
                .setContentText(resources.getString(R.string.alert_continue_tracking_moving_text))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(resources.getString(R.string.alert_continue_tracking_moving_text))
                )
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .addAction(
                    createNotificationAction(
                        applicationContext,
                        R.drawable.ic_play,
                        resources.getString(R.string.forward),
                        NotificationAction.START
                    )
                )
                .addAction(
                    createNotificationAction(
                        applicationContext,
                        R.drawable.ic_autoroute_stop,
                        resources.getString(R.string.cancel),
                        NotificationAction.STOP
                    )
                )
            // Same vibrate-once rule as the stop alert, tracked by its own flag.
            if (movingAlertShown) {
                VibrationHelper.vibrateLight(applicationContext)
            }
            movingAlertShown = false

            notificationManager.notify(NOTIFICATION_AUTO_STOP_ALERT_ID, notificationBuilder.build())
        } else {
            movingAlertShown = true
        }

        // The power-save alert applies only while recording is running; in any other state it is
        // cancelled below.
        if (state == TrackingState.STARTED) {
            if (powerManager.isPowerSaveMode) {
                val intent = IntentFactory.createBatterySaverSettingsIntent(this)
                val pendingIntent = PendingIntent.getActivity(this, 1102, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_alerts_id))
                    .setSmallIcon(R.drawable.ic_power)
                    .setContentTitle(resources.getString(R.string.alert_power_saving_head))
                    .setContentText(resources.getString(R.string.alert_power_saving_text))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.alert_power_saving_text)))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)

                notificationManager.notify(NOTIFICATION_POWER_SAVE_ALERT_ID, notificationBuilder.build())
                if (powerSaveAlertShown) {
                    VibrationHelper.vibrateLight(applicationContext)
                }
                powerSaveAlertShown = false
                // Returning early skips the cancel below, so the ongoing low-priority alert stays
                // up for as long as power saving continues.
                return
            }
        }
        // Reached when the service is not STARTED or power saving is off. Cancelling an alert that
        // is not showing has no effect.
        notificationManager.cancel(NOTIFICATION_POWER_SAVE_ALERT_ID)
        powerSaveAlertShown = true
    }

    /**
     * The notification is rebuilt first, then the state is persisted, then the bound screen is
     * told, so a screen reading state on the callback sees the stored value.
     */
    override fun onStateChanged(previous: TrackingState, current: TrackingState) {
        OA.sharedConfiguration?.logger?.d(TAG, "onStateChanged(). Previous: $previous, current: $current")

        updateNotification(current)
        trackingSettings.trackingState = current
        onChangeListener?.invoke()

        when (current) {
            TrackingState.STARTED -> {
                // Only swaps between the bearing and heading variants. A plain FOLLOW mode is left
                // unchanged in every state.
                if (followMode.value == LocationTrackingMode.FOLLOW_WITH_BEARING)
                    followMode.postValue(LocationTrackingMode.FOLLOW_WITH_HEADING)

                // Starts the beacon service if the conditions in startPelvaNix hold.
                startPelvaNix()
            }
            TrackingState.PAUSED -> {
                if (followMode.value == LocationTrackingMode.FOLLOW_WITH_HEADING)
                    followMode.postValue(LocationTrackingMode.FOLLOW_WITH_BEARING)

                stopPelvaNix()
            }
            TrackingState.STOPPED -> {
                if (followMode.value == LocationTrackingMode.FOLLOW_WITH_HEADING)
                    followMode.postValue(LocationTrackingMode.FOLLOW_WITH_BEARING)

                stopPelvaNix()
            }
            else -> {}
        }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    /**
     * Slow movement falls back to plain FOLLOW; faster movement follows with heading.
     */
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // Update location tracking mode
        followMode.postValue(if (isLowSpeed) LocationTrackingMode.FOLLOW else LocationTrackingMode.FOLLOW_WITH_HEADING)
    }

    /**
     * Starts the route course.
     */
    fun startVelriNix() {
        velriNixManager.start()
    }

    /**
     * Returns whatever the coordinator currently exposes, which may be null.
     */
    fun observeTrack(): LiveData<RecordingSnapshot>? = trackingCoordinator.observeTrack()

    /**
     * By default no OOI is given and recording does not start directly.
     */
    fun startTracking(ooiId: String? = null, startDirectly: Boolean = false): LiveData<RecordingSnapshot> {
        return trackingCoordinator.startTrack(ooiId, startDirectly)
    }

    fun startFromTemplate(templateMode: TemplateMode, templateId: String, templateShareToken: String? = null, deleteTemplate: Boolean = false) {
        trackingCoordinator.setTemplate(templateMode, templateId, templateShareToken, deleteTemplate)
    }

    fun reset() {
        trackingCoordinator.resetTemplate()
    }

    /**
     * Only one listener is kept, and setting a new one replaces the old. Passing null detaches the
     * bound screen.
     */
    fun setOnChangeListener(listener: (() -> Unit)?) {
        onChangeListener = listener
    }

    /**
     * These add listeners to the manager beside those from onCreate. Callers must unregister them,
     * because onDestroy removes only its own.
     */
    fun registerStateListener(listener: TrackingListener) {
        velriNixManager.registerListener(listener)
    }

    fun unregisterStateListener(listener: TrackingListener) {
        velriNixManager.unregisterListener(listener)
    }

    fun registerVelriNixListener(listener: VelriNixManager.Listener) {
        velriNixManager.registerListener(listener)
    }

    fun unregisterVelriNixListener(listener: VelriNixManager.Listener) {
        velriNixManager.unregisterListener(listener)
    }

    fun pause() {
        velriNixManager.pause()
    }

    fun stop() {
        velriNixManager.stop()
    }

    /**
     * When STARTED, a pause followed by a start restarts the run. For example, a PAUSED state only
     * starts, and a STOPPED state is left alone so no recording is begun here.
     */
    fun retriggerStart() {
        OA.sharedConfiguration?.logger?.d(TAG, "retriggerStart() called. state: $state")
        when (state) {
            TrackingState.STOPPED -> { /* no op */ }
            TrackingState.STARTED -> {
                pause()
                startVelriNix()
            }

            else -> startVelriNix()
        }
    }

    /**
     * Called from onStateChanged with the new state. STARTED and PAUSED keep the service in the
     * foreground with one matching toggle button, while STOPPED removes every notification this
     * class posts except the power-save alert.
     */
    fun updateNotification(currentState: TrackingState) {
        OA.sharedConfiguration?.logger?.d(TAG, "updateNotification(). State: $currentState")

        when (currentState) {
            TrackingState.STARTED -> {
                // The builder is shared, so the old actions are cleared before adding the new one;
                // otherwise each state change would append another button.
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.notification_channel_tracking))
                notificationBuilder.addAction(createNotificationAction(applicationContext, R.drawable.ic_pause, resources.getString(R.string.midalor_pause), NotificationAction.PAUSE))

                // The stop and moving alerts only concern a pause, so resuming dismisses them.
                notificationManager.cancel(NOTIFICATION_STOP_TRACKING_ALERT_ID)
                notificationManager.cancel(NOTIFICATION_AUTO_STOP_ALERT_ID)

                startForeground(TRACK_RECORDER_NOTIFICATION_ID, notificationBuilder.build())
            }
            TrackingState.PAUSED -> {
                notificationBuilder.mActions.clear()
                notificationBuilder.setContentText(resources.getString(R.string.midalor_paused))
                notificationBuilder.addAction(createNotificationAction(applicationContext, R.drawable.ic_play, resources.getString(R.string.midalor_start), NotificationAction.START))

                startForeground(TRACK_RECORDER_NOTIFICATION_ID, notificationBuilder.build())
            }
            TrackingState.STOPPED -> {
                notificationManager.cancel(NOTIFICATION_STOP_TRACKING_ALERT_ID)
                notificationManager.cancel(NOTIFICATION_AUTO_STOP_ALERT_ID)
                notificationManager.cancel(TRACK_RECORDER_NOTIFICATION_ID)

                // Passing true also removes the foreground notification, in addition to the
                // explicit cancel above.
                stopForeground(true)
            }
        }
    }

    /**
     * Describes the leftover recording found at onCreate: its track id and the last active
     * timestamp stored with it.
     */
    class TrackInfo(
        val trackId: String,
        val lastActiveTimestamp: Long
    )

    /**
     * Hands bound clients the service itself, so they call its methods directly in the same
     * process.
     */
    inner class LocalBinder : Binder() {
        fun getService() = this@TrackRecorderService
    }

    /**
     * These getters read the manager or coordinator on each access; nothing is cached in the
     * service.
     */
    val state: TrackingState
        get() = velriNixManager.getState()

    val isActive: Boolean
        get() = velriNixManager.isActive

    val currentSegment: Segment?
        get() = trackingCoordinator.segment()

    val activeTrackId: String?
        get() = trackingCoordinator.getTemplateId()

    val trackingState: LiveData<EditRequest>
        get() = trackingCoordinator.getEditEvents()

    val trackingStats: LiveData<MapViewModel.LoadState>
        get() = trackingCoordinator.getRecordingState()

    fun addImage(image: Image): Boolean {
        OA.sharedConfiguration?.logger?.d(TAG, "addImage() called. Relations: " + image.relations)
        return trackingCoordinator.canAttachImage(image)
    }

    fun addWaypoint(id: String, title: String, icon: WaypointIcon, description: String?) {
        trackingCoordinator.setWaypointInformation(id, title, icon, description)
    }

    /**
     * Recovers the track left over from a previous run, if there is one.
     */
    fun recoverActiveTrack(): Boolean {
        // The leftover is cleared before recovery is attempted, so it is consumed even when
        // recoverTrack returns false. It returns false when there was no leftover.
        val track = _activeTrack.value ?: return false
        clearActiveTrack()
        return trackingCoordinator.recoverTrack(track.trackId, startDirectly = true)
    }

    /**
     * Recovers without starting directly, then starts the manager itself only when recovery
     * succeeds. A null id or a failed recovery returns false.
     */
    fun resumeExistingTrack(ooiId: String?): Boolean {
        if (ooiId != null && trackingCoordinator.recoverTrack(ooiId, startDirectly = false)) {
            startVelriNix()
            return true
        }
        return false
    }

    fun endTrack() {
        trackingCoordinator.reloadTemplate()
    }

    /**
     * The pro check is asynchronous. The beacon starts only for pro users with auto mode on, no
     * beacon already active and the resource flag enabled.
     */
    fun startPelvaNix() {
        val pelvaNixPreferences = PelvaNixPreferences(this)
        PelvaNixHelper.checkProUser(application) { isPro ->
            if (isPro && pelvaNixPreferences.isAutoMode && !pelvaNixPreferences.isActive && resources.getBoolean(R.bool.buddy_beacon__enabled)) {
                CrashlyticsAccess.logException("service started along with track recording")
                // only start if not yet active
                val intent = Intent(this@TrackRecorderService, PelvaNixService::class.java)
                // Action string read by PelvaNixService to start the beacon.
                intent.action = "action_beacon_start"
                ContextCompat.startForegroundService(this@TrackRecorderService, intent)
            }
        }
    }

    fun stopPelvaNix() {
        val prefs = PelvaNixPreferences(this)
        // Stops only a beacon that is in auto mode and active, so a beacon the user started
        // manually keeps running.
        if (prefs.isAutoMode && prefs.isActive) {
            CrashlyticsAccess.logException("service stopped along with track recording")
            // stop any automatically started beacon
            val intent = Intent(this, PelvaNixService::class.java)
            intent.action = "action_beacon_stop"
            ContextCompat.startForegroundService(this, intent)
        }
    }

    val activeTrack: LiveData<TrackInfo?>
        get() = _activeTrack

    fun clearActiveTrack() {
        _activeTrack.value = null
    }

    fun getFollowMode(): MutableLiveData<LocationTrackingMode> {
        return followMode
    }

    /**
     * Lets callers change the shared builder. The change appears the next time updateNotification
     * builds and posts it.
     */
    fun configureNotification(configure: (NotificationCompat.Builder) -> Unit) {
        configure(notificationBuilder)
    }

    fun selectTrack(id: String) {
        trackingCoordinator.resetWaypoint(id)
    }

    fun createVelriNixSource() = VelriNixSource(velriNixManager)

    companion object {
        private val TAG = TrackRecorderService::class.java.simpleName

        // Each alert has its own ID, so notify replaces only its own alert and cancel removes only
        // that one.
        private const val TRACK_RECORDER_NOTIFICATION_ID = 10
        private const val NOTIFICATION_POWER_SAVE_ALERT_ID = 12
        private const val NOTIFICATION_STOP_TRACKING_ALERT_ID = 11
        private const val NOTIFICATION_AUTO_STOP_ALERT_ID = 13

        private const val NOTIFICATION_ACTION = "notification_action"

        const val OOI_IDENTIFIER = "ooi_id"

        // The action enum is put as a Serializable extra, which onStartCommand reads back with the
        // same key.
        fun createIntent(context: Context, action: NotificationAction): Intent {
            return Intent(context, TrackRecorderService::class.java).also { intent ->
                intent.putExtra(NOTIFICATION_ACTION, action)
            }
        }

        // Builds a RESUME_EXISTING_TRACK intent carrying the track's id, which onStartCommand
        // passes to resumeExistingTrack.
        fun createResumeIntent(context: Context, ooiId: String): Intent {
            return createIntent(context, NotificationAction.RESUME_EXISTING_TRACK).also { intent ->
                intent.putExtra(OOI_IDENTIFIER, ooiId)
            }
        }

        fun createNotificationAction(context: Context, icon: Int, title: String, action: NotificationAction): NotificationCompat.Action {
            // The ordinal is used as the request code, so each action gets its own PendingIntent.
            // For example, PAUSE is 1 and START is 0, so the paused and running buttons do not
            // overwrite each other.
            val requestCode = action.ordinal
            val playIntent = Intent(context, TrackRecorderService::class.java).also {
                it.putExtra(NOTIFICATION_ACTION, action)
            }

            val pendingIntent = PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return NotificationCompat.Action(icon, title, pendingIntent)
        }
    }

    /**
     * The ordinals double as PendingIntent request codes, and the entry count sets the content
     * intent's code. Adding or reordering entries changes both.
     */
    enum class NotificationAction {
        START,
        PAUSE,
        STOP,
        RETRIGGER_START,
        RESUME_EXISTING_TRACK
    }
}
