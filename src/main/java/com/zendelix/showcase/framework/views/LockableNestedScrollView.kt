package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/**
 * NestedScrollView which can be locked programmatically.
 */
class LockableNestedScrollView(context: Context, attrs: AttributeSet) : NestedScrollView(context, attrs) {

    // false by default, used to lock scrolling resp to unlock it
    var locked: Boolean = false

    /**
     * While locked, no horizontal scrolling is reported and touches are neither intercepted nor
     * consumed, leaving them to children and parents.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return !locked && super.canScrollHorizontally(direction)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return !locked && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return !locked && super.onTouchEvent(ev)
    }
}
