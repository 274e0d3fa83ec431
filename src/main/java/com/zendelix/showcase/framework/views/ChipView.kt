/*
 * A text view styled as a pill. One rounded-rectangle drawable, created once, is its background,
 * and the colour setters recolour that shape instead of replacing the background. Padding, icon
 * spacing and corner radius are converted from dp when the view is constructed.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import display.DensityUtils

/** A rounded chip with a text and an optional icon in front, on a coloured background. */
open class ChipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    /**
     * The 16 dp corner radius stays on this shape across every later colour change.
     */
    private val shape = GradientDrawable().apply { cornerRadius = DensityUtils.dpToPxFloat(context, 16f) }

    init {
        gravity = Gravity.CENTER_VERTICAL
        val horizontal = DensityUtils.dpToPx(context, 12f)
        val vertical = DensityUtils.dpToPx(context, 6f)
        setPadding(horizontal, vertical, horizontal, vertical)
        compoundDrawablePadding = DensityUtils.dpToPx(context, 6f)
        background = shape
    }

    fun setColor(@ColorInt color: Int) {
        // Recolouring the existing drawable keeps its radius; invalidate makes the new colour
        // show.
        shape.setColor(color)
        invalidate()
    }

    fun setColorRes(@ColorRes colorRes: Int) = setColor(ContextCompat.getColor(context, colorRes))

    fun setTextColorRes(@ColorRes colorRes: Int) = setTextColor(ContextCompat.getColor(context, colorRes))

    /** Shows [icon] in front of the text, [sizePx] wide and high. */
    fun setIcon(icon: Drawable?, sizePx: Int) {
        // Bounds are set here because the relative compound-drawable setter draws the drawable at
        // its own bounds. Example: sizePx 48 gives a 48 × 48 icon whatever the drawable's
        // intrinsic size. A null icon skips this and clears the start drawable.
        icon?.setBounds(0, 0, sizePx, sizePx)
        setCompoundDrawablesRelative(icon, null, null, null)
    }
}
