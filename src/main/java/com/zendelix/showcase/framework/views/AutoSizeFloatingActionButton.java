/*
 * A floating action button that picks mini or normal size in its constructor and can paint a small
 * filled circle as a badge near the top-right of its content area. setSize keeps the badge margin
 * in step with the chosen size, and setShowBadge toggles whether onDraw paints the badge.
 */
package com.zendelix.showcase.framework.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import display.DensityUtils;

import app.snippet.LayoutHelper;

import app.extensions.ViewGroupUtils;

public class AutoSizeFloatingActionButton extends FloatingActionButton {

    public boolean badgeVisible = false;
    public float badgeMargin;
    public final float badgeRadius;

    public final Paint badgePaint = new Paint();
    public final Rect badgeBounds;

    public AutoSizeFloatingActionButton(Context context) {
        this(context, null);
    }

    public AutoSizeFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.active_notification_badge));
        badgeBounds = new Rect();
        badgeRadius = DensityUtils.dpToPixels(context, 5);

        Activity activity = ViewGroupUtils.findActivity(this);
        // Mini is used only when LayoutHelper prefers it and the found activity does not suppress
        // it. When no activity is reachable, the preference alone decides.
        if (LayoutHelper.prefersMiniFab(context) && (activity == null || !LayoutHelper.suppressesMiniFab(activity))) {
            setSize(SIZE_MINI);
        } else {
            setSize(SIZE_NORMAL);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (badgeVisible) {
            getContentRect(badgeBounds);
            // Example at density 2: the 5dp radius is 10px and the normal 3dp margin is 6px. With
            // a content right edge of 140 and top of 16, the badge is centered at (124, 32).
            float centerX = badgeBounds.right - badgeRadius - badgeMargin;
            float centerY = badgeBounds.top + badgeRadius + badgeMargin;
            canvas.drawCircle(centerX, centerY, badgeRadius, badgePaint);
        }
    }

    /**
     * Change the visibility state of the active content badge.
     *
     * @param showBadge The new visibility state. A value of {@code true} means that the badge
     * will be shown.
     */
    public void setShowBadge(boolean showBadge) {
        badgeVisible = showBadge;
        invalidate();
    }

    @Override
    public void setSize(int size) {
        Context context = getContext();
        // The margin is set before super.setSize so it matches the new size: 1.5dp for mini, 3dp
        // for any other size.
        badgeMargin = (size == FloatingActionButton.SIZE_MINI) ? DensityUtils.dpToPixels(context, 1.5f) : DensityUtils.dpToPixels(context, 3f);

        super.setSize(size);
    }
}
