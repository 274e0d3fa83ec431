/*
 * Shows a landing-page snippet with the shared superclass binding plus a teaser. This type reports
 * no community rating. Unlike the knowledge-page holder, it expects the layout to contain the
 * teaser view.
 */
package app.snippet.view;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * A {@link BaseSnippetViewHolder} for {@link LandingPageSnippet}s.
 */
public class LandingPageViewHolder extends BaseSnippetViewHolder {

    public final TextView teaserText;

    public LandingPageViewHolder(ConstraintLayout itemView) {
        super(itemView);

        teaserText = itemView.findViewById(R.id.text_teaser);
    }

    @Override
    public void setMaxTeaserLines(int maxTeaserLines) {
        // There is no null check, so a layout without text_teaser makes this call throw
        // NullPointerException.
        teaserText.setMaxLines(maxTeaserLines);
    }

    @Override
    public boolean hasCommunityRating(OoiSnippet overview) {
        return false;
    }

    @Override
    public void handle(LandingPageSnippet overview) {
        super.handle(overview);

        bindTeaser(teaserText, overview.getTeaserText());
    }

}
