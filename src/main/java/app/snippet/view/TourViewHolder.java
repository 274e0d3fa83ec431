/*
 * Shows a tour snippet in a list row. handle runs the superclass binding, then fills in category
 * and region, the teaser, a premium or top badge in the title, and the four metrics with spoken
 * descriptions. It then sets up to three property labels: difficulty, plan or stage, and open
 * state. Along the way it updates the inherited rowCount and hasRating, which track how many lines
 * the row shows. setMaxTeaserLines hides the labels when text is enlarged and the teaser is short.
 * Any view may be absent from the layout, so each is null-checked before use.
 */
package app.snippet.view;

import duration.DurationFormatter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import java.util.Locale;

import display.DensityUtils;

import app.quadelia.DifficultyItem;

import app.snippet.LayoutHelper;

import app.snippet.ColorUtils;

import colors.ColorResolver;

import formatting.TextFormatter;

/**
 * A {@link BaseSnippetViewHolder} for {@link TourSnippet}s.
 */
public class TourViewHolder extends BaseSnippetViewHolder {

    /**
     * Region, category and separator are searched from the root of the hierarchy the item belongs
     * to, not just the item, and each may be null.
     */
    public final TextView regionText;
    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView teaserText;
    /**
     * The metric views are bound only as a group: if any one of the four is null, the whole
     * metrics block is skipped.
     */
    public final TextView durationText;
    public final TextView lengthText;
    public final TextView ascentText;
    public final TextView descentText;
    /**
     * Looked up in the item first and in the root view only when the item has no such view.
     */
    public final PropertyView difficultyView;
    public final PropertyView additionalLabelView;
    public final PropertyView closedLabelView;

    /**
     * A layout variant; only the value 14 changes behaviour here, adding tinted icons beside the
     * metrics.
     */
    public int mVariant;

    public TourViewHolder(ConstraintLayout itemView, int variant) {
        super(itemView);

        mVariant = variant;

        regionText = itemView.getRootView().findViewById(R.id.text_region);
        categoryText = itemView.getRootView().findViewById(R.id.text_category);
        separatorText = itemView.getRootView().findViewById(R.id.text_separator);

        teaserText = (TextView) itemView.findViewById(R.id.text_teaser);

        durationText = (TextView) itemView.findViewById(R.id.text_duration);
        lengthText = (TextView) itemView.findViewById(R.id.text_length);
        ascentText = (TextView) itemView.findViewById(R.id.text_ascent);
        descentText = (TextView) itemView.findViewById(R.id.text_descent);

        PropertyView propertyView = itemView.findViewById(R.id.text_difficulty);
        if (propertyView == null) {
            propertyView = itemView.getRootView().findViewById(R.id.text_difficulty);
        }
        difficultyView = propertyView;

        additionalLabelView = (PropertyView) itemView.findViewById(R.id.text_additional_label);
        closedLabelView = (PropertyView) itemView.findViewById(R.id.text_closed_label);
    }

