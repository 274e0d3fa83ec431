package com.zendelix.skyline

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import com.zendelix.navigation.R

/**
 * Whether the device can run the skyline view: it needs a camera, an accelerometer and a
 * magnetic field sensor (the view turns with the device heading).
 */
object VECompatibilityCheck {

    @JvmStatic
    fun isVirtualEyeSupported(context: Context): Boolean = missingFeatures(context).isEmpty()

    /** The given description followed by one line per missing sensor. */
    @JvmStatic
    fun getMissingSensorsMessage(context: Context, description: String): String {
        val missing = missingFeatures(context)
        if (missing.isEmpty()) return description
        return description + "\n\n" + missing.joinToString("\n") { "• " + context.getString(it) }
    }

    private fun missingFeatures(context: Context): List<Int> {
        val missing = ArrayList<Int>()
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            missing.add(R.string.skyline_sensor_camera)
        }
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            missing.add(R.string.skyline_sensor_accelerometer)
        }
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            missing.add(R.string.skyline_sensor_compass)
        }
        return missing
    }
}
