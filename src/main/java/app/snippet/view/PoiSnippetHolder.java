/*
 * Binds a point-of-interest snippet into a list item. It shows the category and region line, the
 * teaser text with a line limit set by the caller, and an open-state label.
 */
package app.snippet.view;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

public class PoiSnippetHolder extends BaseSnippetViewHolder {
	public final TextView categoryText;
	public final TextView separatorText;
	public final TextView regionText;
	public final TextView teaserText;
	public final PropertyView closedLabel;

	public PoiSnippetHolder(ConstraintLayout itemView) {
		super(itemView);
		categoryText = itemView.findViewById(R.id.text_category);
		separatorText = itemView.findViewById(R.id.text_separator);
		regionText = itemView.findViewById(R.id.text_region);
		teaserText = itemView.findViewById(R.id.text_teaser);
		closedLabel = itemView.findViewById(R.id.text_closed_label);
	}

	@Override
	public void setMaxTeaserLines(int maxLines) {
		teaserText.setMaxLines(maxLines);
	}

	@Override
	public void handle(PoiSnippet snippet) {
		super.handle(snippet);
		bindCategory(categoryText, separatorText, regionText, snippet);
		bindTeaser(teaserText, snippet.getTeaserText());
		OpenState openState = snippet.getOpenState();
		// Open state goes into closedLabel through the base helper, which also receives the
		// openTime_todayOpened string. That helper decides how each state is shown.
		bindOpenStateWithLabel(closedLabel, openState, com.zendelix.navigation.R.string.openTime_todayOpened);
	}
}
