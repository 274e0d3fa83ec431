package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.SharedPreferences
import app.navigation2.SpeechLevel
import tracking.LocationTracker.TrackingState

/** The track recorder's persisted state: recording state, the active track and its template mode. */
class RecordingPreferences(context: Context) {
    private val prefs = preferences(context)

    var trackingState: TrackingState
        get() = prefs.getString(KEY_STATE, null)?.let { name -> TrackingState.values().firstOrNull { it.name == name } }
            ?: TrackingState.STOPPED
        set(value) = prefs.edit().putString(KEY_STATE, value.name).apply()

    var activeTrackId: String?
        get() = prefs.getString(KEY_TRACK_ID, null)
        set(value) = prefs.edit().putString(KEY_TRACK_ID, value).apply()

    var lastActiveTimestamp: Long
        get() = prefs.getLong(KEY_TIMESTAMP, -1L)
        set(value) = prefs.edit().putLong(KEY_TIMESTAMP, value).apply()

    var templateMode: TrackRecorder.TemplateMode
        get() = prefs.getString(KEY_TEMPLATE_MODE, null)
            ?.let { name -> TrackRecorder.TemplateMode.values().firstOrNull { it.name == name } }
            ?: TrackRecorder.TemplateMode.NONE
        set(value) = prefs.edit().putString(KEY_TEMPLATE_MODE, value.name).apply()

    var isRacingBike: Boolean
        get() = prefs.getBoolean(KEY_RACING_BIKE, false)
        set(value) = prefs.edit().putBoolean(KEY_RACING_BIKE, value).apply()

    /** The track being recorded, if any. */
    val currentTrackId: String? get() = activeTrackId

    /** Local object ids the pending-sync cleanup must keep: the track being recorded. */
    val cleanupOptions: String? get() = activeTrackId

    val isActive: Boolean get() = trackingState != TrackingState.STOPPED

    fun recordingState(): TrackingState = trackingState

    fun recordingTrackId(): String? = activeTrackId

    fun isRecording(): Boolean = trackingState == TrackingState.STARTED

    fun isCyclingActivity(): Boolean = isRacingBike

    /** Voice guidance level during navigation; the screen's preference listener watches KEY_SPEECH_LEVEL. */
    fun getSpeechLevel(): SpeechLevel = prefs.getString(KEY_SPEECH_LEVEL, null)?.let { SpeechLevel.fromRawValue(it) } ?: SpeechLevel.MORE

    fun setSpeechLevel(level: SpeechLevel) = prefs.edit().putString(KEY_SPEECH_LEVEL, level.rawValue).apply()

    /** Whether turn-by-turn instructions are spoken during navigation (on unless switched off). */
    fun isVoiceNavigationEnabled(): Boolean = prefs.getBoolean(KEY_VOICE_NAVIGATION, true)

    /**
     * Whether the current route was planned anew after the old one was left (rerouting), so a route
     * change counts as replaced rather than changed. False unless the flag was stored.
     */
    fun isRerouting(): Boolean = prefs.getBoolean(KEY_REROUTING, false)

    companion object {
        private const val FILE_NAME = "track_recorder_preferences"
        private const val KEY_STATE = "tracking_state"
        private const val KEY_TRACK_ID = "active_track_id"
        private const val KEY_TIMESTAMP = "active_track_timestamp"
        private const val KEY_TEMPLATE_MODE = "template_mode"
        private const val KEY_RACING_BIKE = "racing_bike"
        private const val KEY_SPEECH_LEVEL = "navigation_tts_MODE"
        private const val KEY_REROUTING = "navigation_rerouting"
        private const val KEY_VOICE_NAVIGATION = "navigation_voice_enabled"

        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferences(context).registerOnSharedPreferenceChangeListener(listener)

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
            preferences(context).unregisterOnSharedPreferenceChangeListener(listener)
    }
}
