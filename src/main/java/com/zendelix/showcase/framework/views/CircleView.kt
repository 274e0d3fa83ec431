/*
 * A stroke-only view that draws an arc of a circle of the set radius, centred in the view, from a
 * start angle; with no end set, the full circle is drawn. Each setter stores its value and
 * invalidates. onDraw recomputes the bounds and sweep from the current size and angles on every
 * draw.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PathEffect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws a circle outline, or the arc of it from [setCircleStart] to [setCircleEnd] (degrees clockwise from
 * 3 o'clock), around the view's centre; the outline may be dashed.
 */
open class CircleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bounds = RectF()
    private var radius = 0f
    private var start = 0f
    /**
     * Null means no end was set, which draws the whole circle.
     */
    private var end: Float? = null

    fun setColor(alpha: Int, red: Int, green: Int, blue: Int) {
        paint.color = Color.argb(alpha, red, green, blue)
        invalidate()
    }

    fun setCircleRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
        invalidate()
    }

    fun setDash(effect: PathEffect?) {
        paint.pathEffect = effect
        invalidate()
    }

    fun setCircleStart(degrees: Float) {
        start = degrees
        invalidate()
    }

    fun setCircleEnd(degrees: Float) {
        end = degrees
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The bounds are rebuilt on each draw, so the circle stays centred when the view's size
        // changes.
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
        // The sweep is end minus start, wrapped into 0 to 360. Example: start 90 and end 0 give
        // ((−90 % 360) + 360) % 360 = 270. Start 0 and end 720 differ by a whole multiple of 360,
        // so the full 360 is drawn. An end equal to start gives 0 and draws nothing.
        val sweep = end?.let { if (it != start && (it - start) % 360f == 0f) 360f else ((it - start) % 360f + 360f) % 360f } ?: 360f
        canvas.drawArc(bounds, start, sweep, false, paint)
    }
}
