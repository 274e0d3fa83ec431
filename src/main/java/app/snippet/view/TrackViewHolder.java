/*
 * Shows a recorded track snippet in a list row. After the superclass binding it fills in category
 * and region, then a TRACK label: in the property view if there is one, otherwise as a title
 * badge. Next come the four metrics with spoken descriptions and the recording time. Duration
 * prefers moving time over minimal time. The timestamp is the start time if present, else the
 * creation time, and is formatted in the track's time zone or one derived from its point. rowCount
 * is raised for the metrics and for a shown date line.
 */
package app.snippet.view;

import duration.DurationFormatter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import java.util.Locale;

import app.extensions.GeoConvertersKt;

import colors.ColorResolver;

import formatting.TextFormatter;

/**
 * A {@link BaseSnippetViewHolder} for {@link TrackSnippet}s.
 */
public class TrackViewHolder extends BaseSnippetViewHolder {

    /**
     * Region, category and separator are searched from the root of the hierarchy, not just the
     * item, and each may be null.
     */
    public final TextView regionText;
    public final TextView categoryText;
    public final TextView separatorText;
    public final TextView durationText;
    public final TextView lengthText;
    public final TextView ascentText;
    public final TextView descentText;

    /**
     * dateView and recordedOnView are alternatives: the timestamp goes to dateView when it exists,
     * otherwise to recordedOnView.
     */
    public final TextView dateView;
    public final TextView recordedOnView;
    /**
     * Only the value 14 changes behaviour, adding tinted icons to the metrics.
     */
    public int mVariant;

    public final PropertyView additionalLabelView;

    public TrackViewHolder(ConstraintLayout itemView, int variant) {
        super(itemView);

        mVariant = variant;

        regionText = itemView.getRootView().findViewById(R.id.text_region);
        categoryText = itemView.getRootView().findViewById(R.id.text_category);
        separatorText = itemView.getRootView().findViewById(R.id.text_separator);


        durationText = itemView.findViewById(R.id.text_duration);
        lengthText = itemView.findViewById(R.id.text_length);
        ascentText = itemView.findViewById(R.id.text_ascent);
        descentText = itemView.findViewById(R.id.text_descent);
        dateView = itemView.findViewById(R.id.text_date);
        recordedOnView = itemView.findViewById(R.id.text_recorded_on_timestamp);

        additionalLabelView = itemView.findViewById(R.id.text_additional_label);
    }

