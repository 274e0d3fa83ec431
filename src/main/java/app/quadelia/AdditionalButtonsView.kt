package app.quadelia

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.framework.views.SelectionButton
import display.DensityUtils

/**
 * A vertical list of selection buttons (one row per additional action), with optional divider
 * rows. Subclasses and owners add the buttons; a group of buttons starts at [setStartIndex], and
 * its first row gets the group's top spacing.
 */
open class AdditionalButtonsView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var startIndex = 0

    init {
        orientation = VERTICAL
    }

    /**
     * Marks where the next group of buttons begins; the first button added at or after this index
     * is styled as the group's first row.
     */
    fun setStartIndex(index: Int) {
        startIndex = index
    }

    /**
     * Adds a button with the given text and optional start icon (0 for none) and returns it, so
     * the caller can set its click listener and count.
     */
    @JvmOverloads
    fun addButton(@StringRes textResourceId: Int, @DrawableRes iconResourceId: Int = 0): SelectionButton {
        val button = addSelectionButton(context.getString(textResourceId))
        if (iconResourceId != 0) {
            button.setStartImage(iconResourceId)
        }
        return button
    }

    /** Adds a button showing [text] and returns it. */
    fun addSelectionButton(text: CharSequence): SelectionButton {
        val button = SelectionButton(context)
        button.setText(text)
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        if (childCount - 1 == startIndex) {
            styleChildAt(startIndex)
        }
        return button
    }

    /**
     * Styles the child at [index] as the first row of its group: a small top spacing separates it
     * from what is above.
     */
    fun styleChildAt(index: Int) {
        val child = getChildAt(index) ?: return
        child.setPadding(child.paddingLeft, DensityUtils.dpToPx(context, 8f), child.paddingRight, child.paddingBottom)
    }

    /**
     * Appends a 1dp divider row in the divider colour, inset by [padding] pixels on both sides,
     * where the inset shows the background colour.
     */
    fun addDivider(@ColorRes dividerColorResourceId: Int, @ColorRes backgroundColorResourceId: Int, padding: Int) {
        val divider = View(context)
        divider.background = dividerDrawable(dividerColorResourceId, backgroundColorResourceId, padding)
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 1f)))
    }

    /**
     * Gives every button added so far the same inset divider as [addDivider], replacing the
     * buttons' plain divider line.
     */
    fun applyDividers(@ColorRes dividerColorResourceId: Int, @ColorRes backgroundColorResourceId: Int, padding: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as? SelectionButton)
                ?.setDividerColor(dividerDrawable(dividerColorResourceId, backgroundColorResourceId, padding))
        }
    }

    private fun dividerDrawable(@ColorRes dividerColorResourceId: Int, @ColorRes backgroundColorResourceId: Int, padding: Int) =
        LayerDrawable(
            arrayOf(
                ColorDrawable(ContextCompat.getColor(context, backgroundColorResourceId)),
                InsetDrawable(ColorDrawable(ContextCompat.getColor(context, dividerColorResourceId)), padding, 0, padding, 0)
            )
        )
}
