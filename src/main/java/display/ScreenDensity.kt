package display

import android.content.res.Resources
import android.util.DisplayMetrics

/** The density bucket of the screen, as named in image URLs that come in several resolutions. */
enum class ScreenDensity(private val densityDpi: Int, private val densityName: String, private val suffix: String) {
    LDPI(DisplayMetrics.DENSITY_LOW, "ldpi", ""),
    MDPI(DisplayMetrics.DENSITY_MEDIUM, "mdpi", ""),
    HDPI(DisplayMetrics.DENSITY_HIGH, "hdpi", "@1.5x"),
    XHDPI(DisplayMetrics.DENSITY_XHIGH, "xhdpi", "@2x"),
    XXHDPI(DisplayMetrics.DENSITY_XXHIGH, "xxhdpi", "@3x"),
    XXXHDPI(DisplayMetrics.DENSITY_XXXHIGH, "xxxhdpi", "@4x");

    fun densityString(): String = densityName

    fun toDensityString(): String = densityName

    /** Appended to an icon's file name to ask for the variant drawn for this density. */
    fun iconSuffix(): String = suffix

    companion object {
        @JvmField
        val DEFAULT = MDPI

        /** The smallest bucket that is at least the screen's density, else the largest. */
        @JvmStatic
        fun fromResources(resources: Resources): ScreenDensity {
            val dpi = resources.displayMetrics.densityDpi
            return values().firstOrNull { it.densityDpi >= dpi } ?: XXXHDPI
        }

        @JvmStatic
        fun from(resources: Resources): ScreenDensity = fromResources(resources)
    }
}
