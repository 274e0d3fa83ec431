/*
 * Shows an optional header above a short and a long HTML description, together with a top divider
 * and a bottom margin view. Every part starts hidden at runtime. Setting a non-empty description
 * reveals it, the bottom margin, and the header if it has text, and then re-checks the divider.
 * The divider needs topSeparatorEnabled plus either description text or an explicit confirmation
 * from the caller, so updateTopSeparator reruns whenever one of those changes. The header, long
 * description and short description can also come from XML attributes read in initViews.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.showcase.framework.BaseFragment;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.avalanche.KnowledgePageFragment;

import app.menu.OoiNavigator;

import app.settings.StyleableAttrIds;

import app.snippet.TextViewHelper;

/**
 * Simple header text + description block.
 */
public class HeaderDescriptionView extends LinearLayout {

    public TextView headerText;
    public TextView shortDescriptionText;
    public TextView longDescriptionText;
    public View bottomMarginView;
    public View dividerView;

    /**
     * Must be true for the divider to show; it is set through setTopSeparatorEnabled or
     * updateTopSeparatorEnabled.
     */
    public boolean topSeparatorEnabled;

    public HeaderDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public HeaderDescriptionView(Context context) {
        super(context);
        initViews(context, null);
    }

    public void setHeader(int headerRes) {
        setHeaderRes(headerRes, false);
    }

    /**
     * A resource id of 0 clears the header. The header is shown only when asked to and text
     * results; it is never hidden here, so a header that was already visible stays visible after
     * clearing.
     */
    public void setHeaderRes(int headerRes, boolean showIfTextWasSet) {
        if (headerRes != 0) {
            headerText.setText(headerRes);
        } else {
            headerText.setText((CharSequence) null);
        }

        if (showIfTextWasSet && headerText.getText() != null && headerText.getText().length() > 0) {
            headerText.setVisibility(View.VISIBLE);
        }
    }

    public void setHeader(String header) {
        // Sets the text without changing visibility; the header appears later, when a description
        // is set.
        setHeaderText(header, false);
    }

    public void setHeaderText(String header, boolean showIfTextWasSet) {
        headerText.setText(header);

        // Null or empty text leaves the header's visibility unchanged.
        if (showIfTextWasSet && header != null && !header.isEmpty()) {
            headerText.setVisibility(View.VISIBLE);
        }
    }

    public void setInfoClickListener(final BaseFragment callingFragment, final OoiNavigator.HelpPage action) {
        // Does nothing without a fragment or a header view; otherwise it adds an info icon at the
        // end of the header and makes a header tap open the help page.
        if (callingFragment != null && headerText != null) {
            Drawable infoIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_info_blue_gray_24dp);
            // Only the end drawable is set; the other three drawables are cleared.
            headerText.setCompoundDrawablesWithIntrinsicBounds(null, null, infoIcon, null);
            headerText.setOnClickListener(v -> HeaderDescriptionView.openInfoDialog(callingFragment, action, v));
        }
    }

    /**
     * The clicked view is not used; the page to open comes from the action alone.
     */
    public static void openInfoDialog(
            BaseFragment callingFragment,
            OoiNavigator.HelpPage action,
            View view
    ) {
        KnowledgePageFragment.Config config = new KnowledgePageFragment.Config(action);
        OoiNavigator.showKnowledgePage(callingFragment, config);
    }

    public void setTopSeparatorEnabled(boolean enabled) {
        updateTopSeparatorEnabled(enabled, false);
    }

    /**
     * confirmedSeparatorVisibility lets a caller show the divider even when this view has no
     * description text.
     */
    public void updateTopSeparatorEnabled(boolean enabled, boolean confirmedSeparatorVisibility) {
        topSeparatorEnabled = enabled;
        updateTopSeparator(confirmedSeparatorVisibility);
    }

    public final void updateTopSeparator(boolean confirmedSeparatorVisibility) {
        // Example: enabled with no text and no confirmation hides the divider, while enabled with
        // a short description shows it.
        if (topSeparatorEnabled && (hasDescriptionText() || confirmedSeparatorVisibility)) {
            setTopSeparatorVisibility(VISIBLE);
        } else {
            setTopSeparatorVisibility(GONE);
        }
    }

    public boolean hasDescriptionText() {
        return TextViewHelper.hasText(longDescriptionText) || TextViewHelper.hasText(shortDescriptionText);
    }

    public final void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_header_description, this);
        setOrientation(VERTICAL);

        dividerView = findViewById(R.id.divider_view);
        headerText = findViewById(R.id.text_description_header);
        shortDescriptionText = findViewById(R.id.text_description_short);
        longDescriptionText = findViewById(R.id.text_description_long);
        bottomMarginView = findViewById(R.id.bottom_margin_view);

        if (!isInEditMode()) {
            dividerView.setVisibility(GONE);
            headerText.setVisibility(View.GONE);
            shortDescriptionText.setVisibility(View.GONE);
            longDescriptionText.setVisibility(View.GONE);
            bottomMarginView.setVisibility(View.GONE);
        }

        if (attrs != null) {
            // Indices follow StyleableAttrIds.HeaderDescriptionView as read here: 0 is the long
            // description, 1 the header and 2 the short description.
            TypedArray attributeArray = context.obtainStyledAttributes(attrs, StyleableAttrIds.HeaderDescriptionView);

            String header = attributeArray.getString(1);
            String descriptionText = attributeArray.getString(0);
            String shortDescriptionText = attributeArray.getString(2);
            // All three strings are read before recycling, because the array must not be used
            // after that.
            attributeArray.recycle();

            if (header != null) {
                // Passing true shows the header at once when the attribute is non-empty.
                setHeaderText(header, true);
            }
            if (descriptionText != null) {
                setDescription(descriptionText);
            }
            if (shortDescriptionText != null) {
                setShortDescription(shortDescriptionText);
            }
        }
    }

    public void setDescription(String details) {
        // Changes happen only when the helper reports that text was set; otherwise the long
        // description keeps its previous state.
        if (TextViewHelper.setHtmlText(longDescriptionText, details)) {
            TextViewHelper.linkifyText(longDescriptionText);
            longDescriptionText.setVisibility(VISIBLE);
            bottomMarginView.setVisibility(VISIBLE);
            // The divider is re-checked now that description text may exist, without a caller's
            // confirmation.
            updateTopSeparator(false);

            // A header set earlier without changing visibility appears together with its
            // description.
            if (TextViewHelper.hasText(headerText)) {
                headerText.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Forwards the listener to both description texts so that taps on them reach the same
        // handler as taps on this view.
        longDescriptionText.setOnClickListener(l);
        shortDescriptionText.setOnClickListener(l);
    }

    public void setShortDescription(String shortDescription) {
        // As with the long description, nothing changes unless the helper reports that text was
        // set.
        if (TextViewHelper.setHtmlText(shortDescriptionText, shortDescription)) {
            TextViewHelper.linkifyText(shortDescriptionText);
            shortDescriptionText.setVisibility(VISIBLE);
            bottomMarginView.setVisibility(VISIBLE);
            updateTopSeparator(false);

            if (TextViewHelper.hasText(headerText)) {
                headerText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTopSeparatorVisibility(int visibility) {
        if (dividerView != null) {
            dividerView.setVisibility(visibility);
        }
    }
}
