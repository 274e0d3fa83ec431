package app.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Draws this view into a new bitmap of its current size. A view that is not laid out yet (zero
 * width or height) gives null.
 */
fun View.captureBitmap(): Bitmap? {
    if (width <= 0 || height <= 0) return null
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}
