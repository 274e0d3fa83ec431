/*
 * Computes a bitmap's mean color by summing each channel over every pixel and then dividing by the
 * pixel count.
 */
package app.extensions

import android.graphics.Bitmap
import android.graphics.Color

fun Bitmap.averageColor(): Int {
    var r = 0L
    var g = 0L
    var b = 0L
    var pixel: Int

    for (y in 0 until height) {
        for (x in 0 until width) {
            pixel = getPixel(x, y)
            r += Color.red(pixel)
            g += Color.green(pixel)
            b += Color.blue(pixel)
        }
    }

    // Integer division truncates the mean, e.g. red sums of 3 over 2 pixels give 1.
    r /= width * height
    g /= width * height
    b /= width * height

    return Color.rgb(r.toInt(), g.toInt(), b.toInt())
}
