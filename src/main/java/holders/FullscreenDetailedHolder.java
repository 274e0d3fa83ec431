/*
 * Fills the fullscreen detailed gallery view for a snippet of any type. render binds the common
 * parts, the category line and the teaser found for the snippet. It then calls scheduleLayout
 * after all of these are set.
 */
package holders;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.extensions.OoiUtilsKt;
import app.snippet.view.BaseSnippetViewHolder;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;

import formatting.TextFormatter;

/**
 * Binds the fullscreen detailed gallery mode: title, category line and teaser over the full image.
 * The views are looked up on the whole snippet view.
 */
public class FullscreenDetailedHolder extends BaseSnippetViewHolder {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView teaserText;

    public FullscreenDetailedHolder(ConstraintLayout view) {
        super(view);

        categoryText = view.findViewById(R.id.text_category);
        separatorText = view.findViewById(R.id.text_separator);
        regionText = view.findViewById(R.id.text_region);
        teaserText = view.findViewById(R.id.text_teaser);
    }

    @Override
    public void setMaxTeaserLines(int maxLines) {
        // findViewById returns null when the layout has no teaser view, so the line cap is then
        // skipped.
        if (teaserText != null) {
            teaserText.setMaxLines(maxLines);
        }
    }

    /**
     * The order is base snippet binding, category line, teaser, then scheduleLayout last, once
     * every text is in place.
     */
    @Override
    public void render(OAX oax, GlideRequests glideRequests, TextFormatter textFormatter, OoiSnippet snippet) {
        bindSnippet(oax, glideRequests, textFormatter, snippet, false);
        bindCategory(categoryText, separatorText, regionText, snippet);
        // The teaser comes from findTeaserText, which works on the general snippet type instead of
        // a typed getter.
        bindTeaser(teaserText, OoiUtilsKt.findTeaserText(snippet));
        scheduleLayout(snippet);
    }
}
