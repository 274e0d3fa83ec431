package app.extensions

import android.graphics.Color
import kotlin.math.pow

/**
 * Gets the contrast ratio of two colors based on the w3c specification.
 */
fun Int.contrastRatio(color: Int): Double {
    val luminance1 = relativeLuminance()
    val luminance2 = color.relativeLuminance()

    // The lighter luminance always goes on top, so the result ranges from 1 to 21. For example,
    // white against black gives 1.05 / 0.05 = 21.
    return (luminance1.coerceAtLeast(luminance2) + 0.05) / (luminance1.coerceAtMost(luminance2) + 0.05)
}

/**
 * Gets the relative luminance of a color based on the w3c specification.
 */
fun Int.relativeLuminance(): Double {
    val r = Color.red(this) / 255.0
    val g = Color.green(this) / 255.0
    val b = Color.blue(this) / 255.0

    // Linearizes each channel. Values at or below 0.03928 use the linear segment, and the others
    // use the power curve.
    val rL = if (r <= 0.03928) r / 12.92 else ((r + 0.055) / 1.055).pow(2.4)
    val gL = if (g <= 0.03928) g / 12.92 else ((g + 0.055) / 1.055).pow(2.4)
    val bL = if (b <= 0.03928) b / 12.92 else ((b + 0.055) / 1.055).pow(2.4)

    return 0.2126 * rL + 0.7152 * gL + 0.0722 * bL
}
