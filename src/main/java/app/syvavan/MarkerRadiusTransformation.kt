/*
 * Glide transformation that copies a map snapshot onto a pooled bitmap, paints a translucent
 * filled circle whose size comes from a radius in meters, and centers the default marker icon on
 * top. The circle's pixel radius is worked out from the geographic bounds, so those bounds must
 * describe the image being transformed. The disk cache key combines a fixed identifier with the
 * bounds center and the radius.
 */
package app.syvavan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.navigation.R as NavR
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.security.MessageDigest

/**
 * Draws the radius of a private zone and a marker in the middle of a map image.
 *
 * @param bounds of the map image to be transformed
 */
class MarkerRadiusTransformation(private val context: Context, private val bounds: LatLngBounds, private val radiusInMeter: Float) : BitmapTransformation() {

    /**
     * Only the bounds center and the radius go into the key, so two instances with equal centers
     * and radii share cached output even if their bounds spans differ.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)

        val seed = bounds.center.toString() + "-" + radiusInMeter
        messageDigest.update(seed.toByteArray(Key.CHARSET))
    }

    /**
     * @return a bitmap with a circle centered at the center of the map image
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {

        // Circle and marker are both anchored on this output center.
        val cx: Float = (outWidth / 2.0f)
        val cy: Float = (outHeight / 2.0f)


        // Convert the radius (in meter) to the radius (pixel)
        val hExtent = LatLng(bounds.southWest.latitude, bounds.lonWest + bounds.longitudeSpan / 2.0)
        // hExtent lies on the southern edge at the middle longitude, so its distance from the
        // center is half the image's height in meters. Example: radius 500 m, half-height 550 m
        // and a 600 px tall bitmap give a ratio of about 0.909 and a radius of about 273 px.
        val ratio = radiusInMeter.toDouble() / bounds.center.distanceTo(hExtent)
        val radiusInPixel: Float = toTransform.height / 2.0f * ratio.toFloat()

        // The snapshot is drawn first at the origin, so the circle and marker are painted over it.
        val bitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawBitmap(toTransform, 0f, 0f, null)

            val paint = Paint().apply {
                style = Paint.Style.FILL
                val color = ContextCompat.getColor(context, R.color.private_zone_radius)
                // An alpha of 60 out of 255 keeps the zone fill about 24% opaque, so the map stays
                // visible beneath it.
                setColor(ColorUtils.setAlphaComponent(color, 60))
            }

            drawCircle(cx, cy, radiusInPixel, paint)

            val inputBitmap = BitmapFactory.decodeResource(context.resources, NavR.drawable.mapbox_marker_icon_default, null)
            // Offsetting by half the icon's width and height puts the icon's middle on the center
            // point.
            drawBitmap(inputBitmap, cx - inputBitmap.width / 2.0f, cy - inputBitmap.height / 2.0f, null)
        }

        return bitmap
    }


    companion object {
        private val ID_BYTES = "com.zendelix.showcase.settings.privatezones.EditPrivateZonesPreferenceModuleFragment.MarkerRadiusTransformation".toByteArray(Key.CHARSET)
    }
}
