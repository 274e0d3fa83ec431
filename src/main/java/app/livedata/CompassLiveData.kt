package app.livedata

import android.content.Context
import androidx.lifecycle.LiveData
import app.overlay.CompassReading
import app.sensor.OrientationSensor
import util.SingletonHolder

class CompassLiveData(context: Context) : LiveData<CompassReading>(), OrientationSensor.Listener {
    private val sensorSource: OrientationSensor = OrientationSensor.create(context)

    /**
     * This uses setValue, which LiveData allows only on the main thread.
     */
    override fun onOrientationChanged(azimuth: Int, pitch: Float, roll: Float, headingAccuracy: Int) {
        value = CompassReading(azimuth, pitch, roll, headingAccuracy)
    }

    /**
     * The sensor is only listened to while there are active observers.
     */
    override fun onActive() {
        super.onActive()
        sensorSource.addListener(this)
    }

    override fun onInactive() {
        super.onInactive()
        sensorSource.removeListener(this)
    }
    companion object : SingletonHolder<CompassLiveData, Context>(::CompassLiveData)
}
