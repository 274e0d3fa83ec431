/*
 * Routes incoming Android intents to screens of the app, working from the intent's action and, for
 * view links, its URI scheme, host and path. handleIntent is the single entry point, and
 * handleClickAction reuses it by wrapping a "click_action" extra as a view intent. Most routes
 * either call the host right away or post one of the public open… methods to the main looper, so
 * that navigation runs after the current call returns. The static helpers turn intent extras and
 * share URLs into filter queries, camera positions and locations for the screens that receive the
 * forwarded intents. The host receives every navigation call; the registry is used only to obtain
 * a map interaction for list screens.
 */
package app.settings;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.navigation.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.pelvanix.PelvaNix;
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.pelvanix.PelvaNixHelper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.modules.AuthenticatedUrlFragment;
import com.zendelix.showcase.modules.ChallengesModuleFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.MyChallengesFragment;
import com.zendelix.showcase.modules.MyPageFragment;
import com.zendelix.showcase.modules.OfflineDownloadFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import com.zendelix.showcase.modules.PasswordResetFragment;
import com.zendelix.showcase.modules.SearchModuleFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileModule;
import com.zendelix.showcase.modules.WebLoginFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.settings.MembershipFragment;
import com.zendelix.showcase.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import app.pelvanix.ui.PelvaNixFragment;

import app.offline2.SaveOfflineDialog;

import app.weather.DiscoverTabsFragment;

import app.foryou.ForYouFragment;

import app.avalanche.KnowledgePageFragment;

import app.snippets.SnippetListFragment;

import app.livedata.MapContentLiveData;

import mapoptions.MapOptionsDialog;

import app.menu.MainMenuType;
import app.menu.OoiNavigator;

import mymap.tiles.SnippetTypes;

import metrics.RegionCheck;

import app.snippet.ResourceUtilsKt;
import app.snippet.SnippetFactoryKt;

import app.ui.MembershipGates;

/**
 * A class that handles deeplinks found in the given received intents.
 */
public class DeepLinkRouter {

    /**
     * Receives every navigation request this router makes: menu selection, showing or replacing
     * fragments, clearing the back stack, and forwarding intents to menu items.
     */
    public final BaseFragment.BaseFragmentHost host;
    /**
     * Used only while building a search list screen, to collect a map interaction through
     * addInteractionListener.
     */
    public final ToolbarFragment.MapHandler registry;

    /**
     * Both collaborators are stored as given and kept for the router's lifetime; none of the
     * methods below reassign them.
     */
    public DeepLinkRouter(BaseFragment.BaseFragmentHost host, ToolbarFragment.MapHandler registry) {
        this.host = host;
        this.registry = registry;
    }

