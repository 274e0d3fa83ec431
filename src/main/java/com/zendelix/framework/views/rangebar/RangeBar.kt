package com.zendelix.framework.views.rangebar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A bar with a left and a right thumb that select a range of tick indices; dragging a thumb moves it from
 * tick to tick and reports the new range to the listener.
 */
open class RangeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    interface OnRangeBarChangeListener {
        fun onRangeChanged(bar: RangeBar, leftPinIndex: Int, rightPinIndex: Int)
    }

    var onRangeBarChangeListener: OnRangeBarChangeListener? = null
    /** A new tick count puts the thumbs at both ends, the whole range selected. */
    var tickCount = 2
        set(value) {
            field = value.coerceAtLeast(2)
            setThumbIndices(0, field - 1)
        }
    var tickHeight = 0f
    var barColor = 0xFF9E9E9E.toInt()
    var barWeight = 2
    var connectingLineColor = 0xFF2196F3.toInt()
    var connectingLineWeight = 4
    var thumbColorNormal = 0xFF2196F3.toInt()
    var thumbColorPressed = 0xFF1976D2.toInt()
    var thumbRadius = 12
    var rightThumb: Bitmap? = null

    var leftIndex = 0
        private set
    var rightIndex = 1
        private set

    private var leftText: String? = null
    private var leftTextColor = 0
    private var pinsVisible = true
    private var dragging: Int = NONE
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setLeftThumbText(text: String?, color: Int) {
        leftText = text
        leftTextColor = color
        invalidate()
    }

    fun setPinsVisible(visible: Boolean) {
        pinsVisible = visible
        invalidate()
    }

    fun setThumbIndices(left: Int, right: Int) {
        val last = tickCount - 1
        rightIndex = right.coerceIn(0, last)
        leftIndex = left.coerceIn(0, rightIndex)
        invalidate()
    }

    private val barStart get() = paddingLeft + thumbRadius.toFloat()
    private val barEnd get() = width - paddingRight - thumbRadius.toFloat()
    private fun xOf(index: Int) = barStart + (barEnd - barStart) * index / (tickCount - 1)
    private fun indexAt(x: Float) = ((x - barStart) / (barEnd - barStart) * (tickCount - 1)).roundToInt().coerceIn(0, tickCount - 1)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = paddingTop + paddingBottom + thumbRadius * 4
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        paint.style = Paint.Style.STROKE
        paint.color = barColor
        paint.strokeWidth = barWeight.toFloat()
        canvas.drawLine(barStart, y, barEnd, y, paint)
        if (tickHeight > 0) {
            for (i in 0 until tickCount) canvas.drawLine(xOf(i), y - tickHeight / 2, xOf(i), y + tickHeight / 2, paint)
        }
        paint.color = connectingLineColor
        paint.strokeWidth = connectingLineWeight.toFloat()
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint)
        paint.style = Paint.Style.FILL
        paint.color = if (dragging == LEFT) thumbColorPressed else thumbColorNormal
        canvas.drawCircle(xOf(leftIndex), y, thumbRadius.toFloat(), paint)
        paint.color = if (dragging == RIGHT) thumbColorPressed else thumbColorNormal
        canvas.drawCircle(xOf(rightIndex), y, thumbRadius.toFloat(), paint)
        leftText?.let {
            paint.color = leftTextColor
            paint.textSize = thumbRadius * 1.4f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(it, xOf(leftIndex), y + paint.textSize / 3, paint)
        }
        rightThumb?.let {
            canvas.drawBitmap(it, xOf(rightIndex) - it.width / 2f, y - it.height / 2f, null)
        }
        if (pinsVisible) {
            paint.color = thumbColorNormal
            paint.textSize = thumbRadius * 1.4f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(leftIndex.toString(), xOf(leftIndex), y - thumbRadius * 1.5f, paint)
            canvas.drawText(rightIndex.toString(), xOf(rightIndex), y - thumbRadius * 1.5f, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = if (abs(event.x - xOf(leftIndex)) <= abs(event.x - xOf(rightIndex))) LEFT else RIGHT
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val index = indexAt(event.x)
                if (dragging != NONE && leftIndex == rightIndex && index != leftIndex) dragging = if (index > rightIndex) RIGHT else LEFT
                val (left, right) = if (dragging == LEFT) index.coerceAtMost(rightIndex) to rightIndex
                else leftIndex to index.coerceAtLeast(leftIndex)
                if (left != leftIndex || right != rightIndex) {
                    leftIndex = left
                    rightIndex = right
                    onRangeBarChangeListener?.onRangeChanged(this, leftIndex, rightIndex)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = NONE
        }
        invalidate()
        return true
    }

    private companion object {
        const val NONE = 0
        const val LEFT = 1
        const val RIGHT = 2
    }
}
