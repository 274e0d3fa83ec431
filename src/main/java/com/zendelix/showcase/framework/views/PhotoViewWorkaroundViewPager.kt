/*
 * Wraps ViewPager's touch interception and touch handling in a catch for IllegalArgumentException.
 * Such an error during a gesture is printed, and the event counts as neither intercepted nor
 * consumed instead of propagating.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class PhotoViewWorkaroundViewPager(context: Context, attributeSet: AttributeSet?) : ViewPager(context, attributeSet) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (ignore: IllegalArgumentException) {
            ignore.printStackTrace()
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (ignore: IllegalArgumentException) {
            ignore.printStackTrace()
            false
        }
    }

}
