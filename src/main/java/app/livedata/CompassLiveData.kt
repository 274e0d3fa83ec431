/*
 * Publishes compass readings as LiveData: only while observers are active is it registered with
 * the shared CompassSensor, and each sensor callback replaces the value with a new CompassReading.
 */
package app.livedata

import android.content.Context
import androidx.lifecycle.LiveData
import app.overlay.CompassReading
import compass.CompassSensor
import util.SingletonHolder

class CompassLiveData(context: Context) : LiveData<CompassReading>(), CompassSensor.Listener {
    private val sensorSource: CompassSensor = CompassSensor[context]

    override fun onCompassChanged(azimuth: Int, pitch: Float, roll: Float, headingAccuracy: Int) {
        value = CompassReading(azimuth, pitch, roll, headingAccuracy)
    }

    override fun onActive() {
        super.onActive()
        // Registration follows observer activity, so the sensor reports nothing while no one
        // observes.
        sensorSource.register(this)
    }

    override fun onInactive() {
        super.onInactive()
        sensorSource.unregister(this)
    }
    companion object : SingletonHolder<CompassLiveData, Context>(::CompassLiveData)
}
