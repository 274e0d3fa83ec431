/*
 * Gives a StandardButton a GradientDrawable background, filled with the theme's colorButtonNormal
 * and rounded by a corner radius read from its XML attributes.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue

import com.huawei.wearengine.R

import display.DensityUtils
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR

class SignupButton : StandardButton {
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        setupBackground(context, attributeSet)
    }

    private fun setupBackground(context: Context, attributeSet: AttributeSet) {
        var tintResource = 0
        val typedValue = TypedValue()
        // resolveRefs is true, so data holds the resolved colour value. If the attribute is
        // missing, data stays 0 and the fill is skipped below.
        context.theme.resolveAttribute(R.attr.colorButtonNormal, typedValue, true)
        tintResource = typedValue.data

        val typedArray = context.theme.obtainStyledAttributes(attributeSet, AppR.styleable.SignupButton, 0, 0)
        // Reads index 0 of the SignupButton styleable as a pixel size. If it is absent or zero,
        // the corners stay square.
        val cornerRadius = typedArray.getDimensionPixelSize(0, 0)
        typedArray.recycle()

        val backgroundDrawable = GradientDrawable().apply {
            if (cornerRadius > 0) {
                setCornerRadius(cornerRadius.toFloat())
            }
            if (tintResource != 0) {
                setColor(ColorStateList.valueOf(tintResource))
            }
            // Adds a transparent 7dp stroke around the edge of the shape.
            setStroke(DensityUtils.dpToPx(context, 7.0f), Color.TRANSPARENT)
        }
        background = backgroundDrawable
    }
}
