/*
 * Fills an offer list item from an OfferSnippet. After the base binding it writes the category and
 * region line, shows a booking-until date only when the offer has an end, and binds the price.
 * Community ratings are never shown for offers.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

public class OfferSnippetHolder extends BaseSnippetViewHolder {
	public final TextView categoryText;
	public final TextView separatorText;
	public final TextView regionText;
	public final TextView offerEndText;
	public final TextView priceText;

	public OfferSnippetHolder(ConstraintLayout itemView) {
		super(itemView);
		categoryText = itemView.getRootView().findViewById(R.id.text_category);
		separatorText = itemView.getRootView().findViewById(R.id.text_separator);
		regionText = itemView.getRootView().findViewById(R.id.text_region);
		offerEndText = itemView.findViewById(R.id.text_offer_end);
		priceText = itemView.findViewById(R.id.text_price);
	}

	@Override
	public void handle(OfferSnippet snippet) {
		super.handle(snippet);
		bindCategory(categoryText, separatorText, regionText, snippet);
		// The end date row adds one to rowCount only when it is shown. With no end date the view
		// is set to GONE and the count is left unchanged.
		if (snippet.getOfferEnd() != null) {
			offerEndText.setVisibility(View.VISIBLE);
			offerEndText.setText(
				formatString(com.zendelix.navigation.R.string.snippet_booking_until)
					.withArgument(dateFormatter.format(snippet.getOfferEnd())).build());
			rowCount++;
		}

		else {
			offerEndText.setVisibility(View.GONE);
		}
		bindPrice(priceText, snippet.getPriceInfo());
	}

	@Override
	public boolean hasCommunityRating(OoiSnippet ooiSnippet) {
		return false;
	}
}
