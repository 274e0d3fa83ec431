/*
 * Decides which actions a content item's detail screen offers and carries them out. isAvailable
 * tests each action against the item's type, workflow state, ownership, premium flag, the
 * signed-in user's membership and feature flags from resources. showOverflowMenu uses it to filter
 * menu entries, which it maps to actions through fromMenuItemId. performActionInternal then
 * dispatches on the constant: it opens submodules, starts intents or services, shows confirmation
 * dialogs, or sends repository requests. Gated actions wait on a MembershipGates callback such as
 * onBookmarkResult or handleDownloadRequest, and the listener factories hold the fragment weakly
 * and request a repository sync when a request finishes.
 */
package app.avalanche;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.navigation.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.AuthorsContentQuery;
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery;
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery;
import com.zendelix.sdk.api.community.query.content.HutsContentQuery;
import com.zendelix.sdk.api.community.query.content.LodgingsContentQuery;
import com.zendelix.sdk.api.community.query.content.PoisContentQuery;
import com.zendelix.sdk.api.community.query.content.ToursContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.StarredBasketsRepository;
import com.zendelix.sdk.api.sync.Utils;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.HutInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.sdk.utils.extensions.StringExtensionsKt;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.GenericItemsFragment;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.modules.ContributionFragment;
import com.zendelix.showcase.modules.CommentsAndTasksFragment;
import com.zendelix.showcase.modules.EditConditionModuleFragment;
import com.zendelix.showcase.modules.BasketEditFragment;
import com.zendelix.showcase.modules.EditPoiModuleFragment;
import com.zendelix.showcase.modules.EditTourFragment;
import com.zendelix.showcase.modules.EditTrackModuleFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import com.zendelix.showcase.modules.Flight3DFragment;
import com.zendelix.showcase.modules.SocialFollowingModule;
import com.zendelix.showcase.modules.TaskEditFragment;
import com.zendelix.showcase.modules.TeamActivityEditFragment;
import com.zendelix.showcase.modules.MidaLorFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileModule;
import com.zendelix.showcase.modules.VideoCreationFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.offline.OfflineMapsManager;
import com.zendelix.showcase.offline.SaveOfflineService;
import app.settings.DeveloperSettings;
import com.zendelix.showcase.trackrecorder.RecordingPreferences;
import com.zendelix.showcase.trackrecorder.TrackRecorder;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;

import app.weather.GroupMembersFragment;
import app.weather.ReachabilityModule;
import app.weather.ToolbarWrapper;

import app.snippets.SnippetListFragment;

import app.detail.ContactFragment;
import app.detail.ConditionsFragment;
import app.detail.ContentReachFragment;
import app.detail.CurrentRisksFragment;
import app.detail.CurrentWeatherFragment;
import app.detail.DescriptionFragment;
import app.detail.EventDatesFragment;
import app.detail.GettingThereFragment;
import app.detail.LiteratureMapsFragment;
import app.detail.DetailsFragment;
import app.detail.OpeningHoursFragment;
import app.detail.RoadbookFragment;
import app.detail.SignpostFragment;
import app.detail.SkiPassFragment;
import app.detail.SkiResortFragment;

import display.DensityUtils;
import html.HtmlParser;
import strings.StringUtils;

import formatting.TextFormatter;

import app.navigation2.NavigationEnabler;

import mymap.tiles.SnippetTypes;

import app.gallery.ImageViewerFragment;

import app.quadelia.ProjectDescriptionFragment;

import app.elevation.ElevationProfileFragment;

import app.settings.DocumentDialogFragment;
import app.settings.GpxDialogFragment;
import app.settings.ShareTokenCache;

import challenges.ChallengeTracksFragment;
import challenges.LeaderboardContainerFragment;

import app.ui.MembershipGates;

import app.challenge.ChallengeCheckinManager;

import app.snippet.Logger2;
import app.snippet.OoiMenuHelper;

import positioning.LocationProvider;

import app.livedata.OfflineMapsLiveData;
import app.livedata.UserDataSource;

import app.teams.TeamActivityParticipantsFragment;

import app.viewmodel.EditOoiViewModel;
import app.viewmodel.OoiDetailsPageViewModel;

import app.extensions.GeoConvertersKt;
import app.extensions.OoiUtilsKt;
import app.extensions.SocialGroupSnippetKt;
import app.extensions.TeamActivitySnippetKt;

import purchase.PurchaseSettings;

import app.menu.MainMenuType;
import app.menu.OoiNavigator;
import app.menu.PopupMenuWrapper;

import app.dialog.AlertDialogFragment;

import app.paywall.PaywallCarouselDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;

/**
 * Each constant is one user-facing action on an item. Several come as pairs: a REQUEST_ constant
 * only shows a dialog tagged with its own name, and its unprefixed twin (CONVERT_PLAN_TO_ROUTE,
 * CHALLENGE_SIGNUP, CANCEL_TEAM_ACTIVITY and so on) sends the actual change. REQUEST_DOWNLOAD is
 * the exception; it goes through the offline-access gate and handleDownloadRequest before DOWNLOAD
 * runs.
 */
public enum OoiAction {
    BOOKMARK,
    CALL_CELL_PHONE,
    EDIT,
    CALL_PHONE,
    CLAIM_FACILITY_RESPONSIBILITY,
    CLAIM_TASK_RESPONSIBILITY,
    STAR_LIST,
    FOLLOW,
    UNFOLLOW,
    REQUEST_CONVERT_PLAN_TO_ROUTE,
    CONVERT_PLAN_TO_ROUTE,
    REQUEST_CONVERT_TRACK_TO_ROUTE,
    CONVERT_TRACK_TO_ROUTE,
    CONVERTED_TRACK_TO_ROUTE,
    DOWNLOAD,
    DOWNLOAD_WITHOUT_IMAGES,
    EMAIL,
    EXPORT_GPX,
    COPY_ROUTE,
    EXTENDED_ELEVATION_PROFILE,
    FLIGHT_3D,
    PUBLISH_TRACK,
    FLIGHT_VIDEO_CREATION,
    LEAVE_SOCIAL_GROUP,
    JOIN_SOCIAL_GROUP,
    ACCEPT_SOCIAL_GROUP_INVITATION,
    REJECT_SOCIAL_GROUP_INVITATION,
    REQUEST_SOCIAL_GROUP_JOIN,
    LEAVE_TEAM_ACTIVITY,
    JOIN_TEAM_ACTIVITY,
    ACCEPT_TEAM_ACTIVITY_INVITATION,
    REJECT_TEAM_ACTIVITY_INVITATION,
    REQUEST_TEAM_ACTIVITY_JOIN,
    REQUEST_CANCEL_TEAM_ACTIVITY,
    CANCEL_TEAM_ACTIVITY,
    NEW_REVIEW,
    NEW_QUESTION,
    NEW_CONDITION,
    NEW_INSPECTION,
    NEW_TASK,
    OPEN_ACCESS_TOURS,
    OPEN_ACCESSIBILITY_REPORT,
    OPEN_ALL_DATES,
    OPEN_AUTHOR,
    OPEN_AUTHORS,
    OPEN_BOOKING,
    OPEN_REVIEWS,
    OPEN_QUESTIONS,
    OPEN_CLASSIFIED_POI_DESCRIPTION,
    OPEN_CONDITIONS,
    OPEN_ORGANIZATION_CONDITIONS,
    OPEN_CONTACT,
    OPEN_SKI_RESORT_CURRENT_INFORMATION,
    OPEN_CURRENT_RISKS,
    OPEN_CURRENT_WEATHER,
    OPEN_DESCRIPTION,
    OPEN_DETAILS,
    OPEN_FACILITY_DOCUMENTS,
    OPEN_GALLERY,
    OPEN_GETTING_THERE_MODULE,
    OPEN_GETTING_THERE_DIALOG,
    OPEN_HOMEPAGE,
    OPEN_HUTS,
    OPEN_INQUIRE,
    OPEN_POI_RECOMMENDATIONS,
    OPEN_ORGANIZATION_LISTS,
    OPEN_OPENING_HOURS,
    OPEN_LITERATURE,
    OPEN_LODGINGS,
    OPEN_MAP,
    OPEN_OOIS,
    OPEN_POIS,
    OPEN_CURRENT_INFORMATION,
    OPEN_REACHABILITY,
    OPEN_REST_STOPS,
    OPEN_RISK_DESCRIPTION,
    OPEN_ROADBOOK,
    OPEN_SHOP_URL,
    OPEN_SIGNPOST_DETAILS,
    OPEN_SKI_LODGINGS,
    OPEN_SKI_RESORT_REST_STOPS,
    OPEN_SKIPASSES,
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    OPEN_SOCIAL_PROFILE_GOOGLE,
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_TWITTER,
    OPEN_SOCIAL_PROFILE_XING,
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_STAGES,
    OPEN_PART_OF_STAGES,
    OPEN_STATISTICS,
    OPEN_TASKS,
    OPEN_TECHNIQUE_DESCRIPTION,
    OPEN_TOUR_PLANNER,
    OPEN_TOUR_RECOMMENDATIONS,
    OPEN_ORGANIZATION_TOURS,
    OPEN_TRANSIT_TOURS,
    OPEN_WEBSITE,
    OPEN_TICKET_URL,
    OPEN_RESPONSIBLES,
    OPEN_SOCIAL_GROUPS_PARTICIPANTS,
    OPEN_FOLLOWERS,
    OPEN_FOLLOWING,
    PLAN_A_ROUTE,
    PRINT_OR_SEND_PDF,
    REMOVE_DOWNLOAD,
    REQUEST_DOWNLOAD,
    SEND_QR_CODE,
    SET_PUBLIC,
    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE,
    SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER,
    SHOW_MORE_MENU,
    START_NAVIGATION,
    RESUME_RECORDING,
    TOGGLE_ON_MY_MAP,
    USE_AS_TEMPLATE,
    CONNECTED_ACCOUNTS_SEND_ROUTE,
    CHALLENGE_SIGNUP,
    REQUEST_CHALLENGE_SIGNUP,
    CHALLENGE_LEAVE,
    REQUEST_CHALLENGE_LEAVE,
    CHALLENGE_POI_CHECK_IN,
    OPEN_RELATED_TRACKS,
    OPEN_CHALLENGES_LEADERBOARD,
    OPEN_ORGANIZATION,
    OPEN_CHALLENGES_REWARDS,
    CREATE_TEAM_ACTIVITY,
    OPEN_TEAM_ACTIVITY_RELATED_OOI,
    ADD_TEAM_ACTIVITY_PARTICIPANTS;

    /**
     * Tag passed to GettingThereFragment.showPlanChooser when OPEN_GETTING_THERE_DIALOG runs, so
     * the plan chooser dialog can be found again by this name.
     */
    public static final String TAG_GETTING_THERE_DIALOG = "verbose_action_getting_there_dialog";

    /**
     * Null-tolerant. A null item, a missing meta block or any workflow state other than PUBLISHED
     * gives false, so drafts and unknown states count as unpublished.
     */
    public static boolean isPublished(@Nullable OoiDetailed detailed) {
        return detailed != null && detailed.getMeta() != null
                && detailed.getMeta().getWorkflow() == Meta.WorkflowState.PUBLISHED;
    }

    /**
     * Delegates to the repository utilities. Download and GPX export checks use the result to hide
     * their actions for content that still has local changes not yet sent.
     */
    public static boolean isUnsynced(Context context, OoiDetailed detailed) {
        return RepositoryManager.instance(context).utils().isUnsyncedContent(detailed);
    }

    /**
     * Content without a meta block, or with meta but no premium block, counts as open to everyone.
     * Only when premium info exists does its user-access flag decide. For example, a tour with
     * meta but null premium returns true, and one whose premium reports no user access returns
     * false.
     */
    public final boolean hasUserAccess(@NonNull OoiDetailed detailed) {
        boolean hasUserAccess;

        // Either missing part means the content carries no access restriction, so access is
        // granted.
        if (detailed.getMeta() == null || detailed.getMeta().getPremium() == null) {
            hasUserAccess = true;
        } else {
            hasUserAccess = detailed.getMeta().getPremium().isUserAccess();
        }

        return hasUserAccess;
    }

    /**
     * Reads the current value of the application-wide user source; the context's application
     * context must be an Application for the cast. No signed-in user gives false. Otherwise
     * MembershipGates.hasOfflineAccess decides, and this is the membership test the download
     * checks use.
     */
    public final boolean isPremiumUser(Context context) {
        User user = UserDataSource.FACTORY.getInstance((Application) context.getApplicationContext())
                .getValue();
        return user != null && MembershipGates.hasOfflineAccess(user);
    }

    /**
     * Delegates ownership to the repository utilities. Owned content passes several checks that
     * otherwise need published content, such as bookmarking and GPX export.
     */
    public final boolean isOwned(Context context, OoiDetailed detailed) {
        return RepositoryManager.instance(context).utils().isOwnedContent(detailed);
    }

    /**
     * True only for a signed-in user whose membership object exists and passes the pro-plus test
     * from the user extensions. FLIGHT_3D uses it as one of its two unlock paths.
     */
    public final boolean hasMembershipLevel(Context context) {
        User user = UserDataSource.FACTORY.getInstance((Application) context.getApplicationContext())
                .getValue();
        return user != null
                && user.getMembership() != null
                && app.extensions.UserKt.isProPlusUser(user.getMembership());
    }

    /**
     * Same lookup as hasMembershipLevel, but it asks the membership for the plain pro level.
     * Flight video creation for owned tracks uses it.
     */
    public final boolean isProMember(Context context) {
        User user = UserDataSource.FACTORY.getInstance((Application) context.getApplicationContext())
                .getValue();
        return user != null
                && user.getMembership() != null
                && user.getMembership().isProUser();
    }

    /**
     * Treats a non-null current user value as signed in. Nothing is loaded here, so the answer
     * reflects whatever the user source holds at the moment of the call.
     */
    public final boolean isLoggedIn(Context context) {
        return UserDataSource.FACTORY.getInstance((Application) context.getApplicationContext()).getValue() != null;
    }

