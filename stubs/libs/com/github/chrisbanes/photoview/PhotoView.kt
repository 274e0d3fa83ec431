// Stand-in for the PhotoView library (com.github.chrisbanes.photoview), which no served registry has: a zoomable
// ImageView with the members the image viewer calls (its supplementary matrix).
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/** Called with the tap position as fractions (0..1) of the shown drawable. */
fun interface OnPhotoTapListener {
    fun onPhotoTap(view: ImageView, x: Float, y: Float)
}

/**
 * Image view that fits its drawable to the view and, while zoomable, lets the user pinch-zoom
 * and pan it. The user's zoom and pan live in the supplementary matrix, applied on top of the
 * fitting base matrix.
 */
open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private val baseMatrix = Matrix()
    private val suppMatrix = Matrix()
    private val drawMatrix = Matrix()
    private var photoTapListener: OnPhotoTapListener? = null

    var isZoomable: Boolean = true
        set(value) {
            field = value
            if (!value) {
                suppMatrix.reset()
                applyMatrix()
            }
        }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val values = FloatArray(9)
            suppMatrix.getValues(values)
            val current = values[Matrix.MSCALE_X]
            val factor = (current * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE) / current
            suppMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            suppMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val listener = photoTapListener ?: return performClick()
            val rect = displayRect() ?: return false
            if (rect.contains(e.x, e.y)) {
                listener.onPhotoTap(this@PhotoView, (e.x - rect.left) / rect.width(), (e.y - rect.top) / rect.height())
                return true
            }
            return false
        }
    })

    init {
        super.setScaleType(ScaleType.MATRIX)
    }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener?) {
        photoTapListener = listener
    }

    /** Copies the supplementary (zoom and pan) matrix into [matrix]. */
    fun getSuppMatrix(matrix: Matrix) {
        matrix.set(suppMatrix)
    }

    /** Replaces the supplementary matrix; false if the view has no drawable yet. */
    fun setSuppMatrix(matrix: Matrix?): Boolean {
        if (matrix == null || drawable == null) return false
        suppMatrix.set(matrix)
        applyMatrix()
        return true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateBaseMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBaseMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return super.onTouchEvent(event)
        if (isZoomable) {
            scaleDetector.onTouchEvent(event)
        }
        gestureDetector.onTouchEvent(event)
        return true
    }

    private fun displayRect(): RectF? {
        val d = drawable ?: return null
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        drawMatrix.mapRect(rect)
        return rect
    }

    private fun updateBaseMatrix() {
        baseMatrix.reset()
        val d = drawable
        if (d != null && width > 0 && height > 0 && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            baseMatrix.setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
        applyMatrix()
    }

    private fun applyMatrix() {
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(suppMatrix)
        imageMatrix = drawMatrix
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 3f
    }
}
