package app.snapshot

import android.content.Context
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter

/**
 * Renders a still picture of a map style for a region. Snapshotters are held until they report, so
 * a running one is not collected.
 */
object StaticSnapshot {

    private val running = mutableSetOf<MapSnapshotter>()

    @JvmStatic
    fun create(
        styleUrl: String,
        bounds: LatLngBounds,
        width: Int,
        height: Int,
        context: Context,
        onReady: (MapSnapshot) -> Unit,
        onError: (String) -> Unit
    ) {
        val options = MapSnapshotter.Options(width, height).withRegion(bounds).withStyle(styleUrl)
        val snapshotter = MapSnapshotter(context, options)
        running += snapshotter
        snapshotter.start({ snapshot ->
            running -= snapshotter
            onReady(snapshot)
        }, { message ->
            running -= snapshotter
            onError(message)
        })
    }
}
