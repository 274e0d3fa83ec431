/*
 * Binds a mountain lift snippet into a list row. After the base handling and the category line, it
 * shows the lift length formatted by unitFormatter when one is known. Last it passes the open
 * state to the closed label.
 */
package holders;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.snippet.view.BaseSnippetViewHolder;

/**
 * Mountain lift row: the category line, the lift length and the open state label.
 */
public class MountainLiftViewHolder extends BaseSnippetViewHolder {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView lengthText;
    public final PropertyView closedLabel;

    public MountainLiftViewHolder(ConstraintLayout container) {
        super(container);

        categoryText = container.findViewById(R.id.text_category);
        separatorText = container.findViewById(R.id.text_separator);
        regionText = container.findViewById(R.id.text_region);
        lengthText = container.findViewById(R.id.text_length);
        closedLabel = container.findViewById(R.id.text_closed_label);
    }

    /**
     * The length row is bound only when the layout has its view; the open state label is bound
     * after it.
     */
    @Override
    public void handle(MountainLiftSnippet snippet) {
        super.handle(snippet);

        bindCategory(categoryText, separatorText, regionText, snippet);

        if (lengthText != null) {
            Metrics metrics = snippet.getMetrics();
            // A missing metrics object or a length of 0 or less hides the row. A positive length
            // such as 1200 goes through unitFormatter and is shown.
            if (metrics != null && metrics.getLength() > 0) {
                lengthText.setText(unitFormatter.format(metrics.getLength()));
                lengthText.setVisibility(View.VISIBLE);
                // rowCount rises only when the length row is made visible.
                rowCount++;
            } else {
                lengthText.setVisibility(View.GONE);
            }
        }

        bindOpenState(closedLabel, snippet.getOpenState());
    }
}
