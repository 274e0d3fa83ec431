package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class PreLollipopShadowBehavior extends AppBarLayout.ScrollingViewBehavior implements AppBarLayout.OnOffsetChangedListener {

    public boolean collapsed;

    public PreLollipopShadowBehavior() {
        super();
    }

    public PreLollipopShadowBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override // public
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The child is hidden whenever the dependency is translated upward or the app bar is fully
        // collapsed.
        if (dependency.getTranslationY() < 0 || collapsed) {
            child.setVisibility(View.INVISIBLE);
        }
        else {
            child.setVisibility(View.VISIBLE);
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override // public
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            ((AppBarLayout) dependency).addOnOffsetChangedListener(this);
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override // public
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Collapsed means the offset has used up the whole nonzero scroll range, e.g. range 200
        // with offset -200, and getY must also be at least the offset. A zero range never counts as
        // collapsed.
        collapsed = (appBarLayout.getY() >= verticalOffset && appBarLayout.getTotalScrollRange() != 0 && Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange());
    }
}
