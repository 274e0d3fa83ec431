/*
 * Binds an object-of-interest snippet to a card's shared views and estimates how many text rows
 * the card uses. `render` calls `bindSnippet`, which resets `rowCount`, stores the context and
 * formatters, sets the title, and then calls `scheduleLayout`. `scheduleLayout` hands this holder,
 * as an `OoiSnippetAction`, to the snippet's `apply`, so the `handle` overload for its type can
 * bind more views. Each bind helper (`bindCategory`, `bindTeaser`, `bindPrice`, `bindRating`) adds
 * to `rowCount`. A layout pass posted on the title view then adds the title's lines, limits the
 * teaser, and shows or hides the description and rating by that count. The context and formatters
 * are only set by `bindSnippet`, so everything that formats text depends on that call having run
 * first.
 */
package app.snippet.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetAction;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.views.RatingView;
import com.zendelix.showcase.offline.DownloadState;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.quadelia.SnippetRenderer;

import app.snippet.LayoutHelper;

import app.snippet.TextViewHelper;

import app.extensions.GeoConvertersKt;

import app.snippets.SnippetActionListener;

import androidx.core.widget.TextViewCompat;

import text.LocaleHolder;

import strings.StringTemplate;

import formatting.AltitudeFormatter;

import formatting.DateFormatter;

import formatting.DistanceFormatter;

import formatting.PercentFormatter;

import formatting.TextFormatter;

import formatting.TimeFormatter;

import java.util.Locale;

import display.DensityUtils;

import colors.ColorResolver;

import geocoding.GeoUtils;

import positioning.LocationProvider;

public abstract class BaseSnippetViewHolder implements SnippetRenderer, OoiSnippetAction {

    /**
     * Formatters taken from the `TextFormatter` on each `bindSnippet`; they are null until the
     * first bind, and `bindDistance`, `bindCategory` and subclasses read them.
     */
    public DistanceFormatter unitFormatter;
    public AltitudeFormatter numberFormatter;
    public PercentFormatter percentFormatter;
    public TimeFormatter stringProvider;
    public DateFormatter dateFormatter;

    /**
     * Set from `oax.getContext()` in `bindSnippet`, not in the constructor, so `formatString`,
     * `bindDistance` and the visibility methods need a prior bind.
     */
    public Context context;

    public TextView titleView;
    public RatingView ratingView;
    public TextView distanceView;

    public TextView descriptionView;

    /**
     * When true, `bindSnippet` prefixes the title with the snippet id in square brackets.
     */
    public boolean showId;
    public boolean hasRating;
    /**
     * Estimated count of text rows the card shows; reset to 0 at each bind, raised by the bind
     * helpers and `layoutRows`, and compared against 4 by the row-visibility methods.
     */
    public int rowCount;

    /**
     * `findViewById` returns null for ids the layout lacks. The rating, distance and description
     * views are null-checked where used, but the title view is used without a check, so every
     * layout needs `snippet_title`.
     */
    public BaseSnippetViewHolder(ConstraintLayout container) {
        this.titleView = container.findViewById(R.id.snippet_title);
        this.ratingView = container.findViewById(R.id.view_community_rating);
        this.distanceView = container.findViewById(R.id.text_distance);
        this.descriptionView = container.findViewById(R.id.text_additional_description);

        this.hasRating = false;
        this.rowCount = 0;
    }

    /**
     * Clears any ellipsizing before `TextViewHelper.showSmallBadge` lays out the title with its
     * badge; the last three arguments are fixed at -1, 0.75 and false.
     */
    public static void setEllipsizedText(Context context, TextView textView, String title, int badgeId, int badgeIconId) {
        textView.setEllipsize(null);
        TextViewHelper.showSmallBadge(context, textView, title, badgeId, badgeIconId, -1, 0.75F, false);
    }

    public void setTitleText(Context context, String title, int badgeId, int badgeIconId) {
        setEllipsizedText(context, titleView, title, badgeId, badgeIconId);
    }

