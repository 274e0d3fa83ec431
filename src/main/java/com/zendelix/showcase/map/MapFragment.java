/*
 * Runs the map screen. It owns a MapBoxFragment child and floats the buttons over it: compass,
 * location, layer selection, map lock, facility, an additional-options speed dial and a filter
 * speed dial. Most map callbacks are passed on to the MapFragmentListener as a MapEvent or a
 * matching call. Layout state (fullscreen, button visibility, lock, padding) lives in fields that
 * onCreate restores, onSaveInstanceState writes back and onCreateView applies to the views.
 * Callers shape the screen through applyConfiguration, and updateSpeedDialMenu rebuilds the
 * options button whenever the menu, the user, the offline session or a preference changes.
 * Broadcast receivers and preference listeners are active only between onStart and onStop, and
 * map-dependent actions wait in runOnMapInteraction until the map child is ready.
 */
package com.zendelix.showcase.map;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import elevation.ElevationProfileModule;
import mapoptions.MapOptionsDialog;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.navigation.R;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.pelvanix.PelvaNixHelper;
import com.zendelix.showcase.pelvanix.PelvaNixManager;
import com.zendelix.showcase.pelvanix.PelvaNixPreferences;
import com.zendelix.showcase.content.dradezo.player.DradeZoManager;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.SpeedDialFragment;
import com.zendelix.showcase.framework.views.SpeedDialFabButton;
import com.zendelix.showcase.modules.DradeZoFragment;
import com.zendelix.showcase.modules.CreateLocationFragment;
import com.zendelix.showcase.modules.OfflineModeFragment;
import com.zendelix.showcase.offline.OfflineDownloadDialog;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.settings.DialogSettingsStore;
import com.zendelix.showcase.settings.SkylineOnboardingPreferences;
import com.zendelix.skyline.VECompatibilityCheck;

import app.dradezo.DradeZoPreferences;
import app.avalanche.KnowledgePageFragment;
import app.avalanche.KnowledgePageSliderDialogFragment;
import app.dialog.AlertDialogFragment;
import app.dialog.DialogReceiver;
import app.extensions.FragmentTransactionKt;
import app.extensions.GeoConvertersKt;
import app.livedata.CompositeLiveData;
import app.livedata.MapContentLiveData;
import app.livedata.OfflineMapsLiveData;
import app.menu.OoiNavigator;
import mainmenu.PaddingState;
import app.menu.PopupMenuWrapper;
import app.offline.MapSelection;
import app.offline2.OfflineSettings;
import app.overlay.OfflineMapOverlay;
import app.overlay.OverlayLayers;
import app.overlay.CompassReading;
import app.ui.MembershipGates;
import app.ui.OaxFragment;
import app.ui.binding.LayoutHolder;
import app.viewmodel.SharedUserViewModel;
import permission.PermissionHelper;
import purchase.PurchaseSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

import positioning.LocationProvider;
import layout.MarginHelper;
import app.snippet.LayoutHelper;
import util.LocationButtonHelper;
import uikit.ClickEvent;
import metrics.RegionCheck;
import display.DensityUtils;

/**
 * Acts as the map child's two callback targets and also handles back-stack changes, alert-dialog
 * buttons, shared-preference changes and knowledge-page slider callbacks, all on this one
 * instance.
 */
public class MapFragment extends OaxFragment implements MapBoxFragment.MapBoxListener, MapBoxFragment.MapDataListener, FragmentManager.OnBackStackChangedListener, AlertDialogFragment.ButtonClickListener, SharedPreferences.OnSharedPreferenceChangeListener, KnowledgePageSliderDialogFragment.Listener {

    /**
     * Receives the translated map events and taps. Every forwarding method checks it for null, so
     * the fragment runs without one and its taps then fall back to fixed return values.
     */
    @BaseFragment.Delegate
    public MapFragmentListener listener;

    /**
     * Told to hide or show the surrounding overlay on map taps and lock changes; when null,
     * onMapTap reports a tap as unhandled.
     */
    @BaseFragment.Delegate
    public MapOverlayListener overlayListener;

    /**
     * Child fragment holding the map, found again by its tag after recreation. It stays null if
     * onCreateView could not run the add transaction; some callers check for that and others
     * assume it exists.
     */
    public MapBoxFragment mapBoxFragment;

    public FabCompass compass;
    public ImageButton locationButton;
    public ImageButton layerSelectionButton;
    public ImageButton facilityButton;
    public SpeedDialFabButton additionalOptionsButton;
    public SpeedDialFabButton speedDialFilterButton;
    public ImageButton mapLockButton;

    public ViewGroup buttonLayout;
    /**
     * Menu resource for the additional-options button, set by applyConfiguration; while null,
     * updateSpeedDialMenu hides that button.
     */
    public Integer menuResId;

    /**
     * Latest user from the shared view model, read only by the membership checks in
     * updateSpeedDialMenu; null until the first emission arrives.
     */
    public User user;
    /**
     * Holds the overlay layers and the selected filter option; the filter speed dial reads the
     * selection from it and writes it back on a mini-button click.
     */
    public MapContentLiveData.InteractiveElementsLiveData interactiveElements;

    /**
     * True while the map fills the screen and the button layout is hidden; after restore only
     * toggleFullscreen changes it.
     */
    public boolean fullscreen;
    /**
     * Last requested visibility of the whole button layout, saved so recreation keeps it.
     */
    public boolean buttonsVisible;
    /**
     * Visibility of the bottom row (location, layer, options, filter); setBottomButtonsVisible
     * refuses to change it while fullscreen.
     */
    public boolean bottomButtonsVisible;
    /**
     * Padding in pixels last accepted from callers, where -1 in a call means keep the current
     * value; toggleFullscreen restores these when fullscreen ends.
     */
    public int paddingStart;
    public int paddingTop;
    public int paddingEnd;
    public int paddingBottom;
    /**
     * Extra space added to the top padding that is passed to the map, but not to the button
     * layout.
     */
    public int additionalMapScalePadding;
    /**
     * Optional four-entry override (left, top, right, bottom) used only while fullscreen; an entry
     * of -1 falls back to the normal value. While it is null and fullscreen is on, applyPadding
     * leaves the map padding untouched.
     */
    public int[] fullscreenPadding;
    /**
     * Flag handed to applyInteractionEnabled when a configuration sets it and again on every entry
     * into fullscreen.
     */
    public boolean mapScaleViewEnabled;
    /**
     * Whether the current configuration allows the lock button; it also needs the general map-lock
     * preference turned on to appear.
     */
    public boolean mapLockButtonEnabled;
    /**
     * While true, the button layout's touch listener consumes every touch; leaving fullscreen
     * always clears it.
     */
    public boolean mapLocked;
    /**
     * Set only from configuration; the facility button is VISIBLE only while this is true.
     */
    public boolean facilityButtonVisible;

    public OfflineSettings offlineSettings;
    public SkylineOnboardingPreferences settings;
    public DradeZoPreferences dradezoStatus;

    /**
     * Receives speed-dial selections by local broadcast and is also called directly for
     * single-button, mini-button and overflow clicks, so every menu action goes through one
     * dispatch.
     */
    public SpeedDialFragment.SpeedDialItemReceiver menuItemListener;
    /**
     * Keeps the map in fullscreen exactly while the compass dialog is shown.
     */
    public DialogReceiver compassDialogListener;
    /**
     * Same fullscreen handling for the offline download dialog, and also turns the map's follow
     * mode on while it is shown and off after it closes.
     */
    public DialogReceiver offlineDialogListener;

