/*
 * Shows an icon and a text from an inflated layout over a rounded, stroked GradientDrawable built
 * from styled attributes. The icon and text views become visible only once a value is set for
 * them. A click listener set on the view is also passed to both child views.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import colors.ColorResolver

import de.alpstein.alpregio.HistorischesWeserbergland.R

class ViewFakeDatePicker(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    var iconView: ImageView? = null
    /**
     * The setter shows the icon view whenever it is called.
     */
    var icon = 0
        set(icon) {
            field = icon
            iconView?.setImageResource(icon)
            iconView?.visibility = View.VISIBLE
        }
    var textView: TextView? = null
    /**
     * Has no backing field: the text lives in textView, and the getter returns null until
     * inflation.
     */
    var text: String?
        set(text) {
            textView?.text = text
            textView?.visibility = View.VISIBLE
        }
        get() = textView?.text?.toString()

    private fun applyAttributes(context: Context, attributeSet: AttributeSet) {
        inflate(context, R.layout.view_fake_date_picker, this)

        iconView = findViewById(R.id.date_picker_icon)
        textView = findViewById(R.id.date_picker_text)

        // Values are read by position in the styleable array rather than by name.
        val array =
            context.theme.obtainStyledAttributes(attributeSet, R.styleable.ViewFakeDatePicker, 0, 0)
        var text: String?
        var cornerRadius: Int
        var bgColor: Int
        var icon: Int
        var strokeWidth: Int
        var strokeColor: Int
        try {
            text = array.getString(0)
            cornerRadius = array.getDimensionPixelSize(5, 0)
            bgColor = array.getColor(3, 0)
            icon = array.getResourceId(4, 0)
            strokeWidth = array.getDimensionPixelSize(2, 0)
            strokeColor = array.getColor(1, 0)
        } finally {
            // Runs even if a read throws, so the array is always returned to the pool.
            array.recycle()
        }

        val background = GradientDrawable()

        if (cornerRadius > 0) {
            background.cornerRadius = cornerRadius.toFloat()
        }

        if (bgColor != 0) {
            background.color = ColorStateList.valueOf(bgColor)
        }

        // A missing stroke color defaults to white, so a stroke is drawn whenever its width is
        // above 0.
        if (strokeColor == 0) {
            strokeColor = ColorResolver.getColor(context, com.zendelix.navigation.R.color.oa_white)
        }

        if (strokeWidth > 0 && strokeColor != 0) {
            background.setStroke(strokeWidth, strokeColor)
        }

        setBackground(background)

        // Setters run only for given values, so unset views keep their layout visibility.
        if (icon != 0) {
            this.icon = icon
        }

        if (text != null) {
            this.text = text
        }
    }

    /**
     * Child views that take clicks themselves would otherwise swallow taps meant for this
     * listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)

        textView?.setOnClickListener(l)
        iconView?.setOnClickListener(l)
    }

    /**
     * Placed after the property declarations so that their null initializers do not overwrite the
     * views found in applyAttributes.
     */
    init {
        applyAttributes(context, attributeSet)
    }
}
