/*
 * Renders a one-row summary of an item: a category or state icon, a title and the primary region.
 * Depending on the type it also shows a member count, an altitude, a date, a distance with a
 * direction arrow, and a classified-POI marker. bind and render both route to bindSnippet, which
 * returns early once bound is set; bind clears bound first so a detailed object rebinds, while
 * render keeps an earlier result. bindSnippet stores the snippet in a field that
 * updateDistanceInfo reads to measure the distance from the last known location, and
 * onCompassChanged reruns that measurement with a new bearing to turn the arrow. Member clicks are
 * reported through the ResultCallback.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.Times;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.offline.DownloadState;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import core.CompassDirection;
import formatting.FormattedDate;
import text.LocaleHolder;
import strings.StringTemplate;

import formatting.AltitudeFormatter;
import formatting.DistanceFormatter;
import formatting.TextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.quadelia.SnippetRenderer;

import app.avalanche.OoiAction;
import app.avalanche.ResultCallback;

import geocoding.GeoUtils;

import ui.avalanche.DetailModule;

import comments.SharedElementTransitions;

import app.extensions.OoiUtilsKt;
import app.extensions.SocialGroupSnippetKt;
import app.extensions.GeoConvertersKt;

import app.dradezo.DradeZoExtensionsKtKt;

import app.snippet.ColorUtils;

import positioning.LocationProvider;

public class CategoryInfoView extends LinearLayout implements DetailModule, SnippetRenderer {

    public ImageView iconImage;
    public TextView titleText;
    public TextView regionText;
    public View separator;
    public TextView membersText;
    public View dateSeparator;
    public TextView dateText;
    public View classifiedPoiSeparator;
    public View classifiedPoiView;
    public View distanceInfoView;

    /**
     * Receives OPEN_SOCIAL_GROUPS_PARTICIPANTS when the member count is clicked; clicks are
     * ignored while it is null.
     */
    public ResultCallback listener;
    /**
     * Set at the end of bindSnippet; while it is true, later bindSnippet calls return at once.
     * bind resets it and render does not.
     */
    public boolean bound;

    /**
     * The last snippet bound through the main branch, whose point updateDistanceInfo reads; it
     * stays null while only hidden or basket snippets have been bound.
     */
    public OoiSnippet snippet;

    public CategoryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.ooi_details_module_category_info, this);
        // Set after inflating so that the icon and the texts sit side by side.
        setOrientation(HORIZONTAL);
        iconImage = findViewById(R.id.category_info_image);
        titleText = findViewById(R.id.category_info_text);
        regionText = findViewById(R.id.category_info_text_region);
        membersText = findViewById(R.id.category_info_text_members);
        separator = findViewById(R.id.category_info_separator);
        classifiedPoiSeparator = findViewById(R.id.separator_classified_poi_view);
        classifiedPoiView = findViewById(R.id.classified_poi_view);
        distanceInfoView = findViewById(R.id.distance_info_view);
        dateSeparator = findViewById(R.id.date_info_separator);
        dateText = findViewById(R.id.category_info_text_date);

        bound = false;

        if (!isInEditMode()) {
            // Hidden at runtime until bindSnippet decides what to show; the editor preview keeps
            // it visible.
            setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(
            final OAX oaxSdk,
            final GlideRequests glide,
            final TextFormatter textFormatter,
            final OoiDetailed ooiDetailed
    ) {
        // Clearing the flag makes a detailed object rebind even after a snippet was rendered
        // earlier.
        bound = false;
        bindSnippet(oaxSdk, glide, ooiDetailed);
    }

    public final void bindSnippet(
            final OAX oaxSdk,
            final GlideRequests glide,
            final OoiSnippet ooiSnippet
    ) {
        if (bound) {
            return;
        }

        // Organizations are hidden. So are objects with neither a category nor a primary region,
        // unless they are challenges, which get their own title below. Example: a challenge with
        // no category and no region still reaches the main branch.
        if (ooiSnippet.getType() == OoiType.ORGANIZATION
                || (ooiSnippet.getCategory() == null
                && ooiSnippet.getPrimaryRegion() == null && ooiSnippet.getType() != OoiType.CHALLENGE)) {
            setVisibility(View.GONE);
        } else if (ooiSnippet.getType() == OoiType.BASKET) {
            iconImage.setImageResource(R.drawable.ic_starred_12dp);

            separator.setVisibility(View.GONE);
            regionText.setVisibility(View.GONE);
            titleText.setVisibility(VISIBLE);
            // Missing community info counts as zero fans, so the title still shows a count of 0.
            int numberOfFans = ooiSnippet.getCommunityInfo() != null
                    ? ooiSnippet.getCommunityInfo().getStarredCount()
                    : 0;

            // The count is formatted for the default locale before it is inserted into the
            // follower string.
            titleText.setText(StringTemplate.from(oaxSdk.getContext(), com.zendelix.navigation.R.string.count_follower)
                    .withArgument(LocaleHolder.getInstance().formatNumber(Locale.getDefault(), numberOfFans)).build());
            setVisibility(View.VISIBLE);
        } else {
            snippet = ooiSnippet;

            if (ooiSnippet.getType() == OoiType.SOCIAL_GROUP) {
                SocialGroupSnippet socialGroup = (SocialGroupSnippet) ooiSnippet;
                snippet = socialGroup;

                // Public groups get a globe icon; private and hidden groups share the lock icon.
                if (socialGroup.getGroupState() == GroupState.PUBLIC) {
                    iconImage.setImageResource(R.drawable.ic_globe_alt_50);
                } else if (socialGroup.getGroupState() == GroupState.PRIVATE) {
                    iconImage.setImageResource(R.drawable.ic_lock_50);
                } else if (socialGroup.getGroupState() == GroupState.HIDDEN) {
                    iconImage.setImageResource(R.drawable.ic_lock_50);
                }

                iconImage.setVisibility(View.VISIBLE);
            } else {
                Icon icon = ooiSnippet.getCategory() != null ? ooiSnippet.getCategory().getIcon() : null;
                if (ooiSnippet.getType() == OoiType.TEAM_ACTIVITY) {
                    TeamActivitySnippet teamActivity = (TeamActivitySnippet) ooiSnippet;
                    snippet = teamActivity;
                    // A team activity with no activity set shows no icon, even if its category has
                    // one.
                    icon = teamActivity.getActivity() != null ? icon : null;
                }

                if (icon != null && icon.getId() != null) {
                    // The transition name ties this icon to the category placeholder of the
                    // snippet, so a shared-element transition can animate it.
                    ViewCompat.setTransitionName(iconImage, SharedElementTransitions.getCategoryPlaceholder(ooiSnippet));

                    iconImage.setVisibility(View.VISIBLE);
                    // The icon is loaded through Glide by its id at low priority.
                    glide.load(OAImage.builder(icon.getId()).build())
                            .priority(Priority.LOW)
                            .into(iconImage);

                    String backgroundColor = icon.getColor();
                    // When the icon carries a color, that color becomes the background behind the
                    // image.
                    if (backgroundColor != null) {
                        iconImage.setBackgroundColor(ColorUtils.parseColor(backgroundColor));
                    }
                } else {
                    // With no icon id there is nothing to load, so the view is hidden and its
                    // transition name is cleared.
                    iconImage.setVisibility(View.GONE);
                    ViewCompat.setTransitionName(iconImage, null);
                }
            }

            String categoryTitle = ooiSnippet.getCategory() != null ? ooiSnippet.getCategory().getTitle() : null;

            // Title precedence is the challenge label, then the team activity name, then the
            // group's visibility label, then the category title; only when none of these applies
            // is the title hidden.
            if (ooiSnippet.getType() == OoiType.CHALLENGE) {
                titleText.setVisibility(VISIBLE);
                titleText.setText(getResources().getString(com.zendelix.navigation.R.string.challenge));
            } else if (ooiSnippet.getType() == OoiType.TEAM_ACTIVITY) {
                titleText.setVisibility(VISIBLE);
                TeamActivitySnippet teamActivitySnippet = (TeamActivitySnippet) ooiSnippet;
                // With no activity, the title is made visible but keeps whatever text it already
                // had.
                if (teamActivitySnippet.getActivity() != null) {
                    titleText.setText(teamActivitySnippet.getActivity());
                }
            } else if (ooiSnippet.getType() == OoiType.SOCIAL_GROUP) {
                SocialGroupSnippet socialGroup = (SocialGroupSnippet) ooiSnippet;
                switch (socialGroup.getGroupState()) {
                    case PUBLIC: {
                        titleText.setText(getResources().getString(com.zendelix.navigation.R.string.content_public));
                        break;
                    }
                    case PRIVATE:
                    case HIDDEN: {
                        titleText.setText(getResources().getString(com.zendelix.navigation.R.string.content_private));
                        break;
                    }
                }
                titleText.setVisibility(VISIBLE);
            } else if (categoryTitle != null) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(categoryTitle);
            } else {
                titleText.setVisibility(View.GONE);
            }

            String primaryRegionTitle = ooiSnippet.getPrimaryRegion() != null ? ooiSnippet.getPrimaryRegion().getTitle() : null;
            if (primaryRegionTitle != null) {
                regionText.setVisibility(View.VISIBLE);
                regionText.setText(primaryRegionTitle);
            } else {
                regionText.setVisibility(View.GONE);
            }

            if (ooiSnippet.getType() == OoiType.SOCIAL_GROUP) {
                membersText.setVisibility(View.VISIBLE);

                List<SocialGroupParticipant> participantsToCount = new ArrayList<>();

                SocialGroupSnippet socialGroup = (SocialGroupSnippet) ooiSnippet;
                for (SocialGroupParticipant participant : socialGroup.getParticipants()) {
                    // Counts accepted participants plus anyone who is neither invited nor a
                    // requestor, which leaves out pending invitations and requests. Example: one
                    // accepted, one only invited and one plain participant give a count of 2.
                    if (participant.isAccepted() || !(participant.isInvited() || participant.isRequestor())) {
                        participantsToCount.add(participant);
                    }
                }
                int aliveMembers = participantsToCount.size();

                // The plural resource picks the form that matches the count.
                String membersCount = StringTemplate.plural(getContext(), com.zendelix.navigation.R.plurals.member_quantity, aliveMembers).build();
                membersText.setText(membersCount);
                // Only active members get a clickable, link-colored count; everyone else sees gray
                // text, and no click listener is set here.
                if (SocialGroupSnippetKt.isUserActiveMember(socialGroup, getContext())) {
                    membersText.setOnClickListener(this::onMembersClick);
                    int linkColor = ContextCompat.getColor(getContext(), com.zendelix.navigation.R.color.customer_colors__link);
                    membersText.setTextColor(linkColor);
                } else {
                    int gray57 = ContextCompat.getColor(getContext(), R.color.oa_gray_57);
                    membersText.setTextColor(gray57);
                }
            } else if (ooiSnippet.getType() == OoiType.WEBCAM) {
                WebcamSnippet webcamSnippet = (WebcamSnippet) ooiSnippet;
                // A NaN altitude counts as having no altitude, so the text appears only for a real
                // value; the arrow image is hidden because an altitude has no direction.
                if (webcamSnippet.getPoint() != null && !Double.isNaN(webcamSnippet.getPoint().getAltitude())) {
                    distanceInfoView.setVisibility(VISIBLE);

                    AltitudeFormatter altitudeFormatter = TextFormatter.from(getContext()).getAltitudeFormatter();

                    ((ImageView) distanceInfoView.findViewById(R.id.distance_info_image)).setVisibility(View.GONE);
                    ((TextView) distanceInfoView.findViewById(R.id.distance_info_text))
                            .setText(altitudeFormatter.format(webcamSnippet.getPoint().getAltitude()));
                }
            }

            if (ooiSnippet instanceof TrackSnippet) {
                TrackSnippet trackSnippet = (TrackSnippet) ooiSnippet;

                Times trackTimes = trackSnippet.getTimes();
                String timezone = trackTimes != null ? trackTimes.getTimezone() : null;
                if (timezone == null) {
                    // When the track's times give no time zone, the zone derived from the track's
                    // point is used instead.
                    timezone = GeoConvertersKt.timeZoneId(trackSnippet.getPoint());
                }
                String date = trackTimes != null ? trackTimes.getStartTime() : null;
                if (date == null) {
                    // Without a start time, the creation timestamp from the track's meta is used.
                    date = trackSnippet.getMeta().getTimestamp().getCreatedAt();
                }
                if (date != null) {
                    FormattedDate formattedDate = TextFormatter.from(getContext())
                            .getDateFormatter()
                            .formatTime(date, timezone);

                    // The date is numeric, includes the year and omits the time of day, in the
                    // chosen time zone.
                    String dateString = formattedDate.format(DateUtils.FORMAT_NUMERIC_DATE
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR, timezone);

                    dateText.setText(dateString);
                    dateText.setVisibility(View.VISIBLE);
                    dateSeparator.setVisibility(View.VISIBLE);
                }
            }

            // The separator shows only when the title is visible and at least one of region or
            // members is visible.
            separator.setVisibility(titleText.getVisibility() == VISIBLE && (regionText.getVisibility() == View.VISIBLE || membersText.getVisibility() == View.VISIBLE)
                    ? View.VISIBLE : View.GONE);

            if (ooiSnippet instanceof OoiDetailed && DradeZoExtensionsKtKt.hasDradeZoImages((OoiDetailed) ooiSnippet)) {
                distanceInfoView.setVisibility(VISIBLE);
                // A bearing of 0 points the arrow relative to north until a compass update
                // supplies a real bearing.
                updateDistanceInfo(0);
            }

            setVisibility(View.VISIBLE);

            if (ooiSnippet.getType() == OoiType.CHALLENGE || ooiSnippet.getType() == OoiType.SOCIAL_GROUP) {
                // Challenges and social groups centre their content; other types keep the current
                // gravity.
                setGravity(Gravity.CENTER);
            }
        }

        // Runs for every snippet that gets past the bound check, including hidden and basket ones,
        // so the marker is reset on each real bind.
        if (OoiUtilsKt.isClassifiedPoi(ooiSnippet)) {
            classifiedPoiView.setVisibility(View.VISIBLE);
            classifiedPoiSeparator.setVisibility(View.VISIBLE);
        } else {
            classifiedPoiView.setVisibility(View.GONE);
            classifiedPoiSeparator.setVisibility(View.GONE);
        }

        bound = true;
    }

    @Override
    public void render(
            OAX oaxSdk,
            GlideRequests glide,
            TextFormatter textFormatter,
            OoiSnippet ooiSnippet
    ) {
        // Calls bindSnippet without clearing bound, so it binds only the first time unless bind
        // runs in between.
        bindSnippet(oaxSdk, glide, ooiSnippet);
    }

    @Override
    public void setResultCallback(ResultCallback listener) {
        this.listener = listener;
    }

    public final void onMembersClick(View view) {
        if (listener != null) {
            listener.onResult(OoiAction.OPEN_SOCIAL_GROUPS_PARTICIPANTS);
        }
    }

    public void setOfflineDownloadState(DownloadState state) {
        // Offline download state is not applied here
    }

    public void onCompassChanged(
            final int compassBearing,
            final float latitude,
            final float longitude,
            final int compassAccuracy
    ) {
        // Only the bearing is used; the position comes from the last known location rather than
        // from the latitude and longitude passed in.
        updateDistanceInfo(compassBearing);
    }

    public final void updateDistanceInfo(final int compassBearing) {
        // Needs a bound snippet with a point and a last known location; without them, the distance
        // text and arrow are left as they are.
        if (snippet == null || snippet.getPoint() == null) {
            return;
        }

        final Location location = LocationProvider.getLastLocation(getContext());
        if (location == null) {
            return;
        }

        final double distance = GeoUtils.getDistance(GeoConvertersKt.toLocation(snippet.getPoint()), location);
        DistanceFormatter distanceFormatter = TextFormatter.from(getContext()).getDistanceFormatter();

        ((TextView) distanceInfoView.findViewById(R.id.distance_info_text))
                .setText(distanceFormatter.format(distance));

        // bearingTo gives the angle from north to the target, and subtracting the device bearing
        // makes it relative to where the device points. Example: a target at 90 and a bearing of
        // 45 give 45; 10 minus 350 gives -340, which is passed to fromDegrees unchanged.
        final float distanceAngleToNorth = location.bearingTo(GeoConvertersKt.toLocation(snippet.getPoint()));
        final CompassDirection compassDirection = CompassDirection.Companion.fromDegrees((int) (distanceAngleToNorth - compassBearing));

        int icon;

        switch (compassDirection) {
            // Any direction not matched below falls back to the up arrow.
            case NORTH:
            default:
                icon = R.drawable.ic_arrow_up75;
                break;
            case NORTH_EAST:
                icon = R.drawable.ic_arrow_up_right75;
                break;
            case EAST:
                icon = R.drawable.ic_arrow_right75;
                break;
            case SOUTH_EAST:
                icon = R.drawable.ic_arrow_down_right75;
                break;
            case SOUTH:
                icon = R.drawable.ic_arrow_down75;
                break;
            case SOUTH_WEST:
                icon = R.drawable.ic_arrow_down_left75;
                break;
            case WEST:
                icon = R.drawable.ic_arrow_left75;
                break;
            case NORTH_WEST:
                icon = R.drawable.ic_arrow_up_left75;
                break;
        }

        ((ImageView) distanceInfoView.findViewById(R.id.distance_info_image)).setVisibility(View.VISIBLE);
        ((ImageView) distanceInfoView.findViewById(R.id.distance_info_image)).setImageResource(icon);
    }
}
