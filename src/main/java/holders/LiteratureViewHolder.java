/*
 * Binds a literature snippet into a list row: the base handling, the category line and the
 * snippet's own teaser, whose line count the caller can cap.
 */
package holders;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.snippet.view.BaseSnippetViewHolder;

/**
 * Literature row: the category line and the teaser.
 */
public class LiteratureViewHolder extends BaseSnippetViewHolder {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView teaserText;

    public LiteratureViewHolder(ConstraintLayout container) {
        super(container);

        categoryText = container.findViewById(R.id.text_category);
        separatorText = container.findViewById(R.id.text_separator);
        regionText = container.findViewById(R.id.text_region);
        teaserText = container.findViewById(R.id.text_teaser);
    }

    @Override
    public void setMaxTeaserLines(int maxLines) {
        // The layout may have no teaser view, in which case findViewById gave null and the cap is
        // skipped.
        if (teaserText != null) {
            teaserText.setMaxLines(maxLines);
        }
    }

    /**
     * super.handle runs before the row's own fields are bound.
     */
    @Override
    public void handle(LiteratureSnippet snippet) {
        super.handle(snippet);

        bindCategory(categoryText, separatorText, regionText, snippet);
        // Reads the teaser straight from the literature snippet, not through findTeaserText as the
        // gallery holders do.
        bindTeaser(teaserText, snippet.getTeaserText());
    }
}
