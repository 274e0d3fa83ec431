package app.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt

/** Helpers for views, view groups and the bitmaps views show. */
object ViewGroupUtils {

    /**
     * Lets the view draw outside its bounds: a view group stops clipping its children and its
     * padding, and so does every view group above the view once it is attached.
     */
    @JvmStatic
    fun disableClipChildren(view: View) {
        if (view is ViewGroup) {
            view.clipChildren = false
            view.clipToPadding = false
        }
        var parent = view.parent
        while (parent is ViewGroup) {
            parent.clipChildren = false
            parent.clipToPadding = false
            parent = parent.parent
        }
    }

    /**
     * Whether the view is shown and at least partly on screen; with [completely] the whole view
     * must be on screen.
     */
    @JvmStatic
    fun isVisible(view: View, completely: Boolean): Boolean {
        if (!view.isShown || view.width == 0 || view.height == 0) {
            return false
        }
        val visibleRect = Rect()
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return false
        }
        return !completely || (visibleRect.width() >= view.width && visibleRect.height() >= view.height)
    }

    /** The direct children of the group, in drawing order. */
    @JvmStatic
    fun getChildren(group: ViewGroup): List<View> = (0 until group.childCount).map { group.getChildAt(it) }

    /** A copy of the bitmap with every non-transparent pixel painted in [color]. */
    @JvmStatic
    fun tint(bitmap: Bitmap, @ColorInt color: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }

    /** A copy of the bitmap mirrored horizontally (left becomes right). */
    @JvmStatic
    fun flip(bitmap: Bitmap): Bitmap {
        val matrix = Matrix().apply { preScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Undoes what an earlier animation may have left on the view (fade, shift, scale), so it
     * shows in its laid-out place when made visible.
     */
    @JvmStatic
    fun prepareView(view: View) {
        view.animate().cancel()
        view.clearAnimation()
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
    }

    /** The activity the view lives in, found through the context wrappers; null if none. */
    @JvmStatic
    fun findActivity(view: View): Activity? {
        var context: Context? = view.context
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    /** Gives the view the theme's pressed/selected background for clickable items. */
    @JvmStatic
    fun setClickableBackground(view: View) {
        val value = TypedValue()
        if (view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setBackgroundResource(value.resourceId)
        }
        view.isClickable = true
        view.isFocusable = true
    }

    /** Shows the text in the bold style of its current typeface. */
    @JvmStatic
    fun setBold(textView: TextView) {
        textView.setTypeface(textView.typeface, Typeface.BOLD)
    }

    /** The medium-weight typeface used for large texts. */
    @JvmStatic
    fun applyLargeTextStyle(textView: TextView) {
        textView.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /** A light halo around the text, so it stays readable on a busy background such as a map. */
    @JvmStatic
    fun applyOutline(textView: TextView) {
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, textView.resources.displayMetrics)
        textView.setShadowLayer(radius, 0f, 0f, Color.WHITE)
    }
}
