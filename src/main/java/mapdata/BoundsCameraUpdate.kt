package mapdata

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap

/**
 * A camera change that fits the box into the map less the padding (in pixels), zoomed in no further
 * than maxZoom.
 */
class BoundsCameraUpdate(
    private val bounds: LatLngBounds,
    private val paddingLeft: Int,
    private val paddingTop: Int,
    private val paddingRight: Int,
    private val paddingBottom: Int,
    private val maxZoom: Double
) : CameraUpdate {

    override fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition {
        val fitted = mapboxMap.getCameraForLatLngBounds(bounds, intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom))
        return if (fitted.zoom > maxZoom) CameraPosition.Builder(fitted).zoom(maxZoom).build() else fitted
    }
}
