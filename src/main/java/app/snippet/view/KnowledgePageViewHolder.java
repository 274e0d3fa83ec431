/*
 * Shows a knowledge-page snippet with the shared superclass binding plus a teaser. The teaser is
 * bound and its line limit applied only when the layout contains a teaser view. This type reports
 * no community rating.
 */
package app.snippet.view;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * A {@link BaseSnippetViewHolder} for {@link KnowledgePageSnippet}s.
 */
public class KnowledgePageViewHolder extends BaseSnippetViewHolder {

    public final TextView teaserText;

    public KnowledgePageViewHolder(ConstraintLayout itemView) {
        super(itemView);

        // Views MAY be null
        teaserText = itemView.findViewById(R.id.text_teaser);
    }

    @Override
    public void setMaxTeaserLines(int maxTeaserLines) {
        if (teaserText != null) {
            teaserText.setMaxLines(maxTeaserLines);
        }
    }

    /**
     * Knowledge pages report no community rating, whatever the snippet holds.
     */
    @Override
    public boolean hasCommunityRating(OoiSnippet overview) {
        return false;
    }

    @Override
    public void handle(KnowledgePageSnippet overview) {
        super.handle(overview);

        // Layouts without a text_teaser view skip teaser binding, so a missing view causes no
        // failure here.
        if (teaserText != null) {
            bindTeaser(teaserText, overview.getTeaserText());
        }
    }

}
