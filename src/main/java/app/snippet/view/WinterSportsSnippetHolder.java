/*
 * Binds winter sports track snippets into one layout, and every handle overload passes straight to
 * bindWinterSportsSnippet. A cross-country run with run types gets up to two rows, each with a run
 * type name and its own open state. Other tracks get one row with the category and the track's
 * open state. Length is always shown. Difficulty is shown only when its label can be bound. Each
 * shown run type, length or difficulty row adds to rowCount.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.CrossCountrySkiRunType;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import java.util.List;

import app.extensions.OoiUtilsKt;
import app.quadelia.DifficultyItem;

public class WinterSportsSnippetHolder extends BaseSnippetViewHolder {
	public final TextView categoryText;
	public final TextView lengthText;
	public final TextView secondCategoryText;
	public final PropertyView closedLabel;
	public final PropertyView secondClosedLabel;
	public final PropertyView difficultyLabel;

	public WinterSportsSnippetHolder(ConstraintLayout itemView) {
		super(itemView);
		categoryText = itemView.findViewById(R.id.text_category);
		secondCategoryText = itemView.findViewById(R.id.text_category_second);
		closedLabel = itemView.findViewById(R.id.text_closed_label);
		secondClosedLabel = itemView.findViewById(R.id.text_closed_label_second);
		lengthText = itemView.findViewById(R.id.text_length);
		difficultyLabel = itemView.findViewById(R.id.text_difficulty);
	}

	@StringRes
	public final int getRunTypeStringRes(CrossCountrySkiRunType.Type type) {
		if (type == null) {
			return 0;
		}

		switch (type) {
			case CLASSIC:
				return com.zendelix.navigation.R.string.skirun_classic;

			case SKATING:
				return com.zendelix.navigation.R.string.skirun_skating;

			default:
				return 0;
		}
	}

	/**
	 * Only cross-country ski runs carry run types. Every other type gives null, which
	 * bindWinterSportsSnippet treats like an empty list.
	 */
	public final List<CrossCountrySkiRunType> getRunTypes(WinterSportsTrackOoiSnippet snippet) {
		if (snippet.getType() == OoiType.CROSS_COUNTRY_SKI_RUN) {
			CrossCountrySkiRunSnippet crossCountrySkiRunSnippet = (CrossCountrySkiRunSnippet) snippet;
			return crossCountrySkiRunSnippet.getRunTypes();
		}

		return null;
	}

	/**
	 * Returns whether a row was shown, so the caller can count it. A null run type hides both the
	 * text view and the label.
	 */
	public final boolean bindRunType(OpenState otherOpenState, CrossCountrySkiRunType runType, TextView textView, PropertyView propertyView) {
		if (runType == null) {
			textView.setVisibility(View.GONE);
			setVisibilitySafe(propertyView, View.GONE);
			return false;
		}

		OpenState openState = runType.getOpenState();
		// A run type with no open state, or an UNKNOWN one, takes the whole track's state. For
		// example, a skating run with UNKNOWN on a track marked closed gets closed.
		if (openState == null || openState == OpenState.UNKNOWN) {
			openState = otherOpenState;
		}

		textView.setVisibility(View.VISIBLE);
		int runTypeRes = getRunTypeStringRes(runType.getType());
		if (runTypeRes != 0) {
			textView.setText(runTypeRes);
		}
		else {
			// Clearing the text keeps a reused view from showing an earlier run type name.
			textView.setText(null);
		}

		bindOpenState(propertyView, openState);

		return true;
	}

	public final void bindWinterSportsSnippet(WinterSportsTrackOoiSnippet snippet) {
		super.handle(snippet);

		OpenState openState = snippet.getOpenState();

		List<CrossCountrySkiRunType> runTypes = getRunTypes(snippet);

		// With no run types there is a single row with the category and the track's open state,
		// and the second row is hidden. This path does not add the category row to rowCount.
		if (runTypes == null || runTypes.isEmpty()) {
			secondCategoryText.setVisibility(View.GONE);
			setVisibilitySafe(secondClosedLabel, View.GONE);
			bindCategory(categoryText, null, null, snippet);
			bindOpenState(closedLabel, openState);
		}

		else {
			if (bindRunType(openState, runTypes.get(0), categoryText, closedLabel)) {
				rowCount++;
			}

			// Only the first two run types are shown. With a single run type, the second call gets
			// null and hides the second row. So [classic, skating] adds 2 to rowCount, [classic]
			// adds 1, and a third type is ignored.
			if (bindRunType(openState, runTypes.size() > 1 ? runTypes.get(1) : null, secondCategoryText, secondClosedLabel)) {
				rowCount++;
			}
		}

		// The length row is always visible and always counted.
		lengthText.setVisibility(View.VISIBLE);
		lengthText.setText(unitFormatter.formatLength(snippet.getLength()));
		rowCount++;

		DifficultyItem difficultyItem = null;
		DifficultyLabel difficulty = OoiUtilsKt.findDifficulty(snippet);
		if (difficulty != null) {
			difficultyItem = DifficultyItem.of(difficulty);
		}
		// The label is hidden both when no difficulty is found and when bindTo returns false. Only
		// a label that was actually bound is counted.
		if (difficultyItem != null && difficultyItem.bindTo(context, difficultyLabel, true)) {
			setVisibilitySafe(difficultyLabel, View.VISIBLE);
			rowCount++;
		}

		else {
			setVisibilitySafe(difficultyLabel, View.GONE);
		}
	}

	@Override
	public void handle(CrossCountrySkiRunSnippet snippet) {
		bindWinterSportsSnippet(snippet);
	}

	@Override
	public void handle(SkiRunSnippet snippet) {
		bindWinterSportsSnippet(snippet);
	}

	@Override
	public void handle(SledgingTrackSnippet snippet) {
		bindWinterSportsSnippet(snippet);
	}

	@Override
	public void handle(SnowShoeingTrackSnippet snippet) {
		bindWinterSportsSnippet(snippet);
	}

	@Override
	public void handle(WinterHikingTrackSnippet snippet) {
		bindWinterSportsSnippet(snippet);
	}
}
