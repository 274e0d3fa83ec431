/*
 * A CoordinatorLayout behavior that joins vertical nested scrolls and scales its child according
 * to the direction the content scrolled. Downward consumed scroll shrinks the child to nothing
 * over 150 ms, and upward consumed scroll grows it back to full size. resetScale stops any running
 * animation and restores full size at once.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Shrinks its view away while the content scrolls down and grows it back while the content scrolls up, as
 * floating buttons do.
 */
public class ScaleBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    private static final long DURATION_MS = 150;

    public ScaleBehavior() {
    }

    public ScaleBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Only vertical scrolls are accepted; returning false for any other axis means
        // onNestedScroll is never called for them.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type,
                               @NonNull int[] consumed) {
        // Only consumed distance counts, so overscroll past the content's end (unconsumed only)
        // and a zero dy leave the scale as it is. Each new animate() on the same view replaces the
        // running scale animation, so a quick change of direction reverses from the current size.
        if (dyConsumed > 0) {
            child.animate().scaleX(0f).scaleY(0f).setDuration(DURATION_MS).start();
        } else if (dyConsumed < 0) {
            child.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS).start();
        }
    }

    /** Shows the view at full size again at once. */
    public void resetScale(@Nullable View view) {
        if (view == null) return;
        // Cancelling first keeps a running shrink animation from overwriting the full scale set
        // below.
        view.animate().cancel();
        view.setScaleX(1f);
        view.setScaleY(1f);
    }
}
