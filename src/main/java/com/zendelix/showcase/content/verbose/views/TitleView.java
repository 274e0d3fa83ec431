/*
 * A text view that shows the title of a detailed item or a snippet, hidden until there is
 * something to show. bind hands the detailed object to render, which chooses the text, alignment,
 * badge and visibility by the item's type. Challenges and social groups are always shown and
 * centered. Other types are hidden when their title is empty. Organizations carrying the verified
 * label get a trailing icon, and a click on it sends an action to the callback set through
 * setResultCallback.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.zendelix.navigation.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.offline.DownloadState;

import app.avalanche.OoiAction;
import app.avalanche.ResultCallback;
import challenges.ChallengeFormatter;
import colors.ColorResolver;
import display.DensityUtils;
import strings.StringUtils;
import app.extensions.ViewGroupUtils;
import formatting.TextFormatter;
import ui.avalanche.DetailModule;
import app.quadelia.ItemLayoutUtils;
import app.quadelia.SnippetRenderer;
import app.snippet.TextViewHelper;

/**
 * Displays the title of a detailed OOI, or for a snippet.
 */
public class TitleView extends AppCompatTextView implements DetailModule, SnippetRenderer {

    /**
     * Receives the action when a verified organization's title is clicked; set through
     * setResultCallback.
     */
    public ResultCallback presenter;

    @SuppressWarnings("unused")
    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Outside the layout editor the view starts gone, and only a successful render makes it
        // visible. In the editor preview it stays visible.
        hideUnlessEditing();
    }

    private void hideUnlessEditing() {
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    @Override
    public void bind(OAX oax,
                             GlideRequests requests,
                             TextFormatter formatter,
                             OoiDetailed ooi) {

        // The detailed object goes through the same per-type rules as a snippet.
        render(oax, requests, formatter, ooi);
    }

    @Override
    public void setResultCallback(ResultCallback presenter) {
        this.presenter = presenter;
    }

    public void setOfflineDownloadState(DownloadState offlineDownloadState) {
        // noop
    }

    @Override
    public void render(OAX oax,
                       GlideRequests requests,
                       TextFormatter formatter,
                       OoiSnippet ooi) {

        // Accessibility reports get no title at all. The return skips prepareView, VISIBLE and the
        // organization handling below.
        if (ooi.getType() == OoiType.ACCESSIBILITY_REPORT) {
            setVisibility(GONE);
            return;
        }

        if (ooi.getType() == OoiType.CHALLENGE) {
            // The cast relies on every CHALLENGE-typed snippet being a ChallengeSnippet.
            ChallengeSnippet challenge = (ChallengeSnippet) ooi;
            if (challenge.getTemplateTitle() != null) {
                ChallengeFormatter challengeFormatter = new ChallengeFormatter(getContext());
                // The template title is filled with the challenge's goal by ChallengeFormatter;
                // the plain title is used only when there is no template.
                setText(challengeFormatter.fillGoalTitle(challenge.getTemplateTitle(), challenge.getGoal()));
            } else {
                // fallback
                setText(ooi.getTitle());
            }
            // The sponsored badge appears only for a non-null, non-empty sponsor string, drawn
            // with gold background and black text colors.
            if (challenge.getSponsoredBy() != null && !challenge.getSponsoredBy()
                                                                .isEmpty()) {
                TextViewHelper.showLabelBadge(
                        getContext(),
                        this,
                        getContext().getString(R.string.sponsored),
                        ColorResolver.getColor(getContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_premium_gold),
                        ColorResolver.getColor(getContext(), R.color.oa_black),
                        -1);
            }
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
        } else if (ooi.getType() == OoiType.SOCIAL_GROUP) {
            String title = ItemLayoutUtils.getTitle(getContext(), ooi);
            setText(title);
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
        } else {
            String title = ItemLayoutUtils.getTitle(getContext(), ooi);

            // Only in this branch does an empty title hide the view. Challenges and social groups
            // are shown even when their text is empty.
            if (!StringUtils.hasText(title)) {
                setVisibility(GONE);
                return;
            }

            setText(title);
        }

        // Reached only when text was set, so the view is prepared, made visible and made
        // selectable together.
        ViewGroupUtils.prepareView(this);
        setVisibility(VISIBLE);
        setTextIsSelectable(true);

        // Organizations are centered and sized to wrap their text, so the verified icon sits right
        // after the title instead of at the far edge.
        if (ooi.getType() == OoiType.ORGANIZATION) {
            setGravity(Gravity.CENTER_HORIZONTAL);
            setTextAlignment(TEXT_ALIGNMENT_CENTER);
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(layoutParams);

            OrganizationSnippet organization = (OrganizationSnippet) ooi;
            if (organization.hasLabel(Label.VERIFIED)) {
                // 6 dp, converted to pixels, separates the text from the verified icon drawn at
                // the end.
                setCompoundDrawablePadding(DensityUtils.dpToPx(getContext(), 6.0f));
                setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_verified,
                        0);

                // A click anywhere on the title reports the verified-partner action through
                // presenter.
                setOnClickListener(this::onVerifiedPartnerClick);
            }
        }
    }

    private void onVerifiedPartnerClick(View view) {
        presenter.onResult(OoiAction.SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER);
    }
}
