/*
 * Gathers three LiveData sources for the map screen: the compass reading, the map content and the
 * user maps. Each is taken from its getInstance on first read of its property and then cached in a
 * field. The map content and user maps sources are started on first read and stopped in onCleared.
 * The viewport, style and snippet calls forward to the map content source and do nothing until
 * mapItems has been read.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.toBoundingBox
import app.livedata.CompassLiveData
import app.livedata.MapContentLiveData
import app.livedata.UserMapsLiveData
import app.offline.MapSelector
import app.offline.MapSelection
import app.overlay.OfflineMapOverlay
import app.overlay.CompassReading
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import mymap.tiles.SnippetMapState

/**
 * A ViewModel providing the map content, the compass reading and the user maps.
 */

class MapContentViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Only cached here; this ViewModel neither starts nor stops it.
     */
    private var compassController: CompassLiveData? = null

    private var mapController: MapContentLiveData? = null

    private var overlayController: UserMapsLiveData? = null

    /**
     * Only the sources this ViewModel started are stopped, and fields that were never read stay
     * null and are skipped.
     */
    override fun onCleared() {
        super.onCleared()
        mapController?.stop()
        overlayController?.stop()
    }

    val compassReading: LiveData<CompassReading>
        get() {
            // reuse the existing instance, else get the shared one
            return compassController
                ?: CompassLiveData.getInstance(getApplication<Application>()).also {
                    compassController = it
                }
        }

    val mapItems: LiveData<SnippetMapState>
        get() {
            return mapController
                ?: MapContentLiveData.getInstance(getApplication<Application>()).also {
                    it.start()
                    mapController = it
                }
        }

    fun reload() {
        mapController?.load()
    }

    /**
     * Reloads the user maps.
     */
    fun reloadUserMaps() {
        // No-op until overlayData has been read.
        overlayController?.load()
    }

    val overlayData: LiveData<MapSelector>
        get() {
            return overlayController
                ?: UserMapsLiveData.getInstance(getApplication<Application>()).also {
                    it.start()
                    overlayController = it
                }
        }

    fun updateViewport(zoomLevel: Double, bounds: LatLngBounds) {
        // Converts the Mapbox bounds to the app bounding box type and passes it with the zoom
        // level.
        mapController?.updateBoundingBox(zoomLevel, bounds.toBoundingBox())
    }

    fun updateSelectedMap(selectedMap: MapSelection, mapboxMap: MapboxMap) {
        mapController?.onMapStyleChanged(selectedMap, mapboxMap)
    }

    fun selectSnippet(selectedSnippetId: String?) {
        mapController?.setSelectedSnippetId(selectedSnippetId)
    }

    /**
     * Returns an empty list when mapItems was never read or the source has no offline items.
     */
    fun getHiddenSnippets(): List<OfflineMapOverlay.OfflineMapInfo> {
        return mapController?.offlineMapItems
            ?: emptyList()
    }
}
