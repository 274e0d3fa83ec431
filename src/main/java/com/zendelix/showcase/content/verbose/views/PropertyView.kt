package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import display.DensityUtils

/**
 * A small rounded label for a property of a content item (e.g. its opening state): either filled with a
 * colour and written in white, or written in the colour with an outline of it.
 */
open class PropertyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        gravity = Gravity.CENTER
        val horizontal = DensityUtils.dpToPx(context, 8f)
        val vertical = DensityUtils.dpToPx(context, 2f)
        setPadding(horizontal, vertical, horizontal, vertical)
        setSingleLine()
    }

    fun setLabel(@StringRes labelRes: Int) {
        text = context.getString(labelRes)
    }

    /** The label in [color]: filled with it and written in white, or written in it with an outline. */
    fun setLabel(@StringRes labelRes: Int, @ColorInt color: Int, filled: Boolean) =
        setLabel(context.getString(labelRes), color, filled)

    fun setLabel(label: CharSequence?, @ColorInt color: Int, filled: Boolean) {
        if (filled) setLabel(label, color, Color.WHITE) else setOutlined(label, color)
    }

    /** The label written in [textColor] on a [backgroundColor] filling. */
    fun setLabel(label: CharSequence?, @ColorInt backgroundColor: Int, @ColorInt textColor: Int) {
        text = label
        setTextColor(textColor)
        background = shape(backgroundColor, backgroundColor)
    }

    /**
     * The label in [textColor] on a [backgroundColor] filling outlined in [borderColor]; [isSmall] writes it
     * smaller, and an [iconRes] other than 0 stands before it.
     */
    fun bind(label: CharSequence?, @ColorInt backgroundColor: Int, @ColorInt textColor: Int, isSmall: Boolean,
             @DrawableRes iconRes: Int, @ColorInt borderColor: Int) {
        text = label
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isSmall) 12f else 14f)
        setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        background = shape(backgroundColor, borderColor)
    }

    fun setLabelResource(@StringRes labelRes: Int, filled: Boolean) =
        setLabel(labelRes, currentTextColor, filled)

    fun setColoredLabel(@StringRes labelRes: Int, @ColorInt color: Int) = setLabel(labelRes, color, true)

    fun setBadge(label: CharSequence?, @ColorInt color: Int) = setLabel(label, color, Color.WHITE)

    /** The property written in [textColor]; on a [backgroundColor] filling if one is given, else outlined. */
    @JvmOverloads
    fun setProperty(@StringRes labelRes: Int, @ColorInt textColor: Int, @ColorInt backgroundColor: Int? = null) {
        if (backgroundColor == null) setOutlined(context.getString(labelRes), textColor)
        else setLabel(context.getString(labelRes), backgroundColor, textColor)
    }

    private fun setOutlined(label: CharSequence?, @ColorInt color: Int) {
        text = label
        setTextColor(color)
        background = shape(Color.TRANSPARENT, color)
    }

    private fun shape(@ColorInt fill: Int, @ColorInt stroke: Int) = GradientDrawable().apply {
        cornerRadius = DensityUtils.dpToPxFloat(context, 4f)
        setColor(fill)
        setStroke(DensityUtils.dpToPx(context, 1f), stroke)
    }
}
