/*
 * Adapts pushed CompassReading values into the map SDK's CompassEngine, so the location component
 * can read headings that come from elsewhere. The owner calls onCompassDataChanged with each
 * reading. The last reading is kept so the next one can be compared against it, which decides
 * which listener callbacks fire.
 */
package com.zendelix.showcase.map

import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.CompassListener
import app.overlay.CompassReading

/**
 * Compass engine that is fed with externally supplied compass data.
 */
class CompassSource : CompassEngine {

    private var compassData: CompassReading? = null

    private val compassListeners = mutableListOf<CompassListener>()

    /**
     * Returns 0 until the first reading arrives; the azimuth is narrowed to Float.
     */
    override fun getLastHeading() = compassData?.azimuth?.toFloat() ?: 0f

    override fun removeCompassListener(compassListener: CompassListener) {
        compassListeners.remove(compassListener)
    }

    override fun addCompassListener(compassListener: CompassListener) {
        // The guard keeps each listener registered once, so repeated adds never cause duplicate
        // callbacks.
        if (!compassListeners.contains(compassListener)) {
            compassListeners.add(compassListener)
        }
    }

    fun onCompassDataChanged(data: CompassReading) {
        // On the first reading both flags are true, so listeners get an initial heading and
        // accuracy. After that only changed values are sent. Both flags must be computed before
        // compassData is replaced below.
        val headingChanged = compassData == null || data.azimuth != compassData?.azimuth
        val accuracyChanged = compassData == null || data.headingAccuracy != compassData?.headingAccuracy

        compassData = data

        if (headingChanged) {
            for (compassListener in compassListeners) {
                compassListener.onCompassChanged(data.azimuth.toFloat())
            }
        }

        if (accuracyChanged) {
            for (compassListener in compassListeners) {
                compassListener.onCompassAccuracyChange(data.headingAccuracy)
            }
        }
    }
}
