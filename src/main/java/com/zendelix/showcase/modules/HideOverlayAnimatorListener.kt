package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

/**
 * Hides the fragment's tools card view once the animation has ended, unless it is meant to stay visible.
 */
public class HideOverlayAnimatorListener(
    private val isVisible: Boolean,
    private val fragment: MidaLorFragment,
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    /**
     * A cancelled animation leaves the view visible; it is hidden only on a normal end, and only
     * when isVisible is false.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (!isVisible) {
            // No effect if the tools card view is already null.
            fragment.toolsCardView?.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
