/*
 * Wraps a text view and a read-more button that are inflated from one layout, and keeps the button
 * hidden until a caller decides whether it should show. The maxLines XML attribute is read once at
 * construction and applied to the inner text view, and a long press copies the whole text to the
 * clipboard. setReadMoreListener stores two flags, then updateReadMoreButton either forces the
 * button state or posts updateReadMoreVisibility to the text view. Posting means the check runs
 * after layout, once line and ellipsis counts exist.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.extensions.StringExtensionsKt;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.snippet.TextViewHelper;

/**
 * Replacement for a simple TextView with a read-more button and Linkify support.
 */
public class DescriptionTextView extends ConstraintLayout {

    /**
     * When true, the read-more button is shown without measuring the text, unless readMoreHidden
     * is also true, which takes precedence.
     */
    public boolean readMoreVisible;
    /**
     * When true, the button stays gone whatever the text length.
     */
    public boolean readMoreHidden;

    public TextView descriptionText;
    public Button readMoreButton;

    public DescriptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Inflates into this view itself, so the child lookups that follow must come after this
        // call.
        inflate(context, R.layout.view_description_text, this);
        descriptionText = findViewById(R.id.description_text);
        readMoreButton = findViewById(R.id.description_button_read_more);

        if (!isInEditMode()) {
            // Hidden at runtime but left as laid out in the layout editor, so the preview still
            // shows it.
            readMoreButton.setVisibility(View.GONE);
        }

        if (attrs != null) {
            TypedArray attributeArray =
                    context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });

            // Index 0 is maxLines because the attribute array holds only that one attribute; with
            // no value set, the line count is unlimited.
            int maxLines = attributeArray.getInt(0, Integer.MAX_VALUE);
            descriptionText.setMaxLines(maxLines);
            // The typed array must be recycled once its value has been read.
            attributeArray.recycle();
        } else {
            descriptionText.setMaxLines(Integer.MAX_VALUE);
        }

        descriptionText.setOnLongClickListener(v -> onTextLongClick(context, v));

        readMoreVisible = false;
    }

    /**
     * Applies the flags in priority order: hidden wins, then forced visible; otherwise the
     * decision is posted so it runs once the text view has a layout.
     */
    private void updateReadMoreButton() {
        if (readMoreHidden) {
            readMoreButton.setVisibility(View.GONE);
        } else if (readMoreVisible) {
            readMoreButton.setVisibility(View.VISIBLE);
        } else {
            descriptionText.post(this::updateReadMoreVisibility);
        }
    }

    public void linkifyText() {
        if (descriptionText != null) {
            TextViewHelper.linkifyText(descriptionText);
        }
    }

    public final void updateReadMoreVisibility() {
        if (descriptionText != null) {
            Layout layout = descriptionText.getLayout();
            // getLayout returns null before the first layout pass, and in that case the button
            // keeps its current visibility.
            if (layout != null) {
                int lines = layout.getLineCount();
                // Example: with maxLines 3, a layout of 5 lines shows the button, while a layout
                // of 3 lines shows it only if the loop below finds an ellipsized line.
                boolean showReadMore = lines > descriptionText.getMaxLines();
                // Any ellipsized line means the text is cut off
                for (int line = 0; line < lines; line++) {
                    if (layout.getEllipsisCount(line) > 0) {
                        showReadMore = true;
                        break;
                    }
                }
                readMoreButton.setVisibility(showReadMore ? View.VISIBLE : View.GONE);
            }
        }
    }

    public final boolean onTextLongClick(Context context, View v) {
        // Copies the text as a plain string; returning true marks the long press as consumed.
        StringExtensionsKt.copyToClipboard(descriptionText.getText().toString(), context, true);
        return true;
    }

    /**
     * Stores both flags before touching the button so that updateReadMoreButton sees the new
     * values; the listener is attached only if the button was found.
     */
    public void setReadMoreListener(OnClickListener listener, boolean readMoreVisible, boolean readMoreHidden) {
        this.readMoreVisible = readMoreVisible;
        this.readMoreHidden = readMoreHidden;
        if (readMoreButton != null) {
            readMoreButton.setOnClickListener(listener);
            updateReadMoreButton();
        }
    }

    public CharSequence getText() {
        // Returns null if the inner text view was not found.
        return descriptionText != null ? descriptionText.getText() : null;
    }

    public void setMaxLines(int maxLines) {
        if (descriptionText != null) {
            descriptionText.setMaxLines(maxLines);
        }
    }

    public void setText(CharSequence text) {
        if (descriptionText != null) {
            descriptionText.setText(text);
        }
    }
}
