package mymap.tiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import display.DensityUtils
import java.security.MessageDigest

/**
 * Draws the marker images of the "My Map" layer: a round background in the icon colour with a
 * white border, and the loaded category icon centred on it.
 */
object MapIcons {

    private const val ICON_SIZE_DP = 24f

    /** The icon's side in pixels. */
    @JvmStatic
    fun getIconSize(context: Context, mapIcon: MapIcon): Int =
        DensityUtils.dpToPx(context, ICON_SIZE_DP)

    /** The background alone, shown until the category icon has loaded. */
    @JvmStatic
    fun createBitmap(context: Context, mapIcon: MapIcon): Bitmap? {
        val size = getIconSize(context, mapIcon)
        if (size <= 0) return null
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawBackground(Canvas(bitmap), size, mapIcon.backgroundColor())
        return bitmap
    }

    private fun drawBackground(canvas: Canvas, size: Int, color: Int) {
        val radius = size / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        canvas.drawCircle(radius, radius, radius, paint)
        paint.color = color
        canvas.drawCircle(radius, radius, radius * 0.85f, paint)
    }

    /** Puts the loaded icon, at 60 % of the side, on the icon's background. */
    class IconTransformation(context: Context, private val mapIcon: MapIcon) : BitmapTransformation() {

        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            val result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            result.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(result)
            val size = minOf(outWidth, outHeight)
            drawBackground(canvas, size, mapIcon.backgroundColor())
            val inner = (size * 0.6f).toInt()
            val left = (size - inner) / 2
            canvas.drawBitmap(toTransform, null, Rect(left, left, left + inner, left + inner), Paint(Paint.FILTER_BITMAP_FLAG))
            return result
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(("MapIcons.IconTransformation" + mapIcon.iconColor.orEmpty()).toByteArray(Charsets.UTF_8))
        }

        override fun equals(other: Any?): Boolean =
            other is IconTransformation && other.mapIcon.iconColor == mapIcon.iconColor

        override fun hashCode(): Int = ("MapIcons.IconTransformation" + mapIcon.iconColor.orEmpty()).hashCode()
    }
}
