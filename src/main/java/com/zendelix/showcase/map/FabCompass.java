package com.zendelix.showcase.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The compass button: its icon turns with the map (north up at rotation 0), and while a device
 * heading is known a dot on its rim marks that heading.
 */
public class FabCompass extends FloatingActionButton {

    private final Paint headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mapRotation;
    private int compassRotation;

    public FabCompass(Context context) {
        this(context, null);
    }

    public FabCompass(Context context, AttributeSet attrs) {
        super(context, attrs);
        headingPaint.setColor(Color.RED);
    }

    /** The map's rotation in degrees; the icon is drawn turned by it. */
    public void setMapRotation(int rotation) {
        if (mapRotation != rotation) {
            mapRotation = rotation;
            invalidate();
        }
    }

    /** The device heading turned into screen degrees; 0 hides the heading dot. */
    public void setCompassRotation(int rotation) {
        if (compassRotation != rotation) {
            compassRotation = rotation;
            invalidate();
        }
    }

    /** True while the map is turned away from north-up. */
    public boolean isRotated() {
        return mapRotation != 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.save();
        canvas.rotate(mapRotation, cx, cy);
        super.onDraw(canvas);
        canvas.restore();
        if (compassRotation != 0) {
            float radius = Math.min(cx, cy) * 0.8f;
            double angle = Math.toRadians(compassRotation - 90);
            canvas.drawCircle(cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), radius * 0.12f, headingPaint);
        }
    }
}
