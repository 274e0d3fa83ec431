/*
 * A bar split at a clamped percentage of its width. It is redrawn as two rectangles: the filled
 * paint runs from the left edge to the split, and the rest paint from the split to the right edge.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** A horizontal bar that fills the given percentage of its width in colour one, the rest in colour two. */
open class PercentageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val filled = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF4CAF50.toInt() }
    /**
     * Both default colours are fixed ARGB values until setColorOne or setColorTwo replaces them
     * with resource colours.
     */
    private val rest = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1F000000 }
    private var percentage = 0

    /** From 0 to 100. */
    fun setPercentage(percentage: Int) {
        // Values outside 0 to 100 are clamped; for example, 130 becomes 100 and fills the whole
        // bar.
        this.percentage = percentage.coerceIn(0, 100)
        invalidate()
    }

    fun setColorOne(@ColorRes colorRes: Int) {
        filled.color = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    fun setColorTwo(@ColorRes colorRes: Int) {
        rest.color = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Dividing by a float keeps the split fractional: width 250 at 33% gives 8250 / 100f =
        // 82.5 px.
        val split = width * percentage / 100f
        canvas.drawRect(0f, 0f, split, height.toFloat(), filled)
        canvas.drawRect(split, 0f, width.toFloat(), height.toFloat(), rest)
    }
}