    public MapFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored bundle overrides the defaults, so rotation keeps fullscreen, lock and
        // padding; fullscreenPadding comes back null when it was not saved.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean("state_fullscreen");
            buttonsVisible = savedInstanceState.getBoolean("state_buttons_visible");
            bottomButtonsVisible = savedInstanceState.getBoolean("state_bottom_buttons_visible");
            mapLocked = savedInstanceState.getBoolean("state_map_locked");
            mapLockButtonEnabled = savedInstanceState.getBoolean("state_map_lock_button_enabled");
            mapScaleViewEnabled = savedInstanceState.getBoolean("state_map_scale_view_enabled");
            paddingStart = savedInstanceState.getInt("state_padding_start");
            paddingTop = savedInstanceState.getInt("state_padding_top");
            paddingEnd = savedInstanceState.getInt("state_padding_end");
            paddingBottom = savedInstanceState.getInt("state_padding_bottom");
            additionalMapScalePadding = savedInstanceState.getInt("state_additional_map_scale_padding");
            fullscreenPadding = savedInstanceState.getIntArray("state_fullscreen_padding");
        } else {
            // Fresh start: normal layout, every button shown, no lock, no lock button, zero
            // padding.
            fullscreen = false;
            buttonsVisible = true;
            bottomButtonsVisible = true;
            mapLocked = false;
            mapLockButtonEnabled = false;
            mapScaleViewEnabled = true;
            paddingStart = 0;
            paddingTop = 0;
            paddingEnd = 0;
            paddingBottom = 0;
            additionalMapScalePadding = 0;
            fullscreenPadding = null;
        }

        // Preference wrappers are built once per onCreate; onVisibleRegionChanged and onClick
        // build their own instances instead of reusing this one.
        offlineSettings = new OfflineSettings(requireContext());
        settings = new SkylineOnboardingPreferences(requireContext());
        dradezoStatus = new DradeZoPreferences(requireContext());

        // Dispatches on the item id. Each matched branch returns, so at most one action runs, and
        // an unknown id does nothing.
        menuItemListener = new SpeedDialFragment.SpeedDialItemReceiver() {
            @Override
            public void onItemSelected(int itemId) {
                // The offline screen decision needs to know whether a project is loaded, so it
                // waits for the map interaction.
                if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_offline_mode) {
                    runOnMapInteraction(this::requestDownloadAccess);
                    return;
                }

                if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_3d_flight) {
                    if (listener != null) {
                        listener.onMapEvent(MapFragment.this, MapEvent.FLIGHT_3D_BUTTON_CLICKED);
                    }
                    return;
                }

                if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_my_map) {
                    // Membership is observed asynchronously; handleMyMapResult then opens the
                    // screen or an info page.
                    MembershipGates.observeMyMapAccess(MapFragment.this, this::handleMyMapResult);
                    return;
                }

                if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_skyline) {
                    startVirtualEye();
                    return;
                }

                if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_pelvanix) {
                    PelvaNixHelper.requestSendBeacon(getDelegate().getCurrentFragment(), new ArrayList<>());
                    return;
                }

                if (itemId == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_dradezo) {
                    // When active, the feature screen opens at once; otherwise info pages open
                    // under a tag that onDismissed and onOpenFeature recognise.
                    if (dradezoStatus.isDradeZoActive()) {
                        getDelegate().showFragment(DradeZoFragment.newInstance(), null);
                    } else {
                        OoiNavigator.showKnowledgePage(MapFragment.this,
                                new KnowledgePageFragment.Config(OoiNavigator.HelpPage.DRADEZO, KnowledgePageFragment.ButtonAction.OPEN_FEATURE), "dialog_dradezo_onboarding");
                    }
                }
            }

            // Waits for the offline-access answer and passes it on together with the map
            // interaction.
            public final void requestDownloadAccess(MapBoxFragment.MapInteraction interaction) {
                MembershipGates.observeOfflineAccess(MapFragment.this, hasAccess -> handleDownloadResult(interaction, hasAccess));
            }

            public final Unit handleDownloadResult(MapBoxFragment.MapInteraction interaction, Boolean hasAccess) {
                // The info page is shown only when access is missing, no project is loaded and at
                // least one of the two resource flags is off. For example, no access and no
                // project with both flags on still opens the offline screen.
                if (!hasAccess && !interaction.isProjectLoaded() && (!getResources().getBoolean(R.bool.destination_app__enabled) || !getResources().getBoolean(R.bool.offline__enabled))) {
                    OoiNavigator.showKnowledgePage(getDelegate().getCurrentFragment(), new KnowledgePageFragment.Config(OoiNavigator.HelpPage.SAVE_OFFLINE));
                } else {
                    getDelegate().showFragment(OfflineModeFragment.newInstance(), null);
                }
                // Returns null only to satisfy the Kotlin Unit callback type.
                return null;
            }

            public final Unit handleMyMapResult(Boolean hasAccess) {
                if (hasAccess) {
                    getDelegate().showFragment(MyMapFragment.newInstance(requireContext()), null);
                } else {
                    OoiNavigator.showKnowledgePage(getDelegate().getCurrentFragment(), new KnowledgePageFragment.Config(OoiNavigator.HelpPage.MY_MAP));
                }

                return null;
            }
        };

        // Dialog state arrives by broadcast. toggleFullscreen flips the state, so each branch
        // checks it first; otherwise a repeated broadcast would flip the layout the wrong way.
        compassDialogListener = new DialogReceiver() {
            @Override
            public void onDialogDismissed() {
                if (MapFragment.this.isFullscreen()) {
                    MapFragment.this.toggleFullscreen();
                }
            }

            @Override
            public void onDialogShown() {
                if (!MapFragment.this.isFullscreen()) {
                    MapFragment.this.toggleFullscreen();
                }
            }
        };

        offlineDialogListener = new DialogReceiver() {
            @Override
            public void onDialogDismissed() {
                // Follow mode is switched off before leaving fullscreen, undoing what
                // onDialogShown switched on.
                MapFragment.this.setMapScrollEnabled(false);
                if (MapFragment.this.isFullscreen()) {
                    MapFragment.this.toggleFullscreen();
                }
            }

            @Override
            public void onDialogShown() {
                MapFragment.this.setMapScrollEnabled(true);
                if (!MapFragment.this.isFullscreen()) {
                    MapFragment.this.toggleFullscreen();
                }
            }
        };

        // Taken from the instance for the activity's application and observed later in
        // onActivityCreated.
        interactiveElements = MapContentLiveData.Companion.getInstance(requireActivity().getApplication()).getInteractiveElementsLiveData();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout, wires every button, makes sure the map child exists and then
        // applies the restored state. The views must all be found before setButtonsVisible runs,
        // because it touches each of them.
        LayoutHolder holder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_map, inflater, container);
        // One button size, used as the negative padding that moves the edge rows off screen in
        // fullscreen.
        final int buttonSize = DensityUtils.dpToPx(requireContext(), 56f);

        buttonLayout = holder.findView(R.id.button_layout);
        compass = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_compass);
        compass.setOnClickListener(this::onCompassClick);

        // A compass reporting size 1 has its top margin halved and rounded; e.g. 25 px becomes 13
        // px.
        if (compass.getSize() == 1) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) compass.getLayoutParams();
            layoutParams.topMargin = Math.round(layoutParams.topMargin / 2F);
            compass.setLayoutParams(layoutParams);
        }

        // The listener returns mapLocked, so while the map is locked the layout swallows touches.
        buttonLayout.setOnTouchListener(this::onMapTouchBlocked);

        mapLockButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_map_lock);
        // Reads the preference now, so the lock button's visibility is right from the first frame.
        updateMapLockButton(false);
        mapLockButton.setOnClickListener(this::toggleMapLock);

        facilityButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_add_facility_locations);
        // The resource flag gives the first visibility, but updateFacilityButton just below
        // replaces it from facilityButtonVisible, which is false until a configuration sets it.
        facilityButton.setVisibility(getResources().getBoolean(R.bool.dms__enabled) ? View.VISIBLE : View.GONE);
        facilityButton.setOnClickListener(this::openFacilityLocations);
        updateFacilityButton(false);

        additionalOptionsButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_additional_map_options);
        additionalOptionsButton.setFabBackgroundColorRes(R.color.customer_colors__group_a);
        additionalOptionsButton.setFabImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_overflow_group_a_24dp);
        // Stays hidden until updateSpeedDialMenu finds at least one visible item.
        additionalOptionsButton.setVisibility(View.GONE);

        speedDialFilterButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_map_layer_filter_options);
        speedDialFilterButton.setFabBackgroundColorRes(R.color.oa_white);
        speedDialFilterButton.setFabImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_snowflake);
        speedDialFilterButton.setFabForceDarkAllowed(true);
        speedDialFilterButton.switchToHorizontalLayout();
        speedDialFilterButton.setOnClickListener(this::onSpeedDialFilterClick);

        layerSelectionButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_map_layer_selection);
        layerSelectionButton.setOnClickListener(this::onLayerSelectionClick);

        locationButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_location);
        LocationButtonHelper.bindLocationButton(locationButton, this::onLocationButtonClicked);

        // After recreation the child manager brings the map fragment back under its tag, so a new
        // one is added only when none is found.
        mapBoxFragment = (MapBoxFragment) getChildFragmentManager().findFragmentByTag("map_box_fragment");
        // When canExecuteTransaction returns false, nothing is added and mapBoxFragment stays
        // null.
        if (mapBoxFragment == null && FragmentTransactionKt.canExecuteTransaction(this)) {
            mapBoxFragment = MapBoxFragment.newInstance();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container, mapBoxFragment, "map_box_fragment")
                    .commit();
        }

        // In fullscreen the layout gets negative top and bottom padding of one button size; e.g. a
        // 112 px button gives -112 px at both edges, moving those rows out of view.
        if (fullscreen) {
            buttonLayout.setPadding(paddingStart, -buttonSize, paddingEnd, -buttonSize);
        } else {
            buttonLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        // Applies the restored visibility without animation; each button's clickability then
        // follows from both visibility flags.
        setButtonsVisible(buttonsVisible, false);
        setBottomButtonsVisible(bottomButtonsVisible, false);

        return holder.getView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The three observations below each end in a menu or filter-button refresh, and they are
        // tied to getLifecycleOwner().
        SharedUserViewModel.userFor(this).observe(getLifecycleOwner(), this::onUserChanged);

        // May return null; offline session changes are then not observed, and the menu refreshes
        // only from the other triggers.
        CompositeLiveData sessionChangedLoader = OfflineMapsLiveData.fromContext(requireContext());
        if (sessionChangedLoader != null) {
            sessionChangedLoader.observe(getLifecycleOwner(), (Observer<OfflineMapOverlay>) MapFragment.this::onSessionChanged);
        }

        interactiveElements.observe(getLifecycleOwner(), this::updateFilterButton);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Because && binds tighter than ||, sensors start when the camera result is handled and
        // requestLocationPermission returns true, or else when the general result is handled and
        // requestCameraPermission returns true. The second pair is evaluated only when the first
        // is false.
        if (PermissionHelper.handleCameraPermissionResult(requireContext(), requestCode, permissions, grantResults, R.string.skyline_no_camera_permission_description)
                && PermissionHelper.requestLocationPermission(this)
                || PermissionHelper.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)
                && PermissionHelper.requestCameraPermission(this)) {
            startVirtualEyeSensors();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before the call to super; fullscreenPadding is skipped while null, which
        // onCreate reads back as null.
        outState.putBoolean("state_fullscreen", fullscreen);
        outState.putBoolean("state_buttons_visible", buttonsVisible);
        outState.putBoolean("state_bottom_buttons_visible", bottomButtonsVisible);
        outState.putBoolean("state_map_locked", mapLocked);
        outState.putBoolean("state_map_lock_button_enabled", mapLockButtonEnabled);
        outState.putBoolean("state_map_scale_view_enabled", mapScaleViewEnabled);
        outState.putInt("state_padding_start", paddingStart);
        outState.putInt("state_padding_top", paddingTop);
        outState.putInt("state_padding_end", paddingEnd);
        outState.putInt("state_padding_bottom", paddingBottom);
        outState.putInt("state_additional_map_scale_padding", additionalMapScalePadding);
        if (fullscreenPadding != null) {
            outState.putIntArray("state_fullscreen_padding", fullscreenPadding);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored, so any change in any store registered in onStart rebuilds the menu
        // and the lock button.
        updateSpeedDialMenu();
        updateMapLockButton(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The three receivers exist only between onStart and onStop, so menu picks and dialog
        // events sent while the fragment is stopped never arrive.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(menuItemListener, SpeedDialFragment.SpeedDialItemReceiver.createFilter());
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(compassDialogListener, DialogReceiver.dialogFilter(CompassDialog.class));
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(offlineDialogListener, DialogReceiver.dialogFilter(OfflineDownloadDialog.class));

        // Several preference stores report to this fragment, and each change lands in
        // onSharedPreferenceChanged.
        OfflineSettings.registerListener(requireContext(), this);
        DradeZoPreferences.registerListener(requireContext(), this);
        MapContentLiveData.registerPreferenceListener(requireContext(), this);
        PelvaNixPreferences.addListener(requireContext(), this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        // Removes exactly what onStart registered, before the call to super.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(menuItemListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(compassDialogListener);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(offlineDialogListener);

        OfflineSettings.unregisterListener(requireContext(), this);
        DradeZoPreferences.unregisterListener(requireContext(), this);
        MapContentLiveData.unregisterPreferenceListener(requireContext(), this);
        PelvaNixPreferences.removeListener(requireContext(), this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onBackStackChanged() {
        // The child back stack decides between two events: empty gives DOWNLOAD_HIDE, anything
        // else DOWNLOAD_SHOW; e.g. one entry yields DOWNLOAD_SHOW and enters fullscreen.
        MapEvent mapEvent = getChildFragmentManager().getBackStackEntryCount() == 0
                ? MapEvent.DOWNLOAD_HIDE
                : MapEvent.DOWNLOAD_SHOW;

        switch (mapEvent) {
            case DOWNLOAD_SHOW:
                if (!isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            case DOWNLOAD_HIDE:
                if (isFullscreen()) {
                    toggleFullscreen();
                }
                break;
            default: break;
        }

        // The listener hears this after the fullscreen switch, and toggleFullscreen itself has
        // already sent FULLSCREEN_ENABLED or FULLSCREEN_DISABLED if it ran.
        if (listener != null) {
            listener.onMapEvent(this, mapEvent);
        }
    }

    /**
     * The map's pause callback is reported as MAP_SCROLL_BEGIN; the next two callbacks map idle to
     * MAP_SCROLL and focus to MAP_SCROLL_END.
     */
    @Override
    public void onMapBoxPaused(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL_BEGIN);
        }
    }

    @Override
    public void onMapBoxIdle(MapBoxFragment fragment) {
        // An idle map closes any open filter speed dial before the event goes out.
        collapseSpeedDial();
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL);
        }
    }

    @Override
    public void onMapBoxFocused(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCROLL_END);
        }
    }

    @Override
    public void onCameraSettled(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.CAMERA_IDLE);
        }
    }

    /**
     * Stopped is reported as MAP_SCALE; resumed and started below become MAP_SCALE_END and
     * MAP_SCALE_BEGIN.
     */
    @Override
    public void onMapBoxStopped(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE);
        }
    }

    @Override
    public void onMapBoxResumed(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE_END);
        }
    }

    @Override
    public void onMapBoxStarted(MapBoxFragment fragment) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.MAP_SCALE_BEGIN);
        }
    }

    @Override
    public void onProjectLoaded(MapBoxFragment fragment, MapSelection mapSelection) {
        // Only in night mode are the round buttons tinted to suit the loaded map, and this happens
        // before the listener hears of the project.
        if (LayoutHelper.isNightMode(requireContext())) {
            // Holds isDark's answer: true picks the grey tint, false the white one.
            final boolean hasOfflineMap = mapSelection.isDark(requireContext());
            for (final View view : Arrays.asList(
                    locationButton,
                    layerSelectionButton,
                    speedDialFilterButton,
                    compass)) {

                // A button not yet bound is skipped instead of tinted.
                if (view == null) {
                    continue;
                }

                view.setBackgroundTintList(ContextCompat.getColorStateList(requireContext(), hasOfflineMap ? de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_3f : R.color.oa_white));
            }
        }

        if (listener != null) {
            listener.onProjectLoaded(this, mapSelection);
        }
    }

    @Override
    public void onLocationReceived(MapBoxFragment fragment, Location location) {
        if (listener != null) {
            listener.onLocationReceived(this, location);
        }
    }

    @Override
    public void onTrackingModeChanged(MapBoxFragment fragment, LocationTrackingMode trackingMode) {
        // The location button's icon and tint follow the tracking mode before the listener is
        // told.
        updateLayerIcon(trackingMode);

        if (listener != null) {
            listener.onLayerChanged(this, trackingMode);
        }
    }

    @Override
    public void onCameraUpdated(MapBoxFragment fragment, CameraPosition cameraPosition, LatLngBounds latLngBounds) {
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.CAMERA_CHANGED);
        }

        // The compass turns against the camera bearing, rounded; e.g. a bearing of 30.6 gives -31.
        int rotation = (int) Math.round(-cameraPosition.bearing);
        compass.setMapRotation(rotation);
    }

    @Override
    public void onScaleVisibilityChanged(MapBoxFragment fragment, boolean scaleBarVisible) {
        if (listener != null) {
            listener.onMapEvent(this, scaleBarVisible ? MapEvent.MAP_SCALE_VIEW_VISIBLE : MapEvent.MAP_SCALE_VIEW_INVISIBLE);
        }
    }

    @Override
    public boolean onMapTap(MapBoxFragment fragment, LatLng latLng) {
        // An open filter dial takes the tap and only collapses. Otherwise the overlay is hidden in
        // fullscreen and shown in normal layout, and the tap counts as handled; with no overlay
        // listener it is unhandled.
        if (isSpeedDialOpen()) {
            collapseSpeedDial();
        } else {
            if (overlayListener != null) {
                if (isFullscreen()) {
                    overlayListener.onOverlayHide();
                } else {
                    overlayListener.onOverlayShow();
                }
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onMapLongTap(MapBoxFragment fragment, LatLng latLng) {
        // Long taps on the map go to the listener's onMapTap, and its answer is returned; without
        // a listener they are unhandled.
        if (listener != null) {
            return listener.onMapTap(this, latLng);
        }

        return false;
    }

    @Override
    public void onCompassReadingChanged(MapBoxFragment fragment, @Nullable CompassReading reading) {
        // A null reading resets the needle to 0; otherwise the azimuth is rounded and negated,
        // e.g. 45.4 gives -45.
        int rotation = reading != null
            ? -Math.round(reading.getAzimuth())
            : 0;

        compass.setCompassRotation(rotation);
    }

    @Override
    public boolean onSnippetTap(MapBoxFragment fragment, OoiSnippet snippet, LatLng latLng) {
        // Without a listener a snippet tap counts as handled.
        return listener == null || listener.onSnippetTap(this, snippet, latLng);
    }

    @Override
    public void onSnippetLongTap(MapBoxFragment fragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetLongTap(this, snippet);
        }
    }

    @Override
    public void onSnippetLongDrag(MapBoxFragment fragment, OoiSnippet snippet, LatLng from, LatLng to) {
        if (listener != null) {
            listener.onSnippetLongDrag(this, snippet, from, to);
        }
    }

    @Override
    public void onSnippetDrag(MapBoxFragment fragment, OoiSnippet snippet, LatLng from, LatLng to) {
        if (listener != null) {
            listener.onSnippetDrag(this, snippet, from, to);
        }
    }

    @Override
    public void onSnippetSelectedForMap(MapBoxFragment fragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetSelectedForMap(this, snippet);
        }
    }

    @Override
    public void onSnippetClicked(MapBoxFragment fragment, OoiSnippet snippet) {
        if (listener != null) {
            listener.onSnippetClicked(this, snippet);
        }
    }

    @Override
    public void onClusterTap(MapBoxFragment fragment, LatLng center, List<OoiSnippet> snippets) {
        if (listener != null) {
            listener.onClusterTapped(this, center, snippets);
        }
    }

    @Override
    public void onClusterLongTap(MapBoxFragment fragment, LatLng center, List<OoiSnippet> snippets) {
        if (listener != null) {
            listener.onClusterLongTap(this, center, snippets);
        }
    }

    @Override
    public void onSegmentTap(MapBoxFragment fragment, Segment segment, LatLng latLng) {
        if (listener != null) {
            listener.onSegmentTap(this, segment, latLng);
        }
    }

    @Override
    public void onSegmentLongTap(MapBoxFragment fragment, Segment segment, LatLng latLng) {
        if (listener != null) {
            listener.onSegmentLongTap(this, segment, latLng);
        }
    }

    @Override
    public void onMarkerTap(MapBoxFragment fragment, String id, Marker marker) {
        if (listener != null) {
            listener.onMarkerTap(this, id, marker);
        }
    }

    @Override
    public void onMarkerInfoWindow(MapBoxFragment fragment, String id, Marker marker) {
        if (listener != null) {
            listener.onMarkerInfoWindow(this, id, marker);
        }
    }

    @Override
    public void onMarkerLongTap(MapBoxFragment fragment, String id, Marker marker) {
        if (listener != null) {
            listener.onMarkerLongTap(this, id, marker);
        }
    }

    @Override
    public View getInfoWindowForSnippet(MapBoxFragment fragment, OoiSnippet snippet) {
        // Null when no listener is set.
        return listener != null
            ? listener.getInfoWindowForSnippet(this, snippet)
            : null;
    }

    @Override
    public View getInfoWindowView(MapBoxFragment fragment, String tag, Marker marker) {
        return listener != null
            ? listener.getInfoWindowView(this, tag, marker)
            : null;
    }

    @Override
    public void onMapSnippetTap(MapBoxFragment fragment, OoiSnippet snippet) {
        // Reported to the listener as onInfoWindowShown.
        if (listener != null) {
            listener.onInfoWindowShown(this, snippet);
        }
    }

    @Override
    public void onWithinRegionChanged(MapBoxFragment mapBoxFragment, boolean withinRegion) {
        if (listener != null) {
            listener.onMapEvent(this, withinRegion ? MapEvent.OFFLINE_SAVING_AVAILABLE : MapEvent.OFFLINE_SAVING_UNAVAILABLE);
        }
    }

    /**
     * Asks the map child to re-read its interaction state; does nothing before the child exists.
     */
    public void refreshMap() {
        if (mapBoxFragment != null) {
            mapBoxFragment.onInteractionChanged();
        }
    }

    /**
     * Applies a caller's layout configuration. Null fields leave that aspect unchanged, while
     * padding and fullscreenPadding are always applied. It returns early when detached, and it
     * needs onCreateView to have run with a map child present.
     */
    public void applyConfiguration(MapConfig configuration, PaddingState paddingAdjustment) {
        if (getContext() == null) {
            return;
        }

        // The scale bar starts 1 dp to the right of the compass's current right edge.
        mapBoxFragment.setScaleBarMarginLeft(compass.getRight() + DensityUtils.dpToPxFloat(getContext(), 1F));
        // mapUserVisible goes to the map child's setMapUserVisible; the layer, compass and filter
        // click handlers ignore clicks while the child reports false.
        setMapGesturesEnabled(configuration.mapUserVisible);

        Boolean bottomButtonsVisible = configuration.bottomButtonsVisible;
        if (bottomButtonsVisible != null) {
            setBottomButtonsVisible(bottomButtonsVisible, true);
        }

        Integer compassVisibility = configuration.compassVisibility;
        if (compassVisibility != null) {
            compass.setVisibility(compassVisibility);
        }

        Boolean lockButtonEnabled = configuration.mapLockButtonEnabled;
        if (lockButtonEnabled != null) {
            mapLockButtonEnabled = lockButtonEnabled;
            updateMapLockButton(false);
        }

        Boolean facilityVisible = configuration.facilityButtonVisible;
        if (facilityVisible != null) {
            facilityButtonVisible = facilityVisible;
            updateFacilityButton(false);
        }

        Boolean scaleViewEnabled = configuration.mapScaleViewEnabled;
        if (scaleViewEnabled != null) {
            // Stores the flag and passes the same value on in one step.
            applyInteractionEnabled(mapScaleViewEnabled = scaleViewEnabled);
        }

        // Needs at least four entries; the configuration's own array is changed in place when the
        // adjustment applies.
        int[] padding = configuration.padding;
        if (paddingAdjustment.enabled) {
            // an unset (-1) bottom padding is replaced by the adjustment, otherwise the adjustment is added
            int bottom = padding[3];
            int adjustment = paddingAdjustment.bottomPadding;
            // e.g. bottom 20 with an adjustment of 48 gives 68, while bottom -1 gives 48.
            padding[3] = bottom != -1 ? adjustment + bottom : adjustment;
        }

        // Stored before applyPadding, which reads it.
        fullscreenPadding = configuration.fullscreenPadding;
        applyPadding(padding[0], padding[1], padding[2], padding[3], configuration.additionalMapScalePadding);

        // The menu is rebuilt only when the resource id really changes; Objects.equals handles
        // null on either side.
        if (!Objects.equals(configuration.menuResId, menuResId)) {
            menuResId = configuration.menuResId;
            updateSpeedDialMenu();
        }
    }

    /**
     * Switches between fullscreen and normal layout. Entering hides the button layout and pushes
     * the map padding 90 dp past both vertical edges without storing it. Leaving shows the
     * buttons, ends any lock and restores the stored padding. When detached it returns with
     * nothing changed.
     */
    public void toggleFullscreen() {
        if (getActivity() == null) {
            return;
        }

        fullscreen = !fullscreen;
        if (fullscreen) {
            setButtonsVisible(false, true);
            // In fullscreen the lock button stays usable only while locked, and
            // updateMapLockButton reads the new fullscreen value.
            updateMapLockButton(true);
            int offset = -DensityUtils.dpToPx(requireContext(), 90F);
            // force false keeps the stored padding for the way back; e.g. 90 dp at 270 px gives
            // -270 px at top and bottom.
            applyPaddingToMap(0, offset, 0, offset, additionalMapScalePadding, false);
            applyInteractionEnabled(mapScaleViewEnabled);
        } else {
            setButtonsVisible(true, true);
            // Leaving fullscreen always ends the lock, so the layout stops swallowing touches.
            if (mapLocked) {
                mapLocked = false;
            }
            updateMapLockButton(true);
            applyPaddingToMap(paddingStart, paddingTop, paddingEnd, paddingBottom, additionalMapScalePadding, false);
        }

        if (listener != null) {
            listener.onMapEvent(this, fullscreen ? MapEvent.FULLSCREEN_ENABLED : MapEvent.FULLSCREEN_DISABLED);
        }
    }

    /**
     * Fades the bottom row and sets its clickability. A call made in fullscreen is dropped, not
     * deferred, and a call with the current value does nothing. The facility button is not part of
     * this row.
     */
    @SuppressLint("RestrictedApi")
    public void setBottomButtonsVisible(boolean visible, boolean animate) {
        if (fullscreen) {
            return;
        }

        if (bottomButtonsVisible != visible) {
            bottomButtonsVisible = visible;

            final float alpha = visible ? 1F : 0F;
            if (animate) {
                // Fading leaves the views in the layout, so only the clickability below stops
                // hidden buttons from reacting.
                locationButton.animate().alpha(alpha).start();
                layerSelectionButton.animate().alpha(alpha).start();
                additionalOptionsButton.animate().alpha(alpha).start();
                speedDialFilterButton.animate().alpha(alpha).start();
            } else {
                locationButton.setAlpha(alpha);
                layerSelectionButton.setAlpha(alpha);
                additionalOptionsButton.setAlpha(alpha);
                speedDialFilterButton.setAlpha(alpha);
            }

            locationButton.setClickable(visible);
            layerSelectionButton.setClickable(visible);
            additionalOptionsButton.setClickable(visible);
            speedDialFilterButton.setClickable(visible);
        }
    }

    @SuppressLint("RestrictedApi")
    public final void setButtonsVisible(boolean visible, boolean animate) {
        buttonsVisible = visible;

        final float alpha = visible ? 1F : 0F;
        if (animate) {
            buttonLayout.animate().alpha(alpha).start();
        } else {
            buttonLayout.setAlpha(alpha);
        }

        compass.setClickable(visible);
        layerSelectionButton.setClickable(visible && bottomButtonsVisible);
        additionalOptionsButton.setClickable(visible && bottomButtonsVisible);
        speedDialFilterButton.setClickable(visible && bottomButtonsVisible);
        locationButton.setClickable(visible && bottomButtonsVisible);
        facilityButton.setClickable(visible && bottomButtonsVisible);
    }

    /**
     * The button is VISIBLE whenever configured, but opaque only in normal layout or while locked
     * in fullscreen; e.g. fullscreen and unlocked gives alpha 0 on a view that is still VISIBLE.
     */
    public final void updateFacilityButton(boolean animated) {
        if (facilityButton == null) {
            return;
        }

        facilityButton.setVisibility(facilityButtonVisible ? View.VISIBLE : View.GONE);

        boolean enabled = facilityButtonVisible && (!isFullscreen() || isMapLocked());

        float alpha = enabled ? 1F : 0F;
        if (animated) {
            // Cancelling a running fade first lets the newest target alpha win.
            facilityButton.animate().cancel();
            facilityButton.animate().alpha(alpha).start();
        } else {
            facilityButton.setAlpha(alpha);
        }
    }

    public final void updateMapLockButton(boolean animate) {
        if (mapLockButton == null) return;

        Context context = getContext();
        if (context == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // lockButtonVisible being true means the button is hidden, which happens when the
        // preference is off or the configuration disallows it.
        boolean lockButtonVisible = !preferences.getBoolean(context.getString(R.string.preference_key_app_general_map_lock), false) || !mapLockButtonEnabled;

        mapLockButton.setVisibility(lockButtonVisible ? View.GONE : View.VISIBLE);

        // Usable in normal layout, and in fullscreen only while locked, so the user can always
        // unlock; e.g. fullscreen and unlocked gives alpha 0 and no clicks.
        boolean lockButtonEnabled = !lockButtonVisible && (!isFullscreen() || isMapLocked());

        float alpha = lockButtonEnabled ? 1F : 0F;
        if (animate) {
            mapLockButton.animate().cancel();
            mapLockButton.animate().alpha(alpha).start();
        } else {
            mapLockButton.setAlpha(alpha);
        }

        mapLockButton.setClickable(lockButtonEnabled);

        // The icon reflects the current lock on every refresh.
        mapLockButton.setImageResource(mapLocked ? de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_lock : de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_unlock);
    }

    /**
     * Checks device support first, then location and camera permission in that order; the camera
     * request runs only after the location request returns true. Unsupported devices get a dialog
     * built from the missing-sensor message, tagged so it is shown through showDialogIfAbsent.
     */
    public final void startVirtualEye() {
        if (VECompatibilityCheck.isVirtualEyeSupported(requireContext())) {
            if (PermissionHelper.requestLocationPermission(this)) {
                if (PermissionHelper.requestCameraPermission(this)) {
                    startVirtualEyeSensors();
                }
            }
        } else {
            showDialogIfAbsent(AlertDialogFragment.builder()
                    .setTitle(getString(R.string.skyline_onboarding_notcompatible_message))
                    .setMessage(VECompatibilityCheck.getMissingSensorsMessage(requireContext(), getString(R.string.skyline_onboarding_notcompatible_description)))
                    .setPositiveButton(getString(R.string.close))
                    .setCancelableOnTouchOutside(true)
                    .build(), "dialog_skyline_not_compatible");
        }
    }

    public final void startVirtualEyeSensors() {
        // Does nothing while location services are off. A last known position outside the region
        // shows a dialog, a position inside it moves on to the membership check, and no position
        // at all gives a short toast.
        if (LocationProvider.isLocationEnabled(requireContext())) {
            Location location = LocationProvider.getLastLocation(requireContext());

            if (location != null) {
                if (RegionCheck.isOutsideRegion(requireContext(), GeoConvertersKt.toApiLocation(location))) {
                    showDialogIfAbsent(AlertDialogFragment.builder()
                            .setMessage(getString(R.string.alert_not_in_project_region))
                            .setPositiveButton(getString(R.string.close))
                            .build(), "dialog_skyline_outside_bounds");
                } else {
                    // This starts the pro-presence observation, whose answer arrives in
                    // onSkylineOnboardingResult.
                    requestLocationPermission();
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.error_geolocationFailed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void locateUser(MapBoxFragment.MapInteraction interaction) {
        // A rotated compass only has tracking reset; an unrotated one opens the compass dialog.
        if (compass.isRotated()) {
            interaction.resetTracking();
        } else {
            // Shows the compass dialog, which through compassDialogListener puts the map into
            // fullscreen.
            getDelegate().showChildFragment(CompassDialog.newInstance(), CompassDialog.class.getName());
        }

        if (listener != null) {
            // Reported in both cases, the same event the location button sends.
            listener.onMapEvent(this, MapEvent.LOCATE_ME_BUTTON_CLICKED);
        }
    }

    // Listener

    public final boolean onMapTouchBlocked(View view, MotionEvent event) {
        // Returning mapLocked consumes touches on the button layout while locked and lets them
        // through otherwise.
        return mapLocked;
    }

    public final void toggleMapLock(View view) {
        // Flips the lock. The overlay is told only when lock and fullscreen disagree after the
        // flip: locked in normal layout shows it, unlocked in fullscreen hides it.
        mapLocked = !mapLocked;

        if (overlayListener != null && (mapLocked && !isFullscreen() || !mapLocked && isFullscreen())) {
            if (isFullscreen()) {
                overlayListener.onOverlayHide();
            } else {
                overlayListener.onOverlayShow();
            }
        }

        // Animated, so the icon and alpha change smoothly to the new state.
        updateMapLockButton(true);
    }

    public final void openFacilityLocations(View view) {
        // Pushed onto the delegate's stack with the class name as its tag.
        getDelegate().pushFragment(CreateLocationFragment.newInstance(requireContext()), CreateLocationFragment.class.getName(), null, null);
    }

    public final void onLayerSelectionClick(View view) {
        // Ignored while the map child reports it is not user visible; with no map child the check
        // passes, but runOnMapInteraction then runs nothing.
        if (mapBoxFragment != null && !mapBoxFragment.isMapUserVisible()) return;

        runOnMapInteraction(this::showMapLayerDialog);
    }

    private void onCompassClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isMapUserVisible()) return;

        // Waits for the map, then locateUser decides between resetting tracking and opening the
        // compass dialog.
        runOnMapInteraction(this::locateUser);
    }

    public final void onSpeedDialFilterClick(View view) {
        if (mapBoxFragment != null && !mapBoxFragment.isMapUserVisible()) return;

        toggleSpeedDial();
    }

    public final void onLocationButtonClicked(ClickEvent.Kind clickResult) {
        // Reported before the map handles the click; this handler needs mapBoxFragment to exist.
        if (listener != null) {
            listener.onMapEvent(this, MapEvent.LOCATE_ME_BUTTON_CLICKED);
        }

        mapBoxFragment.onTrackingClick(clickResult);
    }

    // Helper

    public final List<MenuItem> filterVisibleMenuItems(List<MenuItem> visibleNonFilteredMenuItems) {
        List<MenuItem> menuItems = new ArrayList<>();

        for (int i = 0; i < visibleNonFilteredMenuItems.size(); i++) {
            MenuItem menuItem = visibleNonFilteredMenuItems.get(i);

            if (menuItem.isVisible()) {
                if (menuItem.getItemId() == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_offline_mode && !SaveOfflineService.isRunning() && offlineSettings.isOfflineModeEnabled()) {
                    menuItems.add(menuItem);
                } else if (menuItem.getItemId() == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_dradezo && DradeZoManager.Companion.getInstance(requireContext()).isActive()) {
                    // Changes the shared MenuItem, so the new icon also shows wherever the same
                    // item is used later.
                    menuItem.setIcon(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_headphones_activated_black_16dp);
                    menuItems.add(menuItem);
                } else if (menuItem.getItemId() == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_my_map && MapContentLiveData.Companion.getInstance((Application) requireContext().getApplicationContext()).isMyMapEnabled()) {
                    menuItems.add(menuItem);
                } else if (menuItem.getItemId() == de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_pelvanix &&
                        (PelvaNixManager.Companion.getInstance(requireContext()).getActive() ||
                                MapContentLiveData.Companion.getInstance((Application) requireContext().getApplicationContext()).isPelvaNixEnabled())) {
                    menuItems.add(menuItem);
                }
            }
        }

        return menuItems;
    }

    public final void onMenuItemClick(int id, View view) {
        // Goes through menuItemListener so direct clicks behave like broadcast selections.
        menuItemListener.onItemSelected(id);
    }

    public final void onOverflowItemClick(MenuItem menuItem, View view) {
        menuItemListener.onItemSelected(menuItem.getItemId());
    }

    public final void onMiniFabClick(OverlayLayers.FilterOption filter, View view) {
        // Stores the choice, then rebuilds the filter button; updateFilterButton reopens the dial
        // if it was open, now coloring the new choice.
        interactiveElements.setSelectedFilterOption(filter);

        updateFilterButton(interactiveElements.getValue());
    }

    public final void showMapLayerDialog(MapBoxFragment.MapInteraction interaction) {
        // The dialog is shown from the current fragment, not from this one, tagged with the
        // ElevationProfileModule class name.
        BaseFragment fragment = getDelegate().getCurrentFragment();
        if (fragment != null) {
            fragment.showDialogIfAbsent(MapOptionsDialog.newInstance(requireContext(), false), ElevationProfileModule.class.getName());
        }
    }

    /**
     * Runs whatever click action updateSpeedDialMenu last installed; does nothing before the
     * button is bound.
     */
    public void performAdditionalOptionsClick() {
        if (additionalOptionsButton != null) {
            additionalOptionsButton.callOnClick();
        }
    }

    /**
     * Turns the three item lists into id arrays for the speed dial. The visible items pass through
     * filterVisibleMenuItems again, so their runtime conditions are checked anew when the menu
     * opens.
     */
    public final void showOverflowMenu(List<MenuItem> invisibleMenuItems, List<MenuItem> hiddenCustomerMenuItems, List<MenuItem> visibleFilteredMenuItems, View anchorView) {
        int[] invisibleItems = new int[invisibleMenuItems.size()];
        for (int i = 0; i < invisibleMenuItems.size(); i++) {
            invisibleItems[i] = invisibleMenuItems.get(i).getItemId();
        }
        int[] hiddenCustomerItems = new int[hiddenCustomerMenuItems.size()];
        for (int i = 0; i < hiddenCustomerMenuItems.size(); i++) {
            hiddenCustomerItems[i] = hiddenCustomerMenuItems.get(i).getItemId();
        }
        List<MenuItem> filteredMenuItems = filterVisibleMenuItems(visibleFilteredMenuItems);
        int[] visibleFilteredItems = new int[filteredMenuItems.size()];
        for (int i = 0; i < filteredMenuItems.size(); i++) {
            visibleFilteredItems[i] = filteredMenuItems.get(i).getItemId();
        }

        float marginPx = DensityUtils.dpToPxFloat(requireContext(), 8f);

        // Filter button height plus one margin while that button is visible, otherwise 0.
        int offset = speedDialFilterButton.getVisibility() == View.VISIBLE
            ? Math.round(speedDialFilterButton.getHeight() + marginPx)
            : 0;

        // The bottom padding clears the layer button, the filter button, three margins and the
        // current bottom padding; e.g. margin 16, both buttons 112, paddingBottom 0 gives offset
        // 128 and bottom 112+128+48+0 = 288.
        int[] padding = new int[] { 0, 0, Math.round(marginPx), layerSelectionButton.getHeight() + offset + Math.round(marginPx * 3F) + paddingBottom };
        SpeedDialFragment speedDialFragment = SpeedDialFragment.newInstance(false, menuResId, padding, invisibleItems, hiddenCustomerItems, visibleFilteredItems);

        getDelegate().showChildFragment(speedDialFragment, SpeedDialFragment.class.getName());
    }

    /**
     * Icon and tint come from the tracking mode; the tint is cleared when tracking is off or the
     * fragment is detached.
     */
    public final void updateLayerIcon(LocationTrackingMode tracking) {
        if (locationButton != null) {
            locationButton.setImageResource(tracking.getIconRes());
            if (tracking.isEnabled() && getContext() != null) {
                locationButton.setColorFilter(ContextCompat.getColor(getContext(), tracking.getColorRes()));
            } else {
                locationButton.clearColorFilter();
            }
        }
    }

    public final void onUserChanged(User user) {
        // Kept so that the membership checks in updateSpeedDialMenu see the current user.
        this.user = user;
        updateSpeedDialMenu();
    }

    /**
     * The overlay argument is not read; any session change only rebuilds the menu.
     */
    public final void onSessionChanged(OfflineMapOverlay offlineMapOverlay) {
        updateSpeedDialMenu();
    }

    /**
     * Rebuilds the options button from menuResId. Each known item gets its visibility from
     * membership and resource flags, then all items are split into visible and invisible lists,
     * with some also listed as hidden for customers. Zero visible items hide the button, one turns
     * it into a direct shortcut, and more give mini buttons plus an overflow menu.
     */
    public final void updateSpeedDialMenu() {
        // Returns early before onCreateView or when detached.
        if (additionalOptionsButton == null || getContext() == null) return;

        Menu menu = null;
        if (menuResId != null) {
            // A new menu is inflated on every call, so visibility set by earlier rebuilds does not
            // carry over.
            menu = new PopupMenuWrapper(requireContext()).inflate(menuResId).getMenu();
        }

        if (menu == null) {
            additionalOptionsButton.setVisibility(View.GONE);
            return;
        }

        boolean isProUser = MembershipGates.isProUser(user);
        boolean isPremiumUser = MembershipGates.isPremiumUser(user);
        boolean hasMyMapAccess = MembershipGates.hasMyMapAccess(user);
        boolean isProUpgradeAvailable = PurchaseSettings.isProUpgradesEnabled(requireContext());
        boolean isOfflineModeEnabled = getResources().getBoolean(R.bool.offline__enabled);
        boolean isSkylineEnabled = getResources().getBoolean(R.bool.skyline__enabled);
        boolean isPelvaNixEnabled = getResources().getBoolean(R.bool.buddy_beacon__enabled);
        boolean isDestinationAppEnabled = getResources().getBoolean(R.bool.destination_app__enabled);
        boolean isDradeZoEnabled = getResources().getBoolean(R.bool.dradezo__enabled);

        List<MenuItem> visibleCustomerMenuItems = new ArrayList<>();
        List<MenuItem> invisibleMenuItems = new ArrayList<>();
        List<MenuItem> hiddenCustomerMenuItems = new ArrayList<>();

        // decide visibility state per item

        List<MenuItem> visibleFilteredMenuItems = new ArrayList<>();

        MenuItem item = menu.findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_offline_mode);
        if (item != null) {
            // Shown for pro users, when an upgrade is available, or in the destination app with
            // offline enabled and at least one offline map; e.g. no pro, no upgrade, both flags on
            // and zero maps keeps it hidden.
            item.setVisible(isProUser || isProUpgradeAvailable || (isDestinationAppEnabled && isOfflineModeEnabled && OfflineMapsLiveData.offlineMapCount(requireContext(), false) > 0));
            if (!isDestinationAppEnabled) {
                // Outside the destination app the item is added to hiddenCustomerMenuItems; either
                // way it goes to the filtered list.
                hiddenCustomerMenuItems.add(item);
            }
            visibleFilteredMenuItems.add(item);
        }

        item = menu.findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_dradezo);
        if (item != null) {
            item.setVisible(isDradeZoEnabled);
            visibleFilteredMenuItems.add(item);
        }

        item = menu.findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_my_map);
        if (item != null) {
            // Shown with map_my_map access or an available upgrade. Unlike the other items, it is
            // added to hiddenCustomerMenuItems for pro users or when an upgrade is available, not
            // according to the destination flag.
            item.setVisible(hasMyMapAccess || isProUpgradeAvailable);
            if (isProUser || isProUpgradeAvailable) {
                hiddenCustomerMenuItems.add(item);
            }
            visibleFilteredMenuItems.add(item);
        }

        item = menu.findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_3d_flight);
        if (item != null) {
            // This item and the skyline item are never added to visibleFilteredMenuItems, so they
            // cannot become mini buttons.
            item.setVisible(isPremiumUser || isProUpgradeAvailable || isDestinationAppEnabled);
            if (!isDestinationAppEnabled) {
                hiddenCustomerMenuItems.add(item);
            }
        }

        item = menu.findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_skyline);
        if (item != null) {
            // Also needs the skyline resource flag; e.g. a pro user with the flag off keeps the
            // item hidden.
            item.setVisible((isProUser || isProUpgradeAvailable || isDestinationAppEnabled) && isSkylineEnabled);
            if (!isDestinationAppEnabled) {
                hiddenCustomerMenuItems.add(item);
            }
        }

        item = menu.findItem(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_pelvanix);
        if (item != null) {
            item.setVisible((isProUser || isProUpgradeAvailable || isDestinationAppEnabled) && isPelvaNixEnabled);
            visibleFilteredMenuItems.add(item);
            if (!isDestinationAppEnabled) {
                hiddenCustomerMenuItems.add(item);
            }
        }

        // separate visible and invisible menu items
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.isVisible()) {
                visibleCustomerMenuItems.add(menuItem);
            } else {
                invisibleMenuItems.add(menuItem);
            }
        }

        // Old mini buttons are removed first, so repeated rebuilds do not pile them up.
        additionalOptionsButton.clearMiniFabs();
        if (visibleCustomerMenuItems.size() == 0) {

            additionalOptionsButton.setVisibility(View.GONE);

        } else if (visibleCustomerMenuItems.size() == 1) {

            // if only one item exists show that item as a direct clickable button
            additionalOptionsButton.setVisibility(View.VISIBLE);
            // The visible count covers all items, so this single item may be one that the filtered
            // lists never hold.
            MenuItem menuItem = visibleCustomerMenuItems.get(0);
            int menuItemId = menuItem.getItemId();
            additionalOptionsButton.setFabImageDrawable(menuItem.getIcon());
            additionalOptionsButton.setFabColorFilter(ContextCompat.getColor(requireContext(), R.color.customer_colors__group_a_text));
            // Replaces the overflow listener with a direct action for that one item.
            additionalOptionsButton.setOnClickListener(view -> onMenuItemClick(menuItemId, view));

        } else {
            // Mini buttons come only from the runtime-filtered list, which can be shorter than the
            // visible count.
            List<MenuItem> filteredMenuItems = filterVisibleMenuItems(visibleFilteredMenuItems);

            // more than one item: mini fabs plus an overflow menu
            int miniFabCount = LayoutHelper.isLandscape(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity())
                ? 0
                : 4;

            // Stops at whichever is smaller, the filtered count or the limit; e.g. three filtered
            // items in portrait give three mini buttons, and in landscape none.
            for (int j = 0; j < filteredMenuItems.size() && j < miniFabCount; j++) {
                MenuItem menuItem = filteredMenuItems.get(j);

                additionalOptionsButton.addMiniFab(menuItem.getTitle(),
                        menuItem.getIcon(),
                        true,
                        false,
                        false,
                        ContextCompat.getColor(requireContext(), R.color.oa_white),
                        view -> onOverflowItemClick(menuItem, view));

                if (additionalOptionsButton.getMiniFabCount() >= miniFabCount) {
                    break;
                }
            }

            additionalOptionsButton.setVisibility(View.VISIBLE);
            additionalOptionsButton.setFabImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_overflow_group_a_24dp);
            // The overflow gets the lists captured in this rebuild, and a later rebuild replaces
            // this listener.
            additionalOptionsButton.setOnClickListener(view -> showOverflowMenu(invisibleMenuItems, hiddenCustomerMenuItems, visibleFilteredMenuItems, view));
        }
    }

    @SuppressLint("RestrictedApi")
    public final void applyPadding(int left, int top, int right, int bottom, int scaleBottom) {
        if (fullscreen) {
            paddingStart = left != -1 ? left : paddingStart;
            paddingTop = top != -1 ? top : paddingTop;
            paddingEnd = right != -1 ? right : paddingEnd;
            paddingBottom = bottom != -1 ? bottom : paddingBottom;
            additionalMapScalePadding = scaleBottom != -1 ? scaleBottom : additionalMapScalePadding;

            if (fullscreenPadding != null) {
                // An override entry of -1 falls back to the raw argument of this call, not to the
                // stored value.
                int l = fullscreenPadding[0] == -1 ? left : fullscreenPadding[0];
                int t = fullscreenPadding[1] == -1 ? top : fullscreenPadding[1];
                int r = fullscreenPadding[2] == -1 ? right : fullscreenPadding[2];
                int b = fullscreenPadding[3] == -1 ? bottom : fullscreenPadding[3];

                mapBoxFragment.setPadding(l, t + scaleBottom, r, b);
            }
        } else {
            applyPaddingToMap(left, top, right, bottom, scaleBottom, true);
        }

        // Left margin of the lock button is 8 dp plus the left padding; e.g. 16 + 0 = 16 px.
        int buttonPadding = DensityUtils.dpToPx(requireContext(), 8f);
        int scaleBarPadding = buttonPadding + left;

        int compassHeight = compass.getVisibility() == View.VISIBLE
            ? compass.getMeasuredHeight()
            : 0;

        // Gap below the compass is twice that margin in landscape without split screen and three
        // times otherwise; e.g. 16 px gives 32 or 48.
        int spacing = LayoutHelper.isLandscape(requireContext()) && !LayoutHelper.isSplitScreen(requireActivity())
            ? scaleBarPadding * 2
            : scaleBarPadding * 3;

        int lockButtonTop;
        // Uses the fullscreen override's top when fullscreen with a set top entry, else the top
        // padding plus the measured compass height; e.g. top 40, compass 112 and spacing 48 give
        // 200.
        if (!fullscreen || fullscreenPadding == null || (lockButtonTop = fullscreenPadding[1]) == -1) {
            lockButtonTop = top + compassHeight;
        }
        lockButtonTop += spacing;

        MarginHelper.setMargins(mapLockButton, scaleBarPadding, lockButtonTop, right, bottom);
    }

    @SuppressLint("RestrictedApi")
    public final void applyPaddingToMap(int left, int top, int right, int bottom, int scaleBottom, boolean force) {
        if (force) {
            paddingStart = left != -1 ? left : paddingStart;
            paddingTop = top != -1 ? top : paddingTop;
            paddingEnd = right != -1 ? right : paddingEnd;
            paddingBottom = bottom != -1 ? bottom : paddingBottom;
            additionalMapScalePadding = scaleBottom != -1 ? scaleBottom : additionalMapScalePadding;
        }

        MarginHelper.setPadding(buttonLayout, left, top, right, bottom);

        // Only override entries other than -1 replace the arguments; e.g. override {-1, 0, -1, -1}
        // with top 40 and scale 10 gives a map top of 10.
        if (fullscreen && fullscreenPadding != null) {
            int l = fullscreenPadding[0] != -1 ? fullscreenPadding[0] : left;
            int t = fullscreenPadding[1] != -1 ? fullscreenPadding[1] : top;
            int r = fullscreenPadding[2] != -1 ? fullscreenPadding[2] : right;
            int b = fullscreenPadding[3] != -1 ? fullscreenPadding[3] : bottom;

            mapBoxFragment.setPadding(l, t + scaleBottom, r, b);
        } else {
            mapBoxFragment.setPadding(left, top + scaleBottom, right, bottom);
        }
    }

    /**
     * Rebuilds the filter speed dial from the overlay layers. With no options the button is
     * hidden; otherwise it gets the options' icon and keeps them in its view tag. A dial that was
     * open is reopened without animation so it shows the current selection.
     */
    public final void updateFilterButton(OverlayLayers overlayLayers) {
        if (speedDialFilterButton == null) return;

        // Read before collapsing, because collapsing clears the mini buttons that isSpeedDialOpen
        // counts.
        boolean speedDialOpen = isSpeedDialOpen();
        collapseSpeedDial();

        OverlayLayers.FilterOptions filterOptions = overlayLayers != null
            ? overlayLayers.getFilterOptions()
            : null;

        if (filterOptions == null || filterOptions.getOptions().isEmpty()) {
            speedDialFilterButton.setVisibility(View.GONE);
        } else {
            speedDialFilterButton.setVisibility(View.VISIBLE);
            speedDialFilterButton.setFabImageResource(filterOptions.getIcon());
            // The tag is the only place expandSpeedDial looks for the options.
            speedDialFilterButton.setTag(filterOptions);

            if (speedDialOpen) {
                expandSpeedDial(false);
            }
        }
    }

    public final void toggleSpeedDial() {
        if (speedDialFilterButton == null) return;

        if (!isSpeedDialOpen()) {
            expandSpeedDial(true);
        } else {
            collapseSpeedDial();
        }
    }

    /**
     * Adds one mini button per option. The selected option uses its own color and the rest are
     * white, and each click goes to onMiniFabClick. It does nothing until updateFilterButton has
     * stored options.
     */
    public final void expandSpeedDial(boolean animated) {
        if (speedDialFilterButton == null || speedDialFilterButton.getTag() == null) return;

        OverlayLayers.FilterOptions filterOptions = (OverlayLayers.FilterOptions) speedDialFilterButton.getTag();
        if (filterOptions == null || filterOptions.getOptions().isEmpty()) return;

        OverlayLayers.FilterOption filter = interactiveElements.getSelectedFilterOption();

        if (filter == null) {
            // With no stored selection, the default index is clamped into range; e.g. a default of
            // 7 with 3 options picks index 2, and -1 picks 0.
            int position = Math.min(Math.max(0, filterOptions.getDefaultSelection()), filterOptions.getOptions().size() - 1);
            filter = filterOptions.getOptions().get(position);
        }

        for (OverlayLayers.FilterOption filterOption : filterOptions.getOptions()) {
            int color = filterOption.equals(filter) ? filterOption.getColor() : ContextCompat.getColor(requireContext(), R.color.oa_white);

            View miniView = speedDialFilterButton.addMiniFab(filterOption.getContentDescription(), requireContext().getDrawable(filterOption.getIcon()), false, false, false, color, view -> onMiniFabClick(filterOption, view));

            // An animated open starts each mini button flat and transparent and grows it to full
            // size.
            if (animated) {
                miniView.setAlpha(0F);
                miniView.setScaleY(0F);
                miniView.animate().scaleY(1F).alpha(1F).start();
            }
        }
    }

    /**
     * Open means the filter button is visible and holds at least one mini button.
     */
    public final boolean isSpeedDialOpen() {
        return speedDialFilterButton.getVisibility() == View.VISIBLE
            && speedDialFilterButton.getMiniFabCount() > 0;
    }

    public final void collapseSpeedDial() {
        if (speedDialFilterButton == null) return;

        speedDialFilterButton.clearMiniFabs();
    }

    /**
     * The callback runs once the map child reports ready; with no map child nothing runs and
     * nothing is kept for later.
     */
    public void runOnMapInteraction(ResultListener<MapBoxFragment.MapInteraction> callback) {
        if (mapBoxFragment != null) {
            mapBoxFragment.runWhenReady(callback);
        }
    }

    public final void applyInteractionEnabled(boolean enabled) {
        // Passes the flag to the map's setLocationVisible once it is ready.
        runOnMapInteraction(interaction -> {
            interaction.setLocationVisible(enabled);
        });
    }

    private void setMapGesturesEnabled(boolean enabled) {
        // Forwards to setMapUserVisible, which the click handlers check; needs the map child to
        // exist.
        mapBoxFragment.setMapUserVisible(enabled);
    }

    public final void setMapScrollEnabled(boolean enabled) {
        // Passes the flag to the map's setFollowMode once it is ready.
        runOnMapInteraction(interaction -> {
            interaction.setFollowMode(enabled);
        });
    }

    @Override
    public void onVisibleRegionChanged(MapBoxFragment fragment, boolean isVisible) {
        // Acts only while the map is user visible and no offline save runs. With offline mode on
        // but the region not visible, it offers deactivation, or shows a toast once that dialog is
        // suppressed. With the mode off but the region visible, it offers activation, and stays
        // silent once suppressed.
        if (mapBoxFragment != null && mapBoxFragment.isMapUserVisible()) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());
            DialogSettingsStore dialogSettingsStore = new DialogSettingsStore(requireContext());

            if (!SaveOfflineService.isRunning() && offlineSettings.isOfflineModeEnabled() && !isVisible) {
                if (dialogSettingsStore.shouldShowDialog("offline_mode_deactivation_hint_dialog")) {
                    showDialogIfAbsent(
                            AlertDialogFragment.builder()
                                    .setMessage(getString(R.string.alert_offlinemode_textandroid))
                                    .setPositiveButton(getString(R.string.offline_mode_deactivate))
                                    .setNeutralButton(getString(R.string.alert_okay_got_it))
                                    .setTitle(getString(R.string.alert_offline_mode_activated))
                                    .setCancelable(true)
                                    .setCancelableOnTouchOutside(false)
                                    .setCheckbox(true).setCheckboxText(getString(R.string.notShowAnymore))
                                    .build(), "dialog_offline_mode_deactivate");
                } else {
                    Toast toast = Toast.makeText(requireContext(), R.string.alert_offlinemode_notification, Toast.LENGTH_LONG);
                    // The toast sits at the top, 125 dp down.
                    toast.setGravity(Gravity.TOP, 0, DensityUtils.dpToPx(requireContext(), 125f));
                    toast.show();
                }
            } else if (!SaveOfflineService.isRunning() && !offlineSettings.isOfflineModeEnabled() && isVisible) {
                if (dialogSettingsStore.shouldShowDialog("offline_mode_activation_hint_dialog")) {
                    showDialogIfAbsent(
                            AlertDialogFragment.builder()
                                    .setMessage(getString(R.string.alert_map_downloaded_text))
                                    .setPositiveButton(getString(R.string.activate))
                                    .setNeutralButton(getString(R.string.alert_okay_got_it))
                                    .setTitle(getString(R.string.offline_mode_offline_maps_available))
                                    .setCancelable(true)
                                    .setCancelableOnTouchOutside(false)
                                    .setCheckbox(true).setCheckboxText(getString(R.string.notShowAnymore))
                                    .build(), "dialog_offline_mode_activate");
                }
            }
        }
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // Handles both offline hint dialogs by tag. The positive button switches the mode, and a
        // checked box suppresses that dialog's key whichever button was pressed; other tags are
        // ignored.
        if ("dialog_offline_mode_activate".equals(fragment.getTag())) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());

            if (which == DialogInterface.BUTTON_POSITIVE) {
                offlineSettings.setOfflineModeEnabled(true);
            }

            if (fragment.isCheckboxChecked()) {
                new DialogSettingsStore(requireContext()).suppressDialog("offline_mode_activation_hint_dialog");
            }
        }

        if ("dialog_offline_mode_deactivate".equals(fragment.getTag())) {
            OfflineSettings offlineSettings = new OfflineSettings(requireContext());

            if (which == DialogInterface.BUTTON_POSITIVE) {
                offlineSettings.setOfflineModeEnabled(false);
            }

            if (fragment.isCheckboxChecked()) {
                new DialogSettingsStore(requireContext()).suppressDialog("offline_mode_deactivation_hint_dialog");
            }
        }
    }

    public final void requestLocationPermission() {
        // Observes pro presence; the answer arrives in onSkylineOnboardingResult.
        MembershipGates.observeProPresence(this, this::onSkylineOnboardingResult);
    }

    public final Unit onSkylineOnboardingResult(Boolean hasPro) {
        // Access means pro or the destination app flag. With access, the onboarding pages come
        // first while not yet shown and the network is up; otherwise the feature starts directly,
        // passing analytics on only when the activity exists, firebase__enabled is on and
        // analytics is allowed.
        if (hasPro || getResources().getBoolean(R.bool.destination_app__enabled)) {
            if (!settings.isOnboardingShown() &&
                    ConnectivityHelper.isNetworkAvailable(requireContext())) {
                OoiNavigator.showKnowledgePages(this, Arrays.asList(
                        new KnowledgePageFragment.Config(OoiNavigator.HelpPage.SKYLINE),
                        new KnowledgePageFragment.Config(OoiNavigator.HelpPage.SKYLINE_OFFLINE, KnowledgePageFragment.ButtonAction.OPEN_FEATURE)), "dialog_skyline_onboarding");
            } else {
                startActivity(IntentFactory.createSkylineIntent(requireContext(),
                        getActivity() != null
                                && getResources().getBoolean(R.bool.firebase__enabled)
                                && Analytics.isAnalyticsEnabled(getActivity().getApplication())));
            }

            // Tracked whether the pages or the feature were shown.
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.SKYLINE);
        } else {
            // Without access, only the info pages are shown, under the onboarding's tag so that a
            // second start shows no second copy.
            OoiNavigator.showKnowledgePages(getDelegate().getCurrentFragment(), Arrays.asList(
                    new KnowledgePageFragment.Config(OoiNavigator.HelpPage.SKYLINE),
                    new KnowledgePageFragment.Config(OoiNavigator.HelpPage.SKYLINE_OFFLINE)), "dialog_skyline_onboarding");

            Analytics.trackTourEnd();
        }

        return null;
    }

    @Override
    public void onDismissed(KnowledgePageSliderDialogFragment knowledgePages) {
        if ("dialog_skyline_onboarding".equals(knowledgePages.getTag())) {
            settings.setOnboardingShown(true);
        } else if ("dialog_bubbybeacon_sending_knowledgepages".equals(knowledgePages.getTag()) || "dialog_bubbybeacon_watching_knowledgepages".equals(knowledgePages.getTag())) {
            new DialogSettingsStore(requireContext()).suppressDialog("pelvanix_knowledgepages");
        } else if ("dialog_dradezo_onboarding".equals(knowledgePages.getTag())) {
            dradezoStatus.setKnowledgePagesShown(true);
        }
    }

    @Override
    public void onOpenFeature(KnowledgePageSliderDialogFragment knowledgePages) {
        if ("dialog_skyline_onboarding".equals(knowledgePages.getTag())) {
            settings.setOnboardingShown(true);
            startActivity(IntentFactory.createSkylineIntent(requireContext(),
                    getActivity() != null
                            && getResources().getBoolean(R.bool.firebase__enabled)
                            && Analytics.isAnalyticsEnabled(getActivity().getApplication())));
        } else if ("dialog_bubbybeacon_sending_knowledgepages".equals(knowledgePages.getTag())) {
            PelvaNixHelper.showBuddyBeacons(this, new ArrayList<>(), true);
        } else if ("dialog_bubbybeacon_watching_knowledgepages".equals(knowledgePages.getTag())) {
            PelvaNixHelper.stopBeaconWatching(this, true);
        } else if ("dialog_dradezo_onboarding".equals(knowledgePages.getTag())) {
            dradezoStatus.setKnowledgePagesShown(true);
            getDelegate().showFragment(DradeZoFragment.newInstance(), null);
        }
    }

    /**
     * Events passed to MapFragmentListener.onMapEvent; several come from more than one place, e.g.
     * LOCATE_ME_BUTTON_CLICKED from both the compass and location buttons.
     */
    public enum MapEvent {
        DOWNLOAD_SHOW,
        DOWNLOAD_HIDE,
        FULLSCREEN_ENABLED,
        FULLSCREEN_DISABLED,
        CAMERA_IDLE,
        CAMERA_CHANGED,
        MAP_SCROLL_BEGIN,
        MAP_SCROLL,
        MAP_SCROLL_END,
        MAP_SCALE_BEGIN,
        MAP_SCALE,
        MAP_SCALE_END,
        MAP_SCALE_VIEW_VISIBLE,
        MAP_SCALE_VIEW_INVISIBLE,
        OFFLINE_SAVING_AVAILABLE,
        OFFLINE_SAVING_UNAVAILABLE,
        FLIGHT_3D_BUTTON_CLICKED,
        LOCATE_ME_BUTTON_CLICKED
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isMapLocked() {
        return mapLocked;
    }

    /**
     * Receives everything the map reports, with this fragment as the first argument; calls are
     * made only while the listener is set.
     */
    public interface MapFragmentListener {
        void onMapEvent(MapFragment mapFragment, MapEvent event);

        void onProjectLoaded(MapFragment mapFragment, MapSelection mapSelection);

        void onLayerChanged(MapFragment mapFragment, LocationTrackingMode trackingMode);

        void onSnippetSelectedForMap(MapFragment mapFragment, OoiSnippet item);

        void onLocationReceived(MapFragment mapFragment, Location location);

        /**
         * The returned value decides whether a snippet tap counts as handled.
         */
        boolean onSnippetTap(MapFragment mapFragment, OoiSnippet snippet, LatLng latLng);

        /**
         * Receives long taps on the map, and its result is returned to the map child.
         */
        boolean onMapTap(MapFragment mapFragment, LatLng latLng);

        void onSnippetLongTap(MapFragment mapFragment, OoiSnippet snippet);

        void onSnippetLongDrag(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to);

        void onSnippetDrag(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to);

        void onClusterTapped(MapFragment mapFragment, LatLng center, List<OoiSnippet> snippets);

        void onClusterLongTap(MapFragment mapFragment, LatLng center, List<OoiSnippet> snippets);

        void onMarkerTap(MapFragment mapFragment, String id, Marker marker);

        void onMarkerLongTap(MapFragment mapFragment, String id, Marker marker);

        View getInfoWindowForSnippet(MapFragment mapFragment, OoiSnippet snippet);

        View getInfoWindowView(MapFragment mapFragment, String tag, Marker marker);

        void onMarkerInfoWindow(MapFragment mapFragment, String id, Marker marker);

        void onSegmentTap(MapFragment mapFragment, Segment segment, LatLng latLng);

        void onSegmentLongTap(MapFragment mapFragment, Segment segment, LatLng latLng);

        void onSnippetClicked(MapFragment mapFragment, OoiSnippet ooi);

        void onInfoWindowShown(MapFragment mapFragment, OoiSnippet snippet);
    }

    /**
     * The default overlay methods call onHideMap and onShowMap, so implementers override either
     * pair.
     */
    public interface MapOverlayListener {

        void onHideMap();

        void onShowMap();

        default void onOverlayHide() { onHideMap(); }

        default void onOverlayShow() { onShowMap(); }

    }
}
