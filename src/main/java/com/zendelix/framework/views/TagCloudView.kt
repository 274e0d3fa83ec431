package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Lays its children out in rows, left to right, starting a new row when the next child does not fit; rows
 * are aligned by the horizontal [setGravity] (start, center or end).
 */
open class TagCloudView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    private var columnPadding = 0f
    private var rowPadding = 0f
    private var gravity = Gravity.START
    private var maxLines = Int.MAX_VALUE

    /** At most this many rows are shown; children that would start a further row are not laid out. */
    fun setMaxLines(maxLines: Int) {
        this.maxLines = maxLines
        requestLayout()
    }

    /** Space between two children of a row, in pixels. */
    fun setColumnPadding(padding: Float) {
        columnPadding = padding
        requestLayout()
    }

    /** Space between two rows, in pixels. */
    fun setRowPadding(padding: Float) {
        rowPadding = padding
        requestLayout()
    }

    fun setGravity(gravity: Int) {
        this.gravity = gravity
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else widthSize - paddingLeft - paddingRight
        var rowWidth = 0
        var rowHeight = 0
        var usedWidth = 0
        var height = 0
        var rowCount = 1
        for (child in visibleChildren()) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val gap = if (rowWidth == 0) 0 else columnPadding.roundToInt()
            if (rowWidth > 0 && rowWidth + gap + child.measuredWidth > maxWidth) {
                if (rowCount >= maxLines) break
                rowCount++
                height += rowHeight + rowPadding.roundToInt()
                rowWidth = child.measuredWidth
                rowHeight = child.measuredHeight
            } else {
                rowWidth += gap + child.measuredWidth
                rowHeight = max(rowHeight, child.measuredHeight)
            }
            usedWidth = max(usedWidth, rowWidth)
        }
        height += rowHeight
        val width = if (widthMode == MeasureSpec.EXACTLY) widthSize else usedWidth + paddingLeft + paddingRight
        setMeasuredDimension(width, resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        val rows = ArrayList<MutableList<android.view.View>>()
        var rowWidth = 0
        for (child in visibleChildren()) {
            val gap = if (rowWidth == 0) 0 else columnPadding.roundToInt()
            if (rows.isEmpty() || (rowWidth > 0 && rowWidth + gap + child.measuredWidth > maxWidth)) {
                rows.add(ArrayList())
                rowWidth = child.measuredWidth
            } else {
                rowWidth += gap + child.measuredWidth
            }
            rows.last().add(child)
        }
        var top = paddingTop
        for (row in rows.drop(maxLines)) {
            row.forEach { it.layout(0, 0, 0, 0) }
        }
        for (row in rows.take(maxLines)) {
            val width = row.sumOf { it.measuredWidth } + (row.size - 1) * columnPadding.roundToInt()
            var left = paddingLeft + when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> (maxWidth - width) / 2
                Gravity.END, Gravity.RIGHT -> maxWidth - width
                else -> 0
            }
            val rowHeight = row.maxOf { it.measuredHeight }
            for (child in row) {
                child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
                left += child.measuredWidth + columnPadding.roundToInt()
            }
            top += rowHeight + rowPadding.roundToInt()
        }
    }

    private fun visibleChildren() = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }
}
