package com.zendelix.showcase.content.feed.views

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import com.zendelix.showcase.framework.views.HeightWrapViewPager

/**
 * A lazy [ViewPager] loading its content when it's attached to a window, not before
 */
class LazyViewPager(context: Context, attrs: AttributeSet?) : HeightWrapViewPager(context, attrs) {
    @JvmField
    var lazyAdapter: PagerAdapter? = null

    /**
     * When set, the page shown before a detach is shown again after the next attach.
     */
    private var keepPosition = false
    private var keptPosition = 0

    /**
     * The adapter is passed to the pager only once attached. Calling super bypasses the overridden
     * setAdapter, which ignores everything.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lazyAdapter?.let {
            super.setAdapter(it)
            if (keepPosition && keptPosition < it.count) {
                setCurrentItem(keptPosition, false)
            }
        }
    }

    /**
     * Only the pager's adapter is dropped. lazyAdapter stays set, so the next attach restores it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        keptPosition = currentItem
        super.setAdapter(null)
    }

    // Ignored, the adapter is only set through setAdapterLazy
    override fun setAdapter(adapter: PagerAdapter?) {
    }

    fun setAdapterLazy(adapter: PagerAdapter?) {
        this.lazyAdapter = adapter
    }

    fun setKeepPosition(keepPosition: Boolean) {
        this.keepPosition = keepPosition
    }
}
