/*
 * Shows how fresh the last beacon send is, as a one-line text on a coloured background, and
 * refreshes it on a timer. On attach, the banner registers listeners, starts the refresh runnable
 * and becomes visible when the beacon is active, in auto mode or DradeZo is active, or the
 * alwaysVisible attribute is set. Beacon sends and the listed preference changes update it early.
 * refreshStatus reruns the refresh, recalculates the interval, reports visibility to the listener
 * and unregisters everything once nothing is left to show. Detaching always unregisters. Clicks
 * report the current status type.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.dradezo.DradeZoPreferences
import com.zendelix.navigation.R
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.pelvanix.PelvaNixHelper
import com.zendelix.showcase.pelvanix.PelvaNixManager
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import app.pelvanix.PositionFreshness
import java.util.concurrent.TimeUnit
import kotlin.math.max

class MapStatusBannerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), PelvaNixManager.BeaconSentListener, SharedPreferences.OnSharedPreferenceChangeListener {

    interface Listener {
        fun onStatusClicked(currentFeatureStatusType: FeatureStatusType?)
        fun onVisibilityChanged(show: Boolean)
    }

    enum class FeatureStatusType(private val rawValue: Int) {
        SHOW_BUDDY_BEACON_STATUS(0x0001),
        SHOW_AUDIO_GUIDE_STATUS(0x0002)
    }

    private val beaconState: PelvaNixPreferences = PelvaNixPreferences(context)
    private val dradeZoState: DradeZoPreferences = DradeZoPreferences(context)

    /**
     * Read from the first styleable attribute in init, default false. It keeps the banner
     * registered and refreshing even when no feature is active.
     */
    private var alwaysVisible = false

    var listener: Listener? = null

    private val statusText: TextView = TextView(context)

    private var statusType: FeatureStatusType? = null

    /**
     * Updates as soon as a send is reported, without waiting for the next timer tick.
     */
    override fun onBeaconSent(lastBeaconSentAt: Long) {
        updateBeaconStatus(lastBeaconSentAt)
    }

    /**
     * Starts at 30 s and changes only in refreshStatus.
     */
    private var refreshInterval = TimeUnit.SECONDS.toMillis(30L)

    private val refreshRunnable = object : Runnable {
        override fun run() {
            // The && binds tighter than ||, so alwaysVisible alone is enough to update, even with
            // the beacon inactive.
            if (statusType != FeatureStatusType.SHOW_AUDIO_GUIDE_STATUS &&
                (beaconState.isActive || beaconState.isAutoMode) || alwaysVisible) {
                // A zero stays in place when the beacon is inactive, and updateBeaconStatus then
                // passes -1 seconds on for classification.
                var lastBeaconSentAt: Long = 0
                if (beaconState.isActive) {
                    lastBeaconSentAt = beaconState.lastSentTime
                }

                updateBeaconStatus(lastBeaconSentAt)
            }

            // Reposts itself whether or not it updated. getHandler returns null when detached, so
            // the chain stops there.
            handler?.postDelayed(this, refreshInterval)
        }
    }

    fun refreshStatus() {
        // This runs before the interval is recalculated, so a new interval takes effect only from
        // the following posting. The pending posting is dropped first, as the run posts anew.
        handler?.removeCallbacks(refreshRunnable)
        refreshRunnable.run()

        // Inactive with auto mode gives 60000 ms. Active without DradeZo gives 30000 ms, and
        // active with DradeZo gives 20000 ms. Any other state keeps the previous interval.
        if (!beaconState.isActive && beaconState.isAutoMode) {
            refreshInterval = TimeUnit.MINUTES.toMillis(1)
        } else if (beaconState.isActive && !dradeZoState.isDradeZoActive()) {
            refreshInterval = TimeUnit.SECONDS.toMillis(30)
        } else if (beaconState.isActive && dradeZoState.isDradeZoActive()) {
            refreshInterval = TimeUnit.SECONDS.toMillis(20)
        }

        // alwaysVisible is not part of this visibility report, though it does keep the banner from
        // unregistering below.
        listener?.onVisibilityChanged(beaconState.isActive || beaconState.isAutoMode || dradeZoState.isDradeZoActive())

        // Listeners are registered again only in onAttachedToWindow. After this point, preference
        // changes and beacon sends stop reaching the view until it is reattached.
        if (!beaconState.isActive && !beaconState.isAutoMode && !alwaysVisible && !dradeZoState.isDradeZoActive()) {
            unregisterListeners()
        }
    }

    fun unregisterListeners() {
        handler?.removeCallbacks(refreshRunnable)

        val beaconManager = PelvaNixManager.getInstance(context)
        beaconManager.removeListener(this)
        PelvaNixPreferences.removeListener(context, this)
    }

    private fun registerListeners() {
        val beaconManager = PelvaNixManager.getInstance(context)
        beaconManager.addListener(this)
        PelvaNixPreferences.addListener(context, this)

        handler?.post(refreshRunnable)
    }

    private fun updateBeaconStatus(lastBeaconSentAt: Long) {
        statusType = FeatureStatusType.SHOW_BUDDY_BEACON_STATUS

        // Whole seconds since the last send, or -1 when no send time is known.
        val seconds = if (lastBeaconSentAt > 0)
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastBeaconSentAt)
        else -1

        statusText.text = PelvaNixHelper.getAlertMessage(context, lastBeaconSentAt)

        // The threshold is max(send interval, 2000 ms in developer mode or else 60000 ms) in whole
        // seconds. Example: a 30000 ms interval outside developer mode gives 60 s, and 300000 ms
        // gives 300 s. A truncated 2500 ms would give 2 s.
        val positionFreshness = PositionFreshness.classifyByInterval(
                seconds,
                TimeUnit.MILLISECONDS.toSeconds(max(beaconState.sendingIntervalMillis, if (OAApplication.getAppServices(context)?.isDeveloperModeActive == true) 2000L else 60000L)))
        setBackgroundColor(ContextCompat.getColor(context, positionFreshness.colorResId))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (beaconState.isActive || beaconState.isAutoMode || alwaysVisible || dradeZoState.isDradeZoActive()) {
            registerListeners()
            visibility = VISIBLE
        }
    }

    override fun onDetachedFromWindow() {
        unregisterListeners()
        super.onDetachedFromWindow()
    }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.FeatureStatusBannerView)
        alwaysVisible = array.getBoolean(0, alwaysVisible)
        array.recycle()

        statusText.layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        statusText.setTextColor(ContextCompat.getColor(context, R.color.oa_white))
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f)
        // setPadding takes pixels, so this padding does not scale with screen density.
        statusText.setPadding(2, 2, 2, 2)
        statusText.gravity = Gravity.CENTER_HORIZONTAL
        statusText.maxLines = 1
        addView(statusText)

        setOnClickListener { listener?.onStatusClicked(statusType) }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key carries nothing to match against the keys below, so it is ignored.
        if (key == null) {
            return
        }

        // Only these five keys trigger a refresh. Every other key is ignored.
        when (key) {
            "dradezo_current_playing_media_id" -> refreshStatus()
            "pelvanix_last_sent_time" -> refreshStatus()
            "dradezo_status_active" -> refreshStatus()
            "pelvanix_pref_sending_duration" -> refreshStatus()
            "pelvanix_status_active" -> refreshStatus()
        }
    }
}