    /**
     * Returns true when the intent was routed or its handling was posted, and false when the
     * action is null or unknown, or when a branch breaks out for lack of data. A true result
     * therefore does not mean the target screen is already visible, because posted work runs later
     * on the main looper.
     */
    public boolean handleIntent(final AppCompatActivity activity, final Intent intent, MapFragment mapFragment) {
        final String action = intent.getAction();

        if (action == null) {
            return false;
        }

        // Posted runnables run on the main thread after the current call returns. This gives the
        // host time to finish any menu switch or fragment transaction started here before the
        // deferred screen opens.
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        // The copy keeps the original action and data for the deferred handlers, because the next
        // line clears the action on the live intent.
        final Intent savedIntent = new Intent(intent);
        // With the action cleared and the intent stored back on the activity, a later call that
        // passes activity.getIntent() hits the null-action return and does not route the same link
        // twice.
        intent.setAction(null);
        activity.setIntent(intent);


        // Assigned only in the two branches that select a menu item; every other path leaves it
        // unused.
        final MainMenuType menuItemType;

        switch (action) {

            case Intent.ACTION_APPLICATION_PREFERENCES:
                menuItemType = MainMenuType.SETTINGS_STATIC;
                host.selectMenuItem(menuItemType);
                return true;

            case Intent.ACTION_VIEW:
                Uri data = savedIntent.getData();
                // A view intent without data skips every URI branch and ends in the break at the
                // bottom of the case, so the method returns false.
                if (data != null) {
                    // Either of two app-specific schemes enters the custom-link branch. The URI
                    // host then picks the route, tested top to bottom, and the first matching
                    // branch wins.
                    if (activity.getString(R.string.app__url_scheme)
                            .equals(data.getScheme()) || activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_scheme_generic)
                            .equals(data.getScheme())) {
                        // Null when the host does not name an object type. It is computed before
                        // the host comparisons so the first branch can accept a bare type name as
                        // the host.
                        OoiType ooiType = OoiType.from(data.getHost());

                        // Taken when the host is the generic object host or itself parses as a
                        // type. In the generic case ooiType stays null and the detail fragment
                        // receives a null type.
                        if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_ooi)
                                .equals(data.getHost()) || ooiType != null) {
                            // A challenge link while challenges are disabled returns false at once
                            // instead of opening anything.
                            if (ooiType == OoiType.CHALLENGE && !activity.getResources()
                                    .getBoolean(R.bool.challenges__enabled)) {
                                return false;
                            }

                            String title = data.getQueryParameter("title");
                            String shareToken = data.getQueryParameter("share");

                            // The object id is the last path segment, for example "123" in a link
                            // with path "/123". With no path segments at all it is null, and the
                            // break makes the method return false.
                            String oaxId = data.getLastPathSegment();

                            if (oaxId == null) {
                                break;
                            }

                            if (ooiType == OoiType.USER) {
                                host.showFragment(UserProfileModule.createForUserId(activity, oaxId), null);
                            } else if (ooiType == OoiType.KNOWLEDGE_PAGE) {
                                // Posted rather than shown directly; the last path segment is used
                                // as the knowledge page name, not as an object id.
                                mainThreadHandler.post(() -> openKnowledgePage(oaxId));
                            } else {
                                OoiDetailsFragment fragment = OoiDetailsFragment.newInstanceWithAction(oaxId, title, ooiType, null, shareToken, null);
                                host.showFragment(fragment, null);
                            }
                            return true;

                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_oois)
                                .equals(data.getHost())) {
                            String title = data.getQueryParameter("title");
                            // A comma-separated id list in the last segment, for example
                            // "12,34,56", becomes the three data-source ids of a simple map list.
                            // An empty segment breaks out and returns false.
                            String oaxIds = data.getLastPathSegment();

                            if (oaxIds == null || oaxIds.isEmpty()) {
                                break;
                            }

                            host.showFragment(MapListModuleFragment.Companion.newInstanceSimple(title, SnippetListFragment.newBuilder()
                                    .setDataSourceIds(Arrays.asList(oaxIds.split(",")))), null);
                            return true;

                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_community)
                                .equals(data.getHost()) || activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_mypage)
                                .equals(data.getHost())) {

                            String title = data.getQueryParameter("title");
                            String pathSegment = data.getLastPathSegment();

                            // When the community menu item cannot be selected, the page is pushed
                            // as a fragment instead. Any registration or login screen below is
                            // then opened on top of that page.
                            if (!host.selectMenuItem(MainMenuType.COMMUNITY)) {
                                host.showFragment(MyPageFragment.newInstance(), null);
                            }

                            if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_path_registration)
                                    .equals(pathSegment)) {
                                host.showFragment(WebLoginFragment.newInstance(new OAX(activity), title), null);
                            } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_path_login)
                                    .equals(pathSegment)) {
                                // Login is posted so it opens only after the community selection
                                // above has been processed.
                                mainThreadHandler.post(this::openLoginScreen);
                            }

                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_activated_user)
                                .equals(data.getHost())) {
                            // Clearing the back stack before the fallback page means the
                            // activated-user link starts from a fresh stack when no community menu
                            // item exists.
                            if (!host.selectMenuItem(MainMenuType.COMMUNITY)) {
                                host.clearBackStack();
                                host.showFragment(MyPageFragment.newInstance(), null);
                            }
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_reset_password)
                                .equals(data.getHost())) {
                            // Without a "token" query parameter there is nothing to reset with, so
                            // the branch breaks and the method returns false.
                            String token = data.getQueryParameter("token");

                            if (token == null) {
                                break;
                            }

                            // If the web login page is current, the search item is selected first,
                            // so the reset screen is not pushed on top of the login page.
                            ToolbarFragment currentFragment = host.getCurrentFragment();
                            if (currentFragment instanceof WebLoginFragment && !host.isMenuItemSelected(MainMenuType.SEARCH)) {
                                host.selectMenuItem(MainMenuType.SEARCH);
                            }

                            host.showFragment(PasswordResetFragment.newInstance(new OAX(activity), token), null);
                            return true;

                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_midalor)
                                .equals(data.getHost()) || activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_midalor_de)
                                .equals(data.getHost())) {
                            // Two host variants lead to the same route planner screen.
                            OoiNavigator.navigateToRoutePlanner(host);
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_trackrecorder)
                                .equals(data.getHost())) {
                            if (!host.selectMenuItem(MainMenuType.TRACK_RECORDER)) {
                                host.showFragment(TrackRecorderModuleFragment.newInstance(activity), null);
                            }
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_pro)
                                .equals(data.getHost())) {
                            // Posted; the offer id is read later from the "offer" query parameter
                            // and may be null.
                            mainThreadHandler.post(() -> openOfferDeepLink(data));
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_manage_subscription)
                                .equals(data.getHost())) {
                            host.showFragment(MembershipFragment.create(), null);
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_login)
                                .equals(data.getHost())) {

                            ToolbarFragment currentFragment = host.getCurrentFragment();
                            // A plain web view (but not the authenticated-URL subclass) is removed
                            // together with the back stack before the login screen is posted.
                            if (currentFragment instanceof WebViewModuleFragment && !(currentFragment instanceof AuthenticatedUrlFragment)) {
                                host.clearBackStack();
                            }

                            mainThreadHandler.post(this::openMainScreen);
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_map)
                                .equals(data.getHost()) || activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_map_de)
                                .equals(data.getHost())) {
                            // The search screen is posted at once. The campaign value in "t" can
                            // add a second task 1000 ms later, so the map options dialog or the
                            // map refresh runs after the search screen has had time to appear.
                            mainThreadHandler.post(this::openDefaultSearch);
                            String campaign = data.getQueryParameter("t");
                            // Matching ignores case, so "ML" or "ml" opens map options and "AO" or
                            // "ao" refreshes the map. Any other value, or none, only opens search.
                            if (campaign != null && campaign.equalsIgnoreCase("ml")) {
                                mainThreadHandler.postDelayed(this::openMapOptions, 1000);
                            }
                            if (campaign != null && campaign.equalsIgnoreCase("ao")) {
                                mainThreadHandler.postDelayed(() -> refreshMap(mapFragment), 1000);
                            }
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_filter)
                                .equals(data.getHost())) {
                            // All filter parameters are parsed later in openFilteredSearch from
                            // the same URI.
                            mainThreadHandler.post(() -> openFilteredSearch(data));
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_discover)
                                .equals(data.getHost())) {
                            // The discover fragment is pushed only when no discover menu item can
                            // be selected.
                            if (!host.selectMenuItem(MainMenuType.DISCOVER_PAGE)) {
                                host.showFragment(new DiscoverTabsFragment(), null);
                            }
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_places_to_visit)
                                .equals(data.getHost()) || activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_places_to_visit_with_divider)
                                .equals(data.getHost())) {
                            // Opens a search whose filter is fixed to points of interest; the
                            // URI's path and query are not read.
                            host.showFragment(SearchModuleFragment.newInstance(null, SnippetListFragment.newBuilder()
                                    .setFilterQuery(FilterQueryX.builder()
                                            .type(SearchType.POI)
                                            .build())), null);
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_challenges)
                                .equals(data.getHost()) && activity.getResources()
                                .getBoolean(R.bool.challenges__enabled)) {
                            host.showFragment(ChallengesModuleFragment.newInstance(), null);
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_mychallenges)
                                .equals(data.getHost()) && activity.getResources()
                                .getBoolean(R.bool.challenges__enabled)) {
                            mainThreadHandler.post(this::openMyChallenges);
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_pelvanix)
                                .equals(data.getHost()) && activity.getResources()
                                .getBoolean(R.bool.buddy_beacon__enabled)) {
                            mainThreadHandler.post(() -> openPelvaNix(data, activity));
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_for_you)
                                .equals(data.getHost())) {

                            ForYouFragment fragment = ForYouFragment.newInstance();
                            host.showFragment(fragment, null);
                            return true;
                        } else if (activity.getString(de.alpstein.alpregio.HistorischesWeserbergland.R.string.app_uri_host_pro_benefits)
                                .equals(data.getHost())) {
                            // Posted; the benefits page URL is built when the task runs, not from
                            // the link.
                            mainThreadHandler.post(() -> openProBenefits(activity));
                        }

                    } else if (ContentResolver.SCHEME_FILE.equals(data.getScheme()) || ContentResolver.SCHEME_CONTENT.equals(data
                                    .getScheme())) {
                        // The tag lookup prevents a second dialog while one is already showing; in
                        // that case the method falls through and returns false.
                        if (activity.getSupportFragmentManager()
                                .findFragmentByTag(GpxDialogFragment.class.getName()) == null) {
                            GpxDialogFragment.createImport(data)
                                    .show(activity.getSupportFragmentManager(), GpxDialogFragment.class
                                            .getName());
                            return true;
                        }
                    } else if ("https".equals(data.getScheme())) {

                        // Looks the array up by name at runtime; a result of 0 is treated as
                        // absent, which skips the domain check.
                        int associatedDomainsId = ResourceUtilsKt.resourceId(activity, "app__associated_domains", "array");
                        if (associatedDomainsId != 0) {
                            String[] domainList = activity.getResources()
                                    .getStringArray(associatedDomainsId);

                            for (String domain : domainList) {
                                // A follow link needs an exact host match, a path with a segment
                                // equal to "bb", and the beacon feature enabled; all three must
                                // hold.
                                if (domain.equals(data.getHost()) && data.getPath() != null && data.getPathSegments()
                                        .contains("bb") && activity.getResources()
                                        .getBoolean(R.bool.buddy_beacon__enabled)) {
                                    CrashlyticsAccess.logException("start following using deeplink");
                                    // Posted; the whole URI is passed on as the watch request.
                                    mainThreadHandler.post(() -> followPelvaNix(data));
                                    return true;
                                }
                            }
                        }

                        // The site host is also looked up by name, so builds without that string
                        // resource skip all site-path routing.
                        int resId = ResourceUtilsKt.resourceId(activity, "app__associated_site", "string");
                        if (resId != 0 && activity.getString(resId).equals(data.getHost())) {
                            String path = data.getPath();
                            // Branches test the path in a fixed order and the first match wins.
                            // For example, "/de/map/" opens search, "/de/mypage/for-you.html"
                            // opens the for-you page, and "/de/routes/" reaches the type-list
                            // branch further down.
                            if (path != null && data.getPath()
                                    .endsWith("/pro.html")) {
                                mainThreadHandler.post(() -> openProDeepLink(data));
                                return true;
                            } else if (path != null && data.getPath()
                                    .endsWith("/routeplanner/")) {
                                OoiNavigator.navigateToRoutePlanner(host);
                                return true;
                            } else if (path != null && data.getPath()
                                    .endsWith("/map/")) {

                                // savedIntent is forwarded because it still carries the original
                                // action and data. If no search menu item takes it, the search
                                // screen replaces the current fragment with the same intent.
                                if (!host.handleMenuItemIntent(MainMenuType.SEARCH, savedIntent)) {
                                    host.replaceFragment(SearchModuleFragment.newInstance(null), savedIntent, null);
                                }
                                return true;
                            } else if (path != null && data.getPath()
                                    .endsWith("/mypage/")) {
                                if (!host.selectMenuItem(MainMenuType.COMMUNITY)) {
                                    host.showFragment(MyPageFragment.newInstance(), null);
                                }
                                return true;
                            } else if (path != null && data.getPath()
                                    .endsWith("/mypage/for-you.html")) {

                                ForYouFragment fragment = ForYouFragment.newInstance();
                                host.showFragment(fragment, null);
                                return true;
                            } else if (path != null && data.getPath()
                                    .contains("/contribution/")) {

                                String oaxId = idFromPath(data);
                                if (oaxId != null && !oaxId.isEmpty()) {
                                    // ooiTypeFromUri resolves the type from this path, which gives
                                    // COMMENT for contribution paths unless an earlier path
                                    // segment parses as a type.
                                    host.showFragment(OoiDetailsFragment.newInstanceForType(oaxId, ooiTypeFromUri(data)), null);
                                }
                                return true;
                            } else if (path != null && ooiTypeFromPath(data) != null) {

                                OoiType type = ooiTypeFromPath(data);
                                // The link counts as handled whether or not challenges are
                                // enabled; nothing is shown when they are off.
                                if (type == OoiType.CHALLENGE) {
                                    if (activity.getResources()
                                            .getBoolean(R.bool.challenges__enabled)) {
                                        host.showFragment(ChallengesModuleFragment.newInstance(), null);
                                    }
                                    return true;
                                } else if (type == OoiType.BASKET) {
                                    // The recommended-baskets list is shown only if the baskets
                                    // menu item does not take the intent.
                                    if (!host.handleMenuItemIntent(MainMenuType.PROJECT_BASKETS, intent)) {
                                        host.showFragment(MapListModuleFragment.Companion.newInstanceWithViews(activity.getString(R.string.lists_recommendations), false, new MapListModuleFragment.NavigationViewItem[]{MapListModuleFragment.NavigationViewItem.LIST}, SnippetListFragment.newBuilder()
                                                .setProjectBasketsQuery(ProjectBasketsQuery.builder()
                                                        .selection(ProjectBasketsQuery.Selection.RECOMMENDED)
                                                        .build())), null);
                                    }
                                    return true;
                                } else if (type == OoiType.AVALANCHE_REPORT) {
                                    if (!host.handleMenuItemIntent(MainMenuType.AVALANCHE_REPORTS, intent)) {
                                        host.showFragment(MapListModuleFragment.Companion.newInstanceWithViews(activity.getString(R.string.avalanche_allReports), false, new MapListModuleFragment.NavigationViewItem[]{MapListModuleFragment.NavigationViewItem.MAP, MapListModuleFragment.NavigationViewItem.LIST}, SnippetListFragment.newBuilder()
                                                .setAvalancheReportQuery(AvalancheReportQuery.builder()
                                                        .build(), 2500)), null);
                                    }
                                    return true;
                                } else {
                                    // Other listing types open a search filtered by the matching
                                    // search type. A type with no search equivalent shows nothing
                                    // but still returns true.
                                    SearchType searchType = SearchType.from(type);
                                    if (searchType != null) {

                                        FilterQueryX filterQueryX = FilterQueryX.builder()
                                                .type(searchType)
                                                .build();

                                        SearchModuleFragment fragment;

                                        List<MapBoxFragment.MapInteraction> interactions = new ArrayList<>();
                                        // If the registry invokes the listener before this call
                                        // returns, the first collected interaction is passed on;
                                        // otherwise the list stays empty and null is used.
                                        registry.addInteractionListener(interactions::add);

                                        fragment = OoiNavigator.createMapListFragment(interactions.isEmpty() ? null : interactions.get(0), filterQueryX);

                                        // The list fragment's arguments are forwarded as extras of
                                        // an intent with a custom action, so the search menu item
                                        // can rebuild the same screen. Without arguments a null
                                        // intent is passed.
                                        Bundle args = fragment.getArguments();
                                        android.content.Intent searchIntent = null;

                                        if (args != null) {
                                            searchIntent = new android.content.Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM");
                                            searchIntent.putExtras(args);
                                        }

                                        // The fragment itself is shown only when the search menu
                                        // item does not accept the forwarded intent.
                                        if (!host.handleMenuItemIntent(MainMenuType.SEARCH, searchIntent)) {
                                            host.showFragment(fragment, null);
                                        }
                                    }

                                    return true;
                                }
                            } else if (path != null && ooiTypeFromUri(data) != null) {
                                String oaxId = data.getLastPathSegment();
                                if (oaxId != null) {
                                    String title = data.getQueryParameter("title");
                                    String shareToken = data.getQueryParameter("share");
                                    OoiType ooiType = ooiTypeFromUri(data);
                                    // Author links open a user profile; every other type opens the
                                    // object detail with the optional title and share token.
                                    if (ooiType == OoiType.USER) {
                                        host.showFragment(UserProfileModule.createForUserId(activity, oaxId), null);
                                    } else {
                                        host.showFragment(OoiDetailsFragment.newInstanceWithAction(oaxId, title, ooiType, null, shareToken, null), null);
                                    }
                                }
                                return true;
                            }
                        }

                        // Unhandled https links are resolved against installed apps. The intent is
                        // started only when the resolving activity belongs to another package, so
                        // a link that resolves back to this app is not relaunched.
                        PackageManager packageManager = activity.getPackageManager();
                        android.content.Intent viewIntent = IntentFactory.createResolvableViewIntent(activity, data);
                        ComponentName resolvedActivity = viewIntent == null ? null : viewIntent.resolveActivity(packageManager);
                        if (resolvedActivity != null && activity.getPackageName() != null && !activity.getPackageName()
                                .equals(resolvedActivity.getPackageName())) {
                            activity.startActivity(viewIntent);
                            return true;
                        }
                    }
                }
                // Reached by every view intent that no branch handled, and by the GPX case when
                // the dialog is already shown; the method then returns false.
                break;

            case "com.zendelix.showcase.MENU_ITEM_INTENT_ACTION":
                // The raw value in the extra picks the menu item to select; an intent without that
                // extra falls through to false.
                if (intent.hasExtra("success_target_menu_item_type")) {
                    menuItemType = MainMenuType.fromRawValue(intent.getStringExtra("success_target_menu_item_type"));
                    host.selectMenuItem(menuItemType);
                    return true;
                }
                break;

            case "com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION":
            // These three actions share one handler, which first lets the current fragment consume
            // the intent and otherwise opens search.
            case "com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION":
            case "com.google.android.gms.actions.SEARCH_ACTION":
                mainThreadHandler.post(() -> openSearchFromIntent(savedIntent));
                return true;

            case "com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION":
                // This handler is bound to the calling thread's looper rather than to the main
                // looper created above.
                new Handler().post(() -> openSettings(savedIntent));
                return true;

            case "com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION":
                // The offline download screen is pushed, and the break then leads to a false
                // result.
                host.showFragment(OfflineDownloadFragment.create(activity, com.zendelix.showcase.offline.OfflineManager.OfflineType.MAP), null);
                break;

            // Custom actions
            case "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION":
            // Snippet and map actions go through the same search path as the search actions above.
            case "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION":
                mainThreadHandler.post(() -> openSearchFromIntent(savedIntent));
                return true;

            case "com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION":

                // As with the import dialog, the tag check keeps a second offline dialog from
                // stacking; when one exists the result is false.
                if (activity.getSupportFragmentManager()
                        .findFragmentByTag(SaveOfflineDialog.class.getName()) == null) {
                    SaveOfflineDialog.newInstance()
                            .show(activity.getSupportFragmentManager(), SaveOfflineDialog.class.getName());
                    return true;
                }

                break;

            case "com.zendelix.showcase.STOP_TRACK_RECORDING_INTENT_ACTION":
                // The stop request goes to the track recorder menu item. Its return value is
                // ignored, so the action always counts as handled.
                host.handleMenuItemIntent(MainMenuType.TRACK_RECORDER, savedIntent);
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Handles the "click_action" extra of the given {@link Intent} as a view deeplink.
     *
     * @param activity    The current activity
     * @param intent      The received intent
     * @param mapFragment The current map fragment
     * @return True if the deeplink was handled
     */
    public boolean handleClickAction(AppCompatActivity activity, Intent intent,
                                     MapFragment mapFragment) {
        // Only the presence of the extra is checked here. Its value is parsed as a URI and treated
        // as an ACTION_VIEW link, so it takes the same routing as view intents.
        if (!intent.hasExtra("click_action")) {
            return false;
        }

        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("click_action")));
        return handleIntent(activity, newIntent, mapFragment);
    }

    /**
     * Offers an empty intent to the current fragment first, then to the search menu item, and
     * replaces the current fragment with a new search screen only if both decline.
     */
    public final void openDefaultSearch() {
        ToolbarFragment targetFragment = host.getCurrentFragment();
        Intent intent = new Intent();
        // A fragment whose state is saved or that is detached is skipped, so the intent goes to
        // the menu instead of a fragment that cannot act on it.
        if (targetFragment != null && !targetFragment.isStateSaved() && !targetFragment.isDetached() && targetFragment.handleIntentData(bundleFromIntent(intent))) {
            return;
        }

        if (!host.handleMenuItemIntent(MainMenuType.SEARCH, intent)) {
            host.replaceFragment(SearchModuleFragment.newInstance(null), intent, null);
        }
    }

    /**
     * The dialog is attached to the current fragment's child fragment manager; with no current
     * fragment nothing happens.
     */
    public final void openMapOptions() {
        ToolbarFragment toolbarFragment = host.getCurrentFragment();
        if (toolbarFragment != null) {
            MapOptionsDialog.newInstance(toolbarFragment.requireContext(), false).show(toolbarFragment.getChildFragmentManager(), MapOptionsDialog.class.getName());
        }
    }

    /**
     * Null-tolerant, because handleIntent may be called without a map fragment and this runs after
     * a delay.
     */
    public static void refreshMap(MapFragment mapFragment) {
        if (mapFragment != null) {
            mapFragment.refreshMap();
        }
    }

    /**
     * Uses the same three-step handoff as openDefaultSearch, but passes on the given intent with
     * its action and extras intact.
     */
    public final void openSearchFromIntent(Intent intent) {
        ToolbarFragment targetFragment = host.getCurrentFragment();
        if (targetFragment != null && !targetFragment.isStateSaved() && !targetFragment.isDetached() && targetFragment.handleIntentData(bundleFromIntent(intent))) {
            return;
        }

        if (!host.handleMenuItemIntent(MainMenuType.SEARCH, intent)) {
            host.replaceFragment(SearchModuleFragment.newInstance(null), intent, null);
        }
    }

    /**
     * Turns filter-link query parameters into intent extras; note that zoomLevel is stored as
     * "zoom". Example: path "/hiking?lat=47.5&lon=10.2&zoomLevel=12" gives searchtype "hiking",
     * lat 47.5, lon 10.2 and zoom 12.0. A malformed number drops its extra.
     */
    public final void openFilteredSearch(Uri data) {
        // The current fragment is read before the intent is built; the fragment that receives the
        // data is the one current when this task runs.
        ToolbarFragment targetFragment = host.getCurrentFragment();

        Intent intent = new Intent();
        intent.setAction("com.zendelix.showcase.SHOW_ROUTE_SEARCH");
        // Latitude and longitude are stored only as a pair. If either fails to parse, neither is
        // stored.
        if (data.getQueryParameter("lat") != null && data.getQueryParameter("lon") != null) {
            try {
                double lat = Double.parseDouble(data.getQueryParameter("lat"));
                double lon = Double.parseDouble(data.getQueryParameter("lon"));
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
            } catch (NumberFormatException ignored) {
                // A malformed pair is dropped.
            }
        }
        if (data.getQueryParameter("zoomLevel") != null) {
            try {
                intent.putExtra("zoom", Double.parseDouble(data.getQueryParameter("zoomLevel")));
            } catch (NumberFormatException ignored) {
                // A malformed zoom is dropped.
            }
        }
        // The first path segment is the search type, for example "hiking" for path "/hiking/x";
        // later segments are ignored.
        if (data.getPathSegments() != null && data.getPathSegments().size() > 0) {
            intent.putExtra("searchtype", data.getPathSegments().get(0));
        }
        if (data.getQueryParameter("categories") != null) {
            // A value such as "a,b" becomes the array {"a", "b"}.
            intent.putExtra("categories", data.getQueryParameter("categories").split(","));
        }
        if (data.getQueryParameter("display") != null) {
            // Only the first entry is kept, so "map,list" stores "map".
            intent.putExtra("display", data.getQueryParameter("display").split(",")[0]);
        }
        if (data.getQueryParameter("bbox") != null) {
            // Brackets and spaces are stripped first, so "[1.5, 2.5, 3.5, 4.5]" becomes
            // "1.5,2.5,3.5,4.5" and then four doubles. Any other count of values leaves "bbox"
            // unset.
            String bbox = data.getQueryParameter("bbox").replace("[", "").replace("]", "").replace(" ", "");
            String[] coords = bbox.split(",");
            if (coords.length == 4) {
                try {
                    intent.putExtra("bbox", new double[]{Double.parseDouble(coords[0]), Double.parseDouble(coords[1]), Double.parseDouble(coords[2]), Double.parseDouble(coords[3])});
                } catch (NumberFormatException ignored) {
                    // A malformed box is dropped.
                }
            }
        }

        // Hands off with the same fragment, menu and replace fallbacks as openSearchFromIntent.
        if (targetFragment != null && !targetFragment.isStateSaved() && !targetFragment.isDetached() && targetFragment.handleIntentData(bundleFromIntent(intent))) {
            return;
        }

        if (!host.handleMenuItemIntent(MainMenuType.SEARCH, intent)) {
            host.replaceFragment(SearchModuleFragment.newInstance(null), intent, null);
        }
    }

    /**
     * Starts from a builder of the given query, so only the type and categories present in the
     * bundle change, and all other settings are kept.
     */
    public static FilterQueryX filterFromBundle(FilterQueryX initialFilterQuery, Bundle data) {
        FilterQueryX.Builder builder = initialFilterQuery.newBuilder();

        if (data.getString("searchtype") != null) {
            // The "searchtype" string from openFilteredSearch, for example "hiking", is converted
            // with SearchType.from before it is set as the type.
            builder.type(SearchType.from(data.getString("searchtype")));
        }

        if (data.getStringArray("categories") != null) {
            builder.categories(data.getStringArray("categories"));
        }

        return builder.build();
    }

    /**
     * Delegates to filterFromBundle and gives the same result for the same inputs.
     */
    public static FilterQueryX applyBundleToFilter(FilterQueryX initialFilterQuery, Bundle data) {
        return filterFromBundle(initialFilterQuery, data);
    }

    /**
     * A "bbox" key takes priority over latitude, longitude and zoom. A bbox that is not exactly
     * four doubles returns null without falling back to the coordinates.
     */
    public static CameraPosition cameraFromBundle(MapBoxFragment.MapInteraction mapInteraction, Bundle data) {
        if (data.containsKey("bbox")) {
            BoundingBox box = null;

            double[] array = data.getDoubleArray("bbox");
            if (array != null && array.length == 4) {
                box = BoundingBox.create(array);
            } else {
                return null;
            }

            // The map interaction turns the box into a camera position, so it must be non-null
            // whenever the bundle has "bbox".
            return mapInteraction.getCameraForBox(box);
        } else if (data.containsKey("lat") && data.containsKey("lon") && data
                .containsKey("zoom")) {

            return new CameraPosition.Builder().target(new LatLng(data.getDouble("lat"), data
                            .getDouble("lon")))
                    .zoom(data.getDouble("zoom"))
                    .build();
        }

        return null;
    }

    /**
     * Convenience method to parse a location from a standard share url
     *
     * @param url The share url, containing a "wt=(latitude,longitude)" part
     * @return Location coordinates if they can be parsed successfully
     */
    public static ApiLocation parseLocationFromUrl(String url) {
        // Example: "x?wt=(47.5,10.2)#m" gives 47.5 and 10.2. The text between "wt=" and "#" is
        // taken, the parentheses are stripped and the rest is split on commas.
        if (url != null && url.contains("wt=")) {
            String[] split = null;

            int verticalmarkIndex = url.indexOf("#");

            // The first branch needs a "#" after at least one character following "wt=". A "#"
            // earlier in the URL, or right after "wt=", leaves split null and the result null.
            if (verticalmarkIndex > (url.indexOf("wt=") + "wt=".length())) {
                split = url.substring(url.indexOf("wt=") + "wt=".length(), url.indexOf("#"))
                        .replaceAll("\\(|\\)", "")
                        .split(",");
            }

            else if (verticalmarkIndex == -1 && !url.contains("zc=")) {
                split = url.substring(url.indexOf("wt=") + "wt=".length())
                        .replaceAll("\\(|\\)", "")
                        .split(",");
            }

            // Needs at least two values. A malformed number throws NumberFormatException to the
            // caller instead of returning null.
            if (split != null) {
                final double latitude = Double.parseDouble(split[0]);
                final double longitude = Double.parseDouble(split[1]);
                return new ApiLocation.Builder().latitude(latitude)
                        .longitude(longitude)
                        .build();
            }
        }
        return null;
    }

    /**
     * Convenience method to parse a camera position from a standard share url
     *
     * @param url The share url, containing a "zc=" part
     * @return A CameraPosition if they can be parsed successfully
     */
    public static CameraPosition parseCameraFromUrl(String url) {
        if (url != null && url.contains("zc=")) {
            // Everything after "zc=" is used, so trailing text becomes part of the last value. The
            // order is zoom, longitude, latitude: "zc=(12,10.2,47.5)" gives zoom 12 at latitude
            // 47.5 and longitude 10.2.
            final String[] split = url.substring(url.indexOf("zc=") + "zc=".length())
                    .replaceAll("\\(|\\)", "")
                    .split(",");
            // Fewer than three values, or a malformed number, throws instead of returning null.
            final double zoom = Double.parseDouble(split[0]);
            final double lat = Double.parseDouble(split[2]);
            final double lon = Double.parseDouble(split[1]);
            return new CameraPosition.Builder().target(new LatLng(lat, lon))
                    .zoom(zoom)
                    .build();
        }
        return null;
    }

    /**
     * Receiving fragments read the intent's extras together with its action and data string from
     * one bundle. An intent without extras still yields a bundle with these two keys, whose values
     * may be null.
     */
    public static Bundle bundleFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString("intent_action", intent.getAction());
        extras.putString("intent_action_data_string", intent.getDataString());

        return extras;
    }

    /**
     * True only when every bit of flag is set. For example, flags 0x1 checked against flag 0x3
     * gives 0x1, which is not 0x3, so the result is false.
     */
    public static boolean hasFlag(Intent intent, int flag) {
        return (intent.getFlags() & flag) == flag;
    }

    /**
     * With a "buddyId" parameter, the last locations for that single id are fetched asynchronously
     * and passed to onPelvaNixLoaded. Without it, the screen waits for the user's login state and
     * routes through onPelvaNixLoginResult.
     */
    public final void openPelvaNix(final Uri intentData, AppCompatActivity activity) {
        final ToolbarFragment fragment = host.getCurrentFragment();
        if (fragment != null) {
            final String buddyId = intentData.getQueryParameter("buddyId");
            if (buddyId != null) {
                fragment.getOax().pelvaNix().fetchLastLocations(Collections.singletonList(buddyId)).async(buddyBeacons -> onPelvaNixLoaded(buddyId, activity, fragment, buddyBeacons));
            } else {
                MembershipGates.observeUserPresence(fragment, login -> onPelvaNixLoginResult(fragment, login));
            }
        }
    }

    /**
     * The Unit return type lets this method serve as the Kotlin callback body, and null is
     * returned in place of the value. A logged-in user gets the main screen; anyone else gets the
     * help page with a login button.
     */
    public final Unit onPelvaNixLoginResult(ToolbarFragment toolbarFragment, Boolean login) {
        if (login) {
            host.showFragment(PelvaNixFragment.newInstance(null), null);
        } else {
            OoiNavigator.showKnowledgePage(toolbarFragment, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.PELVANIX_VIEW, KnowledgePageFragment.ButtonAction.LOGIN));
        }
        return null;
    }

    /**
     * Nothing happens when there is no current fragment; the full URI string is passed as the
     * watch request.
     */
    public final void followPelvaNix(Uri intentData) {
        final ToolbarFragment fragment = host.getCurrentFragment();

        if (fragment != null) {
            PelvaNixHelper.requestWatchBeacon(fragment, intentData.toString());
        }
    }

    /**
     * Only the first message of the list is used, and a null or empty list does nothing. The
     * fragment is the one that was current when the fetch started, not when it finished.
     */
    public final void onPelvaNixLoaded(String buddyId, AppCompatActivity activity, ToolbarFragment fragment, List<PelvaNixMessage> buddyBeacons) {
        if (buddyBeacons != null && !buddyBeacons.isEmpty()) {
            PelvaNix pelvaNix = PelvaNix.builder().message(buddyBeacons.get(0)).id(buddyId).build();
            OoiSnippet snippet = SnippetFactoryKt.pelvaNixSnippet(pelvaNix);
            // enable the buddy beacon
            MapContentLiveData.Companion.getInstance(activity.getApplication()).setPelvaNixEnabled(true);
            // only show buddies inside the project region
            BoundingBox boundingBox = SnippetTypes.boundingBoxOf(snippet);
            // When the snippet's box is outside the region, only a toast is shown. Otherwise
            // search is selected, or pushed when it has no menu item, and the snippet detail
            // opens.
            if (RegionCheck.isBoxOutsideRegion(fragment.getContext(), boundingBox)) {
                Toast.makeText(fragment.getContext(), R.string.pelvanix_alert_buddy_outside_project_region, Toast.LENGTH_LONG)
                        .show();
            } else {
                // switch to the map page
                if (!host.selectMenuItem(MainMenuType.SEARCH)) {
                    host.showFragment(new SearchModuleFragment(), null);
                }
                OoiNavigator.openSnippetDetail(fragment, snippet, null);
            }
        }
    }

    /**
     * Opens the login screen on the current fragment; with no current fragment nothing happens.
     */
    public final void openMainScreen() {
        ToolbarFragment toolbarFragment = host.getCurrentFragment();
        if (toolbarFragment != null) {
            OoiNavigator.showLogin(toolbarFragment);
        }
    }

    public final void openLoginScreen() {
        ToolbarFragment toolbarFragment = host.getCurrentFragment();
        if (toolbarFragment != null) {
            OoiNavigator.showLogin(toolbarFragment);
        }
    }

    /**
     * Waits for the user's login state and lets onChallengesLoginResult pick the screen.
     */
    public final void openMyChallenges() {
        ToolbarFragment toolbarFragment = host.getCurrentFragment();

        if (toolbarFragment != null) {
            MembershipGates.observeUserPresence(toolbarFragment, login -> onChallengesLoginResult(toolbarFragment, login));
        }
    }

    public final void openSettings(Intent intent) {
        ToolbarFragment targetFragment = host.getCurrentFragment();

        // Settings are shown directly only when the current fragment is missing, saved, detached
        // or declines the intent, and the settings menu item also declines it.
        if ((targetFragment == null || targetFragment.isStateSaved() || targetFragment.isDetached()
                ? true
                : !targetFragment.handleIntentData(bundleFromIntent(intent))) && !host.handleMenuItemIntent(MainMenuType.SETTINGS_STATIC, intent)) {
            // The root key picks the preference screen to open and the title labels it; both are
            // read as given and may be absent.
            final String rootKey = intent.getStringExtra("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT");
            final String title = intent.getStringExtra("module_title");

            host.replaceFragment(SettingsFragment.newInstance(rootKey, title), intent, null);
        }
    }

    /**
     * The name is passed to the knowledge page configuration as given; with no current fragment
     * nothing is shown.
     */
    public final void openKnowledgePage(String name) {
        ToolbarFragment fragment = host.getCurrentFragment();
        if (fragment != null) {
            OoiNavigator.showKnowledgePage(fragment, new KnowledgePageFragment.Config(name));
        }
    }

    /**
     * The "offer" parameter is passed on as the offer id and may be null, for example for a link
     * to "/pro.html" without a query.
     */
    public final void openProDeepLink(Uri data) {
        ToolbarFragment fragment = host.getCurrentFragment();
        if (fragment != null) {
            String offerId = data.getQueryParameter("offer");
            OoiNavigator.showPurchase(fragment, null, offerId);
        }
    }

    public final void openProBenefits(AppCompatActivity activity) {
        // A fresh SDK instance is created from the activity to read the portal URL and the active
        // session.
        OAX oax = new OAX(activity);

        String url = oax.projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO_BENEFITS);
        Session session = oax.communityX()
                .user()
                .getActiveSession();
        // With an active session token, the URL gets it as a query parameter, for example
        // ".../pro" becomes ".../pro?token=abc". Without a session the bare URL is opened.
        if (session != null && session.getToken() != null) {
            url = Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("token", session.getToken())
                    .build()
                    .toString();
        }
        host.showFragment(WebViewModuleFragment.newInstanceWithTitle(url, activity.getString(R.string.pro_benefits)), null);
    }

    /**
     * Same steps as openProDeepLink; it serves the custom-scheme offer host.
     */
    public final void openOfferDeepLink(Uri data) {
        ToolbarFragment fragment = host.getCurrentFragment();
        if (fragment != null) {
            String offerId = data.getQueryParameter("offer");
            OoiNavigator.showPurchase(fragment, null, offerId);
        }
    }

    /**
     * Same Unit callback pattern as onPelvaNixLoginResult. A logged-in user gets their own
     * challenges, and others get the challenges help page with a login button.
     */
    public final Unit onChallengesLoginResult(ToolbarFragment toolbarFragment, Boolean login) {
        if (login) {
            host.showFragment(MyChallengesFragment.newInstance(), null);
        } else {
            OoiNavigator.showKnowledgePage(toolbarFragment, new KnowledgePageFragment.Config(OoiNavigator.HelpPage.CHALLENGES, KnowledgePageFragment.ButtonAction.LOGIN));
        }
        return null;
    }

    /**
     * Retrieves the OOI id from the given site intent
     *
     * @param intentData The URI of a site link
     * @return The OOI ID if the last path segment is numeric
     */
    @Nullable
    public final String idFromPath(Uri intentData) {
        // At least two path segments are required, so "/123" gives null, while
        // "/en/contribution/123" gives "123". A non-numeric last segment such as "abc" also gives
        // null.
        if (intentData != null && intentData.getPath() != null) {
            final List<String> pathSegments = intentData.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 1) {
                final String last = pathSegments.get(pathSegments.size() - 1);
                if (!last.isEmpty() && last.matches("\\d+")) {
                    return last;
                }
            }
        }
        return null;
    }

    @Nullable
    public final OoiType ooiTypeFromPath(Uri intentData) {
        // Matches the end of the decoded path, trailing slash included, and the first match wins.
        // "/en/routes/" gives TOUR, while "/en/routes" without the slash gives null.
        if (intentData != null && intentData.getPath() != null) {
            final String path = intentData.getPath();
            if (path.endsWith("/routes/")) {
                return OoiType.TOUR;
            } else if (path.endsWith("/places-to-visit/")) {
                return OoiType.POI;
            } else if (path.endsWith("/eat-and-drink/")) {
                return OoiType.GASTRONOMY;
            } else if (path.endsWith("/huts/")) {
                return OoiType.HUT;
            } else if (path.endsWith("/accommodations/")) {
                return OoiType.LODGING;
            } else if (path.endsWith("/skiresorts/")) {
                return OoiType.SKIRESORT;
            } else if (path.endsWith("/conditions/")) {
                return OoiType.CONDITION;
            } else if (path.endsWith("/webcams/")) {
                return OoiType.WEBCAM;
            } else if (path.endsWith("/events/")) {
                return OoiType.EVENT;
            } else if (path.endsWith("/offers/")) {
                return OoiType.OFFER;
            } else if (path.endsWith("/stories/")) {
                return OoiType.STORY;
            } else if (path.endsWith("/literatures/")) {
                return OoiType.LITERATURE;
            } else if (path.endsWith("/lists/")) {
                return OoiType.BASKET;
            } else if (path.endsWith("/avalanches/")) {
                return OoiType.AVALANCHE_REPORT;
            } else if (path.endsWith("/challenges/")) {
                return OoiType.CHALLENGE;
            } else if (path.endsWith("/joint-trips/")) {
                return OoiType.TEAM_ACTIVITY;
            } else if (path.endsWith("/groups/")) {
                return OoiType.SOCIAL_GROUP;
            }
        }

        return null;
    }

    @Nullable
    public final OoiType ooiTypeFromUri(Uri intentData) {
        // First tries segment 1 and then segment 2 as a type name; segment 0 is never parsed. If
        // neither parses, fixed substrings are tested in order, so a path with both "/author/" and
        // "/route/" gives USER.
        if (intentData != null && intentData.getPath() != null) {
            List<String> pathSegments = intentData.getPathSegments();

            if (pathSegments != null && pathSegments.size() > 1) {
                OoiType ooiType = OoiType.from(pathSegments.get(1));
                if (ooiType == null && pathSegments.size() > 2) {
                    ooiType = OoiType.from(pathSegments.get(2));
                }
                if (ooiType != null) {
                    return ooiType;
                }
            }

            // These singular segments mark detail pages, unlike the plural listing endings in
            // ooiTypeFromPath. "/contribution/" maps to COMMENT, and a path matching none of them
            // gives null.
            if (intentData.getPath()
                    .contains("/author/")) {
                return OoiType.USER;
            } else if (intentData.getPath()
                    .contains("/route/")) {
                return OoiType.TOUR;
            } else if (intentData.getPath()
                    .contains("/joint-trip/")) {
                return OoiType.TEAM_ACTIVITY;
            } else if (intentData.getPath()
                    .contains("/media/")) {
                return OoiType.IMAGE;
            } else if (intentData.getPath()
                    .contains("/accommodation/")) {
                return OoiType.LODGING;
            } else if (intentData.getPath()
                    .contains("/list/")) {
                return OoiType.BASKET;
            } else if (intentData.getPath()
                    .contains("/group/")) {
                return OoiType.SOCIAL_GROUP;
            } else if (intentData.getPath()
                    .contains("/contribution/")) {
                return OoiType.COMMENT;
            }
        }

        return null;
    }
}
