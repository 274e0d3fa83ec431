/*
 * Binds a lodging snippet into a list row. After the base handling and the category line, it shows
 * the star category when present, then the price when the layout has a price view. Last it passes
 * the open state to the closed label.
 */
package holders;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.snippet.view.BaseSnippetViewHolder;

/**
 * Lodging row: the category line, the star category, the price and the open state label.
 */
public class LodgingViewHolder extends BaseSnippetViewHolder {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView starCategoryText;
    public final TextView priceText;
    public final PropertyView closedLabel;

    public LodgingViewHolder(ConstraintLayout container) {
        super(container);

        categoryText = container.findViewById(R.id.text_category);
        separatorText = container.findViewById(R.id.text_separator);
        regionText = container.findViewById(R.id.text_region);
        starCategoryText = container.findViewById(R.id.text_star_category);
        priceText = container.findViewById(R.id.text_price_tag);
        closedLabel = container.findViewById(R.id.text_closed_label);
    }

    /**
     * Each optional view is checked for null first, since findViewById gives null when the layout
     * lacks it.
     */
    @Override
    public void handle(LodgingSnippet snippet) {
        super.handle(snippet);

        bindCategory(categoryText, separatorText, regionText, snippet);

        // The star category is shown as given, e.g. "3S".
        if (starCategoryText != null) {
            String stars = snippet.getStarCategory();
            // Both null and an empty string count as missing, so the row is hidden rather than
            // shown blank.
            if (stars != null && !stars.isEmpty()) {
                starCategoryText.setText(stars);
                starCategoryText.setVisibility(View.VISIBLE);
                // rowCount rises only when the star row is made visible.
                rowCount++;
            } else {
                starCategoryText.setVisibility(View.GONE);
            }
        }

        if (priceText != null) {
            // The price info is handed on as the snippet gives it; this holder does no check on
            // its content.
            bindPrice(priceText, snippet.getPriceInfo());
        }
        // The open state is bound last, after the text rows.
        bindOpenState(closedLabel, snippet.getOpenState());
    }
}
