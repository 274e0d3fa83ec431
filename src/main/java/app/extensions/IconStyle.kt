package app.extensions

import android.widget.ImageView
import display.DensityUtils

/**
 * Gives an icon view created in code the look of the app's icon pickers: the icon is scaled into the view
 * without cropping and keeps 8dp of room on every side, so a highlight background shows around it.
 * Size and margins stay as the caller set them.
 */
fun ImageView.applyIconStyle() {
    scaleType = ImageView.ScaleType.FIT_CENTER
    val padding = DensityUtils.dpToPx(context, 8f)
    setPadding(padding, padding, padding, padding)
}
