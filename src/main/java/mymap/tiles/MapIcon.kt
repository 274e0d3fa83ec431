package mymap.tiles

import android.content.Context
import android.graphics.Color

/**
 * A marker icon of the "My Map" layer: a category icon ([iconUrl]) drawn on a round background in
 * [iconColor]. Icons with the same kind, url and colour share one image in the map style.
 */
abstract class MapIcon(
    val iconUrl: String?,
    val iconColor: String?
) {
    /** Distinguishes the kinds of marker in the image id. */
    protected abstract val kind: String

    /** The id under which the icon's image is added to the map style. */
    fun getUniqueIdentifier(context: Context): String = "mymap-$kind-${iconUrl.orEmpty()}-${iconColor.orEmpty()}"

    /** What Glide loads for the icon; null when there is no icon url. */
    fun getIconSource(context: Context): Any? = iconUrl?.takeIf { it.isNotBlank() }

    /** The background colour; a missing or unreadable colour gives [defaultColor]. */
    fun backgroundColor(): Int {
        val color = iconColor?.trim()?.takeIf { it.isNotEmpty() } ?: return defaultColor
        return try {
            Color.parseColor(if (color.startsWith("#")) color else "#$color")
        } catch (e: IllegalArgumentException) {
            defaultColor
        }
    }

    protected open val defaultColor: Int
        get() = Color.DKGRAY
}
