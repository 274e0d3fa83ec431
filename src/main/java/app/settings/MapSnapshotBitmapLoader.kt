/*
 * Turns map style urls into mapSnapshot uris and renders those uris into bitmaps for the pluggable
 * bitmap loader. The companion builds the uris by swapping the style url's scheme for mapSnapshot
 * and appending the area as a bounds query parameter. load reverses this: it swaps the scheme back
 * to https, checks that the url belongs to a map in the current user map selection, parses the
 * bounds and asks StaticSnapshot for an image of the requested size. canLoad claims only
 * mapSnapshot uris, and load reports each early failure to the listener as a null bitmap.
 */
package app.settings

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.extensions.toLatLngBounds
import app.livedata.UserMapsLiveData
import app.offline.MapSelector
import app.offline.MapSelection
import app.snapshot.StaticSnapshot
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData

/**
 * Loads [Bitmap]s for mapSnapshot uris using [StaticSnapshot].
 */
class MapSnapshotBitmapLoader(
    private val application: Application,
) : PluggableBitmapCreatorFactory.PluggableBitmapLoader {

    companion object MapSnapshotUriFactory {

        /**
         * Converts the style uri of [selectedMap] to a mapSnapshot uri. The snapshot is created with the specified [bounds].
         */
        @JvmStatic
        fun buildSnapshotUri(context: Context, selectedMap: MapSelection, bounds: LatLngBounds): Uri {
            val mapUri = selectedMap.getStyleUrl(context)
            // Bounds are written as southwest longitude, southwest latitude, northeast longitude,
            // northeast latitude. For example, southwest (longitude 9.0, latitude 51.0) and
            // northeast (longitude 10.0, latitude 52.0) give bounds=9.0,51.0,10.0,52.0, which load
            // reads back in that order.
            return Uri.parse(mapUri)
                .buildUpon()
                .scheme("mapSnapshot")
                .appendQueryParameter("bounds", listOf(bounds.southWest.longitude, bounds.southWest.latitude, bounds.northEast.longitude, bounds.northEast.latitude).joinToString(","))
                .build()
        }

        /**
         * Creates a mapSnapshot uri for a specified area with a defined baseMapName and baseMapStyle.
         * Falls back to the base map without a style if none matches the given style.
         */
        @JvmStatic
        fun buildBaseMapUri(context: Context, baseMapName: String, baseMapStyle: BaseMapStyle.Name?, bounds: LatLngBounds): Uri? {
            // Returns null when the context is not backed by an Application or the user map
            // selection has no value. Otherwise it tries the requested style first, then the same
            // base map without a style.
            val application = context.applicationContext as? Application ?: return null
            val selectedMap = UserMapsLiveData.getInstance(application).value ?: return null
            val mapSelector = selectedMap.createSelectionFor(context, baseMapName, baseMapStyle)
                ?: selectedMap.createSelectionFor(context, baseMapName, null) ?: return null
            return buildSnapshotUri(context, mapSelector, bounds)
        }

        /**
         * Creates a mapSnapshot uri covering the bounding boxes of an [OfflineMap].
         */
        @JvmStatic
        fun buildOfflineMapUri(context: Context, offlineMap: OfflineMap): Uri? {
            val config: OfflineMapConfig = offlineMap.mapConfig ?: return null
            // The northeast and southwest corners of every box are flattened into one point list,
            // so a single BoundingBox is built from all boxes. A null build result yields no uri.
            val boundingBox = BoundingBox.builder()
                .points(offlineMap.boundingBoxes.map { listOf(it.northEast, it.southWest) }.flatten())
                .build() ?: return null
            return buildBaseMapUri(context, config.name, config.style, boundingBox.toLatLngBounds())
        }
    }

    override fun cancel() = Unit

    override fun load(
        pluggableBitmapData: PluggableBitmapData,
        width: Int, height: Int,
        resultListener: ResultListener<Bitmap?>
    ) {
        val uri = pluggableBitmapData.uri?.let { Uri.parse(it) }
        if (uri == null) {
            resultListener.onResult(null)
            return
        }

        when (uri.scheme) {
            "mapSnapshot" -> {
                val selectedMap: MapSelector = UserMapsLiveData.getInstance(application).value ?: run {
                    resultListener.onResult(null)
                    return
                }
                // Switching the scheme to https rebuilds the style url, and the bounds query
                // parameter stays on it.
                val mapUri = uri.buildUpon().scheme("https").build()

                // no known map for this uri
                if (MapSelection.findByUri(application, selectedMap, mapUri.toString()) == null) {
                    resultListener.onResult(null)
                    return
                }

                // Non-numeric entries are dropped, so the value must still hold exactly four
                // numbers. They are passed in reverse to LatLngBounds.from as north latitude, east
                // longitude, south latitude, west longitude. For example, 9.0,51.0,10.0,52.0
                // becomes from(52.0, 10.0, 51.0, 9.0).
                val bounds = uri.getQueryParameter("bounds")
                    ?.split(",")
                    ?.mapNotNull { it.toDoubleOrNull() }
                    ?.takeIf { it.size == 4 }
                    ?.let { LatLngBounds.from(it[3], it[2], it[1], it[0]) }

                if (bounds == null) {
                    resultListener.onResult(null)
                    return
                }

                // The result arrives later through one of the two callbacks, so load returns
                // without reporting anything itself.
                StaticSnapshot.create(
                    mapUri.toString(),
                    bounds,
                    width,
                    height,
                    application,
                    { result -> onSnapshotReady(resultListener, result) },
                    { message -> onSnapshotError(resultListener, message) },
                )
                return
            }
        }

        // Any scheme other than mapSnapshot gets a null bitmap.
        resultListener.onResult(null)
    }

    override fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean {
        // A missing uri makes the scheme null, which is not in the list, so the result is false.
        return pluggableBitmapData.uri?.let { Uri.parse(it) }?.scheme in listOf("mapSnapshot")
    }

    /**
     * @param resultListener A listener used to hand the loaded map
     * preview [Bitmap] to the caller.
     */
    private fun onSnapshotReady(resultListener: ResultListener<Bitmap?>, snapshot: MapSnapshot) {
        resultListener.onResult(snapshot.bitmap)
    }

    /**
     * @param resultListener A listener that receives null when the snapshot failed.
     */
    private fun onSnapshotError(resultListener: ResultListener<Bitmap?>, message: String) {
        resultListener.onResult(null)
    }
}
