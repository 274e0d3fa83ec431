/*
 * Hosts the main screen: a map fragment from the layout, a content container whose fragments
 * FragmentSwitcher swaps in from the bottom bar, drawer menus and a remote menu, and a drawer
 * header showing login and membership state. Map callbacks fan out to listeners added through
 * addMapListener, while update() recomputes bottom-bar visibility, map padding and status-bar
 * colour. onCreate wires views and adapter, restores saved state, routes the launch intent and may
 * show a splash dialog. Dismissal broadcasts from the splash and registration dialogs, received
 * between onStart and onStop, lead into showStartupDialogs, while user and billing LiveData drive
 * the header and purchase dialogs.
 */
package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.CrashlyticsAccess;
import app.settings.DeepLinkRouter;
import app.settings.TrackingInstance;

import app.weather.ConsentFragment;
import app.weather.ChristmasPresentDialog;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.navigation.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.api.sync.workmanager.queue.Queue;
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager;
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.LocationTrackingMode;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapConfig;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapFragment.MapFragmentListener;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.settings.DialogSettingsStore;
import com.zendelix.showcase.settings.FirstInstall;
import com.zendelix.showcase.settings.PaywallPreferences;
import com.zendelix.showcase.settings.SplashScreenAnimationPreferences;
import com.zendelix.showcase.settings.SubscriptionEndReminder;
import com.zendelix.showcase.settings.Update;
import com.zendelix.showcase.settings.VersionInfo;
import com.zendelix.showcase.settings.VersionState;
import com.zendelix.showcase.trackrecorder.RecordingPreferences;
import com.zendelix.showcase.trackrecorder.TrackRecorder;

import app.dialog.AlertDialogFragment;
import app.dialog.BaseDialogFragment2;
import app.dialog.DialogReceiver;

import display.DensityUtils;

import app.extensions.FragmentTransactionKt;
import app.extensions.UserKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.avalanche.KnowledgePageFragment;

import kotlin.Unit;

import app.livedata.UserDataSource;

import app.login.ForceLoginDialogFragment;
import app.login.ForceRegistrationPrefs;
import app.login.RegistrationVideoCache;

import app.menu.FragmentSwitcher;
import app.menu.MainMenuType;
import mainmenu.PaddingState;
import app.menu.OoiNavigator;
import app.menu.PopupMenuWrapper;
import app.menu.RemoteMenuFragment;

import app.offline.MapSelection;

import app.ui.MembershipGates;

import app.navigation2.NavigationEnabler;

import permission.PermissionHelper;

import purchase.BillingViewModel;
import purchase.ProLevel;
import purchase.PurchaseSettings;

import inappreview.ReviewDialogs;

import splash.SplashScreenDialog;

import app.midalor.MidaLorViewModel;

import tracking.LocationTracker;

import app.snippet.ColorUtils;
import app.snippet.LayoutHelper;
import app.snippet.ResourceUtilsKt;

import app.viewmodel.AppStartViewModel;
import app.viewmodel.ConsentViewModel;
import app.viewmodel.SharedUserViewModel;

import app.ui.screens.ProWelcomeDialog;

/**
 * Serves as host for the content fragments and as the listener set on the drawer, the bottom bar,
 * the remote menu and the map fragment, so one object routes navigation, dialogs and map events.
 */
