/*
 * Binds an avalanche report snippet into a list row. After the base handling and the category
 * line, it takes the report's most risky danger and uses the higher of its two levels. It shows
 * that level's label, or hides the row when no label fits.
 */
package holders;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.extensions.OoiUtilsKt;
import app.snippet.view.BaseSnippetViewHolder;

/**
 * Avalanche report row: the region line and the highest danger level of the report.
 */
public class AvalancheReportViewHolder extends BaseSnippetViewHolder {

    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView regionText;
    public final TextView dangerLevelText;

    public AvalancheReportViewHolder(ConstraintLayout container) {
        super(container);

        categoryText = container.findViewById(R.id.text_category);
        separatorText = container.findViewById(R.id.text_separator);
        regionText = container.findViewById(R.id.text_region);
        dangerLevelText = container.findViewById(R.id.text_danger_level);
    }

    /**
     * The base handling runs first, then the category line; the danger row is bound only when the
     * layout has that view.
     */
    @Override
    public void handle(AvalancheReportSnippet snippet) {
        super.handle(snippet);

        bindCategory(categoryText, separatorText, regionText, snippet);

        if (dangerLevelText == null) {
            return;
        }

        // The higher of the bottom and top level of the most risky danger; levels run from 1 to 5.
        Danger danger = OoiUtilsKt.findHighestRiskDangerOf(snippet);
        // With no danger found the level is 0. For example, bottom 2 and top 3 give level 3, which
        // selects the third level's label.
        int level = danger != null ? Math.max(danger.getDangerLevels().getBottom(), danger.getDangerLevels().getTop()) : 0;
        int levelText = dangerLevelString(level);
        // levelText is a string resource id, and 0 means no label, so setText loads the resource.
        // A level of 0 or above 5 takes the else branch and hides the view.
        if (levelText != 0) {
            dangerLevelText.setText(levelText);
            dangerLevelText.setVisibility(View.VISIBLE);
            // rowCount rises only when the level row is made visible; a hidden row leaves it
            // unchanged.
            rowCount++;
        } else {
            dangerLevelText.setVisibility(View.GONE);
        }
    }

    /**
     * The label of a danger level, or 0 for a level outside 1 to 5.
     */
    public static int dangerLevelString(int level) {
        // Any level outside the five cases, including the 0 used for a missing danger, falls to
        // default and returns 0.
        switch (level) {
            case 1:
                return R.string.avalanche_dangerLevel_1;
            case 2:
                return R.string.avalanche_dangerLevel_2;
            case 3:
                return R.string.avalanche_dangerLevel_3;
            case 4:
                return R.string.avalanche_dangerLevel_4;
            case 5:
                return R.string.avalanche_dangerLevel_5;
            default:
                return 0;
        }
    }
}