    @Override
    public void setMaxTeaserLines(int maxTeaserLines) {

        // Labels are hidden only when the font scale is above 1 and fewer than 3 teaser lines are
        // allowed. For example, fontScale 1.15 with 2 lines hides all three labels, while
        // fontScale 1.0 or a limit of 3 lines makes them visible again.
        if (context.getResources().getConfiguration().fontScale > 1 && maxTeaserLines < 3) {
            if (additionalLabelView != null) {
                additionalLabelView.setVisibility(View.GONE);
            }
            if (difficultyView != null) {
                difficultyView.setVisibility(View.GONE);
            }
            if (closedLabelView != null) {
                closedLabelView.setVisibility(View.GONE);
            }
        } else {
            if (additionalLabelView != null && additionalLabelView.getVisibility() != View.VISIBLE) {
                additionalLabelView.setVisibility(View.VISIBLE);
            }
            if (difficultyView != null && difficultyView.getVisibility() != View.VISIBLE) {
                difficultyView.setVisibility(View.VISIBLE);
            }
            if (closedLabelView != null && closedLabelView.getVisibility() != View.VISIBLE) {
                closedLabelView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void handle(TourSnippet overview) {
        super.handle(overview);

        bindCategory(categoryText, separatorText, regionText, overview);

        // set teaser
        bindTeaser(teaserText, overview.getTeaserText());

        // set title / additional info
        if (overview.hasLabel(Label.PREMIUM)) {
            // PREMIUM is checked before TOP, so a tour carrying both gets only the premium badge.
            // With neither label, the title keeps what the superclass set.
            int colorGold = ColorResolver.getColor(context, R.color.oa_premium_gold);
            int textColor = ColorResolver.getColor(titleView.getContext(), com.zendelix.navigation.R.color.oa_black);
            setTitleText(context, context.getString(com.zendelix.navigation.R.string.premium), colorGold, textColor);
        } else if (overview.hasLabel(Label.TOP)) {

            int colorBlack = ColorResolver.getColor(context, com.zendelix.navigation.R.color.oa_black);
            int colorWhite = ColorResolver.getColor(context, com.zendelix.navigation.R.color.oa_white);

            if (LayoutHelper.isNightMode(context)) {
                colorWhite = ColorUtils.darken(colorWhite);
            }

            // Upper-casing with Locale.ENGLISH keeps the result independent of the device locale;
            // with the Turkish locale, for example, "i" would become a dotted capital.
            setTitleText(context, context.getString(com.zendelix.navigation.R.string.label_top).toUpperCase(Locale.ENGLISH), colorBlack, colorWhite);
        }

        // If any metric view is missing, none of these texts are set and rowCount is not raised by
        // this block.
        if (durationText != null && ascentText != null && descentText != null && lengthText != null) {

            // variant 14 shows tinted icons beside the metrics
            if (mVariant == 14) {
                // Each SRC_IN filter paints the icon's opaque pixels in the gray while keeping its
                // shape. The icon is placed on the start (left) side of its text.
                Drawable ascentDrawable = ColorResolver.getDrawable(context, R.drawable.ic_caret_up);
                ascentDrawable.setColorFilter(new PorterDuffColorFilter(ColorResolver.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
                ascentText.setCompoundDrawablesWithIntrinsicBounds(ascentDrawable, null, null, null);

                Drawable descentDrawable = ColorResolver.getDrawable(context, R.drawable.ic_caret_down);
                descentDrawable.setColorFilter(new PorterDuffColorFilter(ColorResolver.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
                descentText.setCompoundDrawablesWithIntrinsicBounds(descentDrawable, null, null, null);

                Drawable durationDrawable = ColorResolver.getDrawable(context, R.drawable.ic_clock_16dp);
                durationDrawable.setColorFilter(new PorterDuffColorFilter(ColorResolver.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
                durationText.setCompoundDrawablesWithIntrinsicBounds(durationDrawable, null, null, null);

                Drawable lengthDrawable = ColorResolver.getDrawable(context, R.drawable.ic_arrow_left_right_16dp);
                lengthDrawable.setColorFilter(new PorterDuffColorFilter(ColorResolver.getColor(context, R.color.oa_gray_93), PorterDuff.Mode.SRC_IN));
                lengthText.setCompoundDrawablesWithIntrinsicBounds(lengthDrawable, null, null, null);
            }

            Metrics metrics = overview.getMetrics();
            if (metrics != null) {
                Duration duration = metrics.getDuration();
                if (duration != null) {
                    // Only the minimal duration is shown. A duration object with a null minimal is
                    // formatted from 0 rather than showing the hyphen.
                    double minimal = duration.getMinimal() != null ? duration.getMinimal() : 0;
                    durationText.setText(DurationFormatter.of(minimal).format());
                    // The spoken description joins the localized word for duration with the
                    // verbose formatting of the same value.
                    durationText.setContentDescription(context.getString(com.zendelix.navigation.R.string.duration) + " " + DurationFormatter.of(minimal).formatVerbose(false));
                } else {
                    durationText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                    durationText.setContentDescription(context.getString(com.zendelix.navigation.R.string.duration) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                }

                // Length is an int in meters and is formatted whenever metrics exist; there is no
                // missing-value branch for it.
                int meters = metrics.getLength();
                lengthText.setText(unitFormatter.format(meters));
                // The description reads back the text just set, so the spoken length matches the
                // displayed one.
                lengthText.setContentDescription(context.getString(com.zendelix.navigation.R.string.tacho_total_distance) + " " + lengthText.getText());

                Elevation elevation = metrics.getElevation();
                if (elevation != null) {
                    ascentText.setText(numberFormatter.format(elevation.getAscent()));
                    ascentText.setContentDescription(context.getString(com.zendelix.navigation.R.string.ascent) + " " + ascentText.getText());
                    descentText.setText(numberFormatter.format(elevation.getDescent()));
                    descentText.setContentDescription(context.getString(com.zendelix.navigation.R.string.descent) + " " + descentText.getText());
                } else {
                    ascentText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                    ascentText.setContentDescription(context.getString(com.zendelix.navigation.R.string.ascent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                    descentText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                    descentText.setContentDescription(context.getString(com.zendelix.navigation.R.string.descent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

                }
            } else {
                // With no metrics at all, each of the four views still gets a hyphen and an
                // "unknown" description, so every view is given a value on each bind.
                durationText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                durationText.setContentDescription(context.getString(com.zendelix.navigation.R.string.duration) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                lengthText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                lengthText.setContentDescription(context.getString(com.zendelix.navigation.R.string.tacho_total_distance) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                ascentText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                ascentText.setContentDescription(context.getString(com.zendelix.navigation.R.string.ascent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                descentText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                descentText.setContentDescription(context.getString(com.zendelix.navigation.R.string.descent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
            }

            // The metrics count as two rows whenever the four views exist, even if every value is
            // a hyphen.
            rowCount += 2;
        }

        // lineVisible records whether any label is shown; labelCount counts the shown labels, from
        // 0 to 3.
        boolean lineVisible = false;
        int labelCount = 0;
        // difficulty rating
        if (difficultyView != null) {
            // bindTo reports whether a difficulty could be bound; false hides the view and adds
            // nothing to the count.
            if (DifficultyItem.fromSnippet(overview).bindTo(context, difficultyView, true)) {
                setVisibilitySafe(difficultyView, View.VISIBLE);
                labelCount += 1;
                lineVisible = true;
            } else {
                setVisibilitySafe(difficultyView, View.GONE);
            }
        }

        // Tour plan, stages tour or stage
        if (additionalLabelView != null) {
            // Only one additional label is shown. A plan wins over a stages tour, which wins over
            // stage info; for example, a stages tour that is also a plan shows the plan label.
            if (overview.hasLabel(Label.PLAN)) {
                setVisibilitySafe(additionalLabelView, View.VISIBLE);
                additionalLabelView.setLabel(context.getString(com.zendelix.navigation.R.string.tour_plan).toUpperCase(), ColorResolver.getColor(context, R.color.oa_gray_57), ColorResolver.getColor(context, com.zendelix.navigation.R.color.oa_white));
                labelCount += 1;
                lineVisible = true;
            } else if (overview.isStagesTour()) {
                setVisibilitySafe(additionalLabelView, View.VISIBLE);
                additionalLabelView.setLabelResource(com.zendelix.navigation.R.string.stagesTour, true);
                labelCount += 1;
                lineVisible = true;
            } else if (overview.getStageTourInfo() != null && !overview.getStageTourInfo().isEmpty()) {
                setVisibilitySafe(additionalLabelView, View.VISIBLE);
                // Only the first stage entry is used. A stage of 3 is formatted into the numbered
                // stage text with argument "3", while 0 or below shows the plain stage text.
                int stage = overview.getStageTourInfo().get(0).getStage();
                if (stage > 0) {
                    additionalLabelView.setLabel(TextFormatter.forString(context, com.zendelix.navigation.R.string.stageApps)
                            .withArgument(String.valueOf(stage)).build(), additionalLabelView.getCurrentTextColor(), true);
                } else {
                    additionalLabelView.setLabel(context.getString(com.zendelix.navigation.R.string.stage), additionalLabelView.getCurrentTextColor(), true);
                }
                labelCount += 1;
                lineVisible = true;
            } else {
                setVisibilitySafe(additionalLabelView, View.GONE);
            }
        }

        // Open state
        if (closedLabelView != null) {
            OpenState openState = overview.getOpenState();

            // Both null and UNKNOWN hide the label and leave labelCount and lineVisible unchanged.
            if (openState != null && openState != OpenState.UNKNOWN) {
                setVisibilitySafe(closedLabelView, View.VISIBLE);

                switch (openState) {
                    case PARTLY_OPENED:
                        closedLabelView.setLabel(com.zendelix.navigation.R.string.partly_open, ColorResolver.getColor(context, R.color.oa_open_state_partly), true);
                        break;
                    case OPENED:
                        closedLabelView.setLabel(com.zendelix.navigation.R.string.openedState_opened, ColorResolver.getColor(context, R.color.oa_open_state_opened), true);
                        break;
                    case CLOSED:
                        closedLabelView.setLabel(com.zendelix.navigation.R.string.openedState_closed, ColorResolver.getColor(context, R.color.oa_open_state_closed), true);
                        break;
                }

                labelCount += 1;
                lineVisible = true;
            } else {
                setVisibilitySafe(closedLabelView, View.GONE);
            }
        }

        // With two or more labels the inherited rating view is hidden; for example, difficulty
        // plus open state hides it. A single label leaves the rating view as the superclass set
        // it.
        if (labelCount > 1 && ratingView != null) {
            ratingView.setVisibility(View.GONE);
        }

        // Shown labels take the rating line. If the superclass had not set hasRating, it is set
        // here and one row is counted, so the line is counted once and not twice.
        if (lineVisible) {
            if (!hasRating) {
                hasRating = true;
                rowCount += 1;
            }
        } else if (hasRating) {
            if (distanceView != null) {
                distanceView.setPadding(distanceView.getPaddingLeft(), DensityUtils.dpToPx(context, 20), distanceView.getPaddingRight(), distanceView.getPaddingBottom());
            }
        }
    }

}
