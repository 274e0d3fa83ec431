/*
 * Makes a CoordinatorLayout child invisible and unclickable while the soft keyboard is open, then
 * restores it afterwards. On the first layout the behavior attaches a global layout listener to
 * the child. That listener infers keyboard state from changes in the child's bottom edge together
 * with InputMethodManager.isAcceptingText, then calls hideView or showView. The clickableViews
 * list is state shared between those two calls: hideView fills it with the views that were
 * clickable, and showView re-enables exactly those and empties it.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A behavior that hides a view when the keyboard is being opened.
 */
public class KeyboardAwareBehavior<T extends View> extends CoordinatorLayout.Behavior<T> {

    public KeyboardAwareBehavior() {}

    public KeyboardAwareBehavior(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Guards onLayoutChild so that only one listener is attached per behavior instance, however
     * often layout runs.
     */
    public boolean listenerAttached = false;

    private final List<View> clickableViews = new ArrayList<>();

    public void showView(@NonNull T view) {
        view.setAlpha(1);
        for (View clickableView : clickableViews) {
            clickableView.setClickable(true);
        }
        clickableViews.clear();
    }

    public void hideView(@NonNull T view) {
        view.setAlpha(0);
        // Must run before setClickableRecursive turns everything off. Collected afterwards, the
        // list would be empty and showView would re-enable nothing.
        collectClickable(view);
        setClickableRecursive(view, false);
    }

    private void collectClickable(@NonNull View view) {
        if (view.isClickable()) {
            clickableViews.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                collectClickable(viewGroup.getChildAt(i));
            }
        }
    }

    public final void setClickableRecursive(@NonNull View view, boolean isClickable) {
        view.setClickable(isClickable);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setClickableRecursive(viewGroup.getChildAt(i), isClickable);
            }
        }
    }

    @Override // public
    public boolean onLayoutChild(CoordinatorLayout parent, T child, int layoutDirection) {
        if (!listenerAttached) {
            child.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener<>(parent.getContext(), this, child));
            listenerAttached = true;
        }

        return super.onLayoutChild(parent, child, layoutDirection);
    }

    public static class KeyboardVisibilityListener<T extends View> implements ViewTreeObserver.OnGlobalLayoutListener {

        public final KeyboardAwareBehavior<T> behavior;
        public final T target;
        public final InputMethodManager inputMethodManager;

        /**
         * Bottom edge seen on the previous layout pass; -1 until the first pass records a
         * baseline.
         */
        public int lastBottom;
        public boolean keyboardShown;

        public KeyboardVisibilityListener(@NonNull Context context, KeyboardAwareBehavior<T> behavior, T target) {
            this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            this.behavior = behavior;
            this.target = target;
            this.lastBottom = -1;
            this.keyboardShown = false;
        }

        @Override // public
        public void onGlobalLayout() {
            // Example: a bottom of 1800 is recorded first. A later pass at 1100, with a text field
            // accepting input, hides the target, and a return to 1800 shows it again. Equal
            // bottoms change nothing, and keyboardShown keeps each transition from firing twice.
            if (lastBottom == -1) {
                lastBottom = target.getBottom();
            }
            else if (lastBottom > target.getBottom() && inputMethodManager.isAcceptingText() && !keyboardShown) {
                keyboardShown = true;
                behavior.hideView(target);
            }
            else if (lastBottom < target.getBottom() && keyboardShown) {
                keyboardShown = false;
                behavior.showView(target);
            }

            // Updated on every pass, so each comparison is against the layout just before, not the
            // first baseline.
            lastBottom = target.getBottom();
        }
    }
}
