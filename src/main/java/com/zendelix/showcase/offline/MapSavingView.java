/*
 * Lays a translucent shade over the map with a clear inset rectangle marking the area to save.
 * onSizeChanged recomputes the rectangle and passes it to the listener in screen coordinates.
 * onDraw paints the shade around the rectangle and outlines it in white.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Transparent overlay above the map that marks the area to save: everything outside an inset
 * rectangle is shaded and the rectangle is framed. The listener hears when the rectangle changes
 * (after a size change).
 */
public class MapSavingView extends View {

    public interface OnSavingRectChangedListener {
        void onSavingRectChanged(Rect bounds);
    }

    private final Rect  savingRect  = new Rect();
    private final Paint shadePaint  = new Paint();
    private final Paint framePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int   insetPx;
    @Nullable
    private OnSavingRectChangedListener listener;

    public MapSavingView(Context context) {
        this(context, null);
    }

    public MapSavingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 32 dp in pixels; for example, at density 2 this gives 64 px.
        insetPx = Math.round(32 * density);
        // Black at alpha 96 of 255, so the map stays visible beneath the shade.
        shadePaint.setColor(Color.argb(96, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public void setOnSavingRectChangedListener(@Nullable OnSavingRectChangedListener listener) {
        this.listener = listener;
    }

    /**
     * @return The saving rectangle in this view's own coordinates.
     */
    public Rect getSavingRect() {
        // A copy, so callers cannot change the rectangle the view draws.
        return new Rect(savingRect);
    }

    /**
     * @return The saving rectangle in screen coordinates.
     */
    public Rect getAbsoluteSavingRect() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        Rect absolute = new Rect(savingRect);
        // Shifts the rectangle by the view's own position on screen.
        absolute.offset(location[0], location[1]);
        return absolute;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The inset is capped at a quarter of the shorter side so the rectangle keeps at least
        // half of each dimension. For example, a 200x1000 px view with a 64 px inset gets min(64,
        // 50) = 50, giving the rectangle (50, 50, 150, 950).
        int inset = Math.min(insetPx, Math.min(w, h) / 4);
        savingRect.set(inset, inset, w - inset, h - inset);
        if (listener != null) {
            // The listener receives screen coordinates, not this view's own.
            listener.onSavingRectChanged(getAbsoluteSavingRect());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Top and bottom bands span the full width. Side bands only span between them, so no
        // translucent area is painted twice and darkened.
        canvas.drawRect(0, 0, w, savingRect.top, shadePaint);
        canvas.drawRect(0, savingRect.bottom, w, h, shadePaint);
        canvas.drawRect(0, savingRect.top, savingRect.left, savingRect.bottom, shadePaint);
        canvas.drawRect(savingRect.right, savingRect.top, w, savingRect.bottom, shadePaint);
        canvas.drawRect(savingRect, framePaint);
    }
}