    /**
     * Entry point for one bind; the tour occupancy text is applied before `rowCount` is reset and
     * adds no rows. The `schedule` flag decides whether the type-specific handlers and layout pass
     * run at all.
     */
    public void bindSnippet(OAX oax, GlideRequests glideRequests, TextFormatter textFormatter, OoiSnippet snippet, boolean schedule) {
        if (snippet instanceof TourSnippet) {
            TourSnippet ts = (TourSnippet) snippet;
            // The value stored under this key must be a String or null, or the cast throws. An
            // empty string leaves the description view untouched.
            String alternativeDescription = (String) ts.get("occupancy_alternative_text");
            if (alternativeDescription != null && !alternativeDescription.isEmpty()) {
                if (descriptionView != null) {
                    descriptionView.setText(alternativeDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Reset before any handler runs, so a recycled holder does not carry rows over from its
        // previous snippet.
        this.rowCount = 0;
        this.context = oax.getContext();

        // `setForceDarkAllowed` only exists from API 29 (Q), hence the guard. In night mode the
        // title gets the light gray colour; otherwise its colour is not changed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            titleView.setForceDarkAllowed(false);
            if (LayoutHelper.isNightMode(context)) {
                titleView.setTextColor(ColorResolver.resolveColor(context, R.color.oa_gray_f3));
            }
        }

        // The formatters are stored before `scheduleLayout`, because the handlers it triggers
        // format distances, dates and percentages with them.
        this.unitFormatter = textFormatter.distanceFormatter();
        this.numberFormatter = textFormatter.altitudeFormatter();
        this.percentFormatter = textFormatter.percentFormatter();
        this.stringProvider = textFormatter.timeFormatter();
        this.dateFormatter = textFormatter.dateFormatter();

        titleView.setText(snippet.getTitle());

        // Example: id "42" and title "Lake Loop" become "[42] Lake Loop".
        if (this.showId) {
            String prefix = "[".concat(snippet.getId()).concat("] ");
            titleView.setText(prefix.concat(titleView.getText().toString()));
        }

        // With `schedule` false only the title and formatters are bound; `render` always passes
        // true.
        if (schedule) {
            scheduleLayout(snippet);
        }
    }

    /**
     * Builds the "category · region" line. `hasIcon` means the category text was set, from the
     * snippet's category or, failing that, from a fixed string for guide, landing page, custom
     * page or challenge types. The line counts as one row if either part is present.
     */
    public void bindCategory(TextView categoryText, TextView separatorText, TextView regionText, OoiSnippet snippet) {
        boolean hasIcon = false;

        if (categoryText != null && snippet.getCategory() != null) {
            categoryText.setText(snippet.getCategory().getTitle());
            hasIcon = true;
        } else if (categoryText != null && snippet.getType() == OoiType.GUIDE) {
            categoryText.setText(com.zendelix.navigation.R.string.guide);
            hasIcon = true;
        } else if (categoryText != null && snippet.getType() == OoiType.LANDING_PAGE) {
            categoryText.setText(com.zendelix.navigation.R.string.landing_page);
            hasIcon = true;
        } else if (categoryText != null && snippet.getType() == OoiType.CUSTOM_PAGE) {
            categoryText.setText(com.zendelix.navigation.R.string.custom_page);
            hasIcon = true;
        } else if (categoryText != null && snippet.getType() == OoiType.CHALLENGE) {
            categoryText.setText(com.zendelix.navigation.R.string.challenge);
            hasIcon = true;
        }

        boolean hasRegion = false;

        if (regionText != null) {
            String regionTitle = null;

            RelatedRegion primaryRegion = snippet.getPrimaryRegion();
            if (primaryRegion != null) {
                regionTitle = primaryRegion.getTitle();
            }

            // For stories the region slot shows the last-modified date instead of a region. The
            // meta and its timestamp must then be present, as they are read without null checks.
            if (snippet.getType() == OoiType.STORY) {
                regionTitle = dateFormatter.parse(snippet.getMeta().getTimestamp().getLastModifiedAt()).toText();
            }

            // The region and separator are only made visible when a category was also set. A
            // region without a category keeps its current visibility but still counts as a row.
            if (regionTitle != null) {
                regionText.setText(regionTitle);
                if (hasIcon) {
                    regionText.setVisibility(View.VISIBLE);
                    setVisibilitySafe(separatorText, View.VISIBLE);
                }
                hasRegion = true;
            } else {
                regionText.setVisibility(View.GONE);
                if (separatorText != null) {
                    separatorText.setVisibility(View.GONE);
                }
            }
        }

        if (hasIcon || hasRegion) {
            rowCount += 1;
        }
    }

    /**
     * `setHtmlText` returns whether text was set; on true the teaser adds as many rows as the view
     * currently reports lines, otherwise it is hidden and adds none.
     */
    public void bindTeaser(TextView teaserText, String teaserString) {
        if (teaserText == null) {
            return;
        }

        if (TextViewHelper.setHtmlText(teaserText, teaserString, false)) {
            teaserText.setVisibility(View.VISIBLE);
            rowCount += teaserText.getLineCount();
        } else {
            teaserText.setVisibility(View.GONE);
        }
    }

    /**
     * `priceText` must not be null. When a price text exists it is shown inside the "from price"
     * template and adds one row; otherwise the view is hidden.
     */
    public void bindPrice(TextView priceText, PriceInfo priceInfo) {
        if (priceInfo != null && priceInfo.getPriceText() != null) {
            priceText.setVisibility(View.VISIBLE);
            priceText.setText(formatString(com.zendelix.navigation.R.string.snippet_from_price)
                .withArgument(priceInfo.getPriceText())
                .build());
            rowCount += 1;
        } else {
            priceText.setVisibility(View.GONE);
        }
    }

    /**
     * Hook called by `layoutRows` with 1 to 3 lines; the base holder has no teaser and ignores it.
     */
    public void setMaxTeaserLines(int maxLines) {
        // Subclasses should override
    }

    /**
     * The `handle` overloads are the per-type steps reached through `apply`. Empty ones leave the
     * card with only what `bindSnippet` set, and subclasses override them to bind their own views.
     */
    @Override
    public void handle(OoiSnippet snippet) {
    }

    @Override
    public void handle(CustomPageSnippet snippet) {
    }

    @Override
    public void handle(GuideSnippet snippet) {
    }

    @Override
    public void handle(LandingPageSnippet snippet) {
    }

    @Override
    public void handle(KnowledgePageSnippet snippet) {
    }

    /**
     * Rated types bind rating and distance; only the rating changes `rowCount`, so the order of
     * the two calls does not affect the count.
     */
    @Override
    public void handle(LodgingSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(DocumentSnippet snippet) {
    }

    @Override
    public void handle(TourSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(TrackSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(PoiSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    /**
     * Region, report, offer and basket snippets bind distance only, so no rating row is counted
     * for them.
     */
    @Override
    public void handle(RegionSnippet snippet) {
        bindDistance(snippet);
    }

    @Override
    public void handle(AccessibilityReportSnippet snippet) {
        bindDistance(snippet);
    }

    @Override
    public void handle(AvalancheReportSnippet snippet) {
        bindDistance(snippet);
    }

    @Override
    public void handle(WebcamSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(ConditionSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(EventSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(GastronomySnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(CommentSnippet snippet) {
    }

    @Override
    public void handle(LiteratureSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(OfferSnippet snippet) {
        bindDistance(snippet);
    }

    @Override
    public void handle(BasketSnippet snippet) {
        bindDistance(snippet);
    }

    @Override
    public void handle(StorySnippet snippet) {
        bindDistance(snippet);
        bindRating(snippet);
    }

    @Override
    public void handle(SkiResortSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(TaskSnippet snippet) {
    }

    /**
     * `PRO_PLUS` is checked before `PRO`, so a user carrying both gets the pro-plus icon. The icon
     * sits at the end of the title with 4 dp padding and a light gray tint. With neither label the
     * title's drawables are left as they were.
     */
    @Override
    public void handle(UserSnippet snippet) {
        if (snippet.hasLabel(Label.PRO_PLUS)) {
            titleView.setCompoundDrawablePadding(DensityUtils.dpToPixels(context, 4));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pro_plus_16dp, 0);

            ColorStateList colorStateList = ColorStateList.valueOf(ColorResolver.resolveColor(context, R.color.oa_gray_f3));
            TextViewCompat.setCompoundDrawableTintList(titleView, colorStateList);
        } else if (snippet.hasLabel(Label.PRO)) {
            titleView.setCompoundDrawablePadding(DensityUtils.dpToPixels(context, 4));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pro_16dp, 0);

            ColorStateList colorStateList = ColorStateList.valueOf(ColorResolver.resolveColor(context, R.color.oa_gray_f3));
            TextViewCompat.setCompoundDrawableTintList(titleView, colorStateList);
        }
    }

    @Override
    public void handle(TeamActivitySnippet snippet) {
    }

    @Override
    public void handle(HutSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(FacilitySnippet snippet) {
    }

    /**
     * Verified organizations get the verified icon with its tint cleared, so the drawable keeps
     * its own colours.
     */
    @Override
    public void handle(OrganizationSnippet snippet) {
        if (snippet.hasLabel(Label.VERIFIED)) {
            titleView.setCompoundDrawablePadding(DensityUtils.dpToPixels(context, 4));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);

            TextViewCompat.setCompoundDrawableTintList(titleView, null);
        }
    }

    @Override
    public void handle(ImageSnippet snippet) {
    }

    @Override
    public void handle(MountainLiftSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(CrossCountrySkiRunSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(SkiRunSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(SledgingTrackSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(SnowShoeingTrackSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(WinterHikingTrackSnippet snippet) {
        bindRating(snippet);
        bindDistance(snippet);
    }

    @Override
    public void handle(ChallengeSnippet snippet) {
    }

    @Override
    public void handle(final SocialGroupSnippet snippet) {
    }

    /**
     * Runs after the title has been measured. A one-line title leaves 3 teaser lines and a longer
     * one 2, minus one when a community rating is shown. Example: a tour with a rating has
     * `rowCount` 1 after `bindRating`; a one-line title gives 3 − 1 = 2 teaser lines and
     * `rowCount` 2, which keeps the description visible at normal font scale.
     */
    public final void layoutRows(OoiSnippet snippet, TextView titleView, TextView descriptionView, RatingView ratingView) {
        int lines = titleView.getLineCount();

        int setLines = lines > 1 ? 2 : 3;

        if (hasCommunityRating(snippet)) {
            setLines -= 1;
        }

        setMaxTeaserLines(setLines);

        rowCount += lines;

        setTextVisibilityForRows(rowCount, descriptionView);
        setRatingVisibilityForRows(rowCount, ratingView);
    }

    public void scheduleLayout(final OoiSnippet snippet) {
        // Handlers run first so their rows are already in `rowCount` when the posted layout pass
        // reads it.
        snippet.apply(this);
        // The views are captured now; the layout pass runs once the title has been measured
        TextView titleView = this.titleView;
        TextView descriptionView = this.descriptionView;
        RatingView ratingView = this.ratingView;
        titleView.post(() -> layoutRows(snippet, titleView, descriptionView, ratingView));
    }

    /**
     * True only when community info exists and has at least one rating. Subclasses may override
     * it; `layoutRows` uses it to reserve a teaser line.
     */
    public boolean hasCommunityRating(OoiSnippet snippet) {
        return (snippet.getCommunityInfo() != null && snippet.getCommunityInfo().getRatingCount() > 0);
    }

    /**
     * Formats the count through the `LocaleHolder` instance with the device's default `Locale`.
     */
    public String formatCount(int value) {
        return LocaleHolder.get().format(Locale.getDefault(), value);
    }

    /**
     * Default ignores the listener.
     */
    public void setActionListener(SnippetActionListener actionListener) {
    }

    /**
     * Templates use the context stored by `bindSnippet`, so this must not be called before the
     * first bind.
     */
    public StringTemplate formatString(int stringId) {
        return StringTemplate.create(context, stringId);
    }

    /**
     * Takes effect at the next `bindSnippet`, which is where the id prefix is applied.
     */
    public void setShowId(boolean showId) {
        this.showId = showId;
    }

    public final void bindDistance(OoiSnippet ooiSnippet) {
        /*
         * No location = can't determine the distance
         */
        if (distanceView != null) {
            // Distance runs from the last known device location to the snippet's point, converted
            // to a `Location`. It is formatted with `unitFormatter` into the "distance from here"
            // template, and the not-available abbreviation is used in the same template when no
            // location is known. This adds no rows.
            Location location = LocationProvider.getLastLocation(context);
            if (location != null) {
                double distance = GeoUtils.getDistance(GeoConvertersKt.toLocation(ooiSnippet.getPoint()), location);
                distanceView.setText(formatString(com.zendelix.navigation.R.string.distance_from_here)
                    .withValue(unitFormatter.formatDistance(distance))
                    .build());
            } else {
                distanceView.setText(formatString(com.zendelix.navigation.R.string.distance_from_here)
                    .withArgument(context.getString(com.zendelix.navigation.R.string.abbreviation_not_available))
                    .build());
            }
        }
    }


    /**
     * Default ignores the download state.
     */
    public void bindOffline(DownloadState downloadState) {
    }

    @Override
    public void render(OAX oax, GlideRequests glideRequests, TextFormatter textFormatter, OoiSnippet ooiSnippet) {
        bindSnippet(oax, glideRequests, textFormatter, ooiSnippet, true);
    }

    /**
     * When a rating is shown it is passed as a float, adds one row and sets `hasRating`; otherwise
     * the rating view is hidden. A null rating view skips all of this.
     */
    public final void bindRating(OoiSnippet snippet) {
        if (ratingView != null) {
            if (hasCommunityRating(snippet)) {
                ratingView.setVisibility(View.VISIBLE);

                double rating = 0;
                if (snippet.getCommunityInfo() != null) {
                    rating = snippet.getCommunityInfo().getRating();
                }

                ratingView.setRating((float) rating);

                rowCount++;

                hasRating = true;
            } else {
                ratingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the default "opened" label for the open state.
     */
    public void bindOpenState(PropertyView openStateView, OpenState openState) {
        bindOpenStateWithLabel(openStateView, openState, com.zendelix.navigation.R.string.openedState_opened);
    }

    /**
     * A null view does nothing; a null or `UNKNOWN` state hides it. Opened uses the caller's label
     * with the open colour, while partly opened and closed use fixed labels and colours.
     */
    public void bindOpenStateWithLabel(PropertyView openStateView, OpenState openState, int openedStringId) {
        if (openStateView == null) {
            return;
        }

        if (openState == null || openState == OpenState.UNKNOWN) {
            setVisibilitySafe(openStateView, View.GONE);
            return;
        }

        setVisibilitySafe(openStateView, View.VISIBLE);

        switch (openState) {
            case OPENED:
                openStateView.setLabel(openedStringId, ColorResolver.resolveColor(context, R.color.oa_open_state_opened), true);
                break;

            case PARTLY_OPENED:
                openStateView.setLabel(com.zendelix.navigation.R.string.partly_open, ColorResolver.resolveColor(context, R.color.oa_open_state_partly), true);
                break;

            case CLOSED:
                openStateView.setLabel(com.zendelix.navigation.R.string.openedState_closed, ColorResolver.resolveColor(context, R.color.oa_open_state_closed), true);
                break;
        }
    }

    /**
     * Shows the view when the font scale is at most 1.0 and `rowCount` is at most 4, or when the
     * view is currently `GONE`; otherwise it is hidden. Example: scale 1.0 with 4 rows stays
     * visible, 5 rows hides a visible view, and scale 1.3 hides it even with 2 rows.
     */
    public final void setTextVisibilityForRows(int rowCount, TextView textView) {
        if (textView == null) {
            return;
        }

        if (!(context.getResources().getConfiguration().fontScale > 1.0f) && rowCount <= 4 || textView.getVisibility() == View.GONE) {
            if (textView.getVisibility() != View.VISIBLE) {
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as `setTextVisibilityForRows`, applied to the rating view.
     */
    public final void setRatingVisibilityForRows(int rowCount, RatingView ratingView) {
        if (ratingView == null) {
            return;
        }

        if (!(context.getResources().getConfiguration().fontScale > 1.0f) && rowCount <= 4 || ratingView.getVisibility() == View.GONE) {
            if (ratingView.getVisibility() != View.VISIBLE) {
                ratingView.setVisibility(View.VISIBLE);
            }
        } else {
            ratingView.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts null views and only calls `setVisibility` when the value actually changes.
     */
    public void setVisibilitySafe(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

}
