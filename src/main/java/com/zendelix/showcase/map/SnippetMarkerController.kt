/*
 * Lets the user drag a tapped snippet marker to a new map position. handleMapClick queries the
 * features under the tap and passes the loaded match to showSnippetMarker. That method overlays an
 * ImageView copy of the marker icon on the MapView and routes the view's touches to onDragTouch.
 * onDragTouch moves the overlay with the finger and reports moves. On release it converts the drop
 * point to coordinates, applies the changed snippet through mapInteraction and removes the overlay
 * after a delay.
 */
package com.zendelix.showcase.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBase
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import display.DensityUtils
import app.extensions.asLatLng
import app.extensions.toApiLocation
import mapdata.SnippetResult
import mymap.tiles.SnippetMapState
import mymap.tiles.TrackTemplates

/**
 * Handle Draggable Markers.
 */
class SnippetMarkerController(
    val context: Context,
    val mapboxMap: MapboxMap,
    val mapView: MapView,
    val mapInteraction: MapBoxFragment.MapInteraction,
    val callback: SnippetInteractionListener?
) {

    /**
     * Optional hooks: canShow can veto a drag, onDragMove reports the live position and onDragEnd
     * the final one, each together with the original point.
     */
    interface SnippetInteractionListener {
        fun canShow(snippet: OoiSnippet, from: LatLng): Boolean
        fun onDragMove(snippet: OoiSnippet, from: LatLng, to: LatLng)
        fun onDragEnd(snippet: OoiSnippet, from: LatLng, to: LatLng)
    }

    /**
     * Click logic for markers.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun handleMapClick(mapContent: SnippetMapState?, point: LatLng): Boolean {
        // Both markers and paths are queried. A null map state yields no features, and the tap is
        // reported as not handled.
        val features = mapContent?.query(mapboxMap, point, queryMarker = true, queryPath = true)

        if (features != null && !features.isEmpty()) {
            // Returns true at once; the overlay appears only when the async load delivers its
            // result.
            features.load(context).async { resolveResult ->
                showSnippetMarker(resolveResult)
            }
            return true
        }
        return false
    }

    fun showSnippetMarker(resolvedResult: SnippetResult.Match?) {
        if (resolvedResult != null) {
            val snippet = resolvedResult.getSnippet()
            if (snippet != null) {
                val markerSymbol: String?
                markerSymbol = if (resolvedResult.getProperties().hasProperty("marker-symbol")) {
                    resolvedResult.getProperties().getStringProperty("marker-symbol")
                } else {
                    null
                }
                if (markerSymbol == null) {
                    return
                }
                val style = mapboxMap.style
                if (style != null) {
                    val markerBitmap = style.getImage(markerSymbol)
                    if (markerBitmap != null) {
                        val point = snippet.getPoint()
                        // A veto returns before any selection change is applied or any view is
                        // added.
                        if (callback != null && !callback.canShow(snippet, point.asLatLng())) {
                            return
                        }
                        val width = markerBitmap.width
                        val height = markerBitmap.height
                        val dragImageView = ImageView(context)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            dragImageView.isForceDarkAllowed = false
                        }
                        dragImageView.setImageBitmap(markerBitmap)

                        // The snippet is selected through the shared cache before the drag begins.
                        mapInteraction.applySnippetChange(mapInteraction.snippetCache.selectionFor(snippet))

                        // Padding for the marker's anchor point
                        val anchorPadding = DensityUtils.dpToPx(context, 6f)

                        val projection = mapboxMap.projection
                        val pixelPos = projection.toScreenLocation(point.asLatLng())
                        dragImageView.pivotX = 0f
                        dragImageView.pivotY = 0f
                        // Places the overlay so its bottom-right corner sits on the marker's
                        // screen point. For example, a 40x40 bitmap at (200,300) starts at
                        // (160,260).
                        dragImageView.x = pixelPos.x - width
                        dragImageView.y = pixelPos.y - height

                        // add new view
                        mapView.addView(dragImageView, FrameLayout.LayoutParams(markerBitmap.width, markerBitmap.height))
                        val listener = View.OnTouchListener { view, motionEvent ->
                            onDragTouch(dragImageView, width, height, anchorPadding, snippet, point, view, motionEvent)
                        }
                        // Replaces the MapView's touch listener. The drag listener always returns
                        // true, so normal map gestures are consumed until ACTION_UP clears it.
                        mapView.setOnTouchListener(listener)
                    }
                }
            }
        }
    }

    fun onDragTouch(
        dragImageView: ImageView,
        width: Int,
        height: Int,
        anchorPadding: Int,
        snippet: OoiSnippet,
        location: ApiLocation,
        view: View?,
        motionEvent: MotionEvent
    ): Boolean {
        // Uses the same offset as the initial placement, so the overlay's bottom-right corner
        // follows the finger.
        val x = motionEvent.x - width
        val y = motionEvent.y - height
        dragImageView.x = x
        dragImageView.y = y
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            mapView.setOnTouchListener(null)
            // The overlay stays visible for 500 ms after release before it is removed.
            mapView.postDelayed({ removeDragView(dragImageView) }, 500)
            // The drop coordinate is the overlay's top-left shifted by anchorPadding on both axes.
            // With a finger at (200,300), a 40x40 icon and 18 px padding (6 dp at density 3), the
            // point (178,278) is converted.
            val dropPosition = mapboxMap.projection.fromScreenLocation(
                PointF(
                    x + anchorPadding,
                    y + anchorPadding
                )
            )
            // The snippet is rebuilt through OoiSnippetBase's builder with only the point
            // replaced.
            val newSnippet = (snippet as OoiSnippetBase).newBuilder().point(dropPosition.toApiLocation()).build()
            // An invalid result applies no change and skips onDragEnd, but the overlay is still
            // removed.
            if (newSnippet.isValid()) {
                // OTHER snippets get a TrackTemplates template built from the new snippet, which
                // is passed along with the change.
                if (snippet.type === OoiType.OTHER) {
                    val template = TrackTemplates.createTemplate(context, null, newSnippet)
                    mapInteraction.applySnippetChange(mapInteraction.snippetCache.changeWithTemplate(newSnippet, template))
                } else {
                    mapInteraction.applySnippetChange(mapInteraction.snippetCache.changeFor(newSnippet))
                }
                callback?.onDragEnd(snippet, location.asLatLng(), dropPosition)
            }
        } else if (motionEvent.action == MotionEvent.ACTION_MOVE) {
            // Reports the live position using the same anchor offset as the drop conversion.
            callback?.onDragMove(
                snippet, location.asLatLng(), mapboxMap.projection.fromScreenLocation(
                    PointF(
                        x + anchorPadding,
                        y + anchorPadding
                    )
                )
            )
            return true
        }
        return true
    }

    fun removeDragView(dragImageView: ImageView) {
        mapView.removeView(dragImageView)
    }
}
