package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager which can be locked programmatically.
 */
class LockableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    // false by default, used to lock scrolling resp to unlock it
    var locked: Boolean = false

    /**
     * While locked, swipes cannot change pages. Touches are neither intercepted nor consumed, so
     * child views still get them. Code can still change pages.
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
