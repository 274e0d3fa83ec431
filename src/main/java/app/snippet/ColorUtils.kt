package app.snippet

import android.content.res.ColorStateList
import android.graphics.Color
import androidx.annotation.ColorInt

/** Reads the colours the API sends as text ("#RRGGBB", "RRGGBB" or with alpha) and derives colours from them. */
object ColorUtils {

    /** The colour written in [color], or [fallback] when there is none or it can't be read. */
    @JvmStatic
    @JvmOverloads
    @ColorInt
    fun parseColor(color: String?, @ColorInt fallback: Int = Color.GRAY): Int {
        val text = color?.trim()?.removePrefix("#") ?: return fallback
        if (text.length != 6 && text.length != 8) return fallback
        return try {
            Color.parseColor("#$text")
        } catch (e: IllegalArgumentException) {
            fallback
        }
    }

    @JvmStatic
    @ColorInt
    fun toArgb(color: String?): Int = parseColor(color)

    /** [color] with its alpha set to [alpha] (0 to 255). */
    @JvmStatic
    @ColorInt
    fun setAlphaComponent(@ColorInt color: Int, alpha: Int): Int =
        androidx.core.graphics.ColorUtils.setAlphaComponent(color, alpha)

    /** The contrast ratio of two opaque colours, from 1 to 21. */
    @JvmStatic
    fun contrastRatio(@ColorInt first: Int, @ColorInt second: Int): Double =
        androidx.core.graphics.ColorUtils.calculateContrast(first, second)

    /** [color] made 20 % darker. */
    @JvmStatic
    @ColorInt
    fun darken(@ColorInt color: Int): Int = androidx.core.graphics.ColorUtils.blendARGB(color, Color.BLACK, 0.2f)

    @JvmStatic
    fun createColorStateList(@ColorInt color: Int): ColorStateList = ColorStateList.valueOf(color)

    /** "#RRGGBB" of [color]. */
    @JvmStatic
    fun toColorString(@ColorInt color: Int): String = String.format("#%06X", 0xFFFFFF and color)
}
