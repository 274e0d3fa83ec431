/*
 * Gathers display-unit conversions in one object. Every integer dp-to-pixel variant, including the
 * Context extensions at the end, goes through dpToPx with a Float. That method scales by the
 * display metrics and rounds to the nearest pixel. Status and navigation bar heights come from the
 * system's own dimension resources looked up by name, and the action bar size comes from the
 * theme.
 */
package display

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

/** Converts between dp, sp and pixels and reads the bar sizes of the current display. */
object DensityUtils {

    @JvmStatic
    fun dpToPxFloat(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /**
     * Rounds rather than truncates: at density 1.5, 15 dp is 22.5 px and becomes 23.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPxFloat(context, dp).roundToInt()

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    @JvmStatic
    fun dpToPxInt(context: Context, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dpToPixels(context: Context, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dpToPixelSize(context: Context, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun toPixels(context: Context, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dp(context: Context, dp: Float): Int = dpToPx(context, dp)

    /**
     * Divides by density and rounds: 100 px at density 2.625 gives about 38.1, returned as 38.
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun spToPx(context: Context, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    /**
     * Unlike the integer dp conversions, this result is not rounded. scaledDensity includes the
     * user's font scale.
     */
    @JvmStatic
    fun pxToSp(context: Context, px: Float): Float = px / context.resources.displayMetrics.scaledDensity

    @JvmStatic
    fun screenHeightDp(context: Context): Int = context.resources.configuration.screenHeightDp

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = dimension(context, "status_bar_height")

    @JvmStatic
    fun getBottomBarHeight(context: Context): Int = dimension(context, "navigation_bar_height")

    @JvmStatic
    fun getTopInset(context: Context): Int = getStatusBarHeight(context)

    @JvmStatic
    fun getActionBarSize(context: Context): Int {
        val value = TypedValue()
        // When the theme does not resolve actionBarSize, the fallback is 56 dp converted to
        // pixels.
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
        } else {
            dpToPx(context, 56f)
        }
    }

    @JvmStatic
    fun getToolbarHeight(context: Context): Int = getActionBarSize(context)

    private fun dimension(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        // A dimension the system does not define yields id 0, so the height is then 0 instead of a
        // lookup exception.
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}

/** [dp] density-independent pixels in pixels of this context's display, rounded. */
fun Context.dpToPx(dp: Float): Int = DensityUtils.dpToPx(this, dp)

fun Context.dpToPx(dp: Int): Int = DensityUtils.dpToPx(this, dp)

fun Context.dpToPxInt(dp: Float): Int = DensityUtils.dpToPx(this, dp)
