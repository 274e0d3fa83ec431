/*
 * Binds a webcam snippet into a list row. After the base handling it fills the category line and
 * the snippet's teaser, then passes the open state to the closed label. The caller can cap the
 * teaser's line count.
 */
package holders;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.snippet.view.BaseSnippetViewHolder;

/**
 * Webcam row: the category line, the teaser and the open state label.
 */
public class WebcamViewHolder extends BaseSnippetViewHolder {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView teaserText;
    public final PropertyView closedLabel;

    public WebcamViewHolder(ConstraintLayout container) {
        super(container);

        categoryText = container.findViewById(R.id.text_category);
        separatorText = container.findViewById(R.id.text_separator);
        regionText = container.findViewById(R.id.text_region);
        teaserText = container.findViewById(R.id.text_teaser);
        closedLabel = container.findViewById(R.id.text_closed_label);
    }

    @Override
    public void setMaxTeaserLines(int maxLines) {
        // findViewById gives null when the layout lacks a teaser view, so the cap is then skipped.
        if (teaserText != null) {
            teaserText.setMaxLines(maxLines);
        }
    }

    /**
     * super.handle runs first; then the category line, the teaser and the open state are bound in
     * that order.
     */
    @Override
    public void handle(WebcamSnippet snippet) {
        super.handle(snippet);

        bindCategory(categoryText, separatorText, regionText, snippet);
        // The teaser is read straight from the webcam snippet.
        bindTeaser(teaserText, snippet.getTeaserText());
        bindOpenState(closedLabel, snippet.getOpenState());
    }
}
