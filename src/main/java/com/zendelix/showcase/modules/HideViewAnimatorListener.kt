package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

/**
 * Hides the view once the animation has ended, unless it is meant to stay visible.
 */
public class HideViewAnimatorListener(
    private val isVisible: Boolean,
    private val view: View,
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!isVisible) {
            view.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