    @Override
    public void setMaxTeaserLines(int maxTeaserLines) {

        // With fontScale above 1 and fewer than 3 teaser lines, the date and track label are
        // hidden. For example, fontScale 1.3 with 2 lines hides them, and a limit of 3 shows them
        // again.
        if (context.getResources().getConfiguration().fontScale > 1 && maxTeaserLines < 3) {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
            if (additionalLabelView != null) {
                additionalLabelView.setVisibility(View.GONE);
            }
        } else {
            if (dateView != null && dateView.getVisibility() != View.VISIBLE) {
                dateView.setVisibility(View.VISIBLE);
            }
            if (additionalLabelView != null && additionalLabelView.getVisibility() != View.VISIBLE) {
                additionalLabelView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void handle(TrackSnippet overview) {
        super.handle(overview);

        bindCategory(categoryText, separatorText, regionText, overview);

        // track label
        if (additionalLabelView != null) {
            // This path upper-cases with the default locale, while the title-badge path below uses
            // Locale.ENGLISH.
            additionalLabelView.setLabel(context.getString(com.zendelix.navigation.R.string.track).toUpperCase(), ColorResolver.getColor(context, R.color.oa_gray_57), ColorResolver.getColor(context, com.zendelix.navigation.R.color.oa_white));
        } else {
            // Without a label view, the track marker goes into the title as a badge, with gray and
            // white passed as its two colors.
            int colorGray = ColorResolver.getColor(context, R.color.oa_gray_57);
            int colorWhite = ColorResolver.getColor(context, com.zendelix.navigation.R.color.oa_white);

            setTitleText(context, context.getString(com.zendelix.navigation.R.string.track).toUpperCase(Locale.ENGLISH), colorGray, colorWhite);
        }

        // duration, length, ascent, descent
        if (durationText != null && ascentText != null && descentText != null && lengthText != null) {

            // variant 14 shows tinted icons beside the metrics
            if (mVariant == 14) {
                // These are the same gray-tinted start icons as in the tour holder's variant 14.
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
                    // Moving time is used when it is set and above 0, then minimal time, then 0.
                    // For example, moving 0 and minimal 3600 gives 3600; both null gives 0.
                    double durationTime = duration.getMoving() != null && duration.getMoving() > 0 ? duration.getMoving() : duration.getMinimal() != null ? duration.getMinimal() : 0;
                    durationText.setText(DurationFormatter.of(durationTime).format());
                    durationText.setContentDescription(context.getString(com.zendelix.navigation.R.string.duration) + " " + DurationFormatter.of(durationTime).formatVerbose(false));
                } else {
                    durationText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                    durationText.setContentDescription(context.getString(com.zendelix.navigation.R.string.duration) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                }

                // Length is an int in meters and is formatted whenever metrics exist; there is no
                // missing-value branch for it.
                int meters = metrics.getLength();
                lengthText.setText(unitFormatter.format(meters));
                // The description reads back the displayed text, so the spoken length matches it.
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
                // With no metrics, each view gets a hyphen and an "unknown" description instead of
                // being left as it was.
                durationText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                durationText.setContentDescription(context.getString(com.zendelix.navigation.R.string.duration) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                lengthText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                lengthText.setContentDescription(context.getString(com.zendelix.navigation.R.string.tacho_total_distance) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                ascentText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                ascentText.setContentDescription(context.getString(com.zendelix.navigation.R.string.ascent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
                descentText.setText(com.zendelix.navigation.R.string.no_value_hyphen);
                descentText.setContentDescription(context.getString(com.zendelix.navigation.R.string.descent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
            }

            // The metrics count as two rows whenever all four views exist, even if every value is
            // a hyphen.
            rowCount += 2;
        }

        String timestamp = null;
        String timeZoneId = null;

        // The start time is preferred, and the time zone is taken only from the same times object.
        // Falling back to createdAt from meta leaves the zone null.
        if (overview.getTimes() != null && overview.getTimes().getStartTime() != null) {
            timestamp = overview.getTimes().getStartTime();
            timeZoneId = overview.getTimes().getTimezone();
        } else if (overview.getMeta() != null && overview.getMeta().getTimestamp() != null) {
            timestamp = overview.getMeta().getTimestamp().getCreatedAt();
        }
        // When no zone came with the start time, including the createdAt case, it is derived from
        // the snippet's point.
        if (timeZoneId == null) {
            timeZoneId = GeoConvertersKt.timeZoneId(overview.getPoint());
        }

        if (timestamp != null) {
            // The timestamp is formatted as a numeric date with year and time of day, in the
            // chosen zone.
            String timestampText = dateFormatter
                    .parse(timestamp)
                    .format(DateUtils.FORMAT_NUMERIC_DATE
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_TIME, timeZoneId);

            // Only the dateView path adds a row. The recordedOnView path wraps the text in the
            // recorded-on string and leaves rowCount unchanged.
            if (dateView != null) {
                rowCount += 1;
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(timestampText);
            } else if (recordedOnView != null) {
                recordedOnView.setVisibility(View.VISIBLE);
                recordedOnView.setText(TextFormatter.forString(context, com.zendelix.navigation.R.string.feedfollow_feed_recorded_date).withArgument(timestampText).build());
            }
        } else {
            // Without a timestamp, both date views are hidden and no row is counted.
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
            if (recordedOnView != null) {
                recordedOnView.setVisibility(View.GONE);
            }
        }
    }

}
