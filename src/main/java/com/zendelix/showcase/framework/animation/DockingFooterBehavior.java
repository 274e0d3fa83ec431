/*
 * Keeps a footer view docked below an anchor view inside a NestedScrollView by lifting the footer
 * as far as the anchor has scrolled above the footer's resting screen position. The anchor id
 * comes from XML. During layoutDependsOn the behavior records the footer and its resting Y, looks
 * up the anchor, and registers itself for scroll changes of the NestedScrollView and offset
 * changes of any AppBarLayout. Both callbacks lead to updateFooterPosition, which recomputes the
 * translation from fresh screen coordinates.
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;

import app.settings.StyleableAttrIds;

public class DockingFooterBehavior extends CoordinatorLayout.Behavior<View> implements AppBarLayout.OnOffsetChangedListener, NestedScrollView.OnScrollChangeListener {

    /**
     * Resource id read from attribute index 0. Zero means no anchor was configured, and
     * layoutDependsOn then hides the footer with GONE.
     */
    public int anchorId;

    @Nullable
    public View anchorView;

    public int[] screenLocation;

    public int initialOffsetY = -1;

    @Nullable
    public View footerView;

    public DockingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrIds.dockingFooterBehaviorAttrs);
            anchorId = ta.getResourceId(0, 0);
            ta.recycle();
        }
    }

    @Override // public
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (anchorId != 0) {
            if (dependency instanceof NestedScrollView) {
                screenLocation = new int[2];

                int[] loc = new int[2];
                child.getLocationOnScreen(loc);
                // Subtracting the current translation gives the footer's untranslated screen Y, so
                // computing it again after the footer has moved yields the same baseline.
                initialOffsetY = Math.round(loc[1] - child.getTranslationY());

                footerView = child;
                final NestedScrollView nestedScrollView = (NestedScrollView) dependency;
                anchorView = nestedScrollView.findViewById(anchorId);
                // Uses the scroll view's single OnScrollChangeListener slot, which replaces any
                // listener set there earlier.
                nestedScrollView.setOnScrollChangeListener(this);
            }
            else if (dependency instanceof AppBarLayout) {
                ((AppBarLayout) dependency).addOnOffsetChangedListener(this);
            }
        }
        else {
            child.setVisibility(View.GONE);
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    public final void updateFooterPosition() {
        // anchorView is assigned in the same branch as screenLocation and footerView, so a
        // non-null anchor means both of those are ready.
        if (anchorView != null) {
            anchorView.getLocationOnScreen(screenLocation);
            // Example: with a resting Y of 1500 and the anchor at 1200, the translation is -300
            // and the footer rises with the anchor. An anchor at 1600 lies below the baseline, so
            // the footer stays at 0.
            if (screenLocation[1] <= initialOffsetY) {
                footerView.setTranslationY(screenLocation[1] - initialOffsetY);
            }
            else {
                footerView.setTranslationY(0);
            }
        }
    }

    @Override // public
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        updateFooterPosition();
    }

    @Override // public
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateFooterPosition();
    }

}