    /**
     * Each branch returns the rule for one action; any constant without its own case reaches the
     * default and returns true (for example OPEN_MAP or EMAIL). Casts such as (Tour) detailed sit
     * behind a type comparison on the left of &&, so short-circuiting keeps them from running on
     * other types. Callers should check this before performAction, which does not test
     * availability itself.
     */
    public boolean isAvailable(Context context, @NonNull OoiDetailed detailed) {
        // The share token is looked up once for every action, but only COPY_ROUTE reads it. A
        // cached token there stands in for publication or ownership.
        String token = ShareTokenCache.getToken(context, detailed.getId());
        switch (this) {
            case DOWNLOAD:
            case DOWNLOAD_WITHOUT_IMAGES:
            case REQUEST_DOWNLOAD:
            case REMOVE_DOWNLOAD:
                // Already-offline content always qualifies, so REMOVE_DOWNLOAD stays reachable.
                // Otherwise every group must hold: visible (published, DMS flag on, or owned),
                // synced, a downloadable type, an offline path (destination app with offline flag,
                // pro upgrades, or premium user), and user access. Example: an owned, synced TOUR
                // with no premium block and a premium user passes even while unpublished.
                return OfflineMapsLiveData.isOffline(context, detailed.getId()) ||
                        ((isPublished(detailed) || context.getResources().getBoolean(R.bool.dms__enabled) || isOwned(context, detailed)) &&
                        !isUnsynced(context, detailed) &&
                        (detailed.getType() == OoiType.TOUR ||
                                detailed.getType() == OoiType.TRACK ||
                                detailed.getType() == OoiType.POI ||
                                detailed.getType() == OoiType.EVENT ||
                                detailed.getType() == OoiType.LODGING ||
                                detailed.getType() == OoiType.HUT ||
                                detailed.getType() == OoiType.SKIRESORT ||
                                detailed.getType() == OoiType.OFFER ||
                                detailed.getType() == OoiType.FACILITY) &&
                        ((context.getResources().getBoolean(R.bool.destination_app__enabled) &&
                                context.getResources().getBoolean(R.bool.offline__enabled)) ||
                                PurchaseSettings.isProUpgradesEnabled(context) ||
                                isPremiumUser(context))
                        && hasUserAccess(detailed));
            // Only tours, ski resorts and tracks with user access qualify. The user also needs
            // pro-plus membership, or pro upgrades must be enabled.
            case FLIGHT_3D:
                return (detailed.getType() == OoiType.TOUR ||
                        detailed.getType() == OoiType.SKIRESORT ||
                        detailed.getType() == OoiType.TRACK) &&
                        hasUserAccess(detailed) &&
                        (hasMembershipLevel(context) || PurchaseSettings.isProUpgradesEnabled(context));
            // Because && binds tighter than ||, the flight_video flag only governs the tour
            // branch. Tours without the PLAN label need the flag. Owned tracks need pro membership
            // or pro upgrades instead, and they qualify even with the flag off.
            case FLIGHT_VIDEO_CREATION:
                return ((context.getResources().getBoolean(R.bool.flight_video__enabled)) &&
                        detailed.getType() == OoiType.TOUR &&
                        !((Tour) detailed).hasLabel(Label.PLAN)) ||
                        (detailed.getType() == OoiType.TRACK &&
                                isOwned(context, detailed) &&
                                (isProMember(context) ||
                                        PurchaseSettings.isProUpgradesEnabled(context)));
            // Offered for any track whose workflow is not yet PUBLISHED; the meta block is read
            // directly here.
            case PUBLISH_TRACK:
                return detailed.getType() == OoiType.TRACK
                        && detailed.getMeta().getWorkflow() != Meta.WorkflowState.PUBLISHED;
            // Only tours still labelled PLAN can be completed into a route, and the user needs
            // access to them. The request and the conversion share this rule so the confirmation
            // step never offers something the conversion would refuse.
            case CONVERT_PLAN_TO_ROUTE:
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
                return detailed.getType() == OoiType.TOUR
                        && ((Tour) detailed).hasLabel(Label.PLAN)
                        && hasUserAccess(detailed);
            // Any track may be turned into a route; there is no ownership or access test here.
            case CONVERT_TRACK_TO_ROUTE:
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
                return detailed.getType() == OoiType.TRACK;
            // Applies to tours and is gated by the flight_3d resource flag rather than the
            // flight_video one. The dialog it opens asks about making a video.
            case CONVERTED_TRACK_TO_ROUTE:
                return detailed.getType() == OoiType.TOUR
                        && context.getResources().getBoolean(R.bool.flight_3d__enabled);
            // Reviews and questions need user access. Organizations, planned tours, images, guides
            // and tasks are excluded; every other type, including social groups and events,
            // passes.
            case NEW_REVIEW:
            case NEW_QUESTION:
                return hasUserAccess(detailed) &&
                        detailed.getType() != OoiType.ORGANIZATION &&
                        !(detailed.getType() == OoiType.TOUR && ((Tour) detailed).hasLabel(Label.PLAN)) &&
                        detailed.getType() != OoiType.IMAGE &&
                        detailed.getType() != OoiType.GUIDE &&
                        detailed.getType() != OoiType.TASK;
            // Requires published or owned content, plus pro upgrades or my-map access for the
            // current user, who may be null here. The excluded types are the same thirteen that
            // BOOKMARK excludes.
            case TOGGLE_ON_MY_MAP: {
                User user = UserDataSource.FACTORY.getInstance((Application) context.getApplicationContext())
                        .getValue();
                return (isPublished(detailed) || isOwned(context, detailed)) &&
                        (PurchaseSettings.isProUpgradesEnabled(context) ||
                        MembershipGates.hasMyMapAccess(user)) &&
                        detailed.getType() != OoiType.ACCESSIBILITY_REPORT &&
                        detailed.getType() != OoiType.AVALANCHE_REPORT &&
                        detailed.getType() != OoiType.BASKET &&
                        detailed.getType() != OoiType.CHALLENGE &&
                        detailed.getType() != OoiType.CUSTOM_PAGE &&
                        detailed.getType() != OoiType.GUIDE &&
                        detailed.getType() != OoiType.IMAGE &&
                        detailed.getType() != OoiType.KNOWLEDGE_PAGE &&
                        detailed.getType() != OoiType.LANDING_PAGE &&
                        detailed.getType() != OoiType.ORGANIZATION &&
                        detailed.getType() != OoiType.REGION &&
                        detailed.getType() != OoiType.USER &&
                        detailed.getType() != OoiType.OTHER;
            }
            case EDIT:
                // The owner edits own POIs, tours, tracks and lists.
                return (detailed.getType() == OoiType.POI || detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.TRACK || detailed.getType() == OoiType.BASKET) && isOwned(context, detailed);
            // Conditions can be reported on finished tours, tracks, POIs, huts and ski resorts.
            // The user must be signed in and have access to the item.
            case NEW_CONDITION:
                return ((detailed.getType() == OoiType.TOUR &&
                        !((Tour) detailed).hasLabel(Label.PLAN)) ||
                        detailed.getType() == OoiType.TRACK ||
                        detailed.getType() == OoiType.POI ||
                        detailed.getType() == OoiType.HUT ||
                        detailed.getType() == OoiType.SKIRESORT) &&
                        isLoggedIn(context) &&
                        hasUserAccess(detailed);
            // GPX export covers tours, tracks and POIs that are accessible, synced, and either
            // published or owned. The same three types are tested again in performActionInternal
            // before exporting.
            case EXPORT_GPX:
                return (detailed.getType() == OoiType.TOUR
                        || detailed.getType() == OoiType.TRACK
                        || detailed.getType() == OoiType.POI) &&
                        hasUserAccess(detailed) &&
                        !isUnsynced(context, detailed) &&
                        (isPublished(detailed) || isOwned(context, detailed));
            // Templates need the track recorder feature flag and an accessible track or tour.
            case USE_AS_TEMPLATE:
                return context.getResources().getBoolean(R.bool.track_recorder__enabled) &&
                        (detailed.getType() == OoiType.TRACK
                                || detailed.getType() == OoiType.TOUR)
                        && hasUserAccess(detailed);
            // Offered only for tours when the signed-in user has a non-null, non-empty list of
            // connected accounts. A null user or a null list both give false before any further
            // call.
            case CONNECTED_ACCOUNTS_SEND_ROUTE: {
                User connectedAccountsUser = UserDataSource.FACTORY.getInstance((Application) context.getApplicationContext())
                        .getValue();
                return detailed.getType() == OoiType.TOUR &&
                        connectedAccountsUser != null &&
                        connectedAccountsUser.getConnectedAccounts() != null &&
                        !connectedAccountsUser.getConnectedAccounts().isEmpty();
            }
            // Needs the navigation feature, a tour or track with user access, and app services
            // that exist and are not set to skip snapping to the network.
            case START_NAVIGATION: {
                DeveloperSettings appServices = OAApplication.getAppServices(context);
                return NavigationEnabler.isNavigationEnabled(context) &&
                        (detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.TRACK) &&
                        hasUserAccess(detailed) &&
                        appServices != null &&
                        !appServices.isSkipSnapToNetwork();
            }
            // Equivalent to point != null && hasUserAccess. Both variants need a map point because
            // PLAN_A_ROUTE builds its navigation intent from it.
            case PLAN_A_ROUTE:
            case OPEN_GETTING_THERE_DIALOG:
                return !(detailed.getPoint() == null || !hasUserAccess(detailed));
            // Offered only when no recording is active and the item is a Track whose last valid
            // timestamp is recent; a null context, a non-track, or an active recording all end at
            // the final return false.
            case RESUME_RECORDING:
                if (context != null) {
                    RecordingPreferences preferences = new RecordingPreferences(context);
                    if (!preferences.isRecording() && detailed instanceof Track) {
                        // Check if time since last position is less than 1 hour
                        Track track = (Track) detailed;
                        final List<Long> recordedTimestamps = track.getGeoJson().joinedTimestamps();
                        if (recordedTimestamps != null && !recordedTimestamps.isEmpty()) {
                            // The iterator starts at size, so the first previous() yields the
                            // last entry. The loop keeps walking backwards past null or
                            // non-positive timestamps and returns false once no earlier entry is
                            // left.
                            ListIterator<Long> iterator = recordedTimestamps.listIterator(recordedTimestamps.size());
                            Long lastTrackedTimestamp;

                            do {
                                if (!iterator.hasPrevious()) {
                                    return false;
                                }
                                lastTrackedTimestamp = iterator.previous();
                            } while (lastTrackedTimestamp == null || lastTrackedTimestamp <= 0L);

                            // The threshold is 60_000 * 60 = 3,600,000 ms, one hour, measured
                            // against System.currentTimeMillis. Example: last timestamp 30 minutes
                            // ago gives 1,800,000 < 3,600,000, so true; 61 minutes ago gives
                            // false.
                            return (System.currentTimeMillis() - lastTrackedTimestamp) < 60_000 * 60;
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            // A join request is offered only for PRIVATE groups where the user is neither an
            // active member nor already a requestor. Unlike the join, leave and invitation cases,
            // this case does not read the social_groups flag.
            case REQUEST_SOCIAL_GROUP_JOIN:
                if (detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                SocialGroup socialGroup = (SocialGroup) detailed;
                return !(SocialGroupSnippetKt.isUserActiveMember(socialGroup, context)
                        || SocialGroupSnippetKt.isUserRequestor(socialGroup, context)
                        || socialGroup.getGroupState() != GroupState.PRIVATE);
            // Direct joining needs the social groups feature, a PUBLIC group, and a user who is
            // not yet an active member.
            case JOIN_SOCIAL_GROUP:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                if (detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                socialGroup = (SocialGroup) detailed;
                return !(SocialGroupSnippetKt.isUserActiveMember(socialGroup, context)
                        || socialGroup.getGroupState() != GroupState.PUBLIC);
            // Active members may leave, except admins. An admin or a non-member both give false.
            case LEAVE_SOCIAL_GROUP:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                if (detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                socialGroup = (SocialGroup) detailed;
                return !(!SocialGroupSnippetKt.isUserActiveMember(socialGroup, context)
                        || SocialGroupSnippetKt.isUserAdmin(socialGroup, context));
            // Both invitation answers share one rule: the user is invited and has not yet
            // accepted.
            case ACCEPT_SOCIAL_GROUP_INVITATION:
            case REJECT_SOCIAL_GROUP_INVITATION:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                if (detailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                socialGroup = (SocialGroup) detailed;
                return !(!SocialGroupSnippetKt.isUserInvited(socialGroup, context)
                        || SocialGroupSnippetKt.isUserAccepted(socialGroup, context));
            // Any visibility other than PRIVATE passes this test. For a PUBLIC activity a
            // non-member therefore sees both the request and the JOIN_TEAM_ACTIVITY option.
            // Members, pending requestors and the author are excluded.
            case REQUEST_TEAM_ACTIVITY_JOIN:
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                TeamActivity teamActivity = (TeamActivity) detailed;
                return !(TeamActivitySnippetKt.isActiveMember(teamActivity, context)
                        || TeamActivitySnippetKt.isRequestorMember(teamActivity, context)
                        || TeamActivitySnippetKt.isAuthoredByCurrentUser(teamActivity, context)
                        || teamActivity.getVisibility() == TeamActivity.Visibility.PRIVATE);
            // Direct join needs PUBLIC visibility and a user who is not yet an active member.
            case JOIN_TEAM_ACTIVITY:
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                teamActivity = (TeamActivity) detailed;
                return !(TeamActivitySnippetKt.isActiveMember(teamActivity, context)
                        || teamActivity.getVisibility() != TeamActivity.Visibility.PUBLIC);
            // Active members may leave unless they authored the activity; authors get the cancel
            // actions instead.
            case LEAVE_TEAM_ACTIVITY:
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                teamActivity = (TeamActivity) detailed;
                return !(!TeamActivitySnippetKt.isActiveMember(teamActivity, context)
                        || TeamActivitySnippetKt.isAuthoredByCurrentUser(teamActivity, context));
            // True when the user is invited and has not accepted yet, the same shape as the social
            // group rule.
            case ACCEPT_TEAM_ACTIVITY_INVITATION:
            case REJECT_TEAM_ACTIVITY_INVITATION:
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                teamActivity = (TeamActivity) detailed;
                return !(!TeamActivitySnippetKt.isInvitedMember(teamActivity, context)
                        || TeamActivitySnippetKt.isAcceptedMember(teamActivity, context));
            // A team activity can be created from any published tour.
            case CREATE_TEAM_ACTIVITY:
                return detailed.getType() == OoiType.TOUR
                        && isPublished(detailed);
            // Only the author may cancel. The request and the cancel share this rule so both stay
            // consistent.
            case REQUEST_CANCEL_TEAM_ACTIVITY:
            case CANCEL_TEAM_ACTIVITY:
                if (detailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }
                teamActivity = (TeamActivity) detailed;
                return TeamActivitySnippetKt.isAuthoredByCurrentUser(teamActivity, context);
            // Copying needs a tour instance with user access. It may then be published, reachable
            // through a cached share token, or owned; the token is what lets shared private tours
            // be copied.
            case COPY_ROUTE:
                return detailed.getType() == OoiType.TOUR &&
                        detailed instanceof Tour &&
                        hasUserAccess(detailed) &&
                        (isPublished(detailed) || token != null || isOwned(context, detailed));
            // Offered for every tour and social group whatever their current state;
            // performActionInternal sets tours to PUBLISHED and groups to PUBLIC.
            case SET_PUBLIC:
                return detailed.getType() == OoiType.TOUR ||
                        detailed.getType() == OoiType.SOCIAL_GROUP;
            // Lists can be starred only when published and owned by someone else; the user's own
            // lists are excluded.
            case STAR_LIST:
                return detailed.getType() == OoiType.BASKET &&
                        isPublished(detailed) &&
                        !isOwned(context, detailed);
            // Excludes the same thirteen types as TOGGLE_ON_MY_MAP and then needs published or
            // owned content. Example: an unpublished POI someone else owns gives false.
            case BOOKMARK:
                return detailed.getType() != OoiType.ACCESSIBILITY_REPORT &&
                        detailed.getType() != OoiType.AVALANCHE_REPORT &&
                        detailed.getType() != OoiType.BASKET &&
                        detailed.getType() != OoiType.CHALLENGE &&
                        detailed.getType() != OoiType.CUSTOM_PAGE &&
                        detailed.getType() != OoiType.GUIDE &&
                        detailed.getType() != OoiType.IMAGE &&
                        detailed.getType() != OoiType.KNOWLEDGE_PAGE &&
                        detailed.getType() != OoiType.LANDING_PAGE &&
                        detailed.getType() != OoiType.ORGANIZATION &&
                        detailed.getType() != OoiType.REGION &&
                        detailed.getType() != OoiType.USER &&
                        detailed.getType() != OoiType.OTHER &&
                        (isPublished(detailed) || isOwned(context, detailed));
            // These challenge actions only need the item to be a challenge; membership and signup
            // state are not tested here.
            case CHALLENGE_SIGNUP:
            case CHALLENGE_LEAVE:
            case REQUEST_CHALLENGE_LEAVE:
            case OPEN_RELATED_TRACKS:
            case OPEN_CHALLENGES_LEADERBOARD:
            case OPEN_ORGANIZATION:
            case CHALLENGE_POI_CHECK_IN:
                return detailed.getType() == OoiType.CHALLENGE;
            // Terms must exist because performActionInternal parses getTerms() into the
            // confirmation message without another null check.
            case REQUEST_CHALLENGE_SIGNUP:
                return detailed.getType() == OoiType.CHALLENGE &&
                        detailed.getTexts() != null &&
                        detailed.getTexts().getTerms() != null;
            // The cast is behind the type test, and the rewards action opens this prize URL, so a
            // null URL hides it.
            case OPEN_CHALLENGES_REWARDS:
                return detailed.getType() == OoiType.CHALLENGE &&
                        ((Challenge) detailed).getPrizeButtonUrl() != null;
            case OPEN_SOCIAL_GROUPS_PARTICIPANTS:
                return detailed.getType() == OoiType.SOCIAL_GROUP;
            // Needs a target content because the handler reads its id and type to open that item.
            case OPEN_TEAM_ACTIVITY_RELATED_OOI:
                return detailed.getType() == OoiType.TEAM_ACTIVITY &&
                        ((TeamActivity) detailed).getTargetContent() != null;
            case ADD_TEAM_ACTIVITY_PARTICIPANTS:
                return detailed.getType() == OoiType.TEAM_ACTIVITY;

            // Both entries appear only when the lookups in the Ooi utilities find a value; the
            // matching handlers reuse the same lookups.
            case OPEN_HOMEPAGE:
                return OoiUtilsKt.findHomepage(detailed) != null;
            case CALL_PHONE:
                return OoiUtilsKt.findPhoneNumber(detailed) != null;

            // Inquiry applies to classified POIs and to huts flagged as official mountain huts.
            case OPEN_INQUIRE:
                return OoiUtilsKt.isClassifiedPoi(detailed)
                        || (detailed.getType() == OoiType.HUT
                        && ((Hut) detailed).hasHutInfo(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT));
            // Both the raw image list and the filtered gallery list must be non-empty. A non-null
            // list whose images are all filtered out still hides the gallery.
            case OPEN_GALLERY:
                List<Image> items = detailed.getImages();
                return !(items == null || DistanceHelper.galleryImages(detailed).isEmpty());
            case OPEN_DESCRIPTION:
                return detailed.getTexts() != null &&
                        (StringUtils.hasText(detailed.getTexts().getShort()) ||
                                StringUtils.hasText(detailed.getTexts().getLong()));
            // These cases defer to static checks on the submodule classes, so an entry is shown
            // only when the submodule it opens has content.
            case OPEN_DETAILS:
                return DetailsFragment.canShowDetail(detailed);
            case OPEN_ROADBOOK:
                return RoadbookFragment.hasRoadbook(detailed);
            case OPEN_GETTING_THERE_MODULE:
                return GettingThereFragment.hasApproachInfo(detailed) && hasUserAccess(detailed);
            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                return DescriptionFragment.hasDescriptions(detailed);
            case OPEN_CURRENT_RISKS:
                return CurrentRisksFragment.hasRiskDescription(detailed);
            case OPEN_CURRENT_WEATHER:
                return CurrentWeatherFragment.hasWeatherDescription(detailed);
            case OPEN_LITERATURE:
                return LiteratureMapsFragment.hasRecommendations(detailed);
            // Reviews and questions are listed only for published content the user can access.
            case OPEN_REVIEWS:
            case OPEN_QUESTIONS:
                return isPublished(detailed) && hasUserAccess(detailed);
            // The task list is offered for every item; the task submodule gets the item and
            // decides what to show.
            case OPEN_TASKS:
                return true;
            // Statistics depend on ContentReachFragment's own access test for the item.
            case OPEN_STATISTICS:
                return ContentReachFragment.canAccessTour(detailed);
            case OPEN_SHOP_URL:
                return detailed.getType() == OoiType.LITERATURE && ((Literature) detailed).getShopUrl() != null;
            case OPEN_STAGES:
                return !DistanceHelper.stageIds(detailed).isEmpty();
            case OPEN_PART_OF_STAGES:
                return !DistanceHelper.partOfStageIds(detailed).isEmpty();
            case OPEN_OOIS:
                return !DistanceHelper.relatedOoiIds(detailed).isEmpty();
            // reachabilityFacility is null for other types, but the type test on the left
            // short-circuits before it is dereferenced. Either a reachability text or a
            // reachability type is enough.
            case OPEN_REACHABILITY: {
                Facility reachabilityFacility = detailed.getType() == OoiType.FACILITY ? (Facility) detailed : null;
                return detailed.getType() == OoiType.FACILITY &&
                        ((reachabilityFacility.getTexts() != null &&
                                reachabilityFacility.getTexts().getReachabilityText() != null)
                        || reachabilityFacility.getReachabilityType() != null);
            }
            // Needs at least one responsible person, the same list the handler turns into ids.
            case OPEN_RESPONSIBLES:
                return detailed.getType() == OoiType.FACILITY &&
                        ((Facility) detailed).getResponsiblePersons().size() > 0;
            case OPEN_CURRENT_INFORMATION:
                return ConditionsFragment.hasConditionsToShow(detailed);
            case OPEN_SKIPASSES:
                return SkiPassFragment.isSkiResort(detailed);
            // Both rest stop variants read the same id list; only the title in the handler
            // differs.
            case OPEN_REST_STOPS:
            case OPEN_SKI_RESORT_REST_STOPS:
                return !DistanceHelper.restStopIds(detailed).isEmpty();
            case OPEN_SKI_LODGINGS:
                return !DistanceHelper.skiLodgingIds(detailed).isEmpty();
            case OPEN_TOUR_RECOMMENDATIONS:
                return !DistanceHelper.tourRecommendationIds(detailed).isEmpty();
            case OPEN_TRANSIT_TOURS:
                return !DistanceHelper.transitTourIds(detailed).isEmpty();
            case OPEN_ACCESS_TOURS:
                return !DistanceHelper.accessTourIds(detailed).isEmpty();
            case OPEN_ACCESSIBILITY_REPORT:
                return !DistanceHelper.collectAccessibilityReports(detailed).isEmpty();
            case OPEN_CONTACT:
                return ContactFragment.hasContact(detailed);
            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                return SkiResortFragment.isDisplayable(detailed);
            // An author link needs an author with an id. Both the content and the author's own
            // workflow must be PUBLISHED, so unpublished profiles are not linked.
            case OPEN_AUTHOR:
                return !(detailed.getMeta() == null || detailed.getMeta().getAuthor() == null
                        || detailed.getMeta().getAuthor().getId() == null
                        || !isPublished(detailed)
                        || detailed.getMeta().getAuthor().getWorkflow() != Meta.WorkflowState.PUBLISHED);
            // Needs a source with an id on published content; the handler checks the source id
            // again before opening.
            case OPEN_SOURCE:
                return !(detailed.getMeta() == null || detailed.getMeta().getSource() == null
                        || detailed.getMeta().getSource().getId() == null
                        || !isPublished(detailed));
            case OPEN_ALL_DATES:
                return EventDatesFragment.isEvent(detailed);
            case OPEN_POI_RECOMMENDATIONS:
                return !DistanceHelper.nearbyPoiIds(detailed).isEmpty();

            case OPEN_FACILITY_DOCUMENTS:
                return detailed.getType() == OoiType.FACILITY &&
                        !((Facility) detailed).getDocuments().isEmpty();
            case OPEN_SIGNPOST_DETAILS:
                return SignpostFragment.hasSignposts(detailed);

            // All of these list content belonging to an organization, so only the organization
            // type passes. The handlers filter their queries by the organization id.
            case OPEN_ORGANIZATION_TOURS:
            case OPEN_ORGANIZATION_LISTS:
            case OPEN_ORGANIZATION_CONDITIONS:
            case OPEN_AUTHORS:
            case OPEN_LODGINGS:
            case OPEN_HUTS:
            case OPEN_POIS:
                return detailed.getType() == OoiType.ORGANIZATION;

            // Opening hours are shown if business hours text exists or the utilities find open
            // times; either source alone is enough.
            case OPEN_OPENING_HOURS:
                return !(detailed.getTexts() == null ||
                        detailed.getTexts().getBusinessHours() == null) ||
                        (OoiUtilsKt.findOpenTimes(detailed) != null);
            // Needs community info with a positive condition count; zero or missing info hides the
            // entry.
            case OPEN_CONDITIONS:
                return detailed.getCommunityInfo() != null && detailed.getCommunityInfo().getConditionCount() > 0;
            // Booking applies to classified lodgings, official mountain huts and offers. The first
            // element of the booking pair is the URL the handler opens, so it must be non-null and
            // non-empty. Every other type returns false.
            case OPEN_BOOKING:
                boolean isHutBooking = detailed.getType() == OoiType.HUT && ((Hut) detailed).getHutInfo().contains(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT);
                if ((detailed.getType() == OoiType.LODGING && OoiUtilsKt.isClassifiedPoi(detailed)) || isHutBooking || detailed.getType() == OoiType.OFFER) {
                    kotlin.Pair<String, String> bookingInfo = DistanceHelper.getBookingInfo(detailed);
                    return bookingInfo != null && bookingInfo.getFirst() != null && !bookingInfo.getFirst().isEmpty();
                }
                return false;
            // The same formatWebsite call with false is used by the handler, so both see the same
            // URL.
            case OPEN_WEBSITE:
                String websiteUrl = DistanceHelper.formatWebsite(detailed, false);
                return websiteUrl != null && !websiteUrl.isEmpty();
            // Only events with registration info and a non-empty ticket URL qualify.
            case OPEN_TICKET_URL:
                String ticketUrl = null;
                if (detailed.getType() == OoiType.EVENT &&
                        ((Event) detailed).getRegistrationInfo() != null) {
                    ticketUrl = ((Event) detailed).getRegistrationInfo().getTicketUrl();
                }
                return ticketUrl != null && !ticketUrl.isEmpty();
            // Tasks and inspections are created on facilities, and only when the DMS resource flag
            // is on.
            case NEW_TASK:
                return context.getResources().getBoolean(R.bool.dms__enabled) &&
                        detailed.getType() == OoiType.FACILITY;
            case NEW_INSPECTION:
                return context.getResources().getBoolean(R.bool.dms__enabled) &&
                        detailed.getType() == OoiType.FACILITY;
            // A facility-responsible user may claim a facility that does not list them yet.
            // claimFacility repeats this test when the user callback arrives.
            case CLAIM_FACILITY_RESPONSIBILITY: {
                User user = UserDataSource.FACTORY.getInstance((Application) context.getApplicationContext())
                        .getValue();
                Facility facility = detailed.getType() == OoiType.FACILITY ? (Facility) detailed : null;
                return facility != null &&
                        user != null && user.isFacilityResponsible() &&
                        !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons());
            }
            case CLAIM_TASK_RESPONSIBILITY: {
                User user = UserDataSource.FACTORY.getInstance((Application) context.getApplicationContext())
                        .getValue();
                Task task = detailed.getType() == OoiType.TASK ? (Task) detailed : null;
                return task != null &&
                        user != null && user.isFacilityResponsible() &&
                        !RepositoryManager.instance(context).utils().isContainedIn(user, task.getAssignees());
            }
            // For an organization exactly one of FOLLOW and UNFOLLOW is offered, depending on the
            // current following state; other types get neither.
            case FOLLOW:
                return (detailed.getType() == OoiType.ORGANIZATION &&
                        !RepositoryManager.instance(context).getSocialFollowing().isFollowing(detailed));
            case UNFOLLOW:
                return (detailed.getType() == OoiType.ORGANIZATION &&
                        RepositoryManager.instance(context).getSocialFollowing().isFollowing(detailed));
            case OPEN_FOLLOWERS:
            case OPEN_FOLLOWING:
                return detailed.getType() == OoiType.ORGANIZATION;

            // Any constant without a case above, such as OPEN_MAP, EMAIL or SHOW_MORE_MENU, is
            // always offered.
            default:
                return true;
        }
    }

    /**
     * Builds the overflow entries from the menu resource chosen for the item and keeps only
     * entries whose action is available and still visible after OoiMenuHelper updates them. When
     * more than four entries survive, the entries from the fourth onward are offered in a list
     * dialog tagged SHOW_MORE_MENU.
     */
    public final void showOverflowMenu(OoiDetailsFragment fragment, @NonNull OoiDetailed detailed) {
        int menuResId = OoiMenuHelper.getMenuResId(fragment.requireContext(), detailed);
        final PopupMenuWrapper popupMenu = new PopupMenuWrapper(fragment.getContext());

        popupMenu.inflate(menuResId);
        Menu menu = popupMenu.getMenu();
        List<MenuItem> availableItems = new ArrayList<>();

        // The view model comes from the fragment's own store, so it is the same instance any other
        // code gets for this fragment and class. Its share state decides the connected-accounts
        // entry.
        OoiDetailsPageViewModel tourViewModel = new ViewModelProvider(fragment).get(OoiDetailsPageViewModel.class);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Menu ids without a mapping give null and are skipped by the null test below.
            OoiAction action = OoiAction.fromMenuItemId(item.getItemId());
            Context context = fragment.requireContext();
            // The connected-accounts entry is dropped unless the share state is SHOW, even when
            // isAvailable would allow it.
            if (action == CONNECTED_ACCOUNTS_SEND_ROUTE &&
                    tourViewModel.getState().getValue() != OoiDetailsPageViewModel.ShareState.SHOW) {
                continue;
            }
            // updateMenuItem may change the item's title or hide it. That is why visibility is
            // read afterwards rather than before.
            if (action != null && action.isAvailable(context, detailed)) {
                OoiMenuHelper.updateMenuItem(context, item, detailed);
                // Add only items that have not been hidden by the update.
                if (item.isVisible()) {
                    availableItems.add(item);
                }
            }
        }

        int size = availableItems.size();
        // Example: six available entries give indices 3, 4 and 5, so the dialog lists three
        // titles. With four or fewer entries no dialog is built here.
        if (size > 4) {
            List<String> names = new ArrayList<>();
            List<String> tags = new ArrayList<>();
            // Tags hold each menu item id as a decimal string, so a selection can be mapped back
            // through fromMenuItemId.
            for (int i = 3; i < size; i++) {
                names.add(availableItems.get(i).getTitle().toString());
                tags.add(Integer.toString(availableItems.get(i).getItemId()));
            }

            AlertDialogFragment.builder()
                    .setItems(names)
                    .setTags(tags)
                    .setCancelable(true)
                    .setNegativeButton(fragment.getString(R.string.cancel))
                    .setAutoDismissOnSingleChoice(true)
                    .build()
                    .show(fragment.getChildFragmentManager(), SHOW_MORE_MENU.name());
        }
    }

    /**
     * Sends a publish update for each image that has meta in a non-published state. Each request
     * runs asynchronously without a listener. The return value is true if at least one request was
     * created; tryUpdate returning null counts as not sent.
     */
    public static boolean publishImages(Context context, OoiDetailed detailed) {
        boolean result = false;
        for (Image image : detailed.getImages()) {
            // Images without meta are skipped by this test, and already published images need no
            // update.
            if (image.getMeta() != null && image.getMeta().getWorkflow() != Meta.WorkflowState.PUBLISHED) {
                Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
                BaseRequest<Image> request = RepositoryManager.instance(context).getImages().tryUpdate(
                        image.newBuilder().meta(metaBuilder.workflow(Meta.WorkflowState.PUBLISHED).build()).build()
                );
                // A null request means the repository accepted no update for that image, so the
                // result flag stays unchanged.
                if (request != null) {
                    request.async((ResultListener) null);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Prefers an external app that can resolve the URL; when no intent can be built, the page
     * opens in the in-app web view instead.
     */
    public static void openUrl(ToolbarFragment fragment, String url) {
        Intent intent = IntentFactory.createResolvableViewIntentFromString(fragment.getContext(), url);
        if (intent != null) {
            fragment.startActivity(intent);
        } else {
            fragment.getDelegate().open(WebViewModuleFragment.newInstance(url), null);
        }
    }

    /**
     * Returns null when the fragment has no context, so the caller's async call receives no
     * listener. The callback keeps only the application context and a weak reference to the
     * fragment, so a pending request does not hold the screen.
     */
    public static ResultListener<Tour> tourPublishListener(OoiDetailsFragment fragment) {
        if (fragment.getContext() == null) {
            return null;
        }

        Context appContext = fragment.getContext().getApplicationContext();
        WeakReference<OoiDetailsFragment> reference = new WeakReference<>(fragment);
        // On success: publish the tour's images if it has never been published before, pop two
        // back stack entries if the fragment still exists, then request a tour sync.
        return tour -> {
            // A missing first-published timestamp marks a first publication. Only then are the
            // tour's unpublished images published alongside it.
            if (tour.getMeta() == null || tour.getMeta().getTimestamp() == null
                    || tour.getMeta().getTimestamp().getFirstPublishedAt() == null) {
                publishImages(appContext, tour);
            }
            // The fragment may be gone by the time the request finishes; in that case only the
            // sync runs.
            OoiDetailsFragment ooiDetailsFragment = reference.get();
            if (ooiDetailsFragment != null) {
                ooiDetailsFragment.getDelegate().popBackStack();
                ooiDetailsFragment.getDelegate().popBackStack();
            }

            RepositoryManager.instance(appContext).requestSync(Repository.Type.TOURS);
        };
    }

    /**
     * Same shape as tourPublishListener, but there are no images to publish and it syncs social
     * groups.
     */
    public static ResultListener<SocialGroup> socialGroupListener(OoiDetailsFragment fragment) {
        if (fragment.getContext() == null) {
            return null;
        }

        Context appContext = fragment.getContext().getApplicationContext();
        WeakReference<OoiDetailsFragment> reference = new WeakReference<>(fragment);
        return socialGroup -> {
            OoiDetailsFragment ooiDetailsFragment = reference.get();
            if (ooiDetailsFragment != null) {
                ooiDetailsFragment.getDelegate().popBackStack();
                ooiDetailsFragment.getDelegate().popBackStack();
            }

            RepositoryManager.instance(appContext).requestSync(Repository.Type.SOCIAL_GROUPS);
        };
    }

    /**
     * After a conversion succeeds, opens the tour editor for the returned tour with the given
     * origin, then syncs tours. A null tour or a collected fragment skips the editor but still
     * syncs.
     */
    public static ResultListener<Tour> tourConvertListener(OoiDetailsFragment fragment, EditTourFragment.Origin convertOrigin) {
        if (fragment.getContext() == null) {
            return null;
        }

        Context appContext = fragment.getContext().getApplicationContext();
        WeakReference<OoiDetailsFragment> reference = new WeakReference<>(fragment);
        return tour -> {
            OoiDetailsFragment ooiDetailsFragment = reference.get();
            if (ooiDetailsFragment != null && tour != null) {
                ooiDetailsFragment.getDelegate().open(EditTourFragment.newInstance(tour.getId(), convertOrigin), null);
            }

            RepositoryManager.instance(appContext).requestSync(Repository.Type.TOURS);
        };
    }

    /**
     * On a confirmed star or unstar, refreshes the detail fragment with the same item and syncs
     * starred baskets. An unconfirmed result does nothing.
     */
    public static ResultListener<Boolean> starredBasketListener(OoiDetailsFragment fragment, OoiDetailed ooiDetailed) {
        if (fragment.getContext() == null) {
            return null;
        }

        Context appContext = fragment.getContext().getApplicationContext();
        WeakReference<OoiDetailsFragment> reference = new WeakReference<>(fragment);
        return confirmed -> {
            if (confirmed) {
                OoiDetailsFragment ooiDetailsFragment = reference.get();
                if (ooiDetailsFragment != null) {
                    ooiDetailsFragment.onChanged(ooiDetailed);
                }
                RepositoryManager.instance(appContext).requestSync(Repository.Type.STARRED_BASKETS);
            }
        };
    }

    /**
     * The listener only syncs tasks; it keeps no fragment reference because it does not touch the
     * UI.
     */
    public static ResultListener<Task> taskUpdateListener(OoiDetailsFragment fragment) {
        if (fragment.getContext() == null) {
            return null;
        }

        Context appContext = fragment.getContext().getApplicationContext();
        return task -> requestTaskSync(appContext, task);
    }

    /**
     * Syncs the whole task repository; the task argument is not read.
     */
    public static void requestTaskSync(Context appContext, Task task) {
        RepositoryManager.instance(appContext).requestSync(Repository.Type.TASKS);
    }

    public static ResultListener<Facility> facilityUpdateListener(OoiDetailsFragment fragment) {
        if (fragment.getContext() == null) {
            return null;
        }

        Context appContext = fragment.getContext().getApplicationContext();
        return facility -> requestFacilitySync(appContext, facility);
    }

    public static void requestFacilitySync(Context appContext, Facility facility) {
        RepositoryManager.instance(appContext).requestSync(Repository.Type.FACILITIES);
    }

    /**
     * Wraps the fragment weakly and defers to onChallengeSignedUp, so the success feedback runs
     * only while the screen still exists.
     */
    public static ResultListener<Boolean> challengeSignupListener(OoiDetailsFragment fragment, OoiDetailed ooiDetailed) {
        if (fragment.getContext() == null) {
            return null;
        }

        Context appContext = fragment.getContext().getApplicationContext();
        WeakReference<OoiDetailsFragment> reference = new WeakReference<>(fragment);
        return confirmed -> onChallengeSignedUp(reference, appContext, ooiDetailed, confirmed);
    }

    /**
     * Toast, challenge sync and analytics all run only when the signup is confirmed and the
     * fragment is still reachable; otherwise the result is dropped.
     */
    public static void onChallengeSignedUp(WeakReference<OoiDetailsFragment> reference, Context appContext, OoiDetailed ooiDetailed, Boolean confirmed) {
        if (confirmed) {
            OoiDetailsFragment ooiDetailsFragment = reference.get();
            if (ooiDetailsFragment != null) {
                Toast.makeText(appContext, R.string.challenges_signup_success, Toast.LENGTH_LONG).show();
                RepositoryManager.instance(appContext).requestSync(Repository.Type.CHALLENGES);

                Analytics.trackItemViewed(ooiDetailed.getId(), ooiDetailed.getTitle());
            }
        }
    }

    /**
     * The listener receives a pair of the matched challenge and an already-achieved flag;
     * showCheckInResult turns that into a toast.
     */
    public static ResultListener<Pair<Challenge, Boolean>> challengeCheckInListener(OoiDetailsFragment fragment, OoiDetailed ooiDetailed) {
        if (fragment.getContext() == null) {
            return null;
        }

        Context appContext = fragment.getContext().getApplicationContext();
        return challengeCheckInResult -> showCheckInResult(appContext, ooiDetailed, challengeCheckInResult);
    }

    /**
     * A non-null challenge means the check-in counted: challenges are synced and the toast shows
     * the item title in place of {title}. Otherwise the flag picks between already achieved (true)
     * and nothing found (false).
     */
    public static void showCheckInResult(Context appContext, OoiDetailed ooiDetailed, Pair<Challenge, Boolean> challengeCheckInResult) {
        if (challengeCheckInResult.getFirst() != null) {
            RepositoryManager.instance(appContext).requestSync(Repository.Type.CHALLENGES);
            Toast.makeText(
                    appContext,
                    TextFormatter.of(appContext, R.string.challenges_notification_poi_title).replace("{title}", ooiDetailed.getTitle()).format(),
                    Toast.LENGTH_LONG
            ).show();
        } else {
            Toast.makeText(
                    appContext,
                    appContext.getString(challengeCheckInResult.getSecond()
                            ? R.string.challenges_already_achieved_poi
                            : R.string.nothing_found_title),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps overflow menu ids, read from a separate generated R class, to actions. Ids that are not
     * listed return null, and showOverflowMenu skips them.
     */
    public static OoiAction fromMenuItemId(int itemId) {
        if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_following) {
            return STAR_LIST;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_bookmark) {
            return BOOKMARK;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_add_to_my_map) {
            return TOGGLE_ON_MY_MAP;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_connected_accounts_send_route) {
            return CONNECTED_ACCOUNTS_SEND_ROUTE;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_copy_route) {
            return COPY_ROUTE;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_edit) {
            return EDIT;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_condition) {
            return NEW_CONDITION;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_rate) {
            return NEW_REVIEW;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_create_question) {
            return NEW_QUESTION;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_new_task) {
            return NEW_TASK;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_new_inspection) {
            return NEW_INSPECTION;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_start_3D_flight) {
            return FLIGHT_3D;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_flight_video_creation) {
            return FLIGHT_VIDEO_CREATION;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_start_navigation) {
            return START_NAVIGATION;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_download) {
            // The download entry maps to REQUEST_DOWNLOAD rather than DOWNLOAD, so a tap goes
            // through the offline-access gate and handleDownloadRequest first.
            return REQUEST_DOWNLOAD;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_use_as_template) {
            return USE_AS_TEMPLATE;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_resume_recording) {
            return RESUME_RECORDING;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_publish) {
            return PUBLISH_TRACK;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_plan_a_route) {
            // The plan-a-route entry maps to OPEN_GETTING_THERE_DIALOG, which offers the plan
            // chooser before falling back to the map.
            return OPEN_GETTING_THERE_DIALOG;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_convert_plan_to_route) {
            return REQUEST_CONVERT_PLAN_TO_ROUTE;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_convert_track_to_route) {
            return REQUEST_CONVERT_TRACK_TO_ROUTE;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_team_activity) {
            return CREATE_TEAM_ACTIVITY;
        } else if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.ooi_menu_export_gpx) {
            return EXPORT_GPX;
        }

        return null;
    }

    /**
     * Public entry point without a token; performActionInternal then takes the token from the
     * share token cache.
     */
    public void performAction(OoiDetailsFragment fragment,
                              @NonNull OoiDetailed detailed,
                              @Nullable List<androidx.core.util.Pair<View, String>> sharedElements) {
        performActionInternal(fragment, detailed, sharedElements, null);
    }

    /**
     * Runs the action for this constant on the given item. It returns early while the fragment's
     * state is saved or it is detached, because fragment transactions after onSaveInstanceState
     * are rejected. It also returns when context or activity is missing. Availability is not
     * checked here.
     */
    public void performActionInternal(OoiDetailsFragment fragment,
                              @NonNull OoiDetailed detailed,
                              @Nullable List<androidx.core.util.Pair<View, String>> sharedElements,
                              String token) {
        // Opening fragments or dialogs after the state is saved would fail, so the action is
        // dropped rather than queued.
        if (fragment.isStateSaved() || fragment.isDetached()) {
            return;
        }

        Context context = fragment.getContext();
        FragmentActivity activity = fragment.getActivity();
        if (context == null || activity == null) {
            return;
        }

        // An explicit token wins; otherwise the cache is asked. COPY_ROUTE and the recording
        // actions receive whichever value results.
        if (token == null) {
            token = ShareTokenCache.getToken(context, detailed.getId());
        }

        // Membership and invitation changes below run without a listener; the UI picks up the new
        // state only through whatever sync later refreshes the item.
        switch (this) {
            // The invitation is accepted by item id, and the request runs without a listener.
            case ACCEPT_SOCIAL_GROUP_INVITATION:
                RepositoryManager.instance(context).getSocialGroups().accept(detailed.getId()).async((ResultListener) null);
                break;
            case ACCEPT_TEAM_ACTIVITY_INVITATION:
                RepositoryManager.instance(context).getTeamActivities().accept(detailed.getId()).async((ResultListener) null);
                break;
            case CALL_PHONE:
                String phoneNumber = OoiUtilsKt.findPhoneNumber(detailed);
                if (phoneNumber != null) {
                    fragment.startActivity(IntentFactory.createDialIntent(phoneNumber));
                }
                break;
            case CALL_CELL_PHONE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    fragment.startActivity(IntentFactory.createDialIntent(((Organization) detailed).getContact().getCellPhone()));
                }
                break;
            // The cast relies on isAvailable having limited this action to challenges.
            // onChallengeLeft then syncs challenges and refreshes the toolbar.
            case CHALLENGE_LEAVE:
                RepositoryManager.instance(context).getChallenges().leave((Challenge) detailed).async(confirmed -> onChallengeLeft(detailed, context, fragment, confirmed));
                break;
            // Only asks for confirmation. The dialog is tagged with REQUEST_CHALLENGE_LEAVE so its
            // result can be matched to this action.
            case REQUEST_CHALLENGE_LEAVE:
                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setMessage(context.getResources().getString(R.string.challenges_leavechallenge_alert_message))
                                .setPositiveButton(context.getResources().getString(R.string.challenges_leavechallenge))
                                .setNegativeButton(fragment.getString(R.string.cancel))
                                .build(),
                        REQUEST_CHALLENGE_LEAVE.name()
                );
                break;
            // Checks in at the last known device location. With no location fix nothing happens
            // and no message is shown.
            case CHALLENGE_POI_CHECK_IN:
                Location location = LocationProvider.getLastLocation(context);
                if (location != null) {
                    ChallengeCheckinManager.Companion.getInstance(context)
                            .checkInAt(GeoConvertersKt.toApiLocation(location))
                            .async(challengeCheckInListener(fragment, detailed));
                }
                break;
            case CHALLENGE_SIGNUP:
                RepositoryManager.instance(context).getChallenges().signup((Challenge) detailed).async(challengeSignupListener(fragment, detailed));
                break;
            // The terms are stored as HTML and converted to plain text for the dialog; isAvailable
            // guarantees texts and terms are non-null.
            case REQUEST_CHALLENGE_SIGNUP:
                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setMessage(HtmlParser.parse(detailed.getTexts().getTerms()).toString())
                                .setPositiveButton(context.getResources().getString(R.string.challenge_acceptTermsSignUp))
                                .setNegativeButton(fragment.getString(R.string.cancel))
                                .build(),
                        REQUEST_CHALLENGE_SIGNUP.name()
                );
                break;
            // Waits for the current user from MembershipGates, then claimFacility checks the user
            // again and adds them as a responsible person.
            case CLAIM_FACILITY_RESPONSIBILITY: {
                MembershipGates.observeUser(fragment, user -> claimFacility(detailed, context, fragment, user));
                break;
            }
            case CLAIM_TASK_RESPONSIBILITY: {
                MembershipGates.observeUser(fragment, user -> claimTask(detailed, context, fragment, user));
                break;
            }
            case REJECT_SOCIAL_GROUP_INVITATION:
                RepositoryManager.instance(context).getSocialGroups().reject(detailed.getId()).async((ResultListener) null);
                break;
            case REJECT_TEAM_ACTIVITY_INVITATION:
                RepositoryManager.instance(context).getTeamActivities().reject(detailed.getId()).async((ResultListener) null);
                break;
            case EMAIL:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    Intent intent = IntentFactory.createEmailIntent(context, ((Organization) detailed).getContact().getEmail());
                    if (intent != null) {
                        fragment.startActivity(intent);
                    }
                }
                break;
            case EXTENDED_ELEVATION_PROFILE:
                fragment.showDialogIfAbsent(
                        ElevationProfileFragment.newInstance(detailed),
                        null
                );
                break;
            // Offline devices get an alert instead of an export. Branded communities require a
            // signed-in user first; otherwise the export dialog opens directly. Other types are
            // ignored after the analytics event.
            case EXPORT_GPX:
                Analytics.trackButtonPress("exportGPX", detailed.getType());
                if (detailed.getType() == OoiType.TOUR ||
                        detailed.getType() == OoiType.TRACK ||
                        detailed.getType() == OoiType.POI) {
                    // The export needs the network, so the user is told immediately rather than
                    // after a failed request.
                    if (!ConnectivityHelper.isNetworkAvailable(context)) {
                        fragment.showDialogIfAbsent(
                                AlertDialogFragment.builder()
                                        .setMessage(context.getString(R.string.alert_gpx_export_failed_offline))
                                        .setPositiveButton(context.getString(R.string.ok))
                                        .build(),
                                EXPORT_GPX.name()
                        );
                    } else if (fragment.getResources().getBoolean(R.bool.community__branded_community)) {
                        // onExportGpxConfirmed opens the same export dialog on success and the
                        // login screen otherwise.
                        MembershipGates.observeUserPresence(fragment, confirmed -> onExportGpxConfirmed(fragment, detailed, confirmed));
                    } else {
                        fragment.showDialogIfAbsent(
                                GpxDialogFragment.createExport(detailed),
                                EXPORT_GPX.name()
                        );
                    }
                }
                break;
            // The share token is passed on so copying works for shared tours the user neither owns
            // nor sees published.
            case COPY_ROUTE:
                Analytics.trackButtonPress("copyRoute", detailed.getType());
                fragment.getDelegate().open(MidaLorFragment.newInstance(detailed.getId(), token), null);
                break;
            case CREATE_TEAM_ACTIVITY:
                Analytics.trackButtonPress("jointTrip", detailed.getType());
                fragment.getDelegate().open(TeamActivityEditFragment.newInstance(detailed.getId()), null);
                break;
            // Bookmarking needs a signed-in user; onBookmarkResult opens the bookmark sheet or the
            // login screen.
            case BOOKMARK:
                Analytics.trackButtonPress("bookmark", detailed.getType());
                MembershipGates.observeUserPresence(fragment, confirmed -> onBookmarkResult(fragment, detailed, confirmed));
                break;
            // Starts the offline save service with the item id and media saving off, then opens
            // the offline dialog. DOWNLOAD does the same with media saving on.
            case DOWNLOAD_WITHOUT_IMAGES: {
                // Save to download, but without images
                Intent intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", detailed.getId());
                intent.putExtra("should_save_media", false);
                activity.startService(intent);
                fragment.startActivity(IntentFactory.createOfflineDialogIntent(context));
                break;
            }
            // Offline devices get a toast. Destination apps open the flight without a membership
            // check; other apps wait for the premium gate, and onFlight3DConfirmed opens the
            // flight or the FLIGHT_3D knowledge page.
            case FLIGHT_3D:
                Analytics.trackButtonPress("flight3D", detailed.getType());
                if (!ConnectivityHelper.isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.alert_3dflight_failedOffline, Toast.LENGTH_LONG).show();
                } else {
                    if (context.getResources().getBoolean(R.bool.destination_app__enabled)) {
                        fragment.getDelegate().open(Flight3DFragment.newInstance(detailed.getId(), detailed.getTitle()), null);
                    } else {
                        MembershipGates.observePremiumPresence(fragment, confirmed -> onFlight3DConfirmed(fragment, detailed, confirmed));
                    }
                }
                break;
            // Needs the pro gate; onFlightVideoConfirmed chooses between a knowledge page dialog,
            // the video editor and the paywall.
            case FLIGHT_VIDEO_CREATION: {
                Analytics.trackButtonPress("makeVideo", detailed.getType());
                MembershipGates.observeProPresence(fragment, confirmed -> onFlightVideoConfirmed(context, fragment, detailed, confirmed));
                break;
            }
            // Leave, join and join requests run by item id without listeners; isAvailable has
            // already matched the user's role to each action.
            case LEAVE_TEAM_ACTIVITY:
                RepositoryManager.instance(context).getTeamActivities().leave(detailed.getId()).async((ResultListener) null);
                break;
            case JOIN_TEAM_ACTIVITY:
                RepositoryManager.instance(context).getTeamActivities().join(detailed.getId()).async((ResultListener) null);
                break;
            case REQUEST_TEAM_ACTIVITY_JOIN:
                RepositoryManager.instance(context).getTeamActivities().request(detailed.getId()).async((ResultListener) null);
                break;
            case REQUEST_CANCEL_TEAM_ACTIVITY:
                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setMessage(context.getString(R.string.teamActivityCancelTeamActivityAlertMessage))
                                .setPositiveButton(context.getString(R.string.teamActivity_cancelTour))
                                .setNegativeButton(context.getString(R.string.cancel))
                                .setCancelable(true)
                                .build(),
                        REQUEST_CANCEL_TEAM_ACTIVITY.name()
                );
                break;
            // The cast relies on isAvailable limiting cancellation to the team activity's author.
            // Whatever the result, onTeamActivityCancelled syncs and refreshes the toolbar.
            case CANCEL_TEAM_ACTIVITY:
                RepositoryManager.instance(context).getTeamActivities().cancel((TeamActivity) detailed).async(confirmed -> onTeamActivityCancelled(context, fragment, confirmed));
                break;
            case JOIN_SOCIAL_GROUP:
                RepositoryManager.instance(context).getSocialGroups().join(detailed.getId()).async((ResultListener) null);
                break;
            case REQUEST_SOCIAL_GROUP_JOIN:
                RepositoryManager.instance(context).getSocialGroups().request(detailed.getId()).async((ResultListener) null);
                break;
            case LEAVE_SOCIAL_GROUP:
                RepositoryManager.instance(context).getSocialGroups().leave(detailed.getId()).async((ResultListener) null);
                break;
            // The inquiry URL is built from the item by the project helper of the fragment's Oax
            // and shown in the in-app web view.
            case OPEN_INQUIRE:
                fragment.getDelegate().open(
                        WebViewModuleFragment.newInstance(fragment.getOax().projectX().inquireUrl(detailed)),
                        null
                );
                break;
            // Uses the filtered gallery list, not raw images. One image opens the viewer directly,
            // with an info button only when the item itself is an image. Several open a snippet
            // list showing at most four items. An empty list does nothing.
            case OPEN_GALLERY:
                List<Image> images = DistanceHelper.galleryImages(detailed);
                if (!images.isEmpty()) {
                    ToolbarFragment galleryFragment;
                    if (images.size() == 1) {
                        galleryFragment = ImageViewerFragment.newInstanceWithInfoButton(images, detailed.getType() == OoiType.IMAGE);
                    } else {
                        galleryFragment = ToolbarWrapper.wrap(
                                R.string.gallery,
                                SnippetListFragment.newBuilder().setMaxVisibleItems(4).setImages(images).setShowSnippetTitles(false).build()
                        );
                    }

                    fragment.getDelegate().open(galleryFragment, sharedElements);
                }
                break;
            case OPEN_AUTHORS:
                fragment.showSubmodule(ToolbarWrapper.wrap(R.string.authors, SnippetListFragment.newBuilder().setMode(1).setContentQuery(AuthorsContentQuery.builder().organizationId(detailed.getId()).build()).build()));
                break;
            // Builds one dialog entry per document with a non-empty URL. Example: three documents,
            // one without URL, give two entries and a list screen; exactly one entry is shown
            // directly; none shows nothing.
            case OPEN_FACILITY_DOCUMENTS:
                List<Document> documents = detailed.getType() == OoiType.FACILITY ? ((Facility) detailed).getDocuments() : Collections.emptyList();
                if (!documents.isEmpty()) {
                    List<GenericItemsFragment.GenericItem> items = new ArrayList<>();
                    for (Document document : documents) {
                        String url = document.getUrl();
                        // Documents without a URL are skipped; a missing title falls back to a
                        // formatted label containing the document id.
                        if (url != null && !url.isEmpty()) {
                            Bundle bundle = new Bundle();
                            BundleUtils.put(bundle, "argument_document", document);
                            items.add(GenericItemsFragment.createDialogItem(
                                    document.getTitle() != null ? document.getTitle() : TextFormatter.of(context, R.string.document_value).arg(document.getId()).format(),
                                    null,
                                    DocumentDialogFragment.class,
                                    bundle,
                                    false
                            ));
                        }
                    }
                    if (items.size() > 1) {
                        fragment.getDelegate().open(
                                GenericItemsFragment.newInstance(fragment.getString(R.string.document), items),
                                null
                        );
                    } else if (items.size() == 1) {
                        GenericItemsFragment.GenericItem item = items.get(0);
                        GenericItemsFragment.showItem(activity, fragment.getDelegate(), item);
                    }
                }
                break;
            case OPEN_TECHNIQUE_DESCRIPTION:
                Logger2.log(OoiAction.class.getName(),
                        "Missing action implementation for " + this);
                break;
            case OPEN_RISK_DESCRIPTION:
                Logger2.log(OoiAction.class.getName(),
                        "Missing action implementation for " + this);
                break;
            // Combines the stages this item is part of with its related stage ids. isAvailable
            // requires the first list to be non-empty, which keeps get(0) in range when only one
            // id results.
            case OPEN_PART_OF_STAGES:
                List<String> partOfStageIds = DistanceHelper.partOfStageIds(detailed);
                partOfStageIds.addAll(DistanceHelper.relatedStageIds(detailed));
                // Two or more ids open a map and list screen; a single id opens that stage's
                // details using the current item's type.
                if (partOfStageIds.size() > 1) {
                    fragment.getDelegate().open(
                            MapListModuleFragment.Companion.newInstanceSimple(
                                    fragment.getString(R.string.stages),

                                    SnippetListFragment.newBuilder().setDataSourceIds(partOfStageIds)
                            ),
                            null
                    );
                } else {
                    fragment.getDelegate().open(
                            OoiDetailsFragment.newInstanceForType(partOfStageIds.get(0), detailed.getType()),
                            null
                    );
                }
                break;
            case OPEN_RELATED_TRACKS:
                fragment.showSubmodule(ChallengeTracksFragment.newInstance(detailed.getId()));
                break;
            case OPEN_CHALLENGES_LEADERBOARD:
                fragment.showSubmodule(LeaderboardContainerFragment.newInstance(detailed.getId()));
                break;
            // Only the first sponsoring organization is opened; the remaining sponsors are not
            // shown by this action.
            case OPEN_ORGANIZATION:
                if (detailed instanceof Challenge &&
                        ((Challenge) detailed).getSponsoredBy() != null &&
                        !((Challenge) detailed).getSponsoredBy().isEmpty()) {
                    List<? extends OrganizationSnippet> sponsoredBy = ((Challenge) detailed).getSponsoredBy();
                    fragment.getDelegate().open(
                            OoiDetailsFragment.newInstanceWithAction(
                                    sponsoredBy.get(0).getId(),
                                    sponsoredBy.get(0).getTitle(),
                                    OoiType.ORGANIZATION,
                                    sponsoredBy.get(0).getPrimaryImage().getId(),
                                    null,
                                    null
                            ),
                            sharedElements
                    );
                }
                break;
            case OPEN_SIGNPOST_DETAILS:
                fragment.showSubmodule(SignpostFragment.newInstance(detailed));
                break;
            case OPEN_ORGANIZATION_LISTS:
                fragment.showSubmodule(ToolbarWrapper.wrap(R.string.lists, SnippetListFragment.newBuilder().setContentQuery(BasketsContentQuery.builder().organizationId(detailed.getId()).build()).build()));
                break;
            case OPEN_CHALLENGES_REWARDS:
                openUrl(fragment, ((Challenge) detailed).getPrizeButtonUrl());
                break;
            // The member list gets an admin flag so it can offer admin-only controls to the
            // current user.
            case OPEN_SOCIAL_GROUPS_PARTICIPANTS:
                fragment.getDelegate().open(
                        GroupMembersFragment.create(detailed.getId(), SocialGroupSnippetKt.isUserAdmin((SocialGroup) detailed, context)),
                        null
                );
                break;
            // getTargetContent is non-null because isAvailable requires it for this action.
            case OPEN_TEAM_ACTIVITY_RELATED_OOI:
                RelatedOoi relatedOoi = ((TeamActivity) detailed).getTargetContent();
                fragment.getDelegate().open(OoiDetailsFragment.newInstanceForType(relatedOoi.getId(), relatedOoi.getType()), null);
                break;
            // Passes the author id from the meta block along with the activity id, so this
            // requires an item whose meta and author are present.
            case ADD_TEAM_ACTIVITY_PARTICIPANTS:
                fragment.getDelegate().open(TeamActivityParticipantsFragment.newInstance(detailed.getId(), detailed.getMeta().getAuthor().getId(), true), null);
                break;
            // Both share one login gate; onNewReviewOrQuestionConfirmed uses the constant itself
            // to choose the contribution type.
            case NEW_QUESTION:
            case NEW_REVIEW:
                MembershipGates.observeUserPresence(fragment, confirmed -> onNewReviewOrQuestionConfirmed(fragment, detailed, confirmed));
                break;
            // Tours and tracks get their own editors with an edit origin, baskets the list editor,
            // and anything else the POI editor. isAvailable limits EDIT to those four owned types.
            case EDIT:
                fragment.getDelegate().open(detailed.getType() == OoiType.TOUR ? EditTourFragment.newInstance(detailed.getId(), EditTourFragment.Origin.EDIT_TOUR)
                        : detailed.getType() == OoiType.TRACK ? EditTrackModuleFragment.newInstance(detailed.getId(), EditTrackModuleFragment.EditTrackOrigin.EDIT_TRACK)
                        : detailed.getType() == OoiType.BASKET ? BasketEditFragment.create(detailed.getId()) : EditPoiModuleFragment.newInstance(detailed.getId()), null);
                break;
            case NEW_CONDITION:
                Analytics.trackButtonPress("condition", detailed.getType());
                MembershipGates.observeUserPresence(fragment, confirmed -> onNewConditionConfirmed(fragment, detailed, confirmed));
                break;
            // Tasks and inspections use the same editor; the boolean argument is false for a task
            // and true for an inspection.
            case NEW_TASK:
                Analytics.trackButtonPress("createTask", detailed.getType());
                fragment.getDelegate().open(TaskEditFragment.fromRelatedOoi(null, false, OoiUtilsKt.toRelatedOoi(detailed)), null);
                break;
            case NEW_INSPECTION:
                fragment.getDelegate().open(TaskEditFragment.fromRelatedOoi(null, true, OoiUtilsKt.toRelatedOoi(detailed)), null);
                break;
            case OPEN_DETAILS:
                fragment.showSubmodule(DetailsFragment.create());
                break;
            case OPEN_ROADBOOK:
                fragment.showSubmodule(RoadbookFragment.newInstance());
                break;
            case OPEN_GETTING_THERE_MODULE:
                fragment.showSubmodule(GettingThereFragment.createInstance());
                break;
            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                fragment.showSubmodule(DescriptionFragment.newInstance());
                break;
            case OPEN_CURRENT_RISKS:
                fragment.showSubmodule(CurrentRisksFragment.newInstance());
                break;
            case OPEN_CURRENT_WEATHER:
                fragment.showSubmodule(CurrentWeatherFragment.newInstance());
                break;
            // The literature submodule receives both the literature ids and the map ids gathered
            // from the item.
            case OPEN_LITERATURE:
                fragment.showSubmodule(LiteratureMapsFragment.newInstance(
                        context,
                        DistanceHelper.literatureIds(detailed),
                        DistanceHelper.mapIds(detailed)
                ));
                break;
            case OPEN_REVIEWS:
                fragment.showSubmodule(
                        CommentsAndTasksFragment.createFromSnippet(
                                CommentsAndTasksFragment.ContributionType.REVIEWS,
                                detailed
                        )
                );
                break;
            case OPEN_QUESTIONS:
                fragment.showSubmodule(
                        CommentsAndTasksFragment.createFromSnippet(
                                CommentsAndTasksFragment.ContributionType.QUESTIONS,
                                detailed
                        )
                );
                break;
            case OPEN_STAGES:
                fragment.showSubmodule(
                        ToolbarWrapper.wrap(
                                R.string.stages,
                                SnippetListFragment.newBuilder().setDataSourceIds(DistanceHelper.stageIds(detailed)).build()
                        )
                );
                break;
            case OPEN_STATISTICS:
                fragment.showSubmodule(ContentReachFragment.newInstance(detailed.getId()));
                break;
            // Records the link click under the item's category title, makes sure the URL has an
            // HTTP scheme, and opens it only if an external app can resolve it. Unlike openUrl
            // there is no web view fallback.
            case OPEN_SHOP_URL:
                String shopUrl = ((Literature) detailed).getShopUrl();
                if (shopUrl != null) {
                    Analytics.trackLinkClick(detailed.getCategory().getTitle(), shopUrl);
                    Intent intent = IntentFactory.createResolvableViewIntentFromString(context, StringExtensionsKt.ensureHttpUrl(shopUrl));
                    if (intent != null) {
                        fragment.startActivity(intent);
                    }
                }
                break;
            // Relies on isAvailable having confirmed that the booking pair and its URL exist; the
            // URL then goes through openUrl.
            case OPEN_BOOKING:
                String bookingUrl = DistanceHelper.getBookingInfo(detailed).getFirst();
                openUrl(fragment, bookingUrl);
                break;
            case OPEN_REACHABILITY:
                fragment.showSubmodule(ReachabilityModule.create(detailed));
                break;
            // Same formatting call as in isAvailable; a null URL leaves the action without effect.
            case OPEN_WEBSITE:
                String websiteUrl = DistanceHelper.formatWebsite(detailed, false);
                if (websiteUrl != null) {
                    openUrl(fragment, websiteUrl);
                }
                break;
            // Reads the ticket URL the same way as the availability check and opens it through
            // openUrl.
            case OPEN_TICKET_URL:
                String ticketUrl = null;
                if (detailed.getType() == OoiType.EVENT &&
                        ((Event) detailed).getRegistrationInfo() != null) {
                    ticketUrl = ((Event) detailed).getRegistrationInfo().getTicketUrl();
                }
                if (ticketUrl != null) {
                    openUrl(fragment, ticketUrl);
                }
                break;
            case OPEN_ALL_DATES:
                fragment.showSubmodule(EventDatesFragment.newInstance(context));
                break;
            // showPlanChooser returns false when it did not show its chooser; the map is opened
            // instead in that case.
            case OPEN_GETTING_THERE_DIALOG:
                Analytics.trackButtonPress("gettingThere", detailed.getType());
                if (!GettingThereFragment.showPlanChooser(fragment, TAG_GETTING_THERE_DIALOG)) {
                    GettingThereFragment.openMap(fragment, detailed);
                }
                break;
            case OPEN_CONTACT:
                fragment.showSubmodule(ContactFragment.newInstance());
                break;
            // Related content opens in a map and list screen built from the related ids.
            case OPEN_OOIS:
                MapListModuleFragment currentMapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.related_content),
                        SnippetListFragment.newBuilder().setDataSourceIds(DistanceHelper.relatedOoiIds(detailed))
                );
                fragment.getDelegate().open(currentMapListModuleFragment, null);
                break;
            // The organization lists below query content by the organization id rather than using
            // precomputed id lists.
            case OPEN_ORGANIZATION_TOURS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.tours),
                        SnippetListFragment.newBuilder().setContentQuery(ToursContentQuery.builder().organizationId(detailed.getId()).build())
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            case OPEN_LODGINGS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.lodgings),
                        SnippetListFragment.newBuilder().setContentQuery(LodgingsContentQuery.builder().organizationId(detailed.getId()).build())
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            case OPEN_HUTS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.huts),
                        SnippetListFragment.newBuilder().setContentQuery(HutsContentQuery.builder().organizationId(detailed.getId()).build())
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            // One screen serves both rest stop actions; only the title resource depends on which
            // constant is running.
            case OPEN_REST_STOPS:
            case OPEN_SKI_RESORT_REST_STOPS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(
                                this == OPEN_REST_STOPS ? R.string.reststops : R.string.skiresort_reststops),

                        SnippetListFragment.newBuilder().setDataSourceIds(DistanceHelper.restStopIds(detailed))
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            case OPEN_SKI_LODGINGS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.lodgings),
                        SnippetListFragment.newBuilder().setDataSourceIds(DistanceHelper.skiLodgingIds(detailed))
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            case OPEN_POIS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.sights),
                        SnippetListFragment.newBuilder().setContentQuery(PoisContentQuery.builder().organizationId(detailed.getId()).build())
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            case OPEN_TOUR_RECOMMENDATIONS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.poi_tourRecommendations),
                        SnippetListFragment.newBuilder().setDataSourceIds(DistanceHelper.tourRecommendationIds(detailed))
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            case OPEN_TRANSIT_TOURS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.transitionsToFurtherHuts),
                        SnippetListFragment.newBuilder().setDataSourceIds(DistanceHelper.transitTourIds(detailed))
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            case OPEN_ACCESS_TOURS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.access_tours_section_title),
                        SnippetListFragment.newBuilder().setDataSourceIds(DistanceHelper.accessTourIds(detailed))
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            // Exactly one report opens its details directly. Any other count, including two or
            // more, shows the list submodule in mode 1.
            case OPEN_ACCESSIBILITY_REPORT:
                List<String> accessibilityReportIds = DistanceHelper.collectAccessibilityReports(detailed);
                if (accessibilityReportIds.size() == 1) {
                    fragment.getDelegate().open(
                            OoiDetailsFragment.newInstanceForType(
                                    accessibilityReportIds.get(0),
                                    OoiType.ACCESSIBILITY_REPORT
                            ),
                            null
                    );
                } else {
                    fragment.showSubmodule(
                            ToolbarWrapper.wrap(
                                    R.string.accessibility,
                                    SnippetListFragment.newBuilder().setMode(1).setDataSourceIds(accessibilityReportIds).build()
                            )
                    );
                }
                break;
            case OPEN_POI_RECOMMENDATIONS: {
                MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.newInstanceSimple(
                        fragment.getString(R.string.nearby),
                        SnippetListFragment.newBuilder().setDataSourceIds(DistanceHelper.nearbyPoiIds(detailed))
                );
                fragment.getDelegate().open(mapListModuleFragment, null);
                break;
            }
            case OPEN_SKIPASSES:
                fragment.showSubmodule(SkiPassFragment.newInstance(context));
                break;
            // Item conditions come from a related-content query on the item id, while organization
            // conditions below come from a content query filtered by organization.
            case OPEN_CONDITIONS:
                fragment.showSubmodule(ToolbarWrapper.wrap(R.string.currentConditions, SnippetListFragment.newBuilder().setRelatedQuery(RelatedQuery.builder().id(detailed.getId()).type(RelatedQuery.Type.CONDITIONS).build()).build()));
                break;
            case OPEN_ORGANIZATION_CONDITIONS:
                fragment.showSubmodule(ToolbarWrapper.wrap(R.string.currentConditions, SnippetListFragment.newBuilder().setContentQuery(ConditionsContentQuery.builder().organizationId(detailed.getId()).build()).build()));
                break;
            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                fragment.showSubmodule(SkiResortFragment.create());
                break;
            case OPEN_CURRENT_INFORMATION:
                fragment.showSubmodule(ConditionsFragment.createInstance());
                break;
            // The description dialog is told whether the item is a knowledge page and is tagged
            // with OPEN_DESCRIPTION.
            case OPEN_DESCRIPTION:
                fragment.showDialogIfAbsent(
                        ProjectDescriptionFragment.newInstance(context, detailed, detailed.getType() == OoiType.KNOWLEDGE_PAGE),
                        OPEN_DESCRIPTION.name()
                );
                break;
            case OPEN_HOMEPAGE:
                openUrl(fragment, OoiUtilsKt.findHomepage(detailed));
                break;
            case OPEN_MAP:
                fragment.openMapTab();
                break;
            case OPEN_OPENING_HOURS:
                fragment.showSubmodule(OpeningHoursFragment.newInstance());
                break;
            // Responsible persons open in a list-only screen, with no filter and the list as the
            // only navigation item, built from the persons' ids.
            case OPEN_RESPONSIBLES:
                Facility facility = detailed.getType() == OoiType.FACILITY ? (Facility) detailed : null;
                if (facility != null && !facility.getResponsiblePersons().isEmpty()) {
                    MapListModuleFragment module = MapListModuleFragment.Companion.newInstanceWithFilter(
                            fragment.getString(R.string.responsiblePersons),
                            false,
                            0,
                            new MapListModuleFragment.NavigationViewItem[]{MapListModuleFragment.NavigationViewItem.LIST},
                            SnippetListFragment.newBuilder().setDataSourceIds(CollectionUtils.asIdList(facility.getResponsiblePersons()))
                    );
                    fragment.getDelegate().open(module, null);
                }
                break;
            // The author is read directly from meta; isAvailable has confirmed it exists and has
            // an id.
            case OPEN_AUTHOR:
                fragment.getDelegate().open(UserProfileModule.createForAuthor(detailed.getMeta().getAuthor()), sharedElements);
                break;
            // Source and source id are checked again here, so the action also does nothing when
            // called without the availability check.
            case OPEN_SOURCE:
                Source source = detailed.getMeta() != null ? detailed.getMeta().getSource() : null;
                if (source != null && source.getId() != null) {
                    fragment.getDelegate().open(OoiDetailsFragment.newInstanceForSource(source), sharedElements);
                }
                break;
            // Both following screens use the same module; the tag strings followers_fragment and
            // following_fragment tell them apart.
            case OPEN_FOLLOWERS: {
                Organization organization = detailed.getType() == OoiType.ORGANIZATION ? (Organization) detailed : null;
                if (organization != null) {
                    fragment.getDelegate().open(SocialFollowingModule.createForOrganization(organization, "followers_fragment"), sharedElements);
                }
                break;
            }
            case OPEN_FOLLOWING: {
                Organization organization = detailed.getType() == OoiType.ORGANIZATION ? (Organization) detailed : null;
                if (organization != null) {
                    fragment.getDelegate().open(SocialFollowingModule.createForOrganization(organization, "following_fragment"), sharedElements);
                }
                break;
            }

            // Each social profile action opens one field of the organization's web profile through
            // openUrl; other item types are ignored.
            case OPEN_SOCIAL_PROFILE_YOUTUBE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getYoutube());
                }
                break;
            case OPEN_SOCIAL_PROFILE_FACEBOOK:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getFacebook());
                }
                break;
            case OPEN_SOCIAL_PROFILE_INSTAGRAM:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getInstagram());
                }
                break;
            case OPEN_SOCIAL_PROFILE_TWITTER:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getTwitter());
                }
                break;
            case OPEN_SOCIAL_PROFILE_GOOGLE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getGoogle());
                }
                break;
            case OPEN_SOCIAL_PROFILE_LINKED_IN:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getLinkedIn());
                }
                break;
            case OPEN_SOCIAL_PROFILE_XING:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getXing());
                }
                break;
            // Tasks open in the same comments-and-tasks submodule as reviews and questions, with
            // the TASKS contribution type.
            case OPEN_TASKS:
                fragment.showSubmodule(
                        CommentsAndTasksFragment.createFromSnippet(
                                CommentsAndTasksFragment.ContributionType.TASKS,
                                detailed
                        )
                );
                break;

            // Tours are set to the PUBLISHED workflow and handled by tourPublishListener; social
            // groups are set to PUBLIC and handled by socialGroupListener. Other types fall
            // through without effect.
            case SET_PUBLIC:
                switch (detailed.getType()) {
                    case TOUR:
                        Tour tour = (Tour) detailed;
                        BaseRequest<Tour> tourRequest = RepositoryManager.instance(context)
                                .getTours()
                                .tryUpdate(tour.newBuilder().meta(
                                        tour.getMeta().newBuilder().workflow(Meta.WorkflowState.PUBLISHED).build()
                                ).build());
                        if (tourRequest != null) {
                            tourRequest.async(tourPublishListener(fragment));
                        }
                        break;
                    case SOCIAL_GROUP:
                        SocialGroup socialGroup = (SocialGroup) detailed;
                        RepositoryManager.instance(context)
                                .getSocialGroups()
                                .tryUpdate(socialGroup.newBuilder().groupState(GroupState.PUBLIC).build())
                                .async(socialGroupListener(fragment));
                        break;
                }
                break;
            // The follow request is sent immediately; onFollowChanged syncs following data once
            // the result is confirmed and the device is online.
            case FOLLOW: {
                RepositoryManager repositoryManager = RepositoryManager.instance(context);
                repositoryManager.getSocialFollowing().follow(detailed).async(confirmed -> onFollowChanged(context, repositoryManager, confirmed));
                break;
            }

            // Mirrors FOLLOW with the unfollow request and onUnfollowChanged.
            case UNFOLLOW: {
                RepositoryManager repositoryManager = RepositoryManager.instance(context);
                repositoryManager.getSocialFollowing().unfollow(detailed).async(confirmed -> onUnfollowChanged(context, repositoryManager, confirmed));
                break;
            }
            // Needs a signed-in user; toggleStarredBasket then stars or unstars depending on the
            // current state. Non-basket items are ignored.
            case STAR_LIST:
                Analytics.trackButtonPress("follow", detailed.getType());
                if (detailed instanceof Basket) {
                    MembershipGates.observeUserPresence(fragment, confirmed -> toggleStarredBasket(context, detailed, fragment, confirmed));
                }
                break;
            // The pro gate decides; toggleOnMyMap adds or removes the item, or shows the MY_MAP
            // knowledge page when the gate is not passed.
            case TOGGLE_ON_MY_MAP: {
                Analytics.trackButtonPress("myMap", detailed.getType());
                MembershipGates.observeProPresence(fragment, confirmed -> toggleOnMyMap(context, detailed, fragment, confirmed));
                break;
            }
            case SHOW_MORE_MENU:
                showOverflowMenu(fragment, detailed);
                break;
            case SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE:
                OoiNavigator.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.EXPLORERS_CHOICE));
                break;
            case SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER:
                OoiNavigator.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.VERIFIED_PARTNER));
                break;
            case PRINT_OR_SEND_PDF:
            case SEND_QR_CODE:
            case OPEN_TOUR_PLANNER:
                break;
            // isAvailable requires a non-null point for this action, and the navigation intent is
            // built from it.
            case PLAN_A_ROUTE:
                fragment.startActivity(IntentFactory.createNavigationIntent(context, detailed.getPoint()));
                break;
            // Both actions start the track recorder after a login gate. startTrackRecording uses
            // the constant to pick navigation or template mode.
            case START_NAVIGATION:
            case USE_AS_TEMPLATE: {
                // token is reassigned above, so it is not effectively final; this copy lets the
                // lambda capture it.
                String recordingToken = token;
                MembershipGates.observeUserPresence(fragment, confirmed -> startTrackRecordingConfirmed(fragment, detailed, context, recordingToken, confirmed));
                break;
            }
            // Asks the recorder service to resume the recording for this track id, confirms with a
            // short toast, and refreshes the toolbar so the recording state shows.
            case RESUME_RECORDING:
                context.startService(TrackRecorderService.Companion.createResumeIntent(context, detailed.getId()));
                Toast.makeText(fragment.getContext(), R.string.track_resume_notification, Toast.LENGTH_SHORT).show();
                fragment.onToolbarUpdate();
                break;
            // The offline-access gate passes its result to handleDownloadRequest, which treats
            // true as permission to download.
            case REQUEST_DOWNLOAD:
                Analytics.trackButtonPress("download", detailed.getType());
                MembershipGates.observeOfflineAccess(fragment, confirmed -> handleDownloadRequest(fragment, context, detailed, sharedElements, confirmed));
                break;
            // Starts the offline save service with images and media included, then opens the
            // offline dialog.
            case DOWNLOAD: {
                Intent intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", detailed.getId());
                intent.putExtra("should_save_media", true);
                activity.startService(intent);
                fragment.startActivity(IntentFactory.createOfflineDialogIntent(context));
                break;
            }
            // Removal needs the offline id mapped to this content; without one nothing is deleted.
            case REMOVE_DOWNLOAD:
                String offlineId = OfflineMapsLiveData.offlineIdFor(context, detailed.getId());
                if (offlineId != null) {
                    OfflineMapsManager.delete(context, CollectionUtils.wrap(offlineId));
                }
                break;
            // Only shows the confirmation for completing a planned tour, tagged with
            // REQUEST_CONVERT_PLAN_TO_ROUTE.
            case REQUEST_CONVERT_PLAN_TO_ROUTE: {
                Analytics.trackButtonPress("createRoute", detailed.getType());
                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setTitle(fragment.getString(R.string.complete_tour))
                                .setMessage(fragment.getString(R.string.complete_tour_text))
                                .setPositiveButton(fragment.getString(R.string.complete_tour))
                                .setNegativeButton(fragment.getString(R.string.cancel))
                                .build(),
                        REQUEST_CONVERT_PLAN_TO_ROUTE.name()
                );
                break;
            }
            case CONVERT_PLAN_TO_ROUTE: {
                // Drop the plan label and regenerate the tags of the tour
                Tour tour = (Tour) detailed;
                // A null label list becomes an empty set. The set also drops duplicates, so [PLAN,
                // X, X] becomes [X], and the order of the remaining labels may change.
                List<Label> tourLabels = tour.getLabels();
                Set<Label> labels;
                if (tourLabels == null) {
                    labels = new HashSet<>();
                } else {
                    labels = new HashSet<>(tourLabels);
                }
                labels.remove(Label.PLAN);

                // Tags are regenerated from the tour as it was before the update. The request runs
                // only if tryUpdate returns one, and tourConvertListener then opens the editor.
                BaseRequest<Tour> request = RepositoryManager.instance(context)
                        .getTours()
                        .tryUpdate(((Tour.Builder) tour.newBuilder().labels(new ArrayList<>(labels))).properties(Utils.generateTagsFor(context, tour)).build());
                if (request != null) {
                    request.async(tourConvertListener(fragment, EditTourFragment.Origin.CONVERT_TRACK));
                }
                break;
            }
            // Only shows the confirmation for turning a track into a route, tagged with
            // REQUEST_CONVERT_TRACK_TO_ROUTE.
            case REQUEST_CONVERT_TRACK_TO_ROUTE: {
                Analytics.trackButtonPress("createRoute", detailed.getType());
                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setMessage(fragment.getString(R.string.createRoute_text))
                                .setPositiveButton(fragment.getString(R.string.createRoute))
                                .setNegativeButton(fragment.getString(R.string.cancel))
                                .build(),
                        REQUEST_CONVERT_TRACK_TO_ROUTE.name()
                );
                break;
            }
            // The repository imports the track by id as a new tour; on success tourConvertListener
            // opens that tour's editor with the CONVERT_TRACK origin.
            case CONVERT_TRACK_TO_ROUTE: {
                BaseRequest<Tour> request = RepositoryManager.instance(context.getApplicationContext())
                        .getTours().importTrack(((Track) detailed).getId());
                if (request != null) {
                    request.async(tourConvertListener(fragment, EditTourFragment.Origin.CONVERT_TRACK));
                }
                break;
            }
            // Shows a dialog about saving the tour that offers to make a video from it, tagged
            // with CONVERTED_TRACK_TO_ROUTE.
            case CONVERTED_TRACK_TO_ROUTE:
                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setTitle(fragment.getString(R.string.dialog_title_save_tour))
                                .setMessage(fragment.getString(R.string.videocreation_askforvideo))
                                .setPositiveButton(fragment.getString(R.string.videocreation_make_video_text))
                                .setNegativeButton(fragment.getString(R.string.videocreation_videooption_reject))
                                .build(),
                        CONVERTED_TRACK_TO_ROUTE.name()
                );
                break;
            // Publishing a track starts with a confirmation dialog tagged with PUBLISH_TRACK;
            // nothing is sent here.
            case PUBLISH_TRACK:
                Analytics.trackButtonPress("publish", detailed.getType());
                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setTitle(fragment.getString(R.string.publish_track_modal_title))
                                .setMessage(fragment.getString(R.string.publish_track_modal_text))
                                .setPositiveButton(fragment.getString(R.string.ok))
                                .setNegativeButton(fragment.getString(R.string.cancel))
                                .build(),
                        PUBLISH_TRACK.name()
                );
                break;
            // Records the event and asks the fragment to reload the item; no route is sent from
            // this method.
            case CONNECTED_ACCOUNTS_SEND_ROUTE:
                Analytics.trackButtonPress("sendToConnectedAccounts", detailed.getType());
                fragment.refreshOoi();
                break;
            // Constants without their own case, such as OPEN_MAP fallbacks not listed above, only
            // write a log line naming the action.
            default:
                Logger2.log(OoiAction.class.getName(),
                        "Missing action implementation for " + this);
                break;
        }

    }

    /**
     * Runs after the my-map basket update returns the local basket. It reports the removal to the
     * fragment, removes supported types from the my-map repository as well, then syncs baskets and
     * my map together.
     */
    public static void removeFromBasket(OoiDetailsFragment fragment, @NonNull OoiDetailed detailed, Context context, RepositoryManager repositoryManager, Basket localBasket) {
        fragment.onBasketBookmarked(null, localBasket, CollectionUtils.wrapInSet(detailed.getId()));

        // Only types listed by the edit view model as supported are stored in the my-map
        // repository, so other types only change the basket.
        if (EditOoiViewModel.Companion.getSUPPORTED_TYPES().contains(detailed.getType())) {
            RepositoryManager.instance(context).getMyMap().removeOoi(detailed).async(confirmed -> onMyMapRemoved(confirmed));
        }
        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    /**
     * Counterpart of removeFromBasket for adding. It reports the added id, adds supported types to
     * the my-map repository, and syncs baskets and my map.
     */
    public final void addToMyMap(OoiDetailsFragment fragment, @NonNull OoiDetailed detailed, Context context, RepositoryManager repositoryManager, Basket localBasket) {
        // Set holding the id of the content that was added
        fragment.onBasketBookmarked(null, localBasket, new HashSet<String>() {{
            add(detailed.getId());
        }});

        // Same type filter as removal, so only supported types enter the my-map repository.
        if (EditOoiViewModel.Companion.getSUPPORTED_TYPES().contains(detailed.getType())) {
            RepositoryManager.instance(context).getMyMap().addOoi(detailed).async(confirmed -> onMyMapAdded(confirmed));
        }

        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    /**
     * Callback for the login gate. True opens the bookmark sheet for the item id, false opens
     * login. It returns null typed as Unit so it fits a Kotlin function-type callback.
     */
    public static Unit onBookmarkResult(OoiDetailsFragment fragment, @NonNull OoiDetailed detailed, Boolean confirmed) {
        if (confirmed) {
            fragment.showDialogIfAbsent(BookmarkBottomSheet.newInstance(detailed.getId()), BOOKMARK.name());
        } else {
            OoiNavigator.showLogin(fragment);
        }
        return null;
    }

    /**
     * Runs after the branded-community login gate and opens the same export dialog the other
     * branch opens directly.
     */
    public static Unit onExportGpxConfirmed(OoiDetailsFragment fragment, OoiDetailed detailed, Boolean confirmed) {
        if (confirmed) {
            fragment.showDialogIfAbsent(
                    GpxDialogFragment.createExport(detailed),
                    EXPORT_GPX.name()
            );
        } else {
            OoiNavigator.showLogin(fragment);
        }
        return null;
    }

    /**
     * Premium gate result: success opens the 3D flight, failure shows the FLIGHT_3D knowledge page
     * instead of a login.
     */
    public static Unit onFlight3DConfirmed(OoiDetailsFragment fragment, OoiDetailed detailed, Boolean confirmed) {
        if (confirmed) {
            fragment.getDelegate().open(Flight3DFragment.newInstance(detailed.getId(), detailed.getTitle()), null);
        } else {
            OoiNavigator.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.FLIGHT_3D));
        }
        return null;
    }

    /**
     * With the pro gate passed, a developer setting decides whether a knowledge page dialog with
     * an open-feature button appears or the video editor opens directly. Without it the paywall
     * carousel is shown.
     */
    public static Unit onFlightVideoConfirmed(Context appContext, OoiDetailsFragment fragment, OoiDetailed detailed, Boolean confirmed) {
        if (confirmed) {
            // A new settings object is created from the application context on each call to read
            // the flag.
            if (new DeveloperSettings((Application) appContext.getApplicationContext()).isEnabled("flight_3d_video_creation")) {
                OoiNavigator.showKnowledgePageDialog(fragment, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.FLIGHT_3D_VIDEOS, KnowledgePageFragment.ButtonAction.OPEN_FEATURE), "dialog_flight_3d_video_creation");
            } else {
                fragment.getDelegate().open(VideoCreationFragment.create(detailed.getId(), detailed.getType()), null);
            }
        } else {
            fragment.showDialogIfAbsent(PaywallCarouselDialogFragment.Companion.newInstance(), null);
        }
        return null;
    }

    /**
     * A null or false result does nothing. Sync also waits for a network connection, since
     * following state is held on the server.
     */
    public static void onFollowChanged(Context appContext, RepositoryManager repositoryManager, Boolean confirmed) {
        if (confirmed != null && confirmed && ConnectivityHelper.isNetworkAvailable(appContext)) {
            repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWING);
        }
    }

    public static void onUnfollowChanged(Context appContext, RepositoryManager repositoryManager, Boolean confirmed) {
        if (confirmed != null && confirmed && ConnectivityHelper.isNetworkAvailable(appContext)) {
            repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWING);
        }
    }

    /**
     * Analytics is recorded only on a confirmed leave. Challenges are synced and the toolbar
     * refreshed in every case, so the screen matches the server either way.
     */
    public static void onChallengeLeft(OoiDetailed detailed, Context appContext, OoiDetailsFragment fragment, Boolean confirmed) {
        if (confirmed != null && confirmed) {
            // The challenge id is read with get("id") and converted to a string for tracking.
            Analytics.trackUserAction(((Challenge) detailed).get("id").toString(), detailed.getTitle());
        }

        RepositoryManager.instance(appContext).requestSync(Repository.Type.CHALLENGES);
        fragment.onToolbarUpdate();
    }

    /**
     * The result is not inspected; team activities are synced and the toolbar refreshed either
     * way.
     */
    public static void onTeamActivityCancelled(Context appContext, OoiDetailsFragment fragment, Boolean confirmed) {
        RepositoryManager.instance(appContext).requestSync(Repository.Type.TEAM_ACTIVITIES);
        fragment.onToolbarUpdate();
    }

    public static void onMyMapRemoved(Boolean confirmed) {
    }

    public static void onMyMapAdded(Boolean confirmed) {
    }

    /**
     * After the login gate, the repository's current starred state decides whether to unstar or
     * star. Both paths share starredBasketListener. A failed gate opens login.
     */
    public static Unit toggleStarredBasket(Context appContext, OoiDetailed detailed, OoiDetailsFragment fragment, Boolean confirmed) {
        if (confirmed) {
            StarredBasketsRepository repository = RepositoryManager.instance(appContext).getStarredBaskets();
            Basket basketSnippet = (Basket) detailed;
            if (repository.isStarred(basketSnippet)) {
                RepositoryManager.instance(appContext).getStarredBaskets().unstar(basketSnippet).async(starredBasketListener(fragment, detailed));
            } else {
                RepositoryManager.instance(appContext).getStarredBaskets().star(basketSnippet).async(starredBasketListener(fragment, detailed));
            }
        } else {
            OoiNavigator.showLogin(fragment);
        }
        return null;
    }

    /**
     * Runs when the user value arrives and repeats the availability test, since the user may
     * differ from when the menu was built. A qualifying user is appended to the task's assignees
     * and sent as an update; taskUpdateListener then syncs tasks.
     */
    public static Unit claimTask(OoiDetailed detailed, Context context, OoiDetailsFragment fragment, User user) {
        Task task = detailed.getType() == OoiType.TASK ? (Task) detailed : null;
        if (task != null) {
            // Without this check, a user who is not facility-responsible or is already assigned
            // would still be added.
            if (user != null && user.isFacilityResponsible() &&
                    !RepositoryManager.instance(context).utils().isContainedIn(user, task.getAssignees())) {
                // The list obtained from the task is extended in place and passed to the builder.
                List<UserSnippet> claimedAssignees = task.getAssignees();
                claimedAssignees.add(user);

                BaseRequest<Task> request = RepositoryManager.instance(context).getTasks().tryUpdate(
                        task.newBuilder().assignees(claimedAssignees).build()
                );
                if (request != null) {
                    request.async(taskUpdateListener(fragment));
                }
            }
        }

        return null;
    }

    /**
     * Facility version of claimTask: the user is appended to the responsible persons and
     * facilityUpdateListener syncs facilities.
     */
    public static Unit claimFacility(OoiDetailed detailed, Context context, OoiDetailsFragment fragment, User user) {
        Facility facility = detailed.getType() == OoiType.FACILITY ? (Facility) detailed : null;
        if (facility != null) {
            if (user != null && user.isFacilityResponsible() &&
                    !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons())) {
                List<UserSnippet> claimedResponsiblePersons = facility.getResponsiblePersons();
                claimedResponsiblePersons.add(user);

                BaseRequest<Facility> request = RepositoryManager.instance(context).getFacilities().tryUpdate(
                        facility.newBuilder().responsiblePersons(claimedResponsiblePersons).build()
                );
                if (request != null) {
                    request.async(facilityUpdateListener(fragment));
                }
            }
        }

        return null;
    }

    /**
     * After the login gate, waits for the map interaction, because startTrackRecording needs it; a
     * failed gate opens login.
     */
    public final Unit startTrackRecordingConfirmed(OoiDetailsFragment fragment, OoiDetailed detailed, Context context, String token, Boolean confirmed) {
        if (confirmed) {
            // withInteraction calls back once an interaction is available, and the recording
            // starts inside that callback.
            fragment.getMapHandler().withInteraction(interaction -> startTrackRecording(detailed, context, token, fragment, interaction));
        } else {
            OoiNavigator.showLogin(fragment);
        }
        return null;
    }

    /**
     * Opens the track recorder for this item, as navigation for START_NAVIGATION and as a template
     * otherwise, passing the share token.
     */
    public final void startTrackRecording(OoiDetailed detailed, Context context, String token, OoiDetailsFragment fragment, MapBoxFragment.MapInteraction mapInteraction) {
        mapInteraction.isOfflineMapAvailable(SnippetTypes.boundingBoxOf(detailed));
        // Only START_NAVIGATION picks navigation mode; USE_AS_TEMPLATE and any other constant that
        // reaches here use template mode.
        final TrackRecorder.TemplateMode mode = (this == START_NAVIGATION) ? TrackRecorder.TemplateMode.NAVIGATION : TrackRecorder.TemplateMode.TEMPLATE;
        TrackRecorderModuleFragment recorderModuleFragment = TrackRecorderModuleFragment.newInstance(context, mode, detailed.getId(), token, false, true);

        // The recorder fragment's arguments are copied into an intent so the main menu can open
        // its own recorder feature with the same setup.
        Intent intent = new Intent();
        if (recorderModuleFragment.getArguments() != null) {
            intent.putExtras(recorderModuleFragment.getArguments());
        }

        // When the main menu cannot take the track recorder feature, the prepared fragment is
        // opened in this navigation stack instead.
        if (!fragment.getDelegate().tryOpenFeature(MainMenuType.TRACK_RECORDER, intent)) {
            fragment.getDelegate().open(recorderModuleFragment, null);
        }
        Analytics.trackButtonPress(
                mode == TrackRecorder.TemplateMode.NAVIGATION ? "navigate" : "template",
                detailed.getType());
    }

    /**
     * Login gate result for conditions. A null or false result opens login; true opens the
     * condition editor with no existing condition and the item id.
     */
    public static Unit onNewConditionConfirmed(OoiDetailsFragment fragment, OoiDetailed detailed, Boolean confirmed) {
        if (confirmed != null && confirmed) {
            fragment.getDelegate().open(EditConditionModuleFragment.newInstance(null, detailed.getId()), null);
        } else {
            OoiNavigator.showLogin(fragment);
        }
        return null;
    }

    /**
     * Picks REVIEW for NEW_REVIEW and QUESTION for NEW_QUESTION, opens a new contribution editor
     * for the item, and records the matching analytics event.
     */
    public final Unit onNewReviewOrQuestionConfirmed(OoiDetailsFragment fragment, @NonNull OoiDetailed detailed, Boolean confirmed) {
        if (confirmed != null && confirmed) {
            // Any constant other than NEW_REVIEW ends up as QUESTION here.
            ContributionFragment.ContributionType type = (this == NEW_REVIEW) ?
                    ContributionFragment.ContributionType.REVIEW : ContributionFragment.ContributionType.QUESTION;
            fragment.getDelegate().open(
                    ContributionFragment.createEditor(null, type, OoiUtilsKt.toRelatedOoi(detailed), null, null, null),
                    null
            );
            Analytics.trackButtonPress(type == ContributionFragment.ContributionType.REVIEW ? "comment" : "question", detailed.getType());
        } else {
            OoiNavigator.showLogin(fragment);
        }
        return null;
    }

    /**
     * After the pro gate, membership in the local my-map basket decides between removing and
     * adding. Failing the gate shows the MY_MAP knowledge page.
     */
    public final Unit toggleOnMyMap(Context appContext, @NonNull OoiDetailed detailed, OoiDetailsFragment fragment, Boolean confirmed) {
        if (confirmed) {
            RepositoryManager repositoryManager = RepositoryManager.instance(appContext);
            // Membership is looked up in the local copy of the my-map basket by item id.
            if (repositoryManager.getBaskets().isContainedIn(BasketsRepository.BasketId.MY_MAP.getLocalId(), detailed.getId())) {
                // The snackbar appears before the basket update finishes. The follow-up in
                // removeFromBasket or addToMyMap runs only when the request delivers a basket.
                fragment.showMyMapSnackbar(false);
                repositoryManager.getBaskets().updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.REMOVE, detailed.getId()).async(basket -> removeFromBasket(fragment, detailed, appContext, repositoryManager, basket));
            } else {
                fragment.showMyMapSnackbar(true);
                repositoryManager.getBaskets().updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.ADD, detailed.getId()).async(basket -> addToMyMap(fragment, detailed, appContext, repositoryManager, basket));
            }
        } else {
            OoiNavigator.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.MY_MAP));
        }
        return null;
    }

    /**
     * configSet is the offline-access gate result; destination apps with offline enabled proceed
     * even without it. Already offline content gets a removal dialog; online devices get the
     * download dialog unless a save is already running. Offline devices get a toast, and failing
     * the gate shows the SAVE_OFFLINE page.
     */
    public static Unit handleDownloadRequest(OoiDetailsFragment fragment, Context context, @NonNull OoiDetailed detailed, @Nullable List<androidx.core.util.Pair<View, String>> sharedElements, Boolean configSet) {
        if (configSet ||
                (fragment.getResources().getBoolean(R.bool.destination_app__enabled) &&
                        fragment.getResources().getBoolean(R.bool.offline__enabled))) {

            // Tapping download on saved content offers removal instead, tagged remove_download
            // inside the REQUEST_DOWNLOAD dialog.
            if (OfflineMapsLiveData.isOffline(context, detailed.getId())) {
                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setTitle(fragment.getString(R.string.save_offline_popup_title))
                                .setMessage(fragment.getString(R.string.save_offline_popup_remove_message))
                                .setNegativeButton(fragment.getString(R.string.cancel))
                                .setPositiveButton(fragment.getString(R.string.ok))
                                .setTags(CollectionUtils.wrap("remove_download"))
                                .build(),
                        REQUEST_DOWNLOAD.name()
                );
            } else if (ConnectivityHelper.isNetworkAvailable(context)) {
                // Only one save may run at a time; a running service produces an in-progress toast
                // instead of a second download.
                if (!SaveOfflineService.isRunning()) {
                    fragment.getMapHandler().withInteraction(
                            interaction -> showDownloadDialog(detailed, fragment, context, sharedElements, interaction)
                    );
                } else {
                    Toast.makeText(context, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast toast = Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT);
                // The toast sits at the bottom center and is lifted by 80 dp converted to pixels
                // for the screen density.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DensityUtils.dpToPx(context, 80.0F));
                toast.show();
            }
        } else {
            // Without offline access the user is sent to the knowledge page explaining offline
            // saving.
            OoiNavigator.showKnowledgePage(fragment, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.SAVE_OFFLINE));
        }
        return null;
    }

    /**
     * Downloads need the map project to be cached. Items with more than one image, or facilities
     * with more than one document, get a dialog whose checked checkbox offers the media. Anything
     * else starts DOWNLOAD at once, which includes media.
     */
    public static void showDownloadDialog(final OoiDetailed detailed, OoiDetailsFragment fragment, Context context, @Nullable List<androidx.core.util.Pair<View, String>> sharedElements, MapBoxFragment.MapInteraction interaction) {
        if (interaction.isProjectCached()) {
            // Example: a POI with three images shows the dialog with 3 in the checkbox text; a POI
            // with one image downloads straight away.
            if (detailed.getImages().size() > 1 ||
                    (detailed.getType() == OoiType.FACILITY && ((Facility) detailed).getDocuments().size() > 1)) {
                final String offlineProjectName = fragment.getString(com.zendelix.skyline.R.string.unknown);
                // The map name of the interaction's project is used when present; otherwise the
                // localized unknown label is inserted into the message.
                final String offlineProjectNameText = interaction.getProject() != null && interaction.getProject().getMapName() != null
                        ? interaction.getProject().getMapName() : offlineProjectName;

                fragment.showDialogIfAbsent(
                        AlertDialogFragment.builder()
                                .setTitle(fragment.getString(R.string.download))
                                .setMessage(TextFormatter.of(context, R.string.save_offline_popup_add_message_value).arg(offlineProjectNameText).format())
                                .setCheckbox(true)
                                .setCheckboxText(TextFormatter.of(context, R.string.save_offline_popup_checkbox_message).arg(String.valueOf(detailed.getImages().size())).format())
                                .setCheckboxChecked(true)
                                .setPositiveButton(fragment.getString(R.string.download))
                                .setNegativeButton(fragment.getString(R.string.cancel))
                                .setTags(CollectionUtils.wrap("start_download"))
                                .build(),
                        REQUEST_DOWNLOAD.name()
                );
            } else {
                // Few media files need no choice, so DOWNLOAD runs directly and saves media.
                DOWNLOAD.performAction(fragment, detailed, sharedElements);
            }
        } else {
            // Without a cached map project no download starts, and a toast reports that the map is
            // not available.
            Toast.makeText(context, context.getString(R.string.map_download_aerial_not_available), Toast.LENGTH_SHORT).show();
        }
    }
}
