package com.zendelix.showcase.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.cos
import kotlin.math.sin

/**
 * The compass button: its icon turns with the map (north up at rotation 0), and while a device
 * heading is known a dot on its rim marks that heading.
 */
class FabCompass @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FloatingActionButton(context, attrs) {

    private val headingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var mapRotation = 0
    private var compassRotation = 0

    /** The map's rotation in degrees; the icon is drawn turned by it. */
    fun setMapRotation(rotation: Int) {
        if (mapRotation != rotation) {
            mapRotation = rotation
            invalidate()
        }
    }

    /** The device heading turned into screen degrees; 0 hides the heading dot. */
    fun setCompassRotation(rotation: Int) {
        if (compassRotation != rotation) {
            compassRotation = rotation
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        canvas.save()
        canvas.rotate(mapRotation.toFloat(), cx, cy)
        super.onDraw(canvas)
        canvas.restore()
        if (compassRotation != 0) {
            val radius = minOf(cx, cy) * 0.8f
            val angle = Math.toRadians((compassRotation - 90).toDouble())
            canvas.drawCircle(cx + radius * cos(angle).toFloat(), cy + radius * sin(angle).toFloat(), radius * 0.12f, headingPaint)
        }
    }
}
