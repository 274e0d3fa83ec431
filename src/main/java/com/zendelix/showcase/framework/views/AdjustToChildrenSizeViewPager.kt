/*
 * Wraps a ViewPager's height to its tallest child while keeping the width the parent asks for.
 * After a normal pass, each child is re-measured at the padded width with unbounded height. The
 * pager is then measured again with that maximum as its exact height.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import kotlin.math.max

/**
 * ViewPager which wraps its height to that of the highest view of all children, but preserves
 * its width.
 */
class AdjustToChildrenSizeViewPager : ViewPager {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // E.g. 1080 px with 16 px padding per side gives 1048 px, kept in the parent's mode; max
        // stops it from going negative.
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(max(measuredWidth, 0), MeasureSpec.getMode(widthMeasureSpec))

        var maxHeight = 0
        children.forEach { child ->
            child.measure(childWidthMeasureSpec, MeasureSpec.UNSPECIFIED)
            val h = child.measuredHeight
            maxHeight = max(maxHeight, h)
        }

        // With no children, or only zero-height ones, the result of the first pass stands.
        if (maxHeight != 0) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY))
        }
    }
}
