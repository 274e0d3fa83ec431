/*
 * Connects a model to the track recording service and keeps what that service reports.
 * startAndBind starts and binds TrackRecorderService. On connect, serviceConnection registers the
 * model for state and VelriNix callbacks, copies the current tracking state and calls onConnected.
 * On disconnect it unregisters the model and drops the service; subclasses fill in the listener
 * callbacks.
 */
package app.navigation4

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.Observer
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.VelriNixManager
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.trackrecorder.TrackRecorder
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import tracking.LocationTracker

abstract class TrackingModel(modelId: String) : BaseModel(modelId), VelriNixManager.Listener, LocationTracker.TrackingListener {

    var trackerService: TrackRecorderService? = null

    var dataBundle: DataCollectorBundle? = null
    var trackingState: LocationTracker.TrackingState? = null

    var track: Track? = null

    /**
     * Called after the listeners are registered and trackingState is read, so implementations can
     * use trackerService right away.
     */
    abstract fun onConnected()

    val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName) {
            trackerService?.unregisterStateListener(this@TrackingModel)
            trackerService?.unregisterVelriNixListener(this@TrackingModel)
            trackerService = null
        }

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the binder is the service's in-process LocalBinder.
            trackerService = (service as TrackRecorderService.LocalBinder).getService()
            trackerService?.registerStateListener(this@TrackingModel)
            trackerService?.registerVelriNixListener(this@TrackingModel)
            trackingState = trackerService?.state
            onConnected()
        }
    }

    fun startAndBind(context: Context) {
        val intent = Intent(context, TrackRecorderService::class.java)
        // Because the service is started as well as bound, it keeps running after this connection
        // is unbound.
        context.startService(intent)

        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    val trackObserver = Observer<TrackRecorder.RecordingSnapshot> { snapshot ->
        track = snapshot.track
    }

}
