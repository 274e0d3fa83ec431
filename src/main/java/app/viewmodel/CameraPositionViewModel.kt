/*
 * Holds map camera positions in memory under caller-chosen string keys for the life of the view
 * model.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition

class CameraPositionViewModel(application: Application) : AndroidViewModel(application) {

    private val cameraPositions: MutableMap<String, CameraPosition?> = mutableMapOf()

    fun getCameraPosition(key: String): CameraPosition? {
        // Null for a key that was never stored.
        return cameraPositions[key]
    }

    fun putCameraPosition(key: String, cameraPosition: CameraPosition) {
        cameraPositions[key] = cameraPosition
    }

}
