/*
 * Binds story snippets: the base `handle` adds distance and rating, then the category line and an
 * HTML teaser are bound. The teaser's maximum line count is later set by the base layout pass
 * through `setMaxTeaserLines`.
 */
package app.snippet.view;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

public class StoryViewHolder extends BaseSnippetViewHolder {

    public final TextView categoryText;
    public final TextView regionText;
    public final TextView separatorText;
    public final TextView teaserText;

    public StoryViewHolder(ConstraintLayout container) {
        super(container);

        categoryText = container.findViewById(R.id.text_category);
        separatorText = container.findViewById(R.id.text_separator);
        regionText = container.findViewById(R.id.text_region);
        teaserText = container.findViewById(R.id.text_teaser);
    }

    @Override
    public void setMaxTeaserLines(int maxLines) {
        teaserText.setMaxLines(maxLines);
    }

    @Override
    public void handle(final StorySnippet snippet) {
        super.handle(snippet);

        // For stories `bindCategory` fills the region slot with the last-modified date.
        bindCategory(categoryText, separatorText, regionText, snippet);
        bindTeaser(teaserText, snippet.getTeaserText());
    }

}
