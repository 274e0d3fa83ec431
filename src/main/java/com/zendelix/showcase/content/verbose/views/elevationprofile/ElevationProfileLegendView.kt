/*
 * Places child views in a grid of equal cells, each sized by the widest child plus 16px, and
 * builds coloured label bitmaps for legend entries. onMeasure works out how many cells fit in a
 * row and the total height from child sizes and row padding. onLayout repeats the cell-size
 * calculation and places each child left to right, or right to left when the RTL resource flag is
 * set. Padding comes from XML attributes read at construction or from the dp setters. The
 * companion's bitmap builder picks black or white text by how bright the background is.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.Keep
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.LegendEntry
import permission.TagCloudStyleable
import display.DensityUtils
import app.snippet.ColorUtils

class ElevationProfileLegendView(context: Context, attributeSet: AttributeSet) : ViewGroup(context, attributeSet) {

    /**
     * Display width in px, read once at construction; used when the layout params give neither a
     * fixed nor a match-parent width.
     */
    private var screenWidth: Int = 0

    /**
     * Vertical gap in px added under each row; 16 unless the attribute or setRowPadding replaces
     * it.
     */
    private var rowPadding: Int = 16

    private var columnPadding: Int = 0

    private var gravity: Int = 0

    /**
     * Rebuilt on every onMeasure; set up in readAttributes, which the init block runs before any
     * measure.
     */
    private lateinit var rowWidths: ArrayList<Int>

    /**
     * Width chosen by onMeasure and reused by onLayout as the width the cells fill.
     */
    private var measuredWidth: Int = 0

    init {
        readAttributes(context, attributeSet)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val count = childCount
        var preX = 0f
        var preY = 0f
        val isRtl = resources.getBoolean(R.bool.is_right_to_left)

        var maxWidth = 0f
        var maxHeight = 0f
        val allWidth = measuredWidth.toFloat()
        for (i in 0 until count) {
            val childView = getChildAt(i)
            maxWidth = Math.max(childView.measuredWidth.toFloat(), maxWidth)
            maxHeight = Math.max(childView.measuredHeight.toFloat(), maxHeight)
        }
        // Every cell gets the same size, the largest child width plus 16 and the largest child
        // height plus row padding, whatever its own child's size.
        maxWidth += 16f
        maxHeight += rowPadding.toFloat()
        if (isRtl) preX = allWidth - maxWidth
        // For example, a width of 300 and a widest child of 84 give 100px cells and 3 per row.
        // Never below 1, even when a child is wider than the view.
        val cellsPerRow = Math.max(1, (allWidth / maxWidth).toInt())
        for (i in 0 until count) {
            val childView = getChildAt(i)
            // Row breaks below use the index i, which also counts GONE children.
            if (childView.visibility == View.GONE) continue
            val width = (childView.measuredWidth + childView.paddingRight +
                    childView.paddingLeft).toFloat()

            // In RTL the right edge reaches the full cell width; left to right it uses the child's
            // own width plus padding.
            childView.layout(
                    preX.toInt(), preY.toInt(),
                    if (isRtl) (preX + maxWidth).toInt() else (preX + width).toInt(),
                    (preY + childView.measuredHeight + childView.paddingTop +
                            childView.paddingBottom).toInt())
            if (i % cellsPerRow == cellsPerRow - 1) {  // If reach end of line...
                preX = 0f          // tab back to start x
                preY += maxHeight  // and move down to next Y
                if (isRtl) preX = allWidth - maxWidth
            } else {
                if (isRtl) preX -= maxWidth else preX += maxWidth
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = childCount
        var maxHeight = 0
        var maxCellHeight = 0
        var maxCellWidth = 0
        var realHeight: Int

        var maxCellHeightWithPadding: Int
        var maxCellWidthWithPadding: Int
        var widthPadding = 0

        rowWidths.clear()
        rowWidths.add(0)

        measuredWidth = resolveWidth(View.MeasureSpec.getSize(widthMeasureSpec))

        var maxChildWidth = 0f
        for (i in 0 until count) {
            val childView = getChildAt(i)
            // measureChildWithMargins casts the child's layout params to MarginLayoutParams; when
            // that throws, measureChild measures without margins.
            try {
                measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            } catch (exception: Exception) {
                measureChild(childView, widthMeasureSpec, heightMeasureSpec)
            }
            // This first pass only finds the widest child to size the cells; the second pass
            // measures the visible children again to add up row widths and heights.
            maxChildWidth = Math.max(childView.measuredWidth.toFloat(), maxChildWidth)
        }
        // WRAP_CONTENT puts one cell per row, and the view then takes the widest cell's width
        // below.
        val cellsPerRow = if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) 1
                else Math.max(1, (measuredWidth / (maxChildWidth + 16f)).toInt())
        var row = 0
        var lastRowOpen = false
        for (i in 0 until count) {
            val childView = getChildAt(i)

            if (childView.visibility != View.GONE) {
                try {
                    measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                } catch (exception: Exception) {
                    measureChild(childView, widthMeasureSpec, heightMeasureSpec)
                }

                maxCellWidthWithPadding = childView.measuredWidth + childView.paddingRight +
                        childView.paddingLeft
                maxCellHeightWithPadding = childView.measuredHeight + childView.paddingTop +
                        childView.paddingBottom
                maxCellWidth = Math.max(maxCellWidth, maxCellWidthWithPadding)
                maxCellHeight = Math.max(maxCellHeight, maxCellHeightWithPadding)

                if (i % cellsPerRow == cellsPerRow - 1) {// If reach end of line...
                    row++
                    lastRowOpen = false
                    rowWidths.add(maxCellWidthWithPadding)
                    // Adds the tallest cell seen so far across all earlier rows, not only this
                    // row, plus the row padding.
                    maxHeight += rowPadding + maxCellHeight // and line height to cumulative height
                } else {
                    rowWidths[row] = rowWidths[row] + widthPadding + maxCellWidthWithPadding
                    // The first cell appended this way gets no column padding; every later one
                    // does.
                    widthPadding = columnPadding
                    lastRowOpen = true
                }
            }
        }

        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT)
            this.measuredWidth = maxCellWidth

        // Adds one more cell height for a partly filled last row, plus vertical padding. With 5 cells, 2 per
        // row, 40px cells and rowPadding 16, the height is 2 × 56 + 40 = 152 plus padding.
        realHeight = maxHeight + ((if (lastRowOpen) maxCellHeight else 0) + paddingTop + paddingBottom)

        setMeasuredDimension(this.measuredWidth, realHeight)
    }

    /**
     * An explicit positive width wins and MATCH_PARENT takes the measure spec size. WRAP_CONTENT
     * or missing params fall back to the screen width, which onMeasure replaces for WRAP_CONTENT.
     */
    private fun resolveWidth(parentWidth: Int): Int {
        return if (layoutParams != null) {
            when {
                layoutParams.width > 0 -> layoutParams.width
                layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT -> parentWidth
                else -> screenWidth
            }
        } else screenWidth
    }

    fun readAttributes(context: Context, attributeSet: AttributeSet?) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x

        rowWidths = arrayListOf()

        gravity = 0
        if (attributeSet != null) {
            // Index 0 of the returned array matches the first requested attribute, so gravity
            // comes from android:gravity.
            getContext().obtainStyledAttributes(attributeSet, intArrayOf(android.R.attr.gravity, android.R.attr.maxLines)).apply {
                gravity = this.getInteger(0, 0)
                recycle()
            }

            getContext().obtainStyledAttributes(attributeSet, TagCloudStyleable.TagCloud).apply {
                // TagCloud index 1 gives row padding, keeping the current value as default, and
                // index 0 gives column padding, defaulting to 0; both in px.
                rowPadding = this.getDimensionPixelSize(1, rowPadding)
                columnPadding = this.getDimensionPixelSize(0, 0)
                recycle()
            }
        }
    }

    fun setRowPadding(padding: Float) {
        // Converts dp to px; no relayout is requested here, so the value applies on the next
        // measure.
        rowPadding = DensityUtils.dpToPx(context, padding)
    }

    fun setColumnPadding(padding: Float) {
        columnPadding = DensityUtils.dpToPx(context, padding)
    }

    fun setGravity(gravity: Int) {
        this.gravity = gravity
    }

    companion object {
        @Keep
        fun createLegendBitmap(context: Context, legendEntry: LegendEntry, width: Float): Bitmap {
            val textBounds = Rect()
            val textPaint = Paint().apply {
                color = Color.WHITE
                textSize = DensityUtils.dpToPxFloat(context, 11f)
                isAntiAlias = true
            }
            var xOffset = DensityUtils.dpToPxFloat(context, 2f)
            val lineSpacer = DensityUtils.dpToPxFloat(context, 2f)
            textPaint.getTextBounds(legendEntry.title, 0, legendEntry.title.length, textBounds)
            var imageWidth = textBounds.width() + xOffset * 2

            val imageHeight = textBounds.height() + lineSpacer * 3
            // A positive width wider than the text plus margins widens the image and centres the
            // text. For example, with 50px text, xOffset 4 and width 100, imageWidth becomes 100
            // and xOffset (100 - 50) / 2 = 25.
            if (width > 0f && width - textBounds.width() - xOffset * 2 > 0) {
                imageWidth = width
                xOffset = (width - textBounds.width()) / 2
            }
            val bitmap = OAGlide.get(context).bitmapPool.get(imageWidth.toInt(), imageHeight.toInt(), Bitmap.Config.ARGB_8888)
            val backgroundPaint = Paint().apply {
                color = ColorUtils.parseColor(legendEntry.color)
            }
            // Light backgrounds switch the text from white to black.
            if (isLightColor(backgroundPaint.color)) textPaint.color = Color.BLACK

            val backgroundRect = Rect(0, 0, imageWidth.toInt(), imageHeight.toInt())

            val canvas = Canvas(bitmap)

            canvas.drawRect(backgroundRect, backgroundPaint)
            // The baseline sits one spacer below the text height; the image is three spacers
            // taller than the text.
            canvas.drawText(legendEntry.title, xOffset, textBounds.height() + lineSpacer.toFloat(), textPaint)

            return bitmap
        }

        /**
         * Fully transparent colours count as light. Otherwise a weighted root of the squared
         * channels is compared with 200: white gives 255, which counts as light, and pure red
         * gives about 125, which counts as dark.
         */
        fun isLightColor(color: Int): Boolean {
            if (Color.alpha(color) == 0) {
                return true
            }

            val rgb = intArrayOf(color shr 16 and 0xff, // Red
                    color shr 8 and 0xff, // Green
                    color shr 0 and 0xff) // Blue

            val brightness = Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1] *
                    rgb[1] * .691 + rgb[2] * rgb[2] * .068)

            return if (brightness >= 200) {
                true
            } else {
                false
            }
        }
    }
}
