/*
 * Builds the whole cell once, in the constructor, as a centred vertical layout: a 20 sp value
 * text, then a horizontal row with a square 16 dp icon and a 12 sp label taken from the two
 * resource ids. Only textView stays reachable after construction, so subclasses such as
 * IconTextCellView change what the cell shows by writing into it.
 */
package velrinix.view

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import display.DensityUtils

/**
 * A dashboard cell: the value in [textView] on top, below it a small icon and a label naming the
 * value. Subclasses decide what [textView] shows.
 */
open class VelriNixViewBase(
    context: Context,
    @StringRes subtextResourceId: Int,
    @DrawableRes drawableResourceId: Int
) : LinearLayout(context) {

    /** Shows the cell's value. */
    val textView: TextView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        textView.gravity = Gravity.CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        val subtextRow = LinearLayout(context)
        subtextRow.orientation = HORIZONTAL
        subtextRow.gravity = Gravity.CENTER_VERTICAL

        // The icon is sized in dp and converted once, so its width and height come out as the same
        // pixel count on any screen density.
        val iconSize = DensityUtils.dpToPx(context, 16f)
        val icon = ImageView(context)
        // The icon and label are set from the constructor's resource ids only; a cell that needs
        // another icon or label must be created anew.
        icon.setImageResource(drawableResourceId)
        subtextRow.addView(icon, LayoutParams(iconSize, iconSize))

        val subtext = TextView(context)
        subtext.setText(subtextResourceId)
        subtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        // Relative start padding keeps the 4 dp gap between the icon and the label in
        // right-to-left layouts as well.
        subtext.setPaddingRelative(DensityUtils.dpToPx(context, 4f), 0, 0, 0)
        subtextRow.addView(subtext, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        addView(subtextRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