public class MainActivity extends AppCompatActivity
        implements ToolbarFragment.PaddingProvider, ToolbarFragment.MapHandler,
        NavigationView.OnNavigationItemSelectedListener, BaseFragment.BaseFragmentHost,
        MapFragment.MapFragmentListener, MapFragment.MapOverlayListener, NavigationBarView.OnItemSelectedListener,
        RemoteMenuFragment.MenuSelectionListener {

    /**
     * Created in onCreate only when in_app_purchases__enabled is true; otherwise it stays null,
     * which requestPurchaseCheck and onResume test before use.
     */
    public BillingViewModel                  purchaseManager;
    public MenuLayout                        activitiesMenu;
    /**
     * Created in onCreate and used without a null check by update, onHideMap, onShowMap and the
     * back and menu handlers, so those must not run before onCreate; getCurrentFragment is the
     * null-tolerant accessor.
     */
    public FragmentSwitcher                  fragmentAdapter;
    public LinearLayout                      proMembershipLayout;
    /**
     * Pixel offset of the bottom bar along Y: 0 when shown, the bar's full height when slid
     * off-screen. It is saved in onSaveInstanceState and applied without animation in onCreate, so
     * a recreated activity starts with the bar where it was.
     */
    public int                               bottomBarTranslation;
    /**
     * Copy of the bottom-bar menu inside the drawer header; selectBottomItem keeps its checked
     * item equal to the bottom bar's.
     */
    public MenuLayout                        bottomMirrorMenu;
    public AppStartViewModel                 viewModel;
    public BottomNavigationView              bottomNavigation;
    /**
     * Page that was selected before the latest selectBottomItem call, exposed through
     * previousBottomBarItem() and carried across recreation as a serialized value.
     */
    public MainMenuType                      previousBottomBarItem;
    public StandardButton                    loginButton;
    public NavigationView                    navigationView;
    public ImageView                         headerImage;
    public LinearLayout                      headerLayout;
    public TextView                          organizationLabel, tierLabel;
    public View                              statusBarPlaceholder;
    public MapFragment                       mapFragment;
    public DrawerLayout                      drawerLayout;
    /**
     * Last action mode started through startActionMode; dismissActionMode finishes and clears it
     * before fragment switches, back-stack pops and menu selections.
     */
    public ActionMode                        actionMode;
    public DeepLinkRouter                    intentHandler;
    /**
     * Receivers of the map callbacks, called in insertion order; addMapListener refuses
     * duplicates, so a listener registered twice still receives each event once.
     */
    public final List<MapFragmentListener>   mapListeners = new ArrayList<>();
    /**
     * Set when registration setup finishes while the splash dialog is still showing, so that
     * splash dismissal reruns setup; saved and restored so the deferral survives recreation.
     */
    public boolean                           showForceRegistration;
    /**
     * Held in a final field so onStart and onStop hand the same listener object to
     * RecordingPreferences; a fresh method reference in each call would be a different object.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = this::onPreferenceChanged;

    @Override
    public void setProgressVisible(boolean b) {
        // Ties the flag to the map's fullscreen mode and toggles only on a mismatch: with the map
        // not fullscreen, true toggles it into fullscreen and false leaves it alone. A null map is
        // ignored.
        if (mapFragment != null && mapFragment.isFullscreen() != b) {
            mapFragment.toggleFullscreen();
        }
    }

    @Override
    public ToolbarFragment getCurrentFragment() {
        // Null-tolerant so it can be called before onCreate has built the adapter.
        return fragmentAdapter != null ? fragmentAdapter.getCurrentFragment() : null;
    }

    @Override
    public void showFragment(ToolbarFragment fragment, List<Pair<View, String>> sharedElements) {
        // Both shorter overloads end in showFragmentWithTag, passing null for the missing intent
        // and tag.
        showFragmentWithIntent(fragment, null, sharedElements);
    }

    @Override
    public void showFragmentWithIntent(ToolbarFragment fragment, Intent intent, List<Pair<View, String>> sharedElements) {
        showFragmentWithTag(fragment, null, intent, sharedElements);
    }

    @Override
    public void showFragmentWithTag(ToolbarFragment fragment, String tag, Intent intent,
                                    List<Pair<View, String>> sharedElements) {
        // Nothing happens when fragment is null or canExecuteTransaction rejects the activity's
        // current state; the caller gets no signal that the transaction was skipped.
        if (fragment != null && FragmentTransactionKt.canExecuteTransaction(this)) {
            // Any action mode is finished and the map is taken out of fullscreen before the new
            // fragment replaces the old one.
            dismissActionMode();
            setProgressVisible(false);
            // Reordering is allowed so the fragment manager may optimise the operations in this
            // transaction, which shared-element and postponed transitions rely on.
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true);

            if (sharedElements != null && !sharedElements.isEmpty()) {
                // Each target name is added once: for [(a, "hero"), (b, "hero"), (null, "map")]
                // only a → "hero" is added, because the null view is skipped and a repeated name
                // would make addSharedElement throw.
                Set<String> sharedElementNames = new HashSet<>();
                for (Pair<View, String> pair : sharedElements) {
                    //noinspection ConstantConditions
                    if (pair == null || pair.first == null || pair.second == null || sharedElementNames.contains(pair.second)) {
                        continue;
                    }
                    transaction.addSharedElement(pair.first, pair.second);
                    sharedElementNames.add(pair.second);
                }
            }

            if (intent != null) {
                // Intent data is merged into the fragment's existing arguments under
                // "intent_data"; if bundleFromIntent yields null the arguments are left as they
                // were, even when a new Bundle was created here.
                Bundle args = fragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                Bundle bundleIntent = DeepLinkRouter.bundleFromIntent(intent);
                if (bundleIntent != null) {
                    args.putBundle("intent_data", bundleIntent);
                    fragment.setArguments(args);
                }
            }

            // Without an explicit tag the back-stack entry is named after the fragment's fully
            // qualified class name, which popBackStack(String) can later pop down to.
            String addToBackStack = tag == null ? fragment.getClass().getName() : tag;
            // Each call replaces whatever content fragment sits in main_fragment_container and
            // records one back-stack entry, so Back returns to the previous content.
            transaction
                    .replace(de.alpstein.alpregio.HistorischesWeserbergland.R.id.main_fragment_container, fragment)
                    .addToBackStack(addToBackStack)
                    .commit();
        }
    }

    @Override
    public void onHideMap() {
        // Only the current content fragment is told when the map is hidden or shown; with no
        // content fragment the call does nothing.
        ToolbarFragment fragment = fragmentAdapter.getCurrentFragment();

        if (fragment != null) {
            fragment.onHideMap();
        }
    }

    @Override
    public void onShowMap() {
        ToolbarFragment fragment = fragmentAdapter.getCurrentFragment();

        if (fragment != null) {
            fragment.onShowMap();
        }
    }

    /**
     * Each void map callback below is relayed unchanged to every listener in mapListeners, in
     * insertion order; a listener must not add or remove map listeners while being called, since
     * the ArrayList iterator would then throw ConcurrentModificationException.
     */
    @Override
    public void onInfoWindowShown(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onInfoWindowShown(fragment, snippet);
        }
    }

    @Override
    public void onMarkerTap(MapFragment fragment, String markerId, Marker marker) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onMarkerTap(fragment, markerId, marker);
        }
    }

    @Override
    public void onMarkerInfoWindow(MapFragment fragment, String markerId, Marker marker) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onMarkerInfoWindow(fragment, markerId, marker);
        }
    }

    @Override
    public void onMarkerLongTap(MapFragment fragment, String markerId, Marker marker) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onMarkerLongTap(fragment, markerId, marker);
        }
    }

    @Override
    public void onSnippetSelectedForMap(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onSnippetSelectedForMap(fragment, snippet);
        }
    }

    @Override
    public void onSnippetLongTap(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onSnippetLongTap(fragment, snippet);
        }
    }

    @Override
    public void onSegmentTap(MapFragment fragment, Segment segment, LatLng position) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onSegmentTap(fragment, segment, position);
        }
    }

    @Override
    public void onSegmentLongTap(MapFragment fragment, Segment segment, LatLng position) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onSegmentLongTap(fragment, segment, position);
        }
    }

    @Override
    public void onSnippetLongDrag(MapFragment fragment, OoiSnippet snippet, LatLng sourcePosition, LatLng targetPosition) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onSnippetLongDrag(fragment, snippet, sourcePosition, targetPosition);
        }
    }

    @Override
    public void onSnippetDrag(MapFragment fragment, OoiSnippet snippet, LatLng sourcePosition, LatLng targetPosition) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onSnippetDrag(fragment, snippet, sourcePosition, targetPosition);
        }
    }

    @Override
    public void onLayerChanged(MapFragment fragment, LocationTrackingMode trackingMode) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onLayerChanged(fragment, trackingMode);
        }
    }

    @Override
    public void onProjectLoaded(MapFragment fragment, MapSelection element) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onProjectLoaded(fragment, element);
        }
    }

    @Override
    public void onClusterLongTap(MapFragment fragment, LatLng position, List<OoiSnippet> tappedSnippets) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onClusterLongTap(fragment, position, tappedSnippets);
        }
    }

    @Override
    public View getInfoWindowForSnippet(MapFragment fragment, OoiSnippet snippet) {
        View infoWindow = null;

        // The first listener returning a non-null view supplies the info window and later
        // listeners are not asked; with no listener or only null answers the result is null.
        for (MapFragmentListener listener : mapListeners) {
            View w = listener.getInfoWindowForSnippet(fragment, snippet);
            if (w != null) {
                infoWindow = w;
                break;
            }
        }

        return infoWindow;
    }

    @Override
    public View getInfoWindowView(MapFragment fragment, String markerId, Marker marker) {
        View infoWindow = null;

        // Same first-non-null rule as getInfoWindowForSnippet, keyed by marker instead of snippet.
        for (MapFragmentListener listener : mapListeners) {
            View w = listener.getInfoWindowView(fragment, markerId, marker);
            if (w != null) {
                infoWindow = w;
                break;
            }
        }

        return infoWindow;
    }

    @Override
    public void onSnippetClicked(MapFragment fragment, OoiSnippet snippet) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onSnippetClicked(fragment, snippet);
        }
    }

    @Override
    public void onMapEvent(MapFragment fragment, MapFragment.MapEvent event) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onMapEvent(fragment, event);
        }

        // Beyond relaying, entering or leaving fullscreen reruns update() so the bottom bar, map
        // padding and status-bar colour follow the new mode.
        switch (event) {
            case FULLSCREEN_ENABLED:
            case FULLSCREEN_DISABLED:
                update();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClusterTapped(MapFragment fragment, LatLng position, List<OoiSnippet> snippets) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onClusterTapped(fragment, position, snippets);
        }
    }

    @Override
    public void onLocationReceived(MapFragment fragment, Location location) {
        for (MapFragmentListener listener : mapListeners) {
            listener.onLocationReceived(fragment, location);
        }
    }

    /**
     * Recomputes layout state from the current content fragment and the map's fullscreen flag,
     * pushes it to the map fragment and returns the padding state it applied.
     */
    @Override
    public PaddingState update() {
        ToolbarFragment currentFragment = fragmentAdapter.getCurrentFragment();
        // The screen is reported to Analytics on every update, so fullscreen toggles also report
        // the current fragment.
        Analytics.trackFragmentScreen(null, currentFragment);

        // Peek height is 56 dp converted to pixels for this display, e.g. 168 px at a density of
        // 3.0.
        int bottomSheetPeekHeight = DensityUtils.dpToPx(this, 56.0f);
        // The bar shows only when the map is not fullscreen and the current fragment declares
        // itself a bottom-bar item; a null fragment or a pushed fragment answering false hides it,
        // which also locks the drawer.
        boolean showBottomBar = !mapFragment.isFullscreen() && currentFragment != null && currentFragment.isBottomBarItem();
        updateBottomBarVisibility(showBottomBar);
        PaddingState paddingState = PaddingState.builder()
                .showBottomBar(showBottomBar)
                .peekHeight(bottomSheetPeekHeight)
                .build();

        // The fragment supplies the map configuration; with no content fragment the default
        // configuration for this context is used.
        MapConfig mapConfig;
        if (currentFragment != null) {
            mapConfig = currentFragment.createMapConfig();
        } else {
            mapConfig = MapConfig.defaultConfig(this);
        }

        mapFragment.applyConfiguration(mapConfig, paddingState);

        Window window = this.getWindow();
        if (window != null) {
            // Status-bar alpha on the darkened app-bar colour: 25 when the map is fullscreen with
            // no dialog open, 0xe1 when the configuration asks for a translucent status bar, and
            // 0xff (opaque) otherwise.
            int backgroundDimmAlpha = 0;
            boolean isTransparent = mapFragment.isFullscreen() && !hasOpenFragment();
            if (isTransparent) {
                backgroundDimmAlpha = 25;
            } else if (mapConfig.translucentStatusBar) {
                backgroundDimmAlpha = 0xe1;
            } else {
                backgroundDimmAlpha = 0xff;
            }
            window.setStatusBarColor(ColorUtils.setAlphaComponent(ColorUtils.darken(ContextCompat.getColor(this, R.color.customer_colors__app_bar)), backgroundDimmAlpha));
        }

        return paddingState;
    }

    /**
     * Showing sets the translation to 0 and unlocks the drawer; hiding sets it to the bar height
     * and locks the drawer closed, so the drawer cannot be swiped open while the bar is away.
     */
    public final void updateBottomBarVisibility(boolean visible) {
        int bottomBarHeight = DensityUtils.getBottomBarHeight(this);
        if (visible) {
            bottomBarTranslation = 0;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            // With a 168 px bar, hiding animates translationY from 0 to 168, moving the bar fully
            // below its resting place.
            bottomBarTranslation = bottomBarHeight;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Cancelling the running animation first makes the latest call win: hide then show in
        // quick succession ends at 0, not 168.
        bottomNavigation.animate()
                .cancel();
        bottomNavigation.animate()
                .translationY(bottomBarTranslation)
                .start();
    }

    @Override
    public boolean isMapReady() {
        // Reports true only when the map fragment exists and is in fullscreen mode.
        return mapFragment != null && mapFragment.isFullscreen();
    }

    @Override
    public void refresh() {
        mapFragment.refreshMap();
    }

    @Override
    public void runOnMapInteraction(ResultListener<? super MapBoxFragment.MapInteraction> mapInteraction) {
        // When the map fragment delivers its interaction object, it is passed straight to
        // mapInteraction.onResult.
        mapFragment.runOnMapInteraction(mapInteraction::onResult);
    }

    @Override
    public void clearPadding() {
        drawerLayout.openDrawer(GravityCompat.START, true);
    }

    /**
     * Order matters: theme before super.onCreate, views and map fragment before the adapter, the
     * adapter before state restore and menu selection, and restore before intent routing and the
     * first-launch work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme from the application's manifest entry must be set before super.onCreate and
        // setContentView, or views would inflate with the activity's previous theme.
        applyAppTheme();

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        LayoutHelper.applyStatusBarColor(window, getApplicationContext());
        LayoutHelper.applyBottomBarStyle(window, getApplicationContext());

        setContentView(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.activity_main);

        // The registration deferral flag survives recreation; without saved state it starts false.
        showForceRegistration = savedInstanceState != null
                && savedInstanceState.getBoolean("state_show_force_registration_after_splash_screen", false);
        viewModel = new ViewModelProvider(this).get(AppStartViewModel.class);

        // The restored translation is applied to the bar further down before anything animates; a
        // fresh start uses 0, bar shown.
        bottomBarTranslation = savedInstanceState != null ? savedInstanceState.getInt("state_translation_bottom_bar") : 0;

        // The map fragment is declared in the layout, so it already exists after setContentView
        // and is found by id rather than added.
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_fragment);

        // ---------------------------------------------------------------------------------------
        // Menu initialization
        navigationView = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.nav_view);
        // Menu resources are looked up by name; 0 means the build has no such menu, and then both
        // the drawer inflation here and the adapter registration below are skipped.
        int headerFooterResourceId =
                ResourceUtilsKt.resourceId(this, "appbuilder__menu__main", "menu");

        if (headerFooterResourceId != 0) {
            navigationView.inflateMenu(headerFooterResourceId);
        }

        drawerLayout = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.drawer_layout);

        // The drawer header at index 0 is expected to be a LinearLayout holding every header
        // widget used below.
        headerLayout =
                (LinearLayout) navigationView.getHeaderView(0);
        statusBarPlaceholder =
                headerLayout.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.status_bar_placeholder);
        bottomMirrorMenu = headerLayout.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_layout_bottom_navigation_mirror_menu);
        bottomMirrorMenu.setOnNavigationItemSelectedListener(this);
        // The mirror is hidden, not removed, when menu__mirror_bottom_bar_to_main_menu is false,
        // so selectBottomItem still keeps its selection in sync.
        if (!getResources().getBoolean(R.bool.menu__mirror_bottom_bar_to_main_menu)) {
            if (bottomMirrorMenu != null) {
                bottomMirrorMenu.setVisibility(android.view.View.GONE);
            }
        }
        activitiesMenu = headerLayout.findViewById(
                de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_layout_activities_menu);
        int activitiesMenuResourceId =
                ResourceUtilsKt.resourceId(this, "appbuilder__menu__activities",
                        "menu");

        if (activitiesMenuResourceId != 0) {
            activitiesMenu.inflateMenu(activitiesMenuResourceId);
        }

        activitiesMenu.setOnNavigationItemSelectedListener(this);
        loginButton = headerLayout.findViewById(
                de.alpstein.alpregio.HistorischesWeserbergland.R.id.btn_login);
        loginButton.setOnClickListener(this::onLoginClicked);
        organizationLabel =
                headerLayout.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.label_organization);
        // Organisation and tier labels start hidden; onUserChanged shows them only when
        // dms__enabled is set and the user has the matching data.
        organizationLabel.setVisibility(android.view.View.GONE);
        tierLabel =
                headerLayout.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.label_subscription_tier);
        tierLabel.setVisibility(android.view.View.GONE);
        headerImage =
                headerLayout.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.image_view_visual);
        final int headerImageId = ResourceUtilsKt.resourceId(this,
                "menu__header", "drawable");

        // The header drawable "menu__header" is optional: when the build has none the image view
        // is hidden.
        if (headerImageId != 0) {
            headerImage.setImageResource(headerImageId);
            headerImage.setVisibility(View.VISIBLE);
        } else {
            headerImage.setVisibility(View.GONE);
        }

        // With dms__enabled the header image is hidden regardless of the lookup above, and the
        // footer icon is swapped for the dms hamburger drawable.
        if (getResources().getBoolean(R.bool.dms__enabled)) {
            headerImage.setVisibility(View.GONE);
            ((ImageView) findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.hamburger_footer))
                    .setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.zendelix_dms_hamburger);
        }

        EditText searchEditText = headerLayout.findViewById(
                de.alpstein.alpregio.HistorischesWeserbergland.R.id.edit_text_start_search);
        searchEditText.setOnClickListener(this::onSearchClicked);
        // Gaining focus, for example through keyboard or accessibility navigation, calls
        // performClick, so the search activity opens the same way as on a tap.
        searchEditText.setOnFocusChangeListener((v, focus) -> onSearchFocusChanged(searchEditText, v, focus));
        proMembershipLayout = headerLayout.findViewById(
                de.alpstein.alpregio.HistorischesWeserbergland.R.id.btn_layout_start_pro_membership);
        final Button upgradeButton = headerLayout.findViewById(
                de.alpstein.alpregio.HistorischesWeserbergland.R.id.btn_start_pro_membership);
        upgradeButton.setOnClickListener(this::onProMembershipClicked);

        navigationView.setNavigationItemSelectedListener(this);
        // ---------------------------------------------------------------------------------------

        bottomNavigation =
                findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.bottom_navigation_view);
        // The bottom bar and the drawer menus all report to onNavigationItemSelected, which this
        // activity serves for both listener interfaces.
        bottomNavigation.setOnItemSelectedListener(this);

        // Runs before any item is selected; only night-mode builds with a low-contrast selection
        // colour are changed.
        applyBottomBarColors();

        bottomNavigation.setTranslationY(bottomBarTranslation);

        // The adapter switches fragments in main_fragment_container, uses this activity as its map
        // delegate, and learns each menu's items through inflateMenu; only menus registered here
        // can switch content.
        fragmentAdapter = new FragmentSwitcher(this, getSupportFragmentManager(), de.alpstein.alpregio.HistorischesWeserbergland.R.id.main_fragment_container);
        fragmentAdapter.setMapDelegate(this);
        fragmentAdapter.inflateMenu(R.menu.appbuilder__menu__bottom_bar, bottomNavigation.getMenu());

        if (headerFooterResourceId != 0) {
            fragmentAdapter.inflateMenu(headerFooterResourceId, navigationView.getMenu());
        }
        // The adapter gets the static footer through a separate menu inflated by PopupMenuWrapper,
        // while the drawer inflates its own visible copy just after, so both hold the same item
        // ids.
        fragmentAdapter.inflateMenu(
                de.alpstein.alpregio.HistorischesWeserbergland.R.menu.menu_main_static_footer,
                new PopupMenuWrapper(this)
                        .inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.menu.menu_main_static_footer)
                        .getMenu());

        navigationView.inflateMenu(de.alpstein.alpregio.HistorischesWeserbergland.R.menu.menu_main_static_footer);

        // Clearing the view-wide icon tint lets the per-item red tint of the emergency-call item
        // show; this happens only when that item exists.
        MenuItem emergencyCall =
                navigationView.getMenu().findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.menu_main_static_footer_emergency_call);
        if (emergencyCall != null) {
            navigationView.setItemIconTintList(null);
            LayoutHelper.tintMenuItem(this, emergencyCall, de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_red_delete);
        }

        if (activitiesMenuResourceId != 0) {
            fragmentAdapter.inflateMenu(activitiesMenuResourceId, activitiesMenu.getMenu());
        }

        // When the adapter changes a menu, invalidateMenu redraws the view that owns it.
        fragmentAdapter.setMenuListener(this::invalidateMenu);

        if (savedInstanceState != null) {
            // Restores the adapter first, then the checked bottom item, which is skipped when -1
            // was saved because nothing was checked.
            fragmentAdapter.restoreState(savedInstanceState.getParcelable("state_fragment_adapter"), getClassLoader());

            int itemId = savedInstanceState.getInt("state_selected_bottom_bar_item", -1);
            if (itemId != -1) {
                selectBottomItem(bottomNavigation.getMenu().findItem(itemId));
            }
            // Read after selectBottomItem, which overwrites previousBottomBarItem; reading it
            // earlier would lose the saved value.
            previousBottomBarItem = (MainMenuType) savedInstanceState.getSerializable(
                    "state_previous_selected_bottom_bar_item");

        } else {
            // On a fresh start the first bottom-bar item is selected in the adapter and then
            // marked in the bar, whose listener is detached during marking so the selection is not
            // run twice.
            fragmentAdapter.selectMenuItem(bottomNavigation.getMenu().getItem(0));

            selectBottomItem(bottomNavigation.getMenu().getItem(0));
        }

        // The user LiveData is observed for the activity's lifecycle; each emission, including
        // null for signed-out, goes to onUserChanged.
        new ViewModelProvider(this).get(SharedUserViewModel.class)
                .getUser()
                .observe(this, this::onUserChanged);

        // Billing observers exist only when purchases are enabled: purchase state drives the
        // progress dialog and the subscription level the welcome dialog.
        if (getResources().getBoolean(R.bool.in_app_purchases__enabled)) {
            purchaseManager = new ViewModelProvider(this).get(app.settings.BillingViewModel.class);

            purchaseManager.getPurchaseState()
                    .observe(this, this::onPurchaseStateChanged);

            purchaseManager.getSubscriptionLevel()
                    .observe(this, this::showPurchaseSuccess);
        }

        intentHandler = new DeepLinkRouter(this, this);
        // The launch intent counts as consumed if it was relaunched from history, or if
        // handleIntent or, failing that, handleClickAction accepts it; the || chain stops at the
        // first true. A consumed intent also suppresses the splash dialog below.
        boolean consumed = DeepLinkRouter.hasFlag(getIntent(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                || intentHandler.handleIntent(this, getIntent(), mapFragment)
                || intentHandler.handleClickAction(this, getIntent(), mapFragment);
        // Analytics attaches the activity only for an unconsumed launch; a consumed one is
        // recorded as a resume.
        if (!consumed) {
            AnalyticsTracker.attachActivity(this);
        } else {
            AnalyticsTracker.trackActivityResume(this);
        }

        // Runs only when there is no saved state, not when the activity is recreated, so
        // permission requests, preloads and start tracking happen once per launch.
        if (savedInstanceState == null) {
            PermissionHelper.requestNotificationPermission(this);

            OAApplication.preloadContent(this);

            PurchaseSettings.refreshSettingsWithCallback(this, null);

            trackAppStart();

            RecordingPreferences recordingPreferences = new RecordingPreferences(this);

            // Pending sync data is cleaned up in the background, given the current track id;
            // async(null) means no result callback.
            RepositoryManager.instance(this)
                    .utils()
                    .cleanupPendingSyncData(recordingPreferences.getCurrentTrackId())
                    .async(null);

            LocationTracker.TrackingState trackingState = recordingPreferences.getTrackingState();
            // Any tracking state other than STOPPED leads to the track recorder: through its
            // main-menu entry when the app has one, otherwise by pushing the module fragment. The
            // splash needs a stopped recorder, an unconsumed intent, splash__enabled and no splash
            // dialog already attached.
            if (trackingState != LocationTracker.TrackingState.STOPPED) {
                if (!selectMainMenu(MainMenuType.TRACK_RECORDER)) {
                    showFragment(TrackRecorderModuleFragment.newInstance(this), null);
                }
            } else {
                // Show the splash screen dialog
                if (!consumed
                    && getResources().getBoolean(R.bool.splash__enabled)
                    && getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") == null) {
                    SplashScreenDialog.newInstance()
                            .show(getSupportFragmentManager(), "tag_splash_screen_dialog");
                }
            }
        }

        // Brings the track-recorder item's title and icon in line with the stored recording state.
        updateTrackRecorderMenuItem();

        // Size the status bar placeholder and attach the remote main menu once transactions are possible
        headerLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The placeholder height is reset on every layout pass; the listener stays
                        // registered until canExecuteTransaction allows a commit, then removes
                        // itself and attaches the remote menu once. commitNow attaches it
                        // synchronously and cannot be combined with a back-stack entry, so it is
                        // not part of any entry.
                        statusBarPlaceholder.getLayoutParams().height = DensityUtils.getStatusBarHeight(MainActivity.this);

                        if (!FragmentTransactionKt.canExecuteTransaction(MainActivity.this)) {
                            return;
                        }
                        headerLayout.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        RemoteMenuFragment fragment = RemoteMenuFragment.forMainMenu(MainActivity.this);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(de.alpstein.alpregio.HistorischesWeserbergland.R.id.remote_menu_fragment_container,
                                        fragment)
                                .commitNow();
                    }
                });
    }

    public final void applyBottomBarColors() {
        Context context = getApplicationContext();
        // Only in night mode with a non-inverted bar: if the selected text colour against black
        // has a contrast ratio below 4.5, checked items become white and the rest keep the
        // generated text colour.
        if (LayoutHelper.isNightMode(context) && !context.getResources()
                .getBoolean(R.bool.customer_colors__bottom_bar_inverted)) {
            int bottomBardSelectedTextColor =
                    ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text_selected);
            int black =
                    ContextCompat.getColor(context, R.color.oa_black);

            if (ColorUtils.contrastRatio(bottomBardSelectedTextColor, black) < 4.5) {
                // The checked state spec comes first because ColorStateList returns the first
                // matching spec, and a checked item is also enabled.
                ColorStateList colorStateList =
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_checked}, //Selected: White
                                        new int[]{android.R.attr.state_enabled} //Default: bottom bar text color
                                },
                                new int[]{
                                        ContextCompat.getColor(context, R.color.oa_white),
                                        ContextCompat.getColor(context,
                                                R.color.customer_colors__appbuilder_generated_bottom_bar_text)
                                }
                        );
                bottomNavigation.setItemIconTintList(colorStateList);
                bottomNavigation.setItemTextColor(colorStateList);

            }
        }
    }

    public final void applyAppTheme() {
        try {
            // The theme id comes from the application's manifest metadata; a lookup failure for
            // this package is rethrown unchecked, which aborts onCreate.
            ApplicationInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            setTheme(info.theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /*#-----------------#*/
    /*/ Search behavior /*/
    /*#-----------------#*/

    public static void onSearchFocusChanged(EditText searchEditText, View v, boolean isFocused) {
        // Static and stateless; only gaining focus acts, losing it does nothing.
        if (isFocused) {
            searchEditText.performClick();
        }
    }

    public final void onSearchClicked(View v) {
        // The drawer is closed before the search activity starts so it is not left open on return.
        drawerLayout.closeDrawer(GravityCompat.START, true);

        Intent searchIntent = IntentFactory.createSearchIntent(this);
        startActivity(searchIntent);
    }

    /*#-----------------------#*/
    /*/ Registration behavior /*/
    /*#-----------------------#*/

    public final void onLoginClicked(View v) {
        // The drawer closes in any case, but with no current content fragment no login screen
        // opens; the login target is the community page.
        drawerLayout.closeDrawer(GravityCompat.START, true);

        ToolbarFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            OoiNavigator.showLoginWithTarget(currentFragment, false, MainMenuType.COMMUNITY);
        }
    }

    /*#------------------------#*/
    /*/ Upgrade Pro membership /*/
    /*#------------------------#*/

    public final void onProMembershipClicked(View v) {
        // The impression is tracked before navigation; showPurchase receives the current fragment,
        // which may be null.
        Analytics.trackImpressionShown(Analytics.ImpressionType.MENU);

        drawerLayout.closeDrawer(GravityCompat.START, true);

        OoiNavigator.showPurchase(getCurrentFragment());
    }

    /*#---------------------------#*/
    /*/ Menu selection behaviour  /*/
    /*#---------------------------#*/

    @Override
    public boolean onNavigationItemSelected(
            MenuItem menuItem) {
        // Shared by the drawer, activities menu, mirror and bottom bar. It returns true only when
        // the adapter switched to the item, which tells the menu view to mark it checked; false
        // leaves the view's selection unchanged.
        int itemId = menuItem.getItemId();

        // Close the menu drawer
        drawerLayout.closeDrawer(GravityCompat.START, true);

        MenuItem selected = fragmentAdapter.selectItem(itemId);
        if (selected != null) {
            dismissActionMode();

            // Content shown over the map hides the map subtree from accessibility services.
            setMapAccessibility(false);

            // Re-tapping the bottom-bar item already selected asks the ready current fragment to
            // prepare again; both flags require the item to be in the bottom bar.
            boolean isCurrent = bottomNavigation != null && bottomNavigation.getSelectedItemId() == itemId;
            boolean isMidaLor = bottomNavigation != null && bottomNavigation.getMenu().findItem(itemId) != null;

            if (isCurrent && isMidaLor) {
                ToolbarFragment currentFragment = getCurrentFragment();
                if (currentFragment != null && FragmentTransactionKt.isFragmentReady(currentFragment)) {
                    currentFragment.onPrepare();
                }
            }

            // Select the bottom bar menu item in all cases
            selectBottomItem(selected);

            return true;
        }

        return false;
    }

    public final void invalidateMenu(Menu menu) {
        // Menus are compared by identity with each view's own menu; a menu owned by none of the
        // three, such as the adapter's footer copy, is ignored.
        if (menu == bottomNavigation.getMenu()) {
            bottomNavigation.invalidate();
        } else if (menu == navigationView.getMenu()) {
            navigationView.invalidate();
        } else if (menu == activitiesMenu.getMenu()) {
            activitiesMenu.invalidate();
        }
    }

    // Hides the map and its overlays from accessibility services while other content is shown
    @Override
    public void setMapAccessibility(boolean accessible) {
        // NO_HIDE_DESCENDANTS removes the whole subtree, not just the root view; the map view, the
        // elevation profile and the snippet fragment tagged "map_snippet_fragment" are each
        // optional and skipped when absent.
        int importance;
        if (accessible) {
            importance = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
        } else {
            importance = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
        }

        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setImportantForAccessibility(importance);
        }

        View elevationProfile = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.elevation_profile_view);
        if (elevationProfile != null) {
            elevationProfile.setImportantForAccessibility(importance);
        }

        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && FragmentTransactionKt.isFragmentReady(currentFragment)) {
            Fragment snippetFragment = currentFragment.getChildFragmentManager().findFragmentByTag("map_snippet_fragment");
            if (snippetFragment != null && snippetFragment.getView() != null) {
                snippetFragment.getView().setImportantForAccessibility(importance);
            }
        }
    }

    @Override
    public void onMenuSelected(RemoteMenuFragment fragment, com.zendelix.sdk.objects.project.menu.Menu menu) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        // The adapter resolves the remote menu's choice; getFirst() tells whether content switched
        // and getSecond() is the bottom-bar item to mark, which selectBottomItem ignores when
        // null.
        kotlin.Pair<Boolean, MenuItem> selection = fragmentAdapter.selectProjectMenu(menu);

        if (selection != null && selection.getFirst()) {
            dismissActionMode();
            setMapAccessibility(false);

            selectBottomItem(selection.getSecond());
        }
    }

    @Override
    public boolean selectMainMenuType(MainMenuType mainMenuType, Intent intent) {
        // Selects content by type; the returned flag tells whether the adapter found an item for
        // it.
        MenuItem selected = fragmentAdapter.selectType(mainMenuType, intent);

        if (selected != null) {
            dismissActionMode();

            MenuItem itemToSelect = bottomNavigation.getMenu().findItem(selected.getItemId());

            if (itemToSelect != null && !itemToSelect.isChecked()) {
                // The check is moved with the listener detached, because setSelectedItemId would
                // otherwise call onNavigationItemSelected and select the content a second time.
                // Unlike selectBottomItem, this path leaves the mirror menu and
                // previousBottomBarItem unchanged.
                bottomNavigation.setOnItemSelectedListener(null);
                bottomNavigation.setSelectedItemId(itemToSelect.getItemId());
                bottomNavigation.setOnItemSelectedListener(MainActivity.this);
            }

            return true;
        }

        return false;
    }

    @Override public boolean selectMainMenu(MainMenuType mainMenuType) {
        return selectMainMenuType(mainMenuType, null);
    }

    @Override
    public boolean reloadMainMenuType(MainMenuType mainMenuType) {
        return reloadIfSelected(mainMenuType, null);
    }

    @Override
    public boolean reloadIfSelected(MainMenuType mainMenuType, Intent intent) {
        // The adapter decides whether mainMenuType is the page on screen and reloads it then; the
        // boolean is its answer.
        return fragmentAdapter.reloadIfSelected(mainMenuType, intent);
    }

    public void dismissActionMode() {
        // Finishing and clearing together make repeated calls harmless.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The returned mode is kept so dismissActionMode can finish it; if startSupportActionMode
        // returns null the field is cleared.
        actionMode = startSupportActionMode(callback);

        return actionMode;
    }

    public boolean hasOpenFragment() {
        BaseFragment currentFragment = getCurrentFragment();

        // True only when a current fragment exists and reports a dialog showing; update uses this
        // to choose the fullscreen status-bar alpha.
        return currentFragment != null && currentFragment.isAnyDialogShowing();
    }

    @Override
    public boolean hasMainMenuItem(MainMenuType mainMenuType) {
        // A type counts only if the adapter holds a menu item for it from one of the menus
        // registered through inflateMenu.
        return fragmentAdapter.getMenuItem(mainMenuType) != null;
    }

    /**
     * @return Menu type that is currently selected.
     */
    public final MainMenuType getSelectedPage() {
        // The adapter maps the checked bottom-bar id back to a type; when nothing is checked, -1
        // is what gets looked up.
        return fragmentAdapter.getTypeForItemId(getCheckedMenuItemId());
    }

    @Override
    public void onBackPressed() {
        // Priority: an open drawer closes; a missing fragment defers to the system; a fragment
        // that handles Back ends it. Otherwise, with an empty adapter back stack, Back first
        // returns to the first tab, and on the first tab it either leaves or shows an exit dialog;
        // with entries left the system handles it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, true);
        } else {
            BaseFragment fragment = fragmentAdapter.getCurrentFragment();

            if (fragment == null) {
                super.onBackPressed();
            } else if (!fragment.onBackPressed()) {
                MenuItem firstItem = bottomNavigation.getMenu().getItem(0);

                if (fragmentAdapter.getBackStackEntryCount() == 0 && firstItem != null && bottomNavigation.getSelectedItemId() != firstItem.getItemId()) {
                    bottomNavigation.setSelectedItemId(firstItem.getItemId());
                } else if (fragmentAdapter.getBackStackEntryCount() == 0 && firstItem != null && bottomNavigation.getSelectedItemId() == firstItem.getItemId()) {
                    // Here the selected item is the first one, so this checks whether the first
                    // tab is the route planner; if it is, Back goes straight to the system.
                    MenuItem routePlannerMenuItem =
                            fragmentAdapter.getMenuItem(MainMenuType.ROUTE_PLANNER);

                    if (routePlannerMenuItem != null && bottomNavigation.getSelectedItemId() == routePlannerMenuItem.getItemId()) {
                        super.onBackPressed();
                    } else {
                        MidaLorViewModel midaLorViewModel
                                = new ViewModelProvider(this).get(
                                MidaLorViewModel.class);
                        // Below Android 12 (SDK 31), when MidaLorViewModel reports
                        // shouldShowExitDialog, Back switches to the route planner with a
                        // "show_exit_dialog" extra instead of leaving; from Android 12 the system
                        // default runs.
                        if (midaLorViewModel.shouldShowExitDialog() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            Intent closeFlag = new Intent();
                            closeFlag.putExtra("show_exit_dialog", true);
                            selectMainMenuType(MainMenuType.ROUTE_PLANNER, closeFlag);
                        } else {
                            super.onBackPressed();
                        }
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /*#-----------------------------------------------#*/
    /*/ Internal application information from app data /*/
    /*#-----------------------------------------------#*/

    public final void trackAppStart() {
        // Called from onCreate only on a fresh launch. The version state goes to the view model
        // first, then content reach records APP_INSTALLED for FirstInstall, APP_UPDATED for Update
        // and APP_STARTED for any other state.
        RepositoryManager instance = RepositoryManager.instance(this);
        VersionState versionState = new VersionInfo(MainActivity.this).updateVersionState();

        viewModel.onVersionEvent(versionState);
        if (versionState instanceof FirstInstall) {
            instance
                    .getContentReach()
                    .track(ContentReachReportQueue.InternalAspect.APP_INSTALLED);
        } else if (versionState instanceof Update) {
            instance
                    .getContentReach()
                    .track(ContentReachReportQueue.InternalAspect.APP_UPDATED);
        } else {
            instance
                    .getContentReach()
                    .track(ContentReachReportQueue.InternalAspect.APP_STARTED);
        }
        
        ReviewDialogs.checkContext(this);

        // The event name joins orientation and layout: a landscape split-screen start gives
        // "app_open_landscape_tablet", a portrait single-pane start "app_open_portrait_phone".
        Analytics.trackOrientationChange("app_open_" + (LayoutHelper.isLandscape(getApplicationContext()) ? "landscape_" : "portrait_") + (LayoutHelper
                .isSplitScreen(this) ? "tablet" : "phone"));

        new SplashScreenAnimationPreferences(MainActivity.this).incrementAppStartCount();
    }

    /**
     * @return Id of the checked bottom bar item, or -1 if none is checked
     */
    public final int getCheckedMenuItemId() {
        Menu menu = bottomNavigation.getMenu();
        // The first checked item in menu order wins; null items are skipped.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null && item.isChecked()) {
                return item.getItemId();
            }
        }

        return -1;
    }

    @Override
    public MainMenuType previousBottomBarItem() {
        return previousBottomBarItem;
    }

    public final void selectBottomItem(MenuItem menuItem) {
        if (menuItem == null || bottomNavigation == null) {
            return;
        }
        // Captured before the check moves, so it names the page shown before this call; it is
        // updated even when menuItem is not in the bottom bar, in which case the bar and mirror
        // keep their selection.
        previousBottomBarItem = getSelectedPage();
        if (bottomNavigation.getMenu()
                .findItem(menuItem.getItemId()) != null) {

            // Listeners on the bar and mirror are detached while the check moves, so
            // setSelectedItemId does not call onNavigationItemSelected and select content again.
            bottomNavigation.setOnItemSelectedListener(null);
            bottomNavigation.setSelectedItemId(menuItem.getItemId());
            bottomNavigation.setOnItemSelectedListener(MainActivity.this);
            //BottomBarMenu Mirror
            if (bottomMirrorMenu != null) {
                bottomMirrorMenu.setOnNavigationItemSelectedListener(null);
                bottomMirrorMenu.setSelectedItemId(menuItem.getItemId());
                bottomMirrorMenu.setOnNavigationItemSelectedListener(MainActivity.this);
            }
            // The track-recorder icon depends on whether its item is checked, so it is refreshed
            // after each move.
            updateTrackRecorderMenuItem();
        }
    }

    /*#------------------------------#*/
    /*/ Startup dialog handling      /*/
    /*#------------------------------#*/

    public final void showStartupDialogs(boolean withPuchaseCheck) {
        // Each call increments the start count and shows at most one thing, in priority: tutorial
        // wizard once, survey, Christmas dialog, consent, purchase check. The last two need
        // withPuchaseCheck, so a registration dismissal (false) can reach only the first three.
        final DialogSettingsStore store = new DialogSettingsStore(
                getApplicationContext());
        store.incrementAppStartCount();

        // One-time: Wizard dialog
        if (store.shouldShowDialog("tutorial_wizard_dialog")) {
            ToolbarFragment toolbarFragment = getCurrentFragment();

            // Pages follow enabled features; e.g. with route planner and track recorder but no
            // navigation the list is WIZARD_MAPS, WIZARD_PAGE2, WIZARD_PAGE3. WIZARD_MAPS is
            // always first, so the list is never empty when its last entry is removed below.
            List<KnowledgePageFragment.Config> pages = new ArrayList<>();
            pages.add(new KnowledgePageFragment.Config(OoiNavigator.HelpPage.WIZARD_MAPS));

            if (getResources().getBoolean(R.bool.route_planner__enabled)) {
                pages.add(new KnowledgePageFragment.Config(OoiNavigator.HelpPage.WIZARD_PAGE2));
            }

            if (getResources().getBoolean(R.bool.track_recorder__enabled)) {
                pages.add(new KnowledgePageFragment.Config(OoiNavigator.HelpPage.WIZARD_PAGE3));
            }

            if (NavigationEnabler.isNavigationEnabled(getApplicationContext())) {
                pages.add(new KnowledgePageFragment.Config(
                        OoiNavigator.HelpPage.NAVIGATION_TUTORIAL_PAGE_3));
            }

            // A null user, no membership or a non-pro membership counts as non-pro; if pro
            // upgrades are enabled such users get WIZARD_PAGE5 appended and rebuilt with a
            // BECOME_PRO button, otherwise the current last page is rebuilt with a CLOSE button.
            User user = UserDataSource.FACTORY.getInstance(getApplication()).getValue();
            if (PurchaseSettings.isProUpgradesEnabled(this)
                && (user == null || user.getMembership() == null || !user.getMembership().isProUser())) {
                pages.add(new KnowledgePageFragment.Config(OoiNavigator.HelpPage.WIZARD_PAGE5));
                KnowledgePageFragment.Config lastPage = pages.remove(pages.size() - 1);
                pages.add(new KnowledgePageFragment.Config(
                        lastPage.getName(), KnowledgePageFragment.ButtonAction.BECOME_PRO));
            } else {
                KnowledgePageFragment.Config lastPage = pages.remove(pages.size() - 1);
                pages.add(new KnowledgePageFragment.Config(
                        lastPage.getName(), KnowledgePageFragment.ButtonAction.CLOSE));
            }

            OoiNavigator.showKnowledgePages(toolbarFragment, pages, "tag_tutorial_wizard_dialog");
            // Suppressed right after showing, so the wizard appears only on the first start that
            // reaches this branch.
            store.suppressDialog("tutorial_wizard_dialog");

        } else if (store.shouldShowSurvey(getApplicationContext())) {
            // Survey url and header are looked up by resource name. Without a url resource nothing
            // is shown and no later branch runs in this call; the header image is added only if
            // present, and the page needs a current content fragment.
            int surveyUrlId = ResourceUtilsKt.resourceId(getApplicationContext(),
                    "survey__url", "string");
            int surveyHeaderId = ResourceUtilsKt.resourceId(getApplicationContext(),
                    "survey__header", "drawable");
            if (surveyUrlId != 0
                    && getString(surveyUrlId) != null) {
                Bundle args = new Bundle();
                args.putString("url", getString(surveyUrlId));

                final KnowledgePageSnippet.Builder dummySnippet =
                        KnowledgePageSnippet.builder()
                                .title(getString(R.string.popup_survey_title))
                                .teaserTitle(getString(R.string.popup_survey_title))
                                .teaserText(getString(R.string.popup_survey_text));

                if (surveyHeaderId != 0) {
                    dummySnippet.primaryImage(
                            new ImageSnippet.Builder().id(
                                    ResourceUtilsKt.resourceUri(
                                            getApplicationContext(), surveyHeaderId))
                                    .build());
                }

                ToolbarFragment toolbarFragment = getCurrentFragment();
                if (toolbarFragment != null) {
                    OoiNavigator.showKnowledgePage(toolbarFragment,
                            new KnowledgePageFragment.Config(
                                    OoiNavigator.HelpPage.MANUAL,
                                    KnowledgePageFragment.ButtonAction.OPEN_SURVEY,
                                    null, args, dummySnippet.build())
                    );
                }
            }
        } else if (ChristmasPresentDialog.isEnabled(getApplicationContext())) {
            BaseFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                currentFragment.showDialogIfAbsent(ChristmasPresentDialog.create(),
                        ChristmasPresentDialog.class.getName());
            }
        } else if (ConsentViewModel.needsConsentDialog(getApplication()) && withPuchaseCheck) {
            // When TrackingSettings is available, consent waits for its callback, which passes a
            // URL to showUrlFragment; otherwise a plain ConsentFragment is shown at once.
            if (TrackingSettings.isAvailable(this)) {
                TrackingSettings.Factory.getInstance(
                        MainActivity.this)
                        .registerCallback(this::showUrlFragment);
            } else {
                showFragment(
                        ConsentFragment.newInstance(),
                        null
                );
            }
        } else if (withPuchaseCheck) {
            requestPurchaseCheck();
        }
    }

    /**
     * Returns Unit so it fits the Kotlin function type expected by registerCallback.
     */
    public final Unit showUrlFragment(String url) {
        showFragment(
                ConsentFragment.newInstanceWithType(url),
                null
        );
        return Unit.INSTANCE;
    }

    public final void requestPurchaseCheck() {
        // Needs a current content fragment and enabled billing; MembershipGates calls
        // checkProSubscriptions with the user observed through that fragment.
        ToolbarFragment toolbarFragment = getCurrentFragment();
        if (toolbarFragment == null) {
            return;
        }

        if (getResources().getBoolean(R.bool.in_app_purchases__enabled)
            && purchaseManager != null) {
            MembershipGates.observeUser(toolbarFragment, this::checkProSubscriptions);
        }
    }

    public final Unit checkProSubscriptions(User user) {
        // Pro users may get a subscription-end reminder, checked against the purchase list by a
        // MembershipObserver that detaches after one emission. Others, including a null user, may
        // get the paywall, recorded as shown before it opens.
        if (user != null
            && user.getMembership() != null
            && user.getMembership().isProUser()) {
            SubscriptionEndReminder reminder = new SubscriptionEndReminder(
                    getApplicationContext());
            if (reminder.shouldShowReminder(getApplication())) {
                LiveData<List<BillingViewModel.SubscriptionData>> query = purchaseManager.getPurchases();
                query.observe(this, new MembershipObserver(this, query, reminder, user));
            }
        } else {
            PaywallPreferences paywallPreferences =
                    new PaywallPreferences(this);
            if (paywallPreferences.shouldShowPaywall(user)) {
                paywallPreferences.recordPaywallShown();
                OoiNavigator.showPaywall(getCurrentFragment(),
                        null, null, true);
            }
        }
        return null;
    }

    /*#-----------------------#*/
    /*/ Purchase dialog stuff /*/
    /*#-----------------------#*/

    public final void onPurchaseStateChanged(BillingViewModel.PurchaseState purchaseState) {
        // PREPARING_PURCHASE and FINISHING_PURCHASE show the progress dialog with their messages;
        // any other state hides it, so the pleaseWait message is never displayed.
        boolean isRunning;
        int detailMessage;
        if (purchaseState == BillingViewModel.PurchaseState.PREPARING_PURCHASE) {
            isRunning = true;
            detailMessage = R.string.alert_purchase_prepare;
        } else if (purchaseState == BillingViewModel.PurchaseState.FINISHING_PURCHASE) {
            isRunning = true;
            detailMessage = R.string.alert_purchase_complete;
        } else {
            isRunning = false;
            detailMessage = com.zendelix.wearcommunication.R.string.pleaseWait;
        }

        showProgressDialog(isRunning, detailMessage, "tag_iap_progress_dialog");
    }

    public final void showPurchaseSuccess(ProLevel level) {
        // Only PRO and PRO_PLUS open the welcome dialog; any other level, null included, shows
        // nothing.
        if (level == ProLevel.PRO || level == ProLevel.PRO_PLUS) {
            ProWelcomeDialog.newInstance()
                    .show(getSupportFragmentManager(), "tag_iap_success_dialog");
        }
    }

    public final void showProgressDialog(Boolean visible, int messageId, String dialogTag) {
        // The tag keeps one dialog at a time: a second visible call finds the existing dialog and
        // does nothing, so PREPARING followed by FINISHING keeps the prepare message on screen. A
        // null visible counts as hide, and hiding without a dialog does nothing.
        AlertDialogFragment fragment =
                (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (visible != null && visible) {
            if (fragment == null) {
                AlertDialogFragment.builder()
                        .setProgress(true)
                        .setMessage(getResources().getString(messageId))
                        .setCancelable(false)
                        .setCancelableOnTouchOutside(false)
                        .build()
                        .show(getSupportFragmentManager(), dialogTag);
            }
        } else {
            if (fragment != null) {
                fragment.dismiss();
            }
        }
    }

    @Override
    public void showDialog(BaseDialogFragment2 dialogFragment, String tag) {
        // Dialogs go through the current content fragment, which shows them only when none with
        // the tag is present; with no fragment the dialog is dropped.
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.showDialogIfAbsent(dialogFragment, tag);
        }
    }

    /*#---------------------#*/
    /*/ Sign-up flow stuff  /*/
    /*#---------------------#*/

    public final void onRegistrationSplashDone(Unit aVoid) {
        // Receives control from runInitialSetup after the background work; it returns early when
        // transactions cannot run.
        if (!FragmentTransactionKt.canExecuteTransaction(this)) {
            return;
        }

        // If the splash is still on screen, registration is deferred by the flag; splashScreenListener
        // starts it when the splash closes.
        if (getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") != null) {
            showForceRegistration = true;
        } else {
            // Otherwise the whole back stack is cleared and the registration dialog is shown under
            // "tag_registration_screen_dialog", the tag whose dismissal registrationScreenListener
            // receives.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showDialog(ForceLoginDialogFragment.newInstance(true, false, true, MainMenuType.MAP,
                    getSelectedPage(), null, false), "tag_registration_screen_dialog");
        }
    }

    public final void runInitialSetup() {
        // initAppServices runs first through block(); onRegistrationSplashDone is called only
        // after it finishes.
        new OAX(this)
                .util()
                .block(this::initAppServices)
                .async(this::onRegistrationSplashDone);
    }

    public final void initAppServices() {
        // Runs in the background via OAX block()
        RegistrationVideoCache.cacheRegistrationVideo(getApplicationContext());
    }

    /*#-------------------------#*/
    /*/ User changed or logged  /*/
    /*#-------------------------#*/

    public final void onUserChanged(User user) {
        // A signed-in user hides the login button; a signed-out user sees it and, when
        // registration on launch is configured and not yet shown, starts runInitialSetup.
        if (user != null) {
            // Parsed as (membership exists and is pro) or upgrades disabled: a non-pro user with
            // upgrades enabled gets the upsell, while a pro user, or any user with upgrades
            // disabled, does not.
            if (user.getMembership() != null && user.getMembership()
                    .isProUser() || !PurchaseSettings.isProUpgradesEnabled(this)) {
                proMembershipLayout.setVisibility(android.view.View.GONE);
            } else {
                Analytics.trackImpressionClicked(Analytics.ImpressionType.MENU);
                proMembershipLayout.setVisibility(android.view.View.VISIBLE);
            }

            loginButton.setVisibility(android.view.View.GONE);
        } else {
            ForceRegistrationPrefs registrationPrefs = new ForceRegistrationPrefs(getApplicationContext());
            if (getResources().getBoolean(R.bool.community__show_registration_on_launch) && !registrationPrefs.isForceRegistrationShown()) {
                runInitialSetup();
            }

            proMembershipLayout.setVisibility(android.view.View.GONE);
            loginButton.setVisibility(android.view.View.VISIBLE);
        }

        // Called for every emission, including null when signed out.
        CrashlyticsAccess.setUser(user);

        // With dms__enabled, signed-out users also start runInitialSetup, and signed-in users get
        // organisation and tier labels, search permissions and a content preload.
        if (getResources().getBoolean(R.bool.dms__enabled)) {
            RepositoryManager repositoryManager = RepositoryManager.instance(getApplicationContext());
            if (user == null) {
                runInitialSetup();
            } else {
                // The organisation label uses the active logon organisation id stored in sync
                // settings; with no stored id the label is hidden.
                String activeLogonOrgId = repositoryManager.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
                if (activeLogonOrgId != null) {
                    LogonOrganization organization = UserKt.getLogonOrganization(user, activeLogonOrgId);
                    if (organization != null) {
                        organizationLabel.setVisibility(View.VISIBLE);
                        organizationLabel.setText(organization.getTitle());
                    }
                } else {
                    organizationLabel.setVisibility(View.GONE);
                }

                if (user.getMembership() != null && user.getMembership().getTitle() != null) {
                    tierLabel.setVisibility(View.VISIBLE);
                    tierLabel.setText(user.getMembership().getTitle());

                    // Pro-plus and pro members both get the pro icon; other memberships get none.
                    if (UserKt.isProPlusUser(user.getMembership())) {
                        tierLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pro_16dp), null, null, null);
                    } else if (user.getMembership().isProUser()) {
                        tierLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pro_16dp), null, null, null);
                    } else {
                        tierLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                } else {
                    tierLabel.setVisibility(View.GONE);
                }

                updateSearchMenuPermissions(user);
                OAApplication.preloadContent(this);
            }
        }
    }

    public final void updateSearchMenuPermissions(User user) {
        // For FACILITY, POI, OFFER and EVENT in turn, builds a filter object and passes it to
        // updateVisibility for SEARCH with whether VIEW_OF is granted. For POI the object is
        // {"parameters":[{"name":"type","value":POI raw value,"type":MULTI_VALUE raw value}]}.
        Set<Permission> facilityPermissions = UserKt.getPermissionsFor(user, OoiType.FACILITY);
        ObjectNode facilityCharges = ObjectMappers.getSharedMapper().createObjectNode();
        // set returns the node it was called on, typed as JsonNode, hence the cast back to
        // ObjectNode.
        facilityCharges = (ObjectNode) facilityCharges.set("parameters", ObjectMappers.getSharedMapper().createArrayNode().add(
                ObjectMappers.getSharedMapper().createObjectNode().put("name", "type")
                        .put("value", OoiType.FACILITY.mRawValue)
                        .put("type", Parameter.Type.MULTI_VALUE.mRawValue)));
        fragmentAdapter.updateVisibility(
                MainMenuType.SEARCH,
                facilityCharges,
                facilityPermissions.contains(Permission.VIEW_OF));

        Set<Permission> poiPermissions = UserKt.getPermissionsFor(user, OoiType.POI);
        ObjectNode poiCharges = ObjectMappers.getSharedMapper().createObjectNode();
        poiCharges = (ObjectNode) poiCharges.set("parameters", ObjectMappers.getSharedMapper().createArrayNode().add(
                ObjectMappers.getSharedMapper().createObjectNode().put("name", "type")
                        .put("value", OoiType.POI.mRawValue)
                        .put("type", Parameter.Type.MULTI_VALUE.mRawValue)));
        fragmentAdapter.updateVisibility(
                MainMenuType.SEARCH,
                poiCharges,
                poiPermissions.contains(Permission.VIEW_OF));

        Set<Permission> offerPermissions = UserKt.getPermissionsFor(user, OoiType.OFFER);
        ObjectNode offerCharges = ObjectMappers.getSharedMapper().createObjectNode();
        offerCharges = (ObjectNode) offerCharges.set("parameters", ObjectMappers.getSharedMapper().createArrayNode().add(
                ObjectMappers.getSharedMapper().createObjectNode().put("name", "type")
                        .put("value", OoiType.OFFER.mRawValue)
                        .put("type", Parameter.Type.MULTI_VALUE.mRawValue)));
        fragmentAdapter.updateVisibility(
                MainMenuType.SEARCH,
                offerCharges,
                offerPermissions.contains(Permission.VIEW_OF));

        Set<Permission> eventPermissions = UserKt.getPermissionsFor(user, OoiType.EVENT);
        ObjectNode eventCharges = ObjectMappers.getSharedMapper().createObjectNode();
        eventCharges = (ObjectNode) eventCharges.set("parameters", ObjectMappers.getSharedMapper().createArrayNode().add(
                ObjectMappers.getSharedMapper().createObjectNode().put("name", "type")
                        .put("value", OoiType.EVENT.mRawValue)
                        .put("type", Parameter.Type.MULTI_VALUE.mRawValue)));
        fragmentAdapter.updateVisibility(
                MainMenuType.SEARCH,
                eventCharges,
                eventPermissions.contains(Permission.VIEW_OF));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // New intents go through the same two handlers as the launch intent, without the
        // history-flag shortcut or the splash suppression.
        if (!intentHandler.handleIntent(this, intent, mapFragment) && !intentHandler.handleClickAction(this, intent, mapFragment)) {
            AnalyticsTracker.attachActivity(this);
        } else {
            AnalyticsTracker.trackActivityResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Content-reach reports are synced when the activity really pauses, not during a
        // configuration change such as rotation, where it is about to be recreated.
        if (!isChangingConfigurations()) {
            QueueManager.Companion.getInstance(this)
                    .sync(Queue.Type.CONTENT_REACH_REPORT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (purchaseManager != null) {
            purchaseManager.release();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate; the fragment adapter's own state is stored as a
        // Parcelable under "state_fragment_adapter".
        outState.putInt("state_translation_bottom_bar", bottomBarTranslation);

        outState.putParcelable("state_fragment_adapter", fragmentAdapter.saveState());

        outState.putInt("state_selected_bottom_bar_item", getCheckedMenuItemId());
        outState.putSerializable("state_previous_selected_bottom_bar_item", previousBottomBarItem);

        outState.putBoolean("state_show_force_registration_after_splash_screen", showForceRegistration);

        super.onSaveInstanceState(outState);
    }

    /**
     * If registration was deferred while the splash showed, dismissal starts it and nothing else.
     * With dms__enabled nothing further runs; otherwise tracking starts, the map starts following
     * the location and startup dialogs run with the purchase check.
     */
    public final DialogReceiver splashScreenListener = new DialogReceiver() {
        @Override
        public void onDialogDismissed() {
            if (showForceRegistration) {
                runInitialSetup();
                return;
            }
            // DMS specific part
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }

            TrackingInstance.trackActivity(MainActivity.this);

            mapFragment.runOnMapInteraction(MapBoxFragment.MapInteraction::startFollowing);

            showStartupDialogs(true);
        }
    };

    /**
     * After registration closes, dms__enabled builds stop here; others start tracking, stop map
     * location when a running sync includes the user profile, and run startup dialogs without the
     * purchase check.
     */
    public final DialogReceiver registrationScreenListener = new DialogReceiver() {
        @Override
        public void onDialogDismissed() {
            // DMS specific part
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }

            TrackingInstance.trackActivity(MainActivity.this);

            SyncStatus syncStatus = RepositoryManager.instance(getBaseContext()).getSyncManager().getSyncStatusLiveData().getValue();
            if (syncStatus != null && syncStatus.isRunning() && syncStatus.getQueriedRepositories().contains(Repository.Type.USER_PROFILE)) {
                mapFragment.runOnMapInteraction(MapBoxFragment.MapInteraction::stopLocation);
            }

            showStartupDialogs(false);
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Both receivers and the recording-preference listener live only between onStart and
        // onStop, so dialog dismissals broadcast while the activity is stopped are not received.
        // The registration receiver matches ForceLoginDialogFragment only under its tag.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(splashScreenListener, DialogReceiver.dialogFilter(SplashScreenDialog.class));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(registrationScreenListener, DialogReceiver.dialogFilterForTag(ForceLoginDialogFragment.class, "tag_registration_screen_dialog"));

        RecordingPreferences.registerListener(getApplicationContext(), preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(splashScreenListener);
        LocalBroadcastManager.getInstance(getApplicationContext())
                        .unregisterReceiver(registrationScreenListener);

        RecordingPreferences.unregisterListener(getApplicationContext(), preferenceListener);
    }

    private void onPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Any recording-preference change refreshes the track-recorder item, but only when
        // navigation is enabled.
        if (NavigationEnabler.isNavigationEnabled(getApplicationContext())) {
            updateTrackRecorderMenuItem();
        }
    }

    public final void updateTrackRecorderMenuItem() {
        // Returns early when no registered menu has a track-recorder entry.
        MenuItem trackRecorderItem = fragmentAdapter.getMenuItem(MainMenuType.TRACK_RECORDER);
        if (trackRecorderItem == null) {
            return;
        }

        // Check if recording is active.
        RecordingPreferences recordingPrefs = new RecordingPreferences(this);
        boolean isRecordingActive =
                recordingPrefs.getTrackingState() == LocationTracker.TrackingState.STARTED;

        // The navigation template uses the short navigation title.
        boolean useAlternativeTitleAndIcon = recordingPrefs.getTemplateMode() == TrackRecorder.TemplateMode.NAVIGATION;
        String title = useAlternativeTitleAndIcon ? getString(R.string.nav_start_short) : null;

        Drawable icon = null;
        // Only STARTED counts as running: tint mode DST keeps the icon's own colours and the icon
        // variant follows the checked state. Otherwise SRC_IN applies the tint and a null icon
        // goes to the adapter.
        if (isRecordingActive) {
            MenuItemCompat.setIconTintMode(trackRecorderItem, PorterDuff.Mode.DST);
            int iconId = trackRecorderItem.isChecked()
                    ? de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.menu_track_recorder_icon_selected_and_navigation_active
                    : de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.menu_track_recorder_icon_not_selected_and_navigation_active;
            icon = ContextCompat.getDrawable(getApplicationContext(), iconId);
        } else {
            MenuItemCompat.setIconTintMode(trackRecorderItem, PorterDuff.Mode.SRC_IN);
        }

        fragmentAdapter.setItemTitleAndIcon(MainMenuType.TRACK_RECORDER, title, icon);
    }

    @Override
    public void popBackStack() {
        popBackStack(null);
    }

    @Override
    public void popBackStack(String fragmentTag) {
        // Requires at least one back-stack entry. A tag pops down to the newest entry with that
        // name and keeps it (flags 0); null pops only the top entry. The fragment then reported as
        // current has its map interaction disabled.
        if (FragmentTransactionKt.canExecuteTransaction(this) && getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            dismissActionMode();
            setProgressVisible(false);

            if (fragmentTag != null) {
                getSupportFragmentManager().popBackStack(fragmentTag, 0);
            } else {
                getSupportFragmentManager().popBackStack();
            }

            ToolbarFragment currentFragment = getCurrentFragment();

            if (currentFragment != null) {
                currentFragment.disableMapInteraction();
            }
        }
    }

    @Override
    public void clearBackStack() {
        // With a null name and POP_BACK_STACK_INCLUSIVE every back-stack entry is popped.
        if (FragmentTransactionKt.canExecuteTransaction(this) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            dismissActionMode();
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void exitApp() {
        // The action mode is finished and, when a transaction is allowed, the back stack cleared
        // before the activity finishes.
        dismissActionMode();

        if (FragmentTransactionKt.canExecuteTransaction(this) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        finish();
    }

    @Override
    public void addMapListener(MapFragmentListener listener) {
        // Duplicates are detected with equals, so adding twice needs only one removal; removing an
        // unknown listener does nothing.
        if (!mapListeners.contains(listener)) {
            mapListeners.add(listener);
        }
    }

    @Override
    public void removeMapListener(MapFragmentListener listener) {
        mapListeners.remove(listener);
    }

    @Override
    public boolean onSnippetTap(MapFragment fragment, OoiSnippet tappedSnippet, LatLng position) {
        // All listeners must agree: the first false stops the loop and is returned, and later
        // listeners are not asked. With no listeners the tap counts as true.
        for (MapFragmentListener listener : mapListeners) {
            if (!listener.onSnippetTap(fragment, tappedSnippet, position)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onMapTap(MapFragment fragment, LatLng position) {
        // The first listener returning true claims the tap and ends the loop; with no listeners,
        // or all false, the result is false.
        for (MapFragmentListener listener : mapListeners) {
            if (listener.onMapTap(fragment, position)) {
                return true;
            }
        }

        return false;
    }
}
