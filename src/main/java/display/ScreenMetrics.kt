package display

import android.content.Context

/**
 * The size in pixels of the screen area the app draws on, as the context's resources report it
 * (so it follows the current orientation). Callers know the sizes under several names; all of
 * them read the same two values.
 */
class ScreenMetrics private constructor(val width: Int, val height: Int) {

    val widthPx: Int get() = width
    val heightPx: Int get() = height
    val widthPixels: Int get() = width
    val heightPixels: Int get() = height
    val screenWidth: Int get() = width
    val screenHeight: Int get() = height

    companion object {

        @JvmStatic
        fun from(context: Context): ScreenMetrics {
            val displayMetrics = context.resources.displayMetrics
            return ScreenMetrics(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }

        @JvmStatic
        fun of(context: Context): ScreenMetrics = from(context)

        @JvmStatic
        fun get(context: Context): ScreenMetrics = from(context)

        @JvmStatic
        fun forContext(context: Context): ScreenMetrics = from(context)
    }
}
