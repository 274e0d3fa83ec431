/*
 * Lets a ViewPager take its height either from its first child or from a fixed pixel value. With
 * wrapHeight on, the child at index 0 is measured with unbounded height and the pager is measured
 * at exactly that height. Otherwise a positive viewPagerHeight forces an exact height, e.g. 600
 * gives exactly 600 px, while 0 or less keeps the parent's spec.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

open class HeightWrapViewPager : ViewPager {

    var wrapHeight: Boolean = false

    var viewPagerHeight = 0

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        if (wrapHeight) {
            var childView: View? = null

            // Child order decides which child is used, not the current page; with no children the
            // parent's height spec is kept.
            if (childCount > 0) {
                childView = getChildAt(0)
            }

            var finalHeightMeasureSpec = heightMeasureSpec

            childView?.let {
                it.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(it.measuredHeight, MeasureSpec.EXACTLY)
            }

            super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec)
        } else {
            val finalHeightMeasureSpec =
                if (viewPagerHeight > 0) MeasureSpec.makeMeasureSpec(viewPagerHeight, MeasureSpec.EXACTLY)
                else heightMeasureSpec

            super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec)
        }
    }
}
