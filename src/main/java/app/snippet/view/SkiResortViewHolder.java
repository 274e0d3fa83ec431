/*
 * Binds ski resort snippets on top of the base holder. The base `handle` binds rating and distance
 * first. The open state then chooses between a status label and an open-percentage bar with its
 * text, followed by a snowfall line and an open/total lifts line. The resort adds a fixed three
 * rows to the count used by the layout pass.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.showcase.framework.views.PercentageView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import colors.ColorResolver;

import units.DistanceUnit;

public class SkiResortViewHolder extends BaseSnippetViewHolder {

    /**
     * Resort-specific views; `handle` uses each of them without null checks, so the layout must
     * contain all five ids.
     */
    public final PercentageView percentageView;
    public final TextView percentageText;
    public final TextView closedLabel;
    public final TextView snowfallText;
    public final TextView liftsText;

    public SkiResortViewHolder(ConstraintLayout container) {
        super(container);

        this.percentageView = container.findViewById(R.id.percentage_view);
        this.percentageText = container.findViewById(R.id.text_percentage);
        this.closedLabel = container.findViewById(R.id.label_closed);
        this.snowfallText = container.findViewById(R.id.text_snowfall);
        this.liftsText = container.findViewById(R.id.text_lifts);
    }

    @Override
    public void handle(final SkiResortSnippet snippet) {
        // Runs the base rating and distance binding, which may add the rating row, before the
        // resort rows.
        super.handle(snippet);

        // The open state must be non-null, since switching on a null enum throws.
        switch (snippet.getOpenState()) {
            case CLOSED:
                closedLabel.setVisibility(View.VISIBLE);
                // `INVISIBLE` rather than `GONE` keeps the bar's and text's space in the layout.
                percentageView.setVisibility(View.INVISIBLE);
                percentageText.setVisibility(View.INVISIBLE);

                closedLabel.setText(com.zendelix.navigation.R.string.openTime_closed);
                closedLabel.setTextColor(ColorResolver.resolveColor(closedLabel.getContext(), com.zendelix.navigation.R.color.oa_white));
                closedLabel.setBackgroundColor(ColorResolver.resolveColor(closedLabel.getContext(), R.color.background_color_closed));
                break;

            case UNKNOWN:
                // An unknown state shows the not-available abbreviation on light gray instead of a
                // closed label.
                closedLabel.setVisibility(View.VISIBLE);
                percentageView.setVisibility(View.INVISIBLE);
                percentageText.setVisibility(View.INVISIBLE);

                closedLabel.setText(com.zendelix.navigation.R.string.abbreviation_not_available);
                closedLabel.setTextColor(ColorResolver.resolveColor(closedLabel.getContext(), android.R.color.primary_text_light));
                closedLabel.setBackgroundColor(ColorResolver.resolveColor(closedLabel.getContext(), com.zendelix.navigation.R.color.oa_light_gray));
                break;

            case OPENED:
            case PARTLY_OPENED:
                closedLabel.setVisibility(View.INVISIBLE);
                percentageView.setVisibility(View.VISIBLE);
                percentageText.setVisibility(View.VISIBLE);

                // The same open percentage drives both the bar and its formatted text.
                percentageView.setPercentage(snippet.getOpenPercent());
                percentageText.setText(formatString(com.zendelix.navigation.R.string.snippet_open_percent)
                    .withValue(percentFormatter.format(snippet.getOpenPercent()).toText())
                    .build());
                break;
        }

        SnowInfo snowInfo = snippet.getSnowInfo();
        // Only a positive top snowfall total is formatted with `numberFormatter`; a missing or
        // zero value shows zero formatted as a short distance with its unit.
        if (snowInfo != null && snowInfo.getSnowfallTotalTop() > 0) {
            snowfallText.setText(numberFormatter.format(snowInfo.getSnowfallTotalTop()));
        } else {
            snowfallText.setText(unitFormatter.fromMeters(0.0).withUnit(DistanceUnit.SHORT_DISTANCE).formatWithUnit());
        }

        LiftsInfo liftsInfo = snippet.getLiftsInfo();
        // With at least one lift known, the open and total counts fill the first and second slots
        // of the rate template, each locale-formatted by `formatCount`. Otherwise the
        // not-available abbreviation is shown.
        if (liftsInfo != null && liftsInfo.getTotal() > 0) {
            liftsText.setText(formatString(com.zendelix.navigation.R.string.rate_first_second)
                .withFirst(formatCount(liftsInfo.getOpen()))
                .withSecond(formatCount(liftsInfo.getTotal()))
                .build());
        } else {
            liftsText.setText(com.zendelix.navigation.R.string.abbreviation_not_available);
        }

        // Three rows for the status, snowfall and lifts lines, whichever branches ran.
        rowCount += 3;
    }

}
