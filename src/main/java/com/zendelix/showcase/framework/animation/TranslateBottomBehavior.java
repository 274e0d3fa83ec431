/*
 * A CoordinatorLayout behavior that keeps its child above a snackbar in the same layout. It shifts
 * the child up by the part of the snackbar that is on screen, and puts the child back when the
 * snackbar is removed.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/** Moves its view up while a snackbar is shown below it, so the snackbar does not cover it. */
public class TranslateBottomBehavior extends CoordinatorLayout.Behavior<View> {

    public TranslateBottomBehavior() {
    }

    public TranslateBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // Declaring the dependency makes the layout call onDependentViewChanged whenever the
        // snackbar moves or resizes, and onDependentViewRemoved when it leaves.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // Example: a 48 px snackbar sliding in with translationY 20 gives min(0, 20 - 48) = -28,
        // raising the child 28 px. The min keeps the child from ever moving down.
        child.setTranslationY(Math.min(0f, dependency.getTranslationY() - dependency.getHeight()));
        // Returning true tells the layout that the child's position changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        child.setTranslationY(0f);
    }
}
