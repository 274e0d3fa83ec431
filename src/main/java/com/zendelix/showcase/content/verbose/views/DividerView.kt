/*
 * A separator frame that inflates a divider layout into itself. It can zero the divider's top and
 * bottom margins, its left and right margins, or both. The XML constructor keeps both margin pairs
 * as the layout defines them, while the three-argument constructor lets code drop either pair.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Separator view with optional vertical and horizontal margins
 */
class DividerView : FrameLayout {

    /**
     * All other constructors delegate here, so the divider layout is inflated exactly once per
     * instance.
     */
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, useVerticalMargin: Boolean = true, useHorizontalMargin: Boolean = true) : super(context, attrs, defStyleAttr) {
        applyMargins(context, useVerticalMargin, useHorizontalMargin)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, true, true)

    constructor(context: Context, useVerticalMargin: Boolean, useHorizontalMargin: Boolean) : this(context, null, 0, useVerticalMargin, useHorizontalMargin)

    private fun applyMargins(context: Context, useVerticalMargin: Boolean, useHorizontalMargin: Boolean) {
        val view = View.inflate(context, R.layout.view_divider, this)
        // When both flags are true the inflated margins are left alone and the layout params are
        // not touched.
        if (!useVerticalMargin || !useHorizontalMargin) {
            val divider = view.findViewById<View>(R.id.divider_view)
            // LayoutParams here resolves to FrameLayout.LayoutParams, matching the divider's
            // parent, which is this frame.
            val layoutParams = divider.layoutParams as LayoutParams
            if (!useVerticalMargin) {
                layoutParams.topMargin = 0
                layoutParams.bottomMargin = 0
            }
            if (!useHorizontalMargin) {
                // Only left and right margins are cleared; start and end margins set in XML are
                // not reset here.
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 0
            }
            // Reassigning the params makes the view apply the changed margins at the next layout.
            divider.layoutParams = layoutParams
        }
    }
}
