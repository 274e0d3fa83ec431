/*
 * Binds a region snippet: the category and region line, then either its protected-area
 * restrictions or its plain teaser in the teaser view. Community ratings are turned off for
 * regions.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Restriction;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.utils.UriBuilder;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

public class RegionSnippetHolder extends BaseSnippetViewHolder {
	public final TextView categoryText;
	public final TextView separatorText;
	public final TextView regionText;
	public final TextView teaserText;

	public RegionSnippetHolder(ConstraintLayout itemView) {
		super(itemView);
		categoryText = itemView.findViewById(R.id.text_category);
		separatorText = itemView.findViewById(R.id.text_separator);
		regionText = itemView.findViewById(R.id.text_region);
		teaserText = itemView.findViewById(R.id.text_teaser);
	}

	@Override
	public void setMaxTeaserLines(int maxLines) {
		teaserText.setMaxLines(maxLines);
	}

	@Override
	public void handle(RegionSnippet snippet) {
		super.handle(snippet);
		bindCategory(categoryText, separatorText, regionText, snippet);

		// Restrictions replace the teaser when there is at least one. Their texts are joined with
		// ", ", so restrictions A and B give "A, B", shown on a light gray background.
		if (snippet.getProtectedAreaInfo() != null && !snippet.getProtectedAreaInfo().getRestrictions().isEmpty()) {

			String joined =
				UriBuilder.joinTokens(", ", snippet.getProtectedAreaInfo().getRestrictions(), Restriction::getText);
			bindTeaser(teaserText, joined);
			View teaserView = teaserText;
			teaserView.setBackgroundColor(teaserView.getContext().getColor(com.zendelix.navigation.R.color.oa_light_gray));
		} else {
			bindTeaser(teaserText, snippet.getTeaserText());
			// Clearing the background is needed because this view may still carry the gray from an
			// earlier restriction binding.
			teaserText.setBackground(null);
		}
	}

	@Override
	public boolean hasCommunityRating(OoiSnippet ooiSnippet) {
		return false;
	}
}
