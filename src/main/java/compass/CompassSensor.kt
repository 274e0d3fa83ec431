/*
 * Keeps one process-wide instance, reached through the companion's get, that passes
 * rotation-vector events on to registered listeners. The first register subscribes to the sensor
 * at UI rate, and removing the last listener unsubscribes, so each register needs a matching
 * unregister. Every event becomes a rotation matrix, then orientation angles in degrees, and is
 * delivered with the accuracy last reported to onAccuracyChanged.
 */
package compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The device's compass: azimuth, pitch and roll in degrees from the rotation-vector sensor, with the
 * sensor's accuracy. The sensor is listened to only while listeners are registered.
 */
class CompassSensor private constructor(context: Context) : SensorEventListener {

    interface Listener {
        fun onCompassChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val listeners = mutableListOf<Listener>()
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE

    val isAvailable: Boolean
        get() = sensor != null

    fun register(listener: Listener) {
        // Duplicates are ignored so that the list size, which decides when to subscribe, counts
        // each listener once.
        if (listener in listeners) return
        listeners += listener
        if (listeners.size == 1 && sensor != null) {
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun unregister(listener: Listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorManager?.unregisterListener(this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, orientation)
        // Wraps the azimuth into 0..359. For example, -90.4 degrees truncates to -90, -90 % 360
        // stays -90, adding 360 gives 270, and the final % 360 leaves 270.
        val azimuth = ((Math.toDegrees(orientation[0].toDouble()).toInt() % 360) + 360) % 360
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
        // Iterating a copy lets a listener unregister itself inside the callback without
        // disturbing the loop.
        listeners.toList().forEach { it.onCompassChanged(azimuth, pitch, roll, accuracy) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        this.accuracy = accuracy
    }

    companion object {
        @Volatile
        private var instance: CompassSensor? = null

        @JvmStatic
        operator fun get(context: Context): CompassSensor =
            instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold on to the first
                // caller's activity.
                instance ?: CompassSensor(context.applicationContext ?: context).also { instance = it }
            }
    }
}
