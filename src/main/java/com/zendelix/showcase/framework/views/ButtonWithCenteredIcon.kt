/*
 * Builds a button from an inflated layout that holds an icon and a label over a GradientDrawable
 * background. The XML constructor finds both children and reads text, icon, radius, fill and
 * stroke from the styleable. It applies text and icon through the same properties that code uses
 * later, and click listeners are shared with both children.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import de.alpstein.alpregio.HistorischesWeserbergland.R

class ButtonWithCenteredIcon : ConstraintLayout {

    var iconView: ImageView? = null
    var textView: TextView? = null

    /**
     * Each assignment also makes the icon VISIBLE, even for 0.
     */
    var icon: Int = 0
        set(value) {
            field = value
            iconView?.setImageResource(value)
            iconView?.visibility = View.VISIBLE
        }

    /**
     * Backed by the label itself: the getter returns null when the label was not found, and any
     * assignment, null included, makes the label VISIBLE.
     */
    var text: String?
        get() = textView?.text?.toString()
        set(value) {
            textView?.text = value
            textView?.visibility = View.VISIBLE
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupView(context, attrs)
    }

    private fun setupView(context: Context, attrs: AttributeSet) {
        View.inflate(context, R.layout.view_button_with_centered_icon, this)

        iconView = findViewById(R.id.button_centered_icon)
        textView = findViewById(R.id.button_centered_text)

        val typedArray: TypedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.ButtonWithCenteredIcon, 0, 0)
        var text: String? = null
        var icon = 0
        var radius = 0
        var backgroundColor = 0
        var strokeColor = 0
        var strokeWidth = 0
        try {
            // Values are read by index into the styleable, so these indices must follow that
            // array's order.
            text = typedArray.getString(1)
            radius = typedArray.getDimensionPixelSize(6, 0)
            backgroundColor = typedArray.getColor(4, 0)
            icon = typedArray.getResourceId(5, 0)
            strokeWidth = typedArray.getDimensionPixelSize(3, 0)
            strokeColor = typedArray.getColor(2, 0)
        } finally {
            typedArray.recycle()
        }
        val gradientDrawable = GradientDrawable()
        if (radius > 0) {
            gradientDrawable.cornerRadius = radius.toFloat()
        }
        // A color of 0 counts as unset, so a fully transparent fill adds no fill color.
        if (backgroundColor != 0) {
            gradientDrawable.setColor(ColorStateList.valueOf(backgroundColor))
        }
        // An absent stroke color falls back to oa_white; a stroke is drawn only when a width above
        // 0 was given.
        if (strokeColor == 0) {
            strokeColor = ContextCompat.getColor(
                context,
                com.zendelix.navigation.R.color.oa_white
            )
        }
        if (strokeWidth > 0 && strokeColor != 0) {
            gradientDrawable.setStroke(strokeWidth, strokeColor)
        }
        background = gradientDrawable
        // Attributes left unset keep each child at the visibility its layout gives it.
        if (icon != 0) {
            this.icon = icon
        }
        if (text != null) {
            this.text = text
        }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // Both children get the same listener, so a tap on the icon or the label reaches it too.
        super.setOnClickListener(l)
        textView?.setOnClickListener(l)
        iconView?.setOnClickListener(l)
    }
}
