/*
 * Builds a way-type legend for a tour. Each legend entry gets a text row with its title, length
 * and share, plus a colored segment in a horizontal bar whose width is proportional to that share.
 * setData stores the tour, drops the cached total length and rebuilds everything through
 * updateLegend. The left and right margins are subtracted from the screen width, so the segments
 * together span the width between those margins.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import app.extensions.StringExtensionsKt;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import text.LocaleHolder;
import strings.StringTemplate;

import formatting.DistanceFormatter;
import formatting.PercentFormatter;
import formatting.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import display.DensityUtils;
import display.ScreenMetrics;

import app.snippet.ColorUtils;

public class ElevationProfileWayTypeView extends LinearLayout {

    /**
     * Source of the legend. It is null until setData, and updateLegend does nothing while it is
     * null.
     */
    public Tour tour;

    public ElevationProfileLegendView legendView;
    public LinearLayout colorBar;

    /**
     * Height of every color segment, 8 dp converted to pixels in initViews.
     */
    public int legendBarHeight;
    /**
     * Written into this view's margin layout params and subtracted from the screen width when
     * sizing segments.
     */
    public int rightMargin, leftMargin;

    public PercentFormatter percentFormatter;
    public DistanceFormatter lengthFormatter;

    /**
     * NaN means "not summed yet". getTotalLength fills it once, and setData resets it for a new
     * tour.
     */
    public double totalLength = Double.NaN;

    public ElevationProfileWayTypeView(Context context, int leftMargin, int rightMargin) {
        super(context);
        initMargins(context, leftMargin, rightMargin);
    }

    public final void initDefaults(Context context) {
        // Passing -1 for both margins means none were given, so setMargins is skipped and both
        // stay 0.
        initViews(context, null, -1, -1);
    }

    public final void initMargins(Context context, int leftMargin, int rightMargin) {
        initViews(context, null, leftMargin, rightMargin);
    }

    /**
     * Inflates the bottom layout into this view, looks up the legend container and color bar, and
     * creates both formatters. These must exist before updateLegend or LegendItemView run.
     */
    public final void initViews(Context context, Tour tour, int aLeftMargin, int aRightMargin) {
        View.inflate(context, R.layout.elevation_profile_extended_bottom, this);

        legendView = findViewById(R.id.tagCloudView);
        colorBar = findViewById(R.id.lLColoredBlock);

        percentFormatter = TextFormatter.from(getContext())
                                        .percentFormatter();

        lengthFormatter = TextFormatter.from(getContext())
                                       .distanceFormatter();

        setOrientation(VERTICAL);

        this.legendBarHeight = DensityUtils.dpToPx(getContext(), 8.0f);

        // If either margin is given, both are stored exactly as passed, including a -1 for the
        // other one. setMargins takes the right margin first.
        if (aLeftMargin > -1 || aRightMargin > -1) {
            setMargins(aRightMargin, aLeftMargin);
        }
        if (tour != null) {
            setData(tour);
        }
    }

    public void setMargins(int aRightMargin, int aLeftMargin) {
        rightMargin = aRightMargin;
        leftMargin = aLeftMargin;
    }

    public ElevationProfileWayTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults(context);
    }

    public final void updateLegend() {
        if (legendView == null || tour == null) {
            return;
        }

        // Only margin-capable layout params receive the margins. Other kinds of params are left as
        // they are.
        final ViewGroup.LayoutParams lp = getLayoutParams();

        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams fm = (ViewGroup.MarginLayoutParams) lp;
            fm.leftMargin = leftMargin;
            fm.rightMargin = rightMargin;
        }

        // Without way-type info an empty list is used, so the clears below still run and nothing
        // is added.
        List<LegendEntry> rawLegend = tour.getWayTypeInfo() != null ? tour.getWayTypeInfo()
                                                                          .getLegend() : new ArrayList<>();

        final List<LegendEntry> legendEntries = rawLegend;

        // Sorts longest first, so both the legend rows and the bar segments run from largest share
        // to smallest.
        Collections.sort(legendEntries, new LegendLengthComparator());

        // Old rows and segments are removed so that repeated calls replace the content instead of
        // stacking it.
        legendView.removeAllViews();
        colorBar.removeAllViews();

        double totalLength = getTotalLength();

        for (LegendEntry entry : legendEntries) {

            LegendItemView view = new LegendItemView(getContext(), entry);

            legendView.addView(view);

            // Length info
            View colorEntryIndicator = new View(getContext());
            colorEntryIndicator.setBackgroundColor(ColorUtils.parseColor(entry.getColor()));

            // This gives a fraction of the total. For example, 2500 of 10000 gives 25, then 0.25.
            // With a 1080 px screen and 16 px margins, the segment is (1080 − 16 − 16) × 0.25 =
            // 262 px, truncated by the int cast.
            double percentage = entry.getLength() * 100 / totalLength;
            percentage /= 100;

            final double lineWidth = (ScreenMetrics.of(getContext()).getWidth() -
                    rightMargin -
                    leftMargin) *
                    percentage;

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) lineWidth, legendBarHeight);
            colorEntryIndicator.setLayoutParams(layoutParams);
            colorBar.addView(colorEntryIndicator);
        }
    }

    /**
     * Requires a non-null tour. If there is no way-type info, the total stays NaN. If every length
     * is 0, the shares are 0/0 = NaN, and the int cast in updateLegend turns those widths into 0.
     */
    public final double getTotalLength() {
        // Sums the legend lengths once and caches the result.
        if (Double.isNaN(totalLength) && tour.getWayTypeInfo() != null) {
            totalLength = 0;

            for (LegendEntry entry : tour.getWayTypeInfo()
                                         .getLegend()) {
                totalLength += entry.getLength();
            }

        }
        return totalLength;
    }

    public void setData(Tour tour) {
        this.tour = tour;
        // Reset before rebuilding, so the new tour's lengths are summed afresh rather than reusing
        // the previous total.
        totalLength = Double.NaN;
        updateLegend();
    }

    /**
     * An inner class, so each row reads the enclosing view's formatters and cached total.
     */
    public class LegendItemView extends LinearLayout {

        /**
         * Init view from LegendEntry
         */
        public final void bindEntry(Context context, AttributeSet entryAttrs, LegendEntry entry) {
            // Inflates before the null check, so a null entry still yields an empty row.
            inflate(context, R.layout.view_legend, this);

            final TextView typeTextView = findViewById(R.id.legendText);
            final View colorView = findViewById(R.id.legendColor);

            if (entry == null) {
                return;
            }

            // Unlike the bar, the formatter gets the value in percent units: 2500 of 10000 passes
            // 25, not 0.25.
            final double percentage = entry.getLength() * 100 / getTotalLength();
            final String formattedPercent = percentFormatter.value(percentage)
                                                            .toText(LocaleHolder.current());

            // Produces "title length (share)". The title gets its first letter capitalized, and a
            // missing title leaves an empty first part.
            CharSequence typeText = StringTemplate.fromText(context, "%s %s (%s)")
                                               .withArgument(entry.getTitle() != null ? StringExtensionsKt.capitalizeFirst(entry.getTitle()) : "")
                                               .withArgument(lengthFormatter.formatLength(entry.getLength()))
                                               .withArgument(formattedPercent)
                                               .build();

            typeTextView.setText(typeText);
            colorView.setBackgroundColor(ColorUtils.parseColor(entry.getColor()));
        }

        public LegendItemView(Context context, LegendEntry entry) {
            super(context);
            bindEntry(context, null, entry);
        }
    }

    public class LegendLengthComparator implements Comparator<LegendEntry> {
        @Override
        public int compare(LegendEntry left, LegendEntry right) {
            // Right is compared with left, which orders entries by descending length.
            return Double.compare(right.getLength(), left.getLength());
        }
    }
}
