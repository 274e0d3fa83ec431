/*
 * Fills the text-only view for a snippet of any type: the common snippet parts and the teaser
 * found through findTeaserText.
 */
package holders;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.extensions.OoiUtilsKt;
import app.snippet.view.BaseSnippetViewHolder;

import formatting.TextFormatter;

/**
 * Binds the text-only mode: the title and the teaser, without rows for rating or distance.
 */
public class TextSnippetHolder extends BaseSnippetViewHolder {

    public final TextView teaserText;

    public TextSnippetHolder(ConstraintLayout view) {
        super(view);

        teaserText = view.findViewById(R.id.text_teaser);
    }

    /**
     * Unlike the fullscreen holder, this binds no category line and calls no scheduleLayout
     * afterwards.
     */
    @Override
    public void render(OAX oax, GlideRequests glideRequests, TextFormatter textFormatter, OoiSnippet snippet) {
        bindSnippet(oax, glideRequests, textFormatter, snippet, false);
        bindTeaser(teaserText, OoiUtilsKt.findTeaserText(snippet));
    }
}
