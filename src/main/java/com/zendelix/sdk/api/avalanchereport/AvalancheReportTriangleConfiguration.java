package com.zendelix.sdk.api.avalanchereport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/**
 * What a danger triangle bitmap shows and how it is drawn: a triangle standing on its base in the
 * main color with the main text, or (split) a main lower part and a secondary upper part, each
 * with its text. Split with text right puts the additional text right of the triangle, at the
 * height of the split.
 */
public class AvalancheReportTriangleConfiguration {

    public enum Mode {
        /** One triangle in the main color with the main text. */
        SINGLE,
        /** Main color below, secondary color above the split line. */
        SPLIT,
        /** As SPLIT, with the additional text right of the triangle. */
        SPLIT_TEXT_RIGHT
    }

    /** The part of the triangle's height that lies above the split line. */
    private static final float SPLIT_RATIO = 0.5f;

    /** The share of the bitmap width the triangle may take when the additional text is shown. */
    private static final float TRIANGLE_WIDTH_RATIO_WITH_TEXT = 0.6f;

    private final int mWidth;
    private final int mHeight;

    private Mode mMode = Mode.SINGLE;
    private int mTextColor = Color.WHITE;
    private int mMainColor = Color.GRAY;
    private String mMainText;
    private int mSecondaryColor = Color.GRAY;
    private String mSecondaryText;
    private int mAdditionalTextColor = Color.DKGRAY;
    private String mAdditionalText;

    public AvalancheReportTriangleConfiguration(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setMainColor(int mainColor) {
        mMainColor = mainColor;
    }

    public void setMainText(String mainText) {
        mMainText = mainText;
    }

    public void setSecondaryColor(int secondaryColor) {
        mSecondaryColor = secondaryColor;
    }

    public void setSecondaryText(String secondaryText) {
        mSecondaryText = secondaryText;
    }

    public void setAdditionalTextColor(int additionalTextColor) {
        mAdditionalTextColor = additionalTextColor;
    }

    public void setAdditionalText(String additionalText) {
        mAdditionalText = additionalText;
    }

    /**
     * Draws the triangle into a new transparent bitmap of the configured size; null when a side
     * is not positive.
     */
    public Bitmap createBitmap() {
        if (mWidth <= 0 || mHeight <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        boolean textRight = mMode == Mode.SPLIT_TEXT_RIGHT && mAdditionalText != null;
        float triangleWidth = Math.min(mHeight, textRight ? mWidth * TRIANGLE_WIDTH_RATIO_WITH_TEXT : mWidth);
        float left = textRight ? 0 : (mWidth - triangleWidth) / 2f;
        float top = 0;
        float bottom = mHeight;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(mTextColor);
        text.setTextSize(mHeight * 0.3f);

        float centerX = left + triangleWidth / 2f;
        if (mMode == Mode.SINGLE) {
            fill.setColor(mMainColor);
            canvas.drawPath(triangle(left, top, triangleWidth, bottom), fill);
            drawCentered(canvas, mMainText, centerX, top + (bottom - top) * 0.7f, text);
        } else {
            float splitY = top + (bottom - top) * SPLIT_RATIO;
            // The lower part is the whole triangle, overdrawn above the split line by the upper one.
            fill.setColor(mMainColor);
            canvas.drawPath(triangle(left, top, triangleWidth, bottom), fill);
            fill.setColor(mSecondaryColor);
            canvas.save();
            canvas.clipRect(0, top, mWidth, splitY);
            canvas.drawPath(triangle(left, top, triangleWidth, bottom), fill);
            canvas.restore();

            text.setTextSize(mHeight * 0.22f);
            drawCentered(canvas, mMainText, centerX, splitY + (bottom - splitY) / 2f, text);
            drawCentered(canvas, mSecondaryText, centerX, top + (splitY - top) * 0.7f, text);

            if (textRight) {
                Paint additional = new Paint(Paint.ANTI_ALIAS_FLAG);
                additional.setColor(mAdditionalTextColor);
                additional.setTextAlign(Paint.Align.LEFT);
                float textLeft = left + triangleWidth + mHeight * 0.05f;
                float available = mWidth - textLeft;
                additional.setTextSize(mHeight * 0.2f);
                float measured = additional.measureText(mAdditionalText);
                // Scales the text down so that it fits right of the triangle.
                if (available > 0 && measured > available) {
                    additional.setTextSize(additional.getTextSize() * available / measured);
                }
                Paint.FontMetrics metrics = additional.getFontMetrics();
                canvas.drawText(mAdditionalText, textLeft, splitY - (metrics.ascent + metrics.descent) / 2f, additional);
            }
        }
        return bitmap;
    }

    private static Path triangle(float left, float top, float width, float bottom) {
        Path path = new Path();
        path.moveTo(left + width / 2f, top);
        path.lineTo(left + width, bottom);
        path.lineTo(left, bottom);
        path.close();
        return path;
    }

    private static void drawCentered(Canvas canvas, String value, float centerX, float centerY, Paint paint) {
        if (value == null) {
            return;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(value, centerX, centerY - (metrics.ascent + metrics.descent) / 2f, paint);
    }
}
