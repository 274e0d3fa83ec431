/*
 * Hosts a Mapbox MapView inside a fragment and rebuilds that view whenever the map selection,
 * offline mode or certain developer options change. Other code reaches the map through the inner
 * MapInteraction handle, and queues work with runWhenReady until onMapReady has built the handle
 * and the view model has delivered a snippet state. A main-thread flush then runs the queued work.
 * Camera move and idle callbacks feed the scale bar, the altitude label, the viewport in the view
 * model and the region and overlay checks, and forward events to the MapBoxListener delegate. The
 * tracking mode decides which location LiveData the fragment observes and which camera and render
 * mode the location component uses; padding, tracking mode and the last camera position survive
 * instance-state saves.
 */
package com.zendelix.showcase.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.trackrecorder.RecordingPreferences;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.ui.MembershipGates;
import app.ui.OaxFragment;
import app.ui.binding.LayoutHolder;
import colors.ColorResolver;
import app.settings.DeveloperSettings;
import app.settings.MapRegionConfig;
import app.dialog.AlertDialogFragment;
import app.extensions.GeoConvertersKt;
import app.extensions.ViewGroupUtils;
import app.offline.MapSelector;
import app.offline.MapSelection;
import app.offline.MapSelectionStore;
import mapdata.BoundsCameraUpdate;
import mapdata.InfoWindowSizes;
import mapdata.SnippetLoadMode;
import mymap.tiles.SnippetMapState;
import mapdata.SnippetResult;
import mymap.tiles.SnippetTypes;
import geocoding.GeoUtils;
import app.offline2.OfflineSettings;
import app.overlay.OfflineMapOverlay;
import app.overlay.CompassReading;
import permission.PermissionHelper;
import positioning.BackgroundLocationUpdates;
import positioning.HeadingUpdates;
import positioning.LocationProvider;
import positioning.LocationUpdates;
import purchase.PurchaseSettings;
import geometry.BoundingBoxConverter;
import metrics.RegionCheck;
import formatting.TextFormatter;
import strings.StringTemplate;
import uikit.ClickEvent;
import utils.ViewUtils;
import display.DensityUtils;
import app.viewmodel.MapContentViewModel;
import watch.WatchSyncHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Unit;

/**
 * Implements Observer<Location> so the same instance can be registered on whichever location
 * holder changeTrackingMode picks. It implements OnCameraTrackingChangedListener so padding is
 * reapplied when tracking changes, and so a gesture that dismisses tracking drops the mode to
 * NONE.
 */
public class MapBoxFragment
        extends OaxFragment
        implements OnMapReadyCallback, AlertDialogFragment.ButtonClickListener, Observer<Location>, OnCameraTrackingChangedListener {

    /**
     * Instance state handed to the first MapView's onCreate in reloadMap, then set to null so any
     * later rebuilt MapView starts without it.
     */
    private Bundle savedMapState;
    private ViewGroup container;
    private MapContentViewModel viewModel;
    private MapView mapView;
    private LocationComponent locationComponent;
    private CompassSource compassSource;
    private Location lastLocation;
    private CameraPosition lastCameraPosition;
    /**
     * Main-thread handler used only for flushing pending interactions; scheduleFlush clears all
     * its callbacks, so at most one flush is queued at a time.
     */
    private Handler handler;
    private SnippetMapState snippetProvider;
    /**
     * Maps a caller-chosen key to the marker and an optional snippet id. addMarker refuses a key
     * that is already present, so each key holds one marker. The key "info_window_dummy_marker" is
     * reserved for the invisible marker that anchors a snippet info window.
     */
    private Map<String, Pair<Marker, String>> markers;
    private SnippetMarkerController markerTouchHandler;
    /**
     * True while the camera should still be reset when the first usable location arrives. A fresh
     * start sets it to true, and restoring state sets it to false so a restored camera is kept. It
     * is cleared once the reset has been queued.
     */
    private boolean waitingForLocation;
    private boolean mapUserVisibleHint;
    private TextView altitudeView;
    private ImageView logoView;
    private TextView copyrightView;
    /**
     * Padding in pixels, applied to every camera position built by withPadding and to the location
     * component while it tracks; setPadding keeps these values at zero or above.
     */
    private int paddingStart;
    private int paddingTop;
    private int paddingEnd;
    private int paddingBottom;
    /**
     * Separate main-thread handler for the delayed scale fade, so that clearing the flush handler
     * does not cancel a pending fade, and clearing this one does not cancel a pending flush.
     */
    private Handler uiHandler;
    private MapScaleView scaleView;
    private TextView debugTextView;
    private FrameLayout mapInfoLayout;
    /**
     * Read from the arguments; when false, gestures are disabled, the location component is never
     * activated and the viewport is not pushed to the view model.
     */
    private boolean interactive;
    private boolean showMapScaleView;
    /**
     * Cached results of the last region and overlay checks; the update methods compare against
     * these so listeners are told only when a value flips.
     */
    private boolean withinRegion;
    private boolean overlayIntersects;
    /**
     * Mirrors the last setFollowMode argument; it is saved in instance state and reapplied when
     * the location component is first created.
     */
    private boolean saveOfflineMode;
    private MapSelector mapSettings;
    private MapSelection project;
    private LocationTrackingMode trackingMode;
    private MapInteraction interaction;
    /**
     * Created once by getStyleListener so that the exact instance that was added to a MapView can
     * later be removed from it.
     */
    private MapView.OnDidFinishLoadingStyleListener styleLoadedCallback;
    @BaseFragment.Delegate
    private MapDataListener dataListener;
    @BaseFragment.Delegate
    private MapBoxListener mapListener;
    private MapboxMap.OnMapClickListener mapClickListener;
    private MapboxMap.OnMapLongClickListener mapLongClickListener;

    /**
     * Optional external location feed set through MapInteraction.setLocationSource; while it is
     * available and observed, onChanged ignores updates from the location holders.
     */
    private LocationSource locationSource;
    /**
     * Kept as one instance so that repeated observe calls in changeTrackingMode reuse the same
     * observer.
     */
    private final Observer<Location> sourceObserver = this::onLocationUpdate;
    /**
     * Tracking mode saved when the map is hidden, so showing the map again can restore it; it is
     * null while the map is visible.
     */
    private LocationTrackingMode hiddenTrackingMode;
    /**
     * Visible bounds at the last camera-idle event; an idle event with equal bounds is ignored.
     */
    private LatLngBounds lastBounds;
    /**
     * Work waiting for the map to be ready, run in FIFO order by flushPendingInteractions and
     * dropped in onDestroyView.
     */
    private final Queue<ResultListener<MapInteraction>> pendingInteractions = new LinkedList<>();
    /**
     * The preference listeners are kept in fields so that the same instances registered in onStart
     * can be unregistered in onStop.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener appPrefsListener =
            (sharedPreferences, key) -> MapBoxFragment.this.onAppPrefsChanged(sharedPreferences, key);

    private final SharedPreferences.OnSharedPreferenceChangeListener mapPrefsListener =
            (sharedPreferences, key) -> MapBoxFragment.this.onMapPrefsChanged(sharedPreferences, key);

    private final SharedPreferences.OnSharedPreferenceChangeListener offlinePrefsListener =
            (sharedPreferences, key) -> MapBoxFragment.this.onOfflinePrefChanged(sharedPreferences, key);

    private final SharedPreferences.OnSharedPreferenceChangeListener trackingPrefsListener =
            (sharedPreferences, key) -> MapBoxFragment.this.onTrackingPrefChanged(sharedPreferences, key);

    /**
     * Creates an interactive map fragment.
     */
    public static MapBoxFragment newInstance() {
        return newInstance(true);
    }

    /**
     * The flag goes into the arguments Bundle so it survives recreation; onCreate reads it back
     * and defaults to true when it is missing.
     */
    public static MapBoxFragment newInstance(boolean interactive) {
        MapBoxFragment fragment = new MapBoxFragment();
        Bundle args = new Bundle();
        args.putBoolean("interactive", interactive);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the application provides no region configuration.
     */
    private BoundingBox getRegionBoxFromApp() {
        MapRegionConfig regionConfig = OAApplication.getUserServices(getContext());
        if (regionConfig != null) {
            return regionConfig.getRegionBounds();
        } else {
            return null;
        }
    }


    /**
     * Picks a starting camera in three steps. First it uses the last device location if that
     * location is inside the project region. Next it uses the camera position that onStop stored.
     * Finally it uses the region's default location, or a fixed coordinate when there is no region
     * configuration. A stored position is returned as it was saved, while the other cases get the
     * current padding.
     */
    private CameraPosition computeCameraPosition() {
        Location lastLocation = LocationProvider.getLastLocation(getContext());
        // Zooms in to at least 13 without zooming out: a current zoom of 10 gives 13, a zoom of 15
        // stays 15, and with no map yet the value 0 becomes 13.
        double zoom = Math.max(interaction != null ? interaction.mapboxMap.getCameraPosition().zoom : 0.0, 13.0);

        if (lastLocation != null && !RegionCheck.isOutsideRegion(getContext(), GeoConvertersKt.toApiLocation(lastLocation))) {

            return new CameraPosition.Builder()
                    .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .zoom(zoom)
                    .build();
        } else {
            CameraPosition storeCameraPosition = new MapSettingsStore(requireContext()).loadCameraPosition();

            if (storeCameraPosition != null) {
                return storeCameraPosition;
            }

            MapRegionConfig regionConfig = OAApplication.getUserServices(getContext());

            CameraPosition.Builder builder = new CameraPosition.Builder();
            if (regionConfig != null) {
                ApiLocation location = regionConfig.getDefaultLocation();

                return builder
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(getResources().getInteger(com.zendelix.navigation.R.integer.map__zoom))
                        .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                        .build();
            } else {
                return builder
                        .target(new LatLng(47.5675, 10.245))
                        .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                        .zoom(getResources().getInteger(com.zendelix.navigation.R.integer.map__zoom))
                        .build();
            }
        }
    }

    /**
     * Both handlers run on the main looper, so flushes and scale fades happen on the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        savedMapState = savedInstanceState;
        // Scoped to the activity, so every fragment of the same activity that asks for
        // MapContentViewModel shares this instance.
        viewModel = new ViewModelProvider(requireActivity()).get(MapContentViewModel.class);
        Bundle args = getArguments();
        // A missing argument Bundle counts as interactive, just like a missing key.
        this.interactive = args == null || args.getBoolean("interactive", true);

        if (savedInstanceState != null) {
            mapUserVisibleHint = savedInstanceState.getBoolean("state_map_user_visible_hint", true);
            paddingStart = savedInstanceState.getInt("state_padding_start");
            paddingTop = savedInstanceState.getInt("state_padding_top");
            paddingEnd = savedInstanceState.getInt("state_padding_end");
            paddingBottom = savedInstanceState.getInt("state_padding_bottom");
            showMapScaleView = savedInstanceState.getBoolean("show_map_scale_view", true);
            saveOfflineMode = savedInstanceState.getBoolean("save_offline_mode");
            trackingMode = (LocationTrackingMode) savedInstanceState.getSerializable("tracking_mode");
            waitingForLocation = false;
            lastCameraPosition = savedInstanceState.getParcelable("last_known_camera_position");
        } else {
            mapUserVisibleHint = true;
            waitingForLocation = true;
            paddingStart = 0;
            paddingTop = 0;
            paddingBottom = 0;
            paddingEnd = 0;
            showMapScaleView = true;
            saveOfflineMode = false;
            trackingMode = LocationTrackingMode.NONE;
        }

        // Markers and compass source are created fresh even on recreation; markers themselves are
        // not restored from state.
        markers = new HashMap<>();
        compassSource = new CompassSource();
    }

    /**
     * Only binds the overlay views here. The MapView itself is created later by reloadMap, which
     * inserts it at index 0 of the root container so the overlays stay drawn above it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_map_box, inflater, container);

        this.container = (ViewGroup) holder.findView(R.id.root_layout);

        mapInfoLayout = (FrameLayout) holder.findView(R.id.map_info_layout);
        // Keeps the layout's own horizontal padding and takes the vertical padding from the
        // fragment, which may have been restored from state.
        mapInfoLayout.setPadding(mapInfoLayout.getPaddingStart(), paddingTop, mapInfoLayout.getPaddingEnd(), paddingBottom);

        scaleView = (MapScaleView) holder.findView(R.id.map_scale_view);
        scaleView.setVisibility(View.GONE);

        altitudeView = (TextView) holder.findView(R.id.map_altitude_view);
        altitudeView.setVisibility(View.GONE);
        ViewGroupUtils.applyOutline(altitudeView);

        copyrightView = (TextView) holder.findView(R.id.map_copyright_view);
        copyrightView.setOnClickListener(v -> showCopyrightDialog(v));

        // Remembers the layout's bottom padding so it can be restored when the navigation bar no
        // longer overlaps the content.
        int bottom = copyrightView.getPaddingBottom();

        copyrightView.setOnApplyWindowInsetsListener((v, insets) -> {
            if (getActivity() != null) {
                // the navigation bar overlaps the layout, so the copyright has to stay above it
                if ((getActivity().getWindow().getDecorView().getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.getSystemWindowInsetBottom());
                } else {
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
                }
            }

            return insets;
        });

        logoView = (ImageView) holder.findView(R.id.map_box_logo);

        debugTextView = (TextView) holder.findView(R.id.map_debug_text_view);

        return holder.getView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Map settings trigger a full reloadMap, while new map items only replace the snippet
        // state and flush queued work.
        viewModel.getOverlayData().observe(getLifecycleOwner(), this::onMapSettingsLoaded);
        viewModel.getMapItems().observe(getLifecycleOwner(), this::onSnippetProviderChanged);

        // The compass reading is observed only while the map is user-visible. setMapUserVisible adds
        // and removes the observer later.
        if (mapUserVisibleHint) {
            viewModel.getCompassReading().observe(getLifecycleOwner(), createCompassObserver());
        }
    }

    /**
     * Detaches the location component before the map is destroyed, then drops any queued flush and
     * queued listeners so nothing runs against a map that no longer exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseLocation();

        if (mapView != null) {
            mapView.removeOnDidFinishLoadingStyleListener(getStyleListener());
            mapView.onDestroy();
        }

        handler.removeCallbacksAndMessages(null);
        pendingInteractions.clear();
        mapView = null;
        interaction = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission result decides whether the camera should still jump to the first
        // location; refreshLocation(false) then pushes the last known location if one is
        // available.
        waitingForLocation = PermissionHelper.handlePermissionResult(requireContext(), requestCode, permissions, grantResults);
        refreshLocation(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * When the map was never ready, neutral defaults are written (zero padding, offline mode off,
     * NONE) rather than values that were never applied to a map.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onSaveInstanceState(outState);
        }

        if (interaction != null) {
            outState.putInt("state_padding_start", paddingStart);
            outState.putInt("state_padding_top", paddingTop);
            outState.putInt("state_padding_end", paddingEnd);
            outState.putInt("state_padding_bottom", paddingBottom);
            outState.putBoolean("save_offline_mode", saveOfflineMode);
            outState.putSerializable("tracking_mode", trackingMode);
        } else {
            outState.putInt("state_padding_start", 0);
            outState.putInt("state_padding_top", 0);
            outState.putInt("state_padding_end", 0);
            outState.putInt("state_padding_bottom", 0);
            outState.putBoolean("save_offline_mode", false);
            outState.putSerializable("tracking_mode", LocationTrackingMode.NONE);
        }

        outState.putBoolean("state_map_user_visible_hint", mapUserVisibleHint);
        outState.putBoolean("show_map_scale_view", showMapScaleView);

        // Only a camera position seen during a move is saved; with none, onCreate leaves
        // lastCameraPosition null and MapboxMapOptions gets a null camera.
        if (lastCameraPosition != null) {
            outState.putParcelable("last_known_camera_position", lastCameraPosition);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Registers the preference listeners for the started period; onStop removes the same
     * instances.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onStart() {
        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }

        MapSelectionStore.register(requireContext(), mapPrefsListener);
        OfflineSettings.registerListener(requireContext(), offlinePrefsListener);
        RecordingPreferences.registerListener(requireContext(), trackingPrefsListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(appPrefsListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persists the camera so computeCameraPosition can fall back to it when no usable location
        // exists.
        if (interaction != null) {
            MapSettingsStore settingsStore = new MapSettingsStore(requireContext());

            settingsStore.saveCameraPosition(interaction.getCameraPosition());
        }

        if (mapView != null) {
            mapView.onStop();
        }

        MapSelectionStore.unregister(requireContext(), mapPrefsListener);
        OfflineSettings.unregisterListener(requireContext(), offlinePrefsListener);
        RecordingPreferences.unregisterListener(requireContext(), trackingPrefsListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(appPrefsListener);
    }

    /**
     * Runs after each style load. In offline mode the SDK is told it has no connection; otherwise
     * null lets the SDK follow the device's connectivity again. It then queues initializeMap for
     * the newly loaded style.
     */
    private void onConnectivityChanged() {
        if (OfflineSettings.isOfflineModeEnabled(requireContext())) {
            Mapbox.setConnected(false);
        } else {
            Mapbox.setConnected(null);
        }

        runWhenReady(this::initializeMap);
    }

    /**
     * Disables the component and unhooks the compass engine before dropping the reference, so
     * enableLocationTracking will activate a fresh component on the next style.
     */
    @SuppressLint("MissingPermission")
    private void releaseLocation() {
        if (locationComponent != null) {
            if (locationComponent.isLocationComponentEnabled()) {
                locationComponent.setCompassEngine(null);
                locationComponent.setLocationComponentEnabled(false);
            }

            locationComponent = null;
        }
    }

    public boolean isMapUserVisible() {
        return mapUserVisibleHint;
    }

    /**
     * Recomputes withinRegion and returns true only when it changed. The result can be true only
     * for an offline-savable project when offline saving is allowed by resources, purchases or
     * premium. In that case a region box tests overlap with the visible bounds; without a box, the
     * zoom must reach computeMinZoom. An offline map project is always treated as within the
     * region. With no project the value is false.
     */
    private boolean updateWithinRegion(CameraPosition cameraPosition, LatLngBounds bounds, boolean isPremium) {
        boolean oldValue = withinRegion;
        withinRegion = false;

        if (project != null) {
            if (project.isOfflineSavable()) {
                if ((getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled) &&
                        getResources().getBoolean(com.zendelix.navigation.R.bool.offline__enabled)) ||
                        PurchaseSettings.isPurchasesEnabled(requireContext()) || isPremium) {

                    BoundingBox box = getRegionBoxFromApp();

                    if (box != null) {
                        BoundingBox visibleBounds = BoundingBox.builder().southWest(ApiLocation.builder().longitude(bounds.getLonWest()).latitude(bounds.getLatSouth()).build())
                                .northEast(ApiLocation.builder().latitude(bounds.getLatNorth()).longitude(bounds.getLonEast()).build()).build();
                        withinRegion = box.intersects(visibleBounds);
                    } else {
                        withinRegion = cameraPosition.zoom >= computeMinZoom();
                    }
                }
            }

            if (project.isOfflineMap()) {
                withinRegion = true;
            }
        }

        return oldValue != withinRegion;
    }

    private void showCopyrightDialog(View view) {
        if (project != null) {
            Set<AttributionEntry> attributionEntries = project.getAttributions();

            if (attributionEntries != null) {
                List<String> labels = new ArrayList<>();
                List<String> urls = new ArrayList<>();

                for (AttributionEntry urlEntry : attributionEntries) {
                    labels.add(urlEntry.getShort());
                    urls.add(urlEntry.getLink());
                }

                labels.add(getString(com.zendelix.navigation.R.string.map_attribution_report_error));
                urls.add(getOax().projectX().portalPageUrl(ProjectModuleX.PortalPage.MAP_COPYRIGHT));

                showDialogIfAbsent(AlertDialogFragment.builder()
                        .setTitle(getString(com.zendelix.navigation.R.string.map_attribution_popup_title))
                        .setCancelable(true)
                        .setCancelableOnTouchOutside(true)
                        .setItems(labels)
                        .setTags(urls)
                        .build(), "map_copyright_dialog_fragment");
            }
        }
    }

    /**
     * Ignores indexes outside the tag array. A link that an activity can handle is opened with an
     * intent; otherwise it is shown in an in-app web view fragment.
     */
    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        if ("map_copyright_dialog_fragment".equals(dialog.getTag())) {
            String[] tags = dialog.getTags();

            if (tags != null) {
                if (which >= 0 && which < tags.length) {
                    Intent intent = IntentFactory.createResolvableViewIntentFromString(requireContext(), tags[which]);

                    if (intent != null) {
                        dialog.startActivity(intent);
                    } else {
                        getDelegate().showFragment(WebViewModuleFragment.newInstance(tags[which]), null);
                    }
                }
            }
        }
    }

    private MapView.OnDidFinishLoadingStyleListener getStyleListener() {
        if (styleLoadedCallback == null) {
            styleLoadedCallback = this::onConnectivityChanged;
        }

        return styleLoadedCallback;
    }

    /**
     * Runs the given listener when the map is ready to be interacted with. If the map is ready
     * already, the listener will be called immediately.
     *
     * @param listener the listener to run
     */
    public void runWhenReady(ResultListener<MapInteraction> listener) {
        // Ready means the map view, the interaction handle and the snippet state all exist;
        // otherwise the listener waits in FIFO order until the next flush.
        if (mapView != null && interaction != null && snippetProvider != null) {
            listener.onResult(interaction);
        } else {
            pendingInteractions.add(listener);
        }
    }

    /**
     * Runs queued listeners only once both the snippet state and the interaction exist. If a
     * listener clears interaction, each remaining listener is still polled but skipped, which
     * empties the queue.
     */
    private void flushPendingInteractions() {
        if (snippetProvider != null && interaction != null) {
            while (!pendingInteractions.isEmpty()) {
                ResultListener<MapInteraction> listener = pendingInteractions.poll();

                if (listener != null && interaction != null) {
                    listener.onResult(interaction);
                }
            }
        }
    }

    /**
     * Returns Unit so it fits the Kotlin callback taken by MembershipGates; the listener hears
     * about the region only when updateWithinRegion reports a change.
     */
    private Unit onWithinRegionChecked(CameraPosition cameraPosition, LatLngBounds latLngBounds, Boolean isPremium) {
        boolean withinRegionChanged = updateWithinRegion(cameraPosition, latLngBounds, isPremium);

        if (withinRegionChanged) {
            if (mapListener != null) {
                mapListener.onWithinRegionChanged(this, withinRegion);
            }
        }

        return null;
    }

    /**
     * Skips work when the fragment is not resumed or when the visible bounds equal those of the
     * previous idle event, so a repeated idle at the same place does not push the same viewport
     * again.
     */
    private void onCameraIdle() {
        final LatLngBounds bounds = interaction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds;

        if (trackingMode == LocationTrackingMode.NONE) {
            interaction.mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(interaction.mapboxMap.getCameraPosition()));
        }

        if (!isResumed() || interaction == null || interaction.mapboxMap == null) {
            return;
        }

        if (lastBounds != null && lastBounds.equals(bounds)) {
            return;
        }

        lastBounds = bounds;

        if (mapListener != null) {
            mapListener.onCameraSettled(this);
        }

        CameraPosition cameraPosition = interaction.mapboxMap.getCameraPosition();

        if (interactive) {
            viewModel.updateViewport(cameraPosition.zoom, bounds);
        }
    }

    /**
     * Records the camera for state saving. It fills the debug overlay only when that overlay is
     * shown, then refreshes the scale bar, altitude label and region checks for the new position.
     */
    private void onCameraMove() {
        if (!isResumed() || interaction == null || interaction.mapboxMap == null) {
            return;
        }

        Projection projection = interaction.mapboxMap.getProjection();
        CameraPosition cameraPosition = interaction.mapboxMap.getCameraPosition();
        lastCameraPosition = cameraPosition;
        LatLngBounds currentBounds = projection.getVisibleRegion(false).latLngBounds;

        if (debugTextView.getVisibility() == View.VISIBLE) {
            double areaKm2 = GeoUtils.getBoundsArea(BoundingBoxConverter.toGeometry(currentBounds));
            String distance = TextFormatter.from(requireContext()).area().format(areaKm2).text();
            // Splits the camera's toString output into one field per line: "[" gets a following
            // newline and every comma becomes a newline.
            String cameraInfo = "Camera:\n" + cameraPosition.toString().replaceAll("\\[", "[\n")
                    .replaceAll(", ", "\n")
                    .replaceAll(",", "\n");
            cameraInfo = cameraInfo.concat("\n\nBounds:\n");
            cameraInfo = cameraInfo.concat(currentBounds.toString().replaceAll("; ", "\n")
                    .replaceAll(";", "\n"));
            cameraInfo = cameraInfo.concat("\n\nArea:");
            cameraInfo = cameraInfo.concat(distance);
            cameraInfo = cameraInfo.concat("\n\nMetersPerPixel:" + projection.getMetersPerPixelAtLatitude(cameraPosition.target.getLatitude()));
            debugTextView.setText(cameraInfo);
        }

        if (mapListener != null) {
            mapListener.onCameraUpdated(this, cameraPosition, currentBounds);
        }

        scaleView.setMetersPerPixel(computeMetersPerPixel(projection));
        interaction.updateScaleView(cameraPosition);
        updateAltitude(currentBounds);
        updateCamera(cameraPosition, currentBounds);
    }

    /**
     * Measures meters per pixel at the latitude under the scale bar's top-left position, rather
     * than at the camera target.
     */
    private double computeMetersPerPixel(Projection projection) {
        int[] rect = new int[2];

        scaleView.getLocationOnScreen(rect);

        return projection.getMetersPerPixelAtLatitude(projection.fromScreenLocation(new PointF(rect[0], rect[1])).getLatitude());
    }

    /**
     * Sets overlayIntersects when the visible bounds overlap the bounding box of any offline map
     * entry. This needs a named offline map and a zoom of at least computeMinZoom. With no entries
     * or no bounds the flag becomes false, and the return value reports whether it changed.
     */
    private boolean updateOverlayIntersect(CameraPosition cameraPosition, LatLngBounds mapBounds) {
        boolean oldValue = overlayIntersects;
        overlayIntersects = false;
        List<OfflineMapOverlay.OfflineMapInfo> entries = viewModel.getHiddenSnippets();

        if (entries.isEmpty() || (mapBounds == null)) {
            return oldValue != overlayIntersects;
        }

        if (project != null && project.getOfflineMap() != null && project.getOfflineMap().getName() != null && cameraPosition.zoom >= computeMinZoom()) {
            BoundingBox mapBoxBounds = GeoConvertersKt.toBoundingBox(mapBounds);

            for (OfflineMapOverlay.OfflineMapInfo entry : entries) {
                if (mapBoxBounds.intersects(entry.getBbox())) {
                    overlayIntersects = true;
                    break;
                }
            }
        }

        return oldValue != overlayIntersects;
    }

    private void applyPadding() {
        // 8: camera mode NONE
        if (locationComponent != null && locationComponent.getCameraMode() != 8) {
            locationComponent.paddingWhileTracking(new double[]{paddingStart, paddingTop, paddingEnd, paddingBottom});
        }
    }

    /**
     * Wires every map callback, applies the global zoom cap and developer options, and schedules
     * the first scale fade. It builds the marker controller and runs an initial region check, and
     * only then schedules a flush, so queued listeners see a fully configured map.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        interaction = new MapInteraction(mapboxMap);
        mapClickListener = this::handleTap;
        mapLongClickListener = this::handleLongPress;
        // Global upper bound for now; applyZoomLimits later narrows it to the selected project's
        // maximum.
        interaction.mapboxMap.setMaxZoomPreference(getResources().getInteger(R.integer.global_max_zoom_level));
        updateMapOptions(interaction);
        scaleView.setMetersPerPixel(computeMetersPerPixel(interaction.mapboxMap.getProjection()));
        interaction.scheduleScaleFade(true);
        interaction.mapboxMap.addOnCameraIdleListener(this::onCameraIdle);
        interaction.mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
            @Override
            public void onMove(MoveGestureDetector detector) {
                if (isResumed()) {
                    Projection currentProjection = MapBoxFragment.this.interaction.mapboxMap.getProjection();
                    MapBoxFragment.this.scaleView.setMetersPerPixel(MapBoxFragment.this.computeMetersPerPixel(currentProjection));
                    LatLngBounds bounds = currentProjection.getVisibleRegion(false).latLngBounds;
                    MapBoxFragment.this.updateAltitude(bounds);
                    CameraPosition cameraPosition = MapBoxFragment.this.interaction.mapboxMap.getCameraPosition();
                    MapBoxFragment.this.updateCamera(cameraPosition, bounds);

                    if (MapBoxFragment.this.mapListener != null) {
                        MapBoxFragment.this.mapListener.onMapBoxStarted(MapBoxFragment.this);
                    }
                }
            }

            @Override
            public void onMoveBegin(MoveGestureDetector detector) {
                if (isResumed() && MapBoxFragment.this.mapListener != null) {
                    MapBoxFragment.this.mapListener.onMapBoxPaused(MapBoxFragment.this);
                    MapBoxFragment.this.interaction.scheduleScaleFade(false);
                }
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {
                if (isResumed() && MapBoxFragment.this.mapListener != null) {
                    MapBoxFragment.this.mapListener.onMapBoxResumed(MapBoxFragment.this);
                    MapBoxFragment.this.interaction.scheduleScaleFade(true);
                }
            }
        });
        // Camera movement from any source reaches onCameraMove, while the move and rotate
        // listeners only react to gestures.
        interaction.mapboxMap.addOnCameraMoveListener(this::onCameraMove);
        interaction.mapboxMap.addOnRotateListener(new MapboxMap.OnRotateListener() {
            @Override
            public void onRotateBegin(RotateGestureDetector detector) {
                if (isResumed() && MapBoxFragment.this.mapListener != null) {
                    MapBoxFragment.this.mapListener.onMapBoxStopped(MapBoxFragment.this);
                    MapBoxFragment.this.interaction.scheduleScaleFade(false);
                }
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector) {
                if (isResumed() && MapBoxFragment.this.mapListener != null) {
                    MapBoxFragment.this.mapListener.onMapBoxFocused(MapBoxFragment.this);
                    MapBoxFragment.this.interaction.scheduleScaleFade(true);
                }
            }

            @Override
            public void onRotate(RotateGestureDetector detector) {
                if (isResumed() && MapBoxFragment.this.mapListener != null) {
                    MapBoxFragment.this.mapListener.onMapBoxIdle(MapBoxFragment.this);
                }
            }
        });
        interaction.mapboxMap.setOnInfoWindowClickListener(this::onMarkerClick);
        interaction.mapboxMap.setOnInfoWindowCloseListener(this::onInfoWindowClose);
        interaction.mapboxMap.setInfoWindowAdapter(this::getInfoWindow);
        interaction.mapboxMap.setOnMarkerClickListener(this::onMarkerSelected);
        interaction.mapboxMap.getUiSettings().setCompassEnabled(false);

        if (!interactive) {
            interaction.mapboxMap.getUiSettings().setAllGesturesEnabled(false);
        }

        // Snippet markers are handled by SnippetMarkerController; before a snippet is shown, any
        // selected marker or info window is cleared. The listener can veto showing it by returning
        // false from onSnippetTap, and a missing listener allows it.
        markerTouchHandler = new SnippetMarkerController(requireContext(), interaction.mapboxMap, mapView, interaction,
                new SnippetMarkerController.SnippetInteractionListener() {
                    @Override
                    public boolean canShow(OoiSnippet snippet, LatLng latLng) {
                        if (MapBoxFragment.this.interaction != null) {
                            MapBoxFragment.this.interaction.clearSelection();
                        }

                        return MapBoxFragment.this.mapListener == null
                                || MapBoxFragment.this.mapListener.onSnippetTap(MapBoxFragment.this, snippet, latLng);
                    }

                    @Override
                    public void onDragMove(OoiSnippet snippet, LatLng startLatLon, LatLng movedLatLng) {
                        if (MapBoxFragment.this.mapListener != null) {
                            MapBoxFragment.this.mapListener.onSnippetDrag(MapBoxFragment.this, snippet, startLatLon, movedLatLng);
                        }
                    }

                    @Override
                    public void onDragEnd(OoiSnippet snippet, LatLng startLatLon, LatLng finalLatLon) {
                        if (MapBoxFragment.this.mapListener != null) {
                            MapBoxFragment.this.mapListener.onSnippetLongDrag(MapBoxFragment.this, snippet, startLatLon, finalLatLon);
                        }
                    }
                });
        updateCamera(interaction.mapboxMap.getCameraPosition(), interaction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);
        scheduleFlush();
    }

    private boolean handleTap(LatLng latLng) {
        return handleMapTap(latLng, false);
    }

    private boolean handleLongPress(LatLng latLng) {
        return handleMapTap(latLng, true);
    }

    /**
     * Resolves a tap in order. A long press first goes to the marker controller. Next comes the
     * snippet query, then the closing of an open info window or selected marker, which consumes
     * the tap when nothing was hit. A hit loads its match asynchronously. Only then is the plain
     * map-tap listener asked, and its answer decides whether the tap is consumed.
     */
    private boolean handleMapTap(LatLng latLng, boolean longPress) {
        if (interaction == null) {
            return false;
        }

        if (longPress && markerTouchHandler != null) {
            if (markerTouchHandler.handleMapClick(snippetProvider, latLng)) {
                return true;
            }
        }

        SnippetResult result = null;

        if (snippetProvider != null) {
            result = snippetProvider.query(interaction.mapboxMap, latLng, longPress, false);
        }

        boolean clearAll = false;
        // getSelectedSnippet and getSelectedMarker also deselect, so reading the selection here
        // closes any open info window.
        Pair<String, OoiSnippet> selectedSnippet = interaction.getSelectedSnippet();

        if (selectedSnippet != null) {
            if (mapListener != null) {
                mapListener.onSnippetSelectedForMap(this, selectedSnippet.getSecond());
            }

            if (result == null || result.isEmpty()) {
                return true;
            }

            clearAll = true;
        }

        Pair<String, Marker> markerPair = interaction.getSelectedMarker();

        if (markerPair != null) {
            if (mapListener != null) {
                mapListener.onMarkerInfoWindow(this, markerPair.getFirst(), markerPair.getSecond());
            }

            if (result == null || result.isEmpty()) {
                return true;
            }

            clearAll = true;
        }

        if (result != null && !result.isEmpty()) {
            result.load(requireContext()).async(match -> onSnippetResult(longPress, latLng, match));
            return true;
        } else if (clearAll) {
            return false;
        }

        if (mapListener != null) {
            if (longPress) {
                if (mapListener.onMapLongTap(this, latLng)) {
                    return true;
                }
            } else if (mapListener.onMapTap(this, latLng)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A match is reported as a single snippet first, then as a segment, then as a cluster; the
     * first non-null kind wins and the long-press flag picks the listener method.
     */
    private void onSnippetResult(boolean longPress, LatLng latLng, SnippetResult.Match match) {
        if (match == null) {
            return;
        }

        OoiSnippet snippet = match.getSnippet();

        if (snippet != null) {
            if (longPress) {
                if (mapListener != null) {
                    mapListener.onSnippetLongTap(this, snippet);
                }
            } else if (mapListener != null) {
                mapListener.onMapSnippetTap(this, snippet);
            }

            return;
        }

        Segment segment = match.getSegment();

        if (segment != null) {
            if (longPress) {
                if (mapListener != null) {
                    mapListener.onSegmentLongTap(this, segment, latLng);
                }
            } else if (mapListener != null) {
                mapListener.onSegmentTap(this, segment, latLng);
            }

            return;
        }

        List<OoiSnippet> snippets = match.getSnippets();

        if (snippets != null) {
            if (longPress) {
                if (mapListener != null) {
                    mapListener.onClusterLongTap(this, latLng, snippets);
                }
            } else if (mapListener != null) {
                mapListener.onClusterTap(this, latLng, snippets);
            }
        }
    }

    /**
     * Does nothing before the view is created.
     */
    public void updateScaleView(float zoom) {
        if (scaleView != null) {
            scaleView.setZoom(zoom);
        }
    }

    /**
     * Moves the scale bar so it starts marginLeft pixels from the map's left edge.
     */
    public void setScaleBarMarginLeft(float marginLeft) {
        if (scaleView != null && scaleView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scaleView.getLayoutParams();
            // Math.round gives the nearest pixel, so a margin of 12.5 becomes 13.
            params.leftMargin = Math.round(marginLeft);
            scaleView.setLayoutParams(params);
        }
    }

    /**
     * Runs after each style load. It tells the view model about the selected map when interactive,
     * loads snippets, initializes the project and applies its layers, and finally enables
     * tracking, which needs the style fully loaded. It does nothing once the fragment is leaving
     * or the view is destroyed.
     */
    private void initializeMap(MapInteraction interaction) {
        if (isDetached() || isRemoving() || mapView.isDestroyed()) {
            return;
        }

        if (interactive) {
            viewModel.updateSelectedMap(project, interaction.mapboxMap);
        }

        snippetProvider.load(this, project, interaction.mapboxMap, SnippetLoadMode.Type.LOAD);
        project.initialize((Application) requireContext().getApplicationContext(), interaction.mapboxMap);
        project.applyLayers(interaction.mapboxMap, getContext());
        interaction.enableLocationTracking();
    }

    /**
     * Reads the last location only when both the permission and the location service are on. With
     * no location, an interactive map that is still waiting resets its camera once. With request
     * true it asks for permission; otherwise a known location is pushed through onChanged and
     * marks the camera as waiting again.
     */
    private void refreshLocation(boolean request) {
        boolean permission = PermissionHelper.hasLocationPermission(requireContext());
        Location location = null;
        boolean locationEnabled = LocationProvider.isLocationEnabled(requireContext());

        if (locationEnabled && permission) {
            location = LocationProvider.getLastLocation(requireContext());
        }

        if (location == null && interactive && waitingForLocation) {
            runWhenReady(MapInteraction::resetCamera);
            waitingForLocation = false;
        }

        if (request) {
            PermissionHelper.requestLocationPermissionPrimary(this);
        } else {
            if (location != null) {
                waitingForLocation = true;
                onChanged(LocationProvider.getLastLocation(requireContext()));
            }
        }
    }

    private void onOfflinePrefChanged(SharedPreferences sharedPreferences, String key) {
        if (isDetached() || !isAdded() || key == null) {
            return;
        }

        if ("offline_mode_enabled".equals(key)) {
            boolean offline = OfflineSettings.isOfflineModeEnabled(requireContext());
            // The message defaults to "deactivated"; an automatic switch to an available offline
            // map takes precedence over "activated".
            int resId = com.zendelix.navigation.R.string.alert_offline_mode_deactivated;

            if (interaction != null && interaction.isOfflineMapAvailable(null)) {
                resId = com.zendelix.navigation.R.string.alert_offline_map_switch;
            } else if (offline) {
                resId = com.zendelix.navigation.R.string.alert_offline_mode_activated;
            }

            Toast toast = Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, DensityUtils.dpToPx(requireContext(), 125.0F));
            toast.show();

            reloadMap();
        }
    }

    private void onTrackingPrefChanged(SharedPreferences sharedPreferences, String key) {
        if (interaction == null) {
            return;
        }

        // Only the "state" key matters, and the screen stays on while tracking is enabled;
        // setKeepScreenOn also checks whether a recording is running.
        if (("state".equals(key))) {
            interaction.setKeepScreenOn(trackingMode != null && trackingMode.isEnabled());
        }
    }

    private void onAppPrefsChanged(SharedPreferences sharedPreferences, String key) {
        if (isDetached() || !isAdded() || key == null) {
            return;
        }

        if (key.equals(getString(com.zendelix.navigation.R.string.preference_key_app_developer_show_map_information)) ||
                key.equals(getString(com.zendelix.navigation.R.string.preference_key_app_developer_custom_map_view_fps))) {
            // Debug overlay and FPS changes are applied to the current map, while a theme change
            // needs a full rebuild.
            updateMapOptions(interaction);
        } else if (key.equals(getString(com.zendelix.navigation.R.string.preference_key_app_developer_map_theme))) {
            reloadMap();
        }
    }

    private void onMapPrefsChanged(SharedPreferences sharedPreferences, String key) {
        if (isDetached() || !isAdded() || key == null) {
            return;
        }

        // Any change to the map selection rebuilds the map.
        reloadMap();
    }

    private void onMapSettingsLoaded(MapSelector settings) {
        this.mapSettings = settings;
        reloadMap();
    }

    /**
     * Queues a snippet update, then schedules a flush, because the new snippet state may be the
     * last missing piece for readiness.
     */
    private void onSnippetProviderChanged(SnippetMapState snippetState) {
        this.snippetProvider = snippetState;
        runWhenReady(this::updateSnippetState);
        scheduleFlush();
    }

    private void updateSnippetState(MapInteraction interaction) {
        snippetProvider.load(this, project, interaction.mapboxMap, SnippetLoadMode.Type.UPDATE);
    }

    /**
     * Shows the altitude only for interactive maps with the scale enabled and a non-zero altitude,
     * and only when the last location lies inside the given bounds. A null bounds argument falls
     * back to the current visible region. In every other case the label is hidden.
     */
    private void updateAltitude(LatLngBounds bounds) {
        if (interactive && showMapScaleView) {
            if (lastLocation != null && lastLocation.hasAltitude() && lastLocation.getAltitude() != 0) {
                if (interaction != null) {
                    if (bounds != null && bounds.contains(GeoConvertersKt.toLatLng(lastLocation))) {
                        StringTemplate formatter = TextFormatter.create(requireContext(), com.zendelix.navigation.R.string.meter_above_sealevel);

                        altitudeView.setText(formatter.value(TextFormatter.from(requireContext()).altitude().format(lastLocation.getAltitude())).build());
                        altitudeView.setVisibility(View.VISIBLE);

                        return;
                    } else if (interaction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds.contains(GeoConvertersKt.toLatLng(lastLocation))) {
                        StringTemplate formatter = TextFormatter.create(requireContext(), com.zendelix.navigation.R.string.meter_above_sealevel);

                        altitudeView.setText(formatter.value(TextFormatter.from(requireContext()).altitude().format(lastLocation.getAltitude())).build());
                        altitudeView.setVisibility(View.VISIBLE);

                        return;
                    }
                }
            }
        }

        altitudeView.setVisibility(View.GONE);
    }

    /**
     * Posting rather than flushing at once lets the current call finish first; removing earlier
     * posts collapses several requests into one flush.
     */
    private void scheduleFlush() {
        handler.removeCallbacksAndMessages(null);
        handler.post(this::flushPendingInteractions);
    }

    public void reloadMap() {
        if (mapSettings == null) {
            return;
        }

        if (isRemoving()) {
            return;
        }

        project = mapSettings.createDefaultSelection(requireContext());
        updateCopyright();
        applyTheme();
        releaseLocation();

        if (mapView != null) {
            mapView.removeOnDidFinishLoadingStyleListener(getStyleListener());

            switch (getViewLifecycle().getCurrentState()) {
                case STARTED:
                    mapView.onStop();
                    break;

                case RESUMED:
                    mapView.onPause();
                    mapView.onStop();
                    break;

                default:
                    break;
            }

            mapView.onDestroy();
            container.removeView(mapView);
            mapView = null;
        }

        // Clearing the handle makes runWhenReady queue work again until onMapReady runs for the
        // new view.
        interaction = null;
        MapboxMapOptions options = new MapboxMapOptions().attributionEnabled(false)
                .camera(lastCameraPosition)
                .compassEnabled(false)
                .logoEnabled(false);
        mapView = new MapView(requireContext(), options);
        mapView.addOnDidFinishLoadingStyleListener(getStyleListener());
        container.addView(mapView, 0);
        // Two async callbacks are registered: initializeMapConfig sets the project style, and this
        // fragment's onMapReady builds the interaction handle.
        mapView.getMapAsync(this::initializeMapConfig);
        mapView.onCreate(savedMapState);
        savedMapState = null;
        mapView.getMapAsync(this);

        switch (getViewLifecycle().getCurrentState()) {
            case STARTED:
                mapView.onStart();
                break;

            case RESUMED:
                mapView.onStart();
                mapView.onResume();
                break;

            default:
                break;
        }

        if (mapListener != null && project != null) {
            mapListener.onProjectLoaded(this, project);
        }

        // Zoom limits depend on the project, so they are applied once the new map is ready.
        runWhenReady(this::applyZoomLimits);

        if (project != null && getResources().getBoolean(com.zendelix.navigation.R.bool.watch__enabled)) {
            WatchSyncHelper.syncMapStyle(requireContext(), project.createStyle(requireContext()));
        }
    }

    /**
     * Raster projects are capped at zoom 18 and others at the global maximum; a project maximum of
     * 20 therefore becomes 18 for raster tiles.
     */
    private void applyZoomLimits(MapInteraction interaction) {
        updateCamera(interaction.mapboxMap.getCameraPosition(), interaction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);

        if (project.isRaster()) {
            int maxZoom = Math.min(project.getMaxZoom(), 18);
            interaction.mapboxMap.setMaxZoomPreference(maxZoom);
        } else {
            int maxZoom = Math.min(project.getMaxZoom(), getResources().getInteger(R.integer.global_max_zoom_level));
            interaction.mapboxMap.setMaxZoomPreference(maxZoom);
        }
    }

    /**
     * With a region box any zoom from 1 qualifies; otherwise the threshold is a resource value
     * that depends on raster versus vector tiles and on tablet versus phone.
     */
    private int computeMinZoom() {
        BoundingBox box = getRegionBoxFromApp();

        if (box != null) {
            return 1;
        }

        FragmentActivity activity = getActivity();
        boolean tablet = activity != null && ViewUtils.isTablet(activity);

        if (project.isRaster()) {
            if (tablet) {
                return getResources().getInteger(R.integer.save_offline_min_zoom_level_raster_tablet);
            }

            return getResources().getInteger(R.integer.save_offline_min_zoom_level_raster_phone);
        }

        if (tablet) {
            return getResources().getInteger(R.integer.save_offline_min_zoom_level_vector_tablet);
        }

        return getResources().getInteger(R.integer.save_offline_min_zoom_level_vector_phone);
    }

    /**
     * Example: a project minimum of 3 becomes 7 when destination-app mode is enabled, and stays 3
     * otherwise; without a project the base is 1.
     */
    private int getMinZoomLevel() {
        int minZoom = project != null ? project.getMinZoom() : 1;

        return getResources().getBoolean(com.zendelix.navigation.R.bool.destination_app__enabled) ? Math.max(7, minZoom)
                : Math.max(minZoom, 1);
    }

    /**
     * The debug flag toggles the map's debug mode and the text overlay. A custom FPS is applied
     * only when it lies between 20 and 100; without developer settings it is -1 and the frame rate
     * is left unchanged.
     */
    private void updateMapOptions(MapInteraction interaction) {
        DeveloperSettings developerSettings = OAApplication.getAppServices(getContext());
        boolean debug = developerSettings != null && developerSettings.isShowMapInformation();

        if (interaction != null) {
            interaction.mapboxMap.setDebugActive(debug);
        }

        if (debugTextView != null) {
            debugTextView.setVisibility(debug ? View.VISIBLE : View.GONE);
        }

        int fps = developerSettings != null ? developerSettings.getCustomMapFps() : -1;

        if (mapView != null) {
            if (fps >= 20 && fps <= 100) {
                mapView.setMaximumFps(fps);
            }
        }
    }

    /**
     * Gives up without changing the mode when permission is missing, location is off, or the last
     * location is outside the project region. The tracking listener is removed before the mode
     * switch is queued.
     */
    public void onTrackingClick(ClickEvent.Kind event) {

        if (!PermissionHelper.requestLocationPermission(this)) {
            return;
        }

        if (!LocationProvider.isLocationEnabled(requireContext())) {
            return;
        }

        Location location = LocationProvider.getLastLocation(getContext());

        if (location != null && RegionCheck.isOutsideRegion(getContext(), GeoConvertersKt.toApiLocation(location))) {
            Toast.makeText(getContext(), com.zendelix.navigation.R.string.alert_not_in_project_region, Toast.LENGTH_LONG).show();
            return;
        }

        if (locationComponent != null) {
            locationComponent.removeOnCameraTrackingChangedListener(this);
        }

        runWhenReady(interaction -> handleClick(event, interaction));
    }

    /**
     * A double click while tracking only re-adds the tracking listener. A single click steps to
     * the next mode and a double click skips one mode. Entering FOLLOW from another tracking mode
     * first eases the bearing back to north and applies the mode when that animation ends.
     */
    private static void handleClick(ClickEvent.Kind event, MapInteraction interaction) {
        LocationTrackingMode currentMode = interaction.getTrackingModeValue();

        if ((event == ClickEvent.Kind.DOUBLE_CLICK && currentMode != LocationTrackingMode.NONE)
        ) {
            interaction.restoreTrackingListener();
            return;
        }

        LocationTrackingMode nextMode;

        if (event == ClickEvent.Kind.SINGLE_CLICK) {
            nextMode = currentMode.next();
        } else {
            nextMode = currentMode.next().next();
        }

        if (currentMode != LocationTrackingMode.NONE && nextMode == LocationTrackingMode.FOLLOW) {
            final LocationTrackingMode finalMode = nextMode;
            interaction.animateCamera(new CameraPosition.Builder(interaction.mapboxMap.getCameraPosition())
                    .bearing(0.0)
                    .build(), (resultInteraction, canceled) -> applyTrackingMode(finalMode, resultInteraction, canceled));
        } else {
            interaction.updateTrackingMode(nextMode);
        }
    }

    /**
     * The mode is applied whether the bearing animation finished or was canceled.
     */
    private static void applyTrackingMode(LocationTrackingMode nextMode, MapInteraction interaction, boolean canceled) {
        interaction.updateTrackingMode(nextMode);
    }

    /**
     * Handles a click on an info window. The snippet anchor marker reports its snippet if the
     * snippet is still in the snippet state; any other marker is reported through onMarkerLongTap.
     * Returning true consumes the click.
     */
    private boolean onMarkerClick(Marker marker) {
        final String markerKey = interaction.findMarkerKey(marker);

        if ("info_window_dummy_marker".equals(markerKey)) {
            OoiSnippet snippet = null;
            String snippetId = interaction.findSnippetKey(markerKey);

            if (snippetProvider != null) {
                snippet = snippetProvider.getSnippet(snippetId);
            }

            if (snippet != null && mapListener != null) {
                mapListener.onSnippetClicked(this, snippet);
            }
        } else {
            if (mapListener != null) {
                mapListener.onMarkerLongTap(this, markerKey, marker);
            }
        }

        return true;
    }

    private void onInfoWindowClose(Marker marker) {
        if (interactive) {
            viewModel.selectSnippet(null);
        }
    }

    /**
     * Clears any previous selection and reports taps on real markers only. Returning true consumes
     * the event, so Mapbox does not apply its default marker selection.
     */
    private boolean onMarkerSelected(Marker marker) {
        interaction.clearSelection();

        if (mapListener != null) {
            String markerKey = interaction.findMarkerKey(marker);

            if (markerKey != null && !markerKey.equals("info_window_dummy_marker")) {
                mapListener.onMarkerTap(this, interaction.findMarkerKey(marker), marker);
            }
        }

        return true;
    }

    /**
     * Marks the anchored snippet as selected in the view model and asks the listener for its view.
     * When no view is supplied, an empty FrameLayout is returned as the info window.
     */
    private View getInfoWindow(Marker marker) {
        if (mapListener != null) {
            final String markerKey = interaction.findMarkerKey(marker);

            if ("info_window_dummy_marker".equals(markerKey)) {
                OoiSnippet snippet = null;
                String snippetId = interaction.findSnippetKey(markerKey);

                if (snippetProvider != null) {
                    snippet = snippetProvider.getSnippet(snippetId);
                }

                if (snippet != null) {
                    viewModel.selectSnippet(snippet.getId());
                    final View view = mapListener.getInfoWindowForSnippet(this, snippet);

                    if (view != null) {
                        return view;
                    }
                }

            } else {
                final View view = mapListener.getInfoWindowView(this, interaction.findMarkerKey(marker), marker);

                if (view != null) {
                    return view;
                }
            }
        }

        return new FrameLayout(requireContext());
    }

    private void updateCopyright() {
        Context context = getContext();

        if (context == null || project == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();

        // A named map uses a single template line; otherwise the attributions are joined with ",
        // ", and the Mapbox logo is shown only when one of them reads "© Mapbox".
        if (project.getMapName() != null) {
            logoView.setVisibility(View.GONE);
            builder.append(TextFormatter.create(context, com.zendelix.navigation.R.string.map_copyright_with_name)
                    .replace("{map_name}", project.getMapName())
                    .build());
        } else {
            List<AttributionEntry> attributionEntries = CollectionUtils.safeCopy(project.getAttributions());

            logoView.setVisibility(View.GONE);
            copyrightView.setText(com.zendelix.navigation.R.string.map_copyright_with_name);

            for (AttributionEntry urlEntry : attributionEntries) {
                builder.append(builder.length() == 0 ? "" : ", ");
                builder.append(urlEntry.getShort());

                if (urlEntry.getShort().equals("\u00a9 Mapbox")) {
                    logoView.setVisibility(View.VISIBLE);
                }
            }
        }

        copyrightView.setText(builder.toString());
        // Leaves room for the logo: 92dp of start padding when it is visible, 5dp otherwise.
        int start = DensityUtils.dpToPx(context, logoView.getVisibility() == View.VISIBLE ? 92.0F : 5.0F);
        copyrightView.setPaddingRelative(start, copyrightView.getPaddingTop(), copyrightView.getPaddingEnd(), copyrightView.getPaddingBottom());
    }

    private void applyTheme() {
        int colorId = project.isDark(requireContext()) ? com.zendelix.navigation.R.color.oa_white : R.color.oa_gray_4b;
        int color = ColorResolver.getColor(requireContext(), colorId);

        copyrightView.setTextColor(color);
        scaleView.setPaintColor(color);
        altitudeView.setTextColor(color);
    }

    /**
     * Marks the SDK as connected before setting the style; after the style loads,
     * onConnectivityChanged sets the real offline state.
     */
    private void initializeMapConfig(MapboxMap mapboxMap) {
        Mapbox.setConnected(true);
        mapboxMap.setStyle(project.createStyle(requireContext()));
    }

    /**
     * Runs the region check through MembershipGates with the premium flag, and checks the overlay
     * overlap right away; each listener hears only about a change.
     */
    private void updateCamera(CameraPosition cameraPosition, LatLngBounds latLngBounds) {
        MembershipGates.observeOfflineAccess(this, isPremium -> MapBoxFragment.this.onWithinRegionChecked(cameraPosition, latLngBounds, isPremium));

        if (updateOverlayIntersect(cameraPosition, latLngBounds) && mapListener != null) {
            mapListener.onVisibleRegionChanged(MapBoxFragment.this, overlayIntersects);
        }
    }

    /**
     * -1 keeps the current value and other negatives become 0, so setPadding(-1, 50, -5, -1) keeps
     * start and bottom, sets top to 50 and end to 0.
     */
    public void setPadding(int paddingStart, int paddingTop, int paddingEnd, int paddingBottom) {
        this.paddingStart = paddingStart != -1 ? Math.max(paddingStart, 0) : this.paddingStart;
        this.paddingTop = paddingTop != -1 ? Math.max(paddingTop, 0) : this.paddingTop;
        this.paddingEnd = paddingEnd != -1 ? Math.max(paddingEnd, 0) : this.paddingEnd;
        this.paddingBottom = paddingBottom != -1 ? Math.max(paddingBottom, 0) : this.paddingBottom;

        if (mapInfoLayout != null) {
            mapInfoLayout.setPaddingRelative(this.paddingStart, this.paddingTop, this.paddingEnd, this.paddingBottom);
        }

        applyPadding();
    }

    public void onInteractionChanged() {
        runWhenReady((MapInteraction interaction) -> notifyVisibleRegion(interaction));
    }

    /**
     * Re-sends the current overlay flag whether or not it changed.
     */
    private void notifyVisibleRegion(MapInteraction interaction) {
        if (mapListener != null) {
            mapListener.onVisibleRegionChanged(this, overlayIntersects);
        }
    }

    /**
     * The hint is stored first because changeTrackingMode reads it. Hiding stops tracking and the
     * selection observer; showing reapplies the mode active before hiding and observes again.
     */
    public void setMapUserVisible(boolean visible) {
        this.mapUserVisibleHint = visible;

        if (interaction != null) {
            if (!visible) {
                // Only a real mode is remembered, so hiding twice keeps the first saved mode
                // instead of overwriting it with NONE.
                if (trackingMode != LocationTrackingMode.NONE) {
                    hiddenTrackingMode = trackingMode;
                }
                interaction.updateTrackingMode(LocationTrackingMode.NONE);
                viewModel.getCompassReading().removeObservers(getLifecycleOwner());
            } else {
                LocationTrackingMode mode = hiddenTrackingMode != null ? hiddenTrackingMode : trackingMode;
                hiddenTrackingMode = null;
                // setMode false forces the change even when the mode is the same, so the observers
                // for the visible state are registered again.
                interaction.changeTrackingMode(mode, false);
                viewModel.getCompassReading().observe(getLifecycleOwner(), createCompassObserver());
            }
        }
    }

    /**
     * Holder updates are used only when there is no external source, or it has no location, or
     * nothing observes its LiveData.
     */
    @Override
    public void onChanged(Location location) {
        if (locationSource == null || !locationSource.isLocationAvailable() ||
                !locationSource.getLocationData().hasActiveObservers()) {
            onLocationUpdate(location);
        }
    }


    @Override
    public void onCameraTrackingDismissed() {
        if (trackingMode != LocationTrackingMode.NONE) {
            interaction.updateTrackingMode(LocationTrackingMode.NONE);
        }
    }

    /**
     * Ignores null locations and those with NaN coordinates. A valid fix is pushed into the
     * location component, triggers the first camera reset if one is pending, and refreshes the
     * altitude against the current visible region.
     */
    private void onLocationUpdate(Location location) {
        if (location != null && !Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude())) {
            if (locationComponent != null) {
                locationComponent.forceLocationUpdate(location);
            }

            if (interactive && waitingForLocation) {
                runWhenReady(MapInteraction::resetCamera);
                waitingForLocation = false;
            }

            lastLocation = location;
            updateAltitude(null);
        }
    }

    private final Observer<CompassReading> compassObserver = this::onCompassReadingChanged;

    /** The one observer, so that observing again while visible adds no second one. */
    private Observer<CompassReading> createCompassObserver() {
        return compassObserver;
    }

    /**
     * Feeds the compass engine only while the location component is active, but always forwards
     * the reading to the data listener.
     */
    private void onCompassReadingChanged(CompassReading reading) {
        if (reading == null) {
            return;
        }

        if (locationComponent != null && locationComponent.isLocationComponentEnabled()) {
            compassSource.onCompassDataChanged(reading);
        }

        if (dataListener != null) {
            dataListener.onCompassReadingChanged(this, reading);
        }
    }

    /**
     * Padding while tracking must be reapplied each time the camera mode changes.
     */
    @Override
    public void onCameraTrackingChanged(int currentMode) {
        applyPadding();
    }

    /**
     * Callbacks from the map to its host; the boolean tap methods return whether the host consumed
     * the event.
     */
    public interface MapBoxListener {
        void onMapBoxStarted(MapBoxFragment fragment);

        void onMapBoxStopped(MapBoxFragment fragment);

        void onMarkerInfoWindow(MapBoxFragment fragment, String id, Marker marker);

        void onScaleVisibilityChanged(MapBoxFragment fragment, boolean visible);

        void onSnippetSelectedForMap(MapBoxFragment fragment, OoiSnippet snippet);

        boolean onMapLongTap(MapBoxFragment fragment, LatLng latLng);

        View getInfoWindowView(MapBoxFragment fragment, String id, Marker marker);

        void onVisibleRegionChanged(MapBoxFragment fragment, boolean intersected);

        void onCameraUpdated(MapBoxFragment fragment, CameraPosition position, LatLngBounds bounds);

        void onClusterLongTap(MapBoxFragment fragment, LatLng latLng, List<OoiSnippet> snippets);

        boolean onMapTap(MapBoxFragment fragment, LatLng latLng);

        boolean onSnippetTap(MapBoxFragment fragment, OoiSnippet snippet, LatLng latLng);

        void onSnippetDrag(MapBoxFragment fragment, OoiSnippet snippet, LatLng startLatLon, LatLng movedLatLng);

        void onWithinRegionChanged(MapBoxFragment fragment, boolean withinRegion);

        void onMapBoxResumed(MapBoxFragment fragment);

        void onSnippetLongTap(MapBoxFragment fragment, OoiSnippet snippet);

        void onTrackingModeChanged(MapBoxFragment fragment, LocationTrackingMode mode);

        void onMapBoxFocused(MapBoxFragment fragment);

        void onSnippetLongDrag(MapBoxFragment fragment, OoiSnippet snippet, LatLng startLatLon, LatLng finalLatLon);

        void onMapBoxIdle(MapBoxFragment fragment);

        void onSegmentTap(MapBoxFragment fragment, Segment segment, LatLng latLng);

        void onCameraSettled(MapBoxFragment fragment);

        void onSnippetClicked(MapBoxFragment fragment, OoiSnippet snippet);

        void onSegmentLongTap(MapBoxFragment fragment, Segment segment, LatLng latLng);

        View getInfoWindowForSnippet(MapBoxFragment fragment, OoiSnippet snippet);

        void onMarkerTap(MapBoxFragment fragment, String id, Marker marker);

        void onMarkerLongTap(MapBoxFragment fragment, String id, Marker marker);

        void onMapBoxPaused(MapBoxFragment fragment);

        void onLocationReceived(MapBoxFragment fragment, Location location);

        void onMapSnippetTap(MapBoxFragment fragment, OoiSnippet snippet);

        void onProjectLoaded(MapBoxFragment fragment, MapSelection project);

        void onClusterTap(MapBoxFragment fragment, LatLng latLng, List<OoiSnippet> snippets);
    }

    /**
     * External location feed; its LiveData is observed with sourceObserver whenever the tracking
     * mode changes.
     */
    public interface LocationSource {

        LiveData<Location> getLocationData();

        boolean isLocationAvailable();
    }

    /**
     * Receives the interaction when a camera move ends; canceled is true if the move was
     * interrupted.
     */
    public interface CameraCallback {
        void onCameraResult(MapInteraction interaction, boolean canceled);
    }

    public interface MapDataListener {
        void onCompassReadingChanged(MapBoxFragment fragment, CompassReading reading);
    }

    /**
     * Handle over one MapboxMap that reads and writes the fragment's shared state (markers,
     * tracking mode, padding, project). onMapReady creates one, and camera callbacks wrap the same
     * map in a new instance.
     */
    public class MapInteraction {

        private final MapboxMap mapboxMap;

        private MapInteraction(MapboxMap mapboxMap) {
            this.mapboxMap = mapboxMap;
        }

        /**
         * Returns false when auto-switch is off, when there are no offline entries, when the
         * project has no offline map name, or when there is no box. Without an argument the
         * visible box is used. If the current offline map already overlaps the box nothing
         * changes; otherwise the style switches to the first overlapping entry.
         */
        public boolean isOfflineMapAvailable(BoundingBox bbox) {
            if (!(new OfflineSettings(requireContext()).isAutoSwitchEnabled())) {
                return false;
            }

            List<OfflineMapOverlay.OfflineMapInfo> list = viewModel.getHiddenSnippets();
            String id = null;

            if (project != null && project.getOfflineMap() != null) {
                id = project.getOfflineMap().getName();
            }

            BoundingBox box = bbox;
            if (box == null) {
                if (interaction != null) {
                    box = interaction.getVisibleBox();
                }
            }

            if (list.isEmpty() || id == null || box == null) {
                return false;
            }

            // the current offline map already covers the box
            for (OfflineMapOverlay.OfflineMapInfo entry : list) {
                if (id.equals(entry.getBaseMapName()) && box.intersects(entry.getBbox())) {
                    return false;
                }
            }

            for (OfflineMapOverlay.OfflineMapInfo entry : list) {
                if (box.intersects(entry.getBbox())) {
                    return interaction.setMapStyle(entry.getBaseMapName(), entry.getBaseMapStyleName());
                }
            }

            return false;
        }

        /**
         * Uses 40dp of padding on every side.
         */
        public void animateToBox(BoundingBox box, boolean animate, double zoom, CameraCallback callback) {
            int padding = DensityUtils.dpToPx(requireContext(), 40.0f);
            moveToBox(box, animate, new int[]{padding, padding, padding, padding}, zoom, callback);
        }

        /**
         * Clears the map and the key table, then empties the snippet state and reloads the view
         * model so snippets are redrawn.
         */
        public void clear() {
            mapboxMap.clear();
            markers.clear();

            if (snippetProvider != null) {
                snippetProvider.edit().clear().apply(getContext(), "MapBoxFragment#MapInteraction#clear()");
                viewModel.reload();
            }
        }

        /**
         * A box outside the project region shows a toast and reports a result that was not
         * canceled. An invalid box returns without calling back. Otherwise tracking is switched
         * off so the location camera does not pull the view back.
         */
        public void moveToBox(BoundingBox bounds, boolean animate, int[] padding, double zoom, CameraCallback callback) {
            if (RegionCheck.isBoxOutsideRegion(getContext(), bounds)) {
                Toast.makeText(getContext(), com.zendelix.navigation.R.string.alert_content_not_in_project_region, Toast.LENGTH_LONG).show();

                if (callback != null) {
                    callback.onCameraResult(this, false);
                }

                return;
            }

            final CameraPosition position = computeCamera(bounds, padding, zoom);

            if (position == null) {
                return;
            }

            updateTrackingMode(LocationTrackingMode.NONE);

            if (animate) {
                animateCamera(position, callback);
            } else {
                moveTo(position, callback);
            }
        }

        /**
         * Both getters deselect as a side effect: the info-window anchor is removed and any other
         * selected marker is deselected.
         */
        public void clearSelection() {
            getSelectedSnippet();
            getSelectedMarker();
        }

        public void moveToBoxDefaultZoom(BoundingBox bounds, boolean animate, int[] padding, CameraCallback callback) {
            moveToBox(bounds, animate, padding, mapboxMap.getMaxZoomLevel(), callback);
        }

        /**
         * Returns null for a missing or invalid box. An empty span means a single point: it uses
         * the requested zoom but keeps a closer current zoom when the point is already visible
         * (requested 13, current 15, point visible, gives 15; not visible gives 13). Other boxes
         * fit with padding, and the zoom argument is not used for them.
         */
        private CameraUpdate createCameraUpdate(BoundingBox bounds, int[] padding, double zoom) {
            if (bounds == null || !bounds.isValid()) {
                return null;
            }

            CameraUpdate update;

            if (bounds.isEmptySpan()) {
                ApiLocation coordinate = bounds.getNorthEast();
                CameraPosition current = mapboxMap != null ? mapboxMap.getCameraPosition() : null;
                BoundingBox visibleBounds = getVisibleBox();
                double finalZoom = zoom;

                if (visibleBounds != null && visibleBounds.contains(coordinate)) {
                    finalZoom = Math.max(zoom, current != null ? current.zoom : zoom);
                }

                update = CameraUpdateFactory.newLatLngZoom(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()), finalZoom);
            } else {
                LatLngBounds latLngBounds = GeoConvertersKt.toLatLngBounds(bounds);
                update = new BoundsCameraUpdate(latLngBounds, padding[0], padding[1], padding[2], padding[3], 16d);
            }

            return update;
        }

        public void animateToSnippet(OoiSnippet ooiSnippet, boolean animate, double zoom, CameraCallback callback) {
            animateToBox(SnippetTypes.boundingBoxOf(ooiSnippet), animate, zoom, callback);
        }

        public boolean isProjectLoaded() {
            return project != null && project.isOfflineMap();
        }

        public void moveToSnippet(OoiSnippet ooiSnippet, boolean animate, CameraCallback callback) {
            animateToSnippet(ooiSnippet, animate, 13d, callback);
        }

        public void addMapListener(MapboxMap.OnCameraIdleListener listener) {
            if (mapboxMap != null) {
                mapboxMap.addOnCameraIdleListener(listener);
            }
        }

        public void moveToDetailed(OoiDetailed detailed, boolean animate) {
            moveToDetailedZoom(detailed, animate, 13d);
        }

        /**
         * Reports and deselects the first selected marker unless it is the info-window anchor,
         * which getSelectedSnippet handles.
         */
        public Pair<String, Marker> getSelectedMarker() {
            Pair<String, Marker> result = null;
            final List<Marker> selectedMarkers = mapboxMap.getSelectedMarkers();

            if (!selectedMarkers.isEmpty()) {
                Marker selectedMarker = selectedMarkers.get(0);
                String key = findMarkerKey(selectedMarker);

                if (!"info_window_dummy_marker".equals(key)) {
                    mapboxMap.deselectMarker(selectedMarker);
                    result = new Pair<>(key, selectedMarker);
                }
            }

            return result;
        }

        public void moveToDetailedZoom(OoiDetailed detailed, boolean animate, double zoom) {
            animateToDetailed(detailed, animate, zoom, null);
        }

        /**
         * When the anchor marker is selected it is removed, and its snippet is looked up; the pair
         * may hold a null snippet if the snippet state no longer has it.
         */
        public Pair<String, OoiSnippet> getSelectedSnippet() {
            Pair<String, OoiSnippet> result = null;
            final List<Marker> selectedMarkers = mapboxMap.getSelectedMarkers();

            if (!selectedMarkers.isEmpty()) {
                String key = findMarkerKey(selectedMarkers.get(0));

                if ("info_window_dummy_marker".equals(key)) {
                    OoiSnippet snippet = null;
                    String snippetId = findSnippetKey(key);

                    removeMarker("info_window_dummy_marker");

                    if (snippetProvider != null) {
                        snippet = snippetProvider.getSnippet(snippetId);
                    }

                    result = new Pair<>(key, snippet);
                }
            }

            return result;
        }

        public void animateToDetailed(OoiDetailed detailed, boolean animate, double zoom, CameraCallback callback) {
            animateToBox(SnippetTypes.boundingBoxOf(detailed), animate, zoom, callback);
        }

        public CameraPosition getCameraPosition() {
            return mapboxMap.getCameraPosition();
        }

        public void showDetailed(OoiDetailed detailed, boolean animate, CameraCallback callback) {
            animateToDetailed(detailed, animate, 13d, callback);
        }

        public MapSelection getProject() {
            return project;
        }

        public void moveToCoordinate(CoordinateSuggestion coordinateSuggestion, boolean animate) {
            animateToCoordinate(coordinateSuggestion, animate, 13d);
        }

        /**
         * Converts the rectangle's top-left and bottom-right screen corners to coordinates and
         * builds bounds around both.
         */
        public LatLngBounds getBoundsForRect(Rect rect) {
            if (mapboxMap != null) {
                Projection projection = mapboxMap.getProjection();
                return new LatLngBounds.Builder()
                        .include(projection.fromScreenLocation(new PointF(rect.left, rect.top)))
                        .include(projection.fromScreenLocation(new PointF(rect.right, rect.bottom)))
                        .build();
            }

            return null;
        }

        public void animateToCoordinate(CoordinateSuggestion coordinateSuggestion, boolean animate, double zoom) {
            animateToBox(SnippetTypes.coordinateBounds(coordinateSuggestion), animate, zoom, null);
        }

        public Marker getMarker(String snippetKey) {
            final Pair<Marker, String> markerPair = markers.get(snippetKey);
            Marker marker = null;

            if (markerPair != null) {
                marker = markerPair.getFirst();
            }

            return marker;
        }

        public void moveToLocation(LocationSuggestion locationSuggestion, boolean animate) {
            animateToLocation(locationSuggestion, animate, 13d);
        }

        /**
         * Searches the table linearly and compares markers by id; returns null when no key holds
         * the marker.
         */
        private String findMarkerKey(Marker value) {
            if (value == null) {
                return null;
            }

            for (Map.Entry<String, Pair<Marker, String>> entry : markers.entrySet()) {
                Marker marker = null;

                if (entry.getValue() != null) {
                    marker = entry.getValue().getFirst();
                }

                if (marker != null && marker.getId() == value.getId()) {
                    return entry.getKey();
                }
            }

            return null;
        }

        public void animateToLocation(LocationSuggestion locationSuggestion, boolean animate, double zoom) {
            animateToBox(SnippetTypes.locationBounds(locationSuggestion), animate, zoom, null);
        }

        private String findSnippetKey(String key) {
            if (key == null) {
                return null;
            }

            Pair<Marker, String> markerPair = markers.get(key);

            return markerPair != null ? markerPair.getSecond() : null;
        }

        /**
         * Scales meters per pixel by 2 to the power of the zoom difference: 10 m/px at zoom 14,
         * asked for zoom 12, gives 10 × 4 = 40.
         */
        public double getScaleForZoom(double zoom) {
            return mapboxMap != null ? mapboxMap.getProjection().getMetersPerPixelAtLatitude(mapboxMap.getCameraPosition().target.getLatitude())
                    * Math.pow(2.0, mapboxMap.getCameraPosition().zoom - zoom) : 1;
        }

        /**
         * Hands an image of the map as it is shown now to the listener, e.g. for a debug report.
         */
        public void snapshot(ResultListener<Bitmap> listener) {
            mapboxMap.snapshot(listener::onResult);
        }

        public List<BaseMapOverlay> getBaseMapOverlays() {
            Context context = getContext();

            if (context != null && mapSettings != null) {
                MapSelectionStore manager = MapSelectionStore.getInstance(context);
                return manager.getOverlays(mapSettings, manager.getAvailableOverlays(mapSettings), manager.getActiveOverlays(mapSettings));
            }

            return null;
        }

        public LatLng getCameraTarget() {
            return mapboxMap.getCameraPosition().target;
        }

        public LocationTrackingMode getTrackingModeValue() {
            return MapBoxFragment.this.trackingMode;
        }

        /**
         * Falls back to the visible region computed with the other flag if the first lookup throws
         * a NullPointerException.
         */
        public BoundingBox getVisibleBox() {
            BoundingBox bounds;
            try {
                bounds = GeoConvertersKt.toBoundingBox(mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);
            } catch (NullPointerException e) {
                bounds = GeoConvertersKt.toBoundingBox(mapboxMap.getProjection().getVisibleRegion(true).latLngBounds);
            }
            return bounds;
        }

        public double getZoom() {
            return mapboxMap.getCameraPosition().zoom;
        }

        /**
         * Activates the component only once per style, and only when the map is interactive and
         * its style is fully loaded. The default location engine stays off, so positions arrive
         * only through forceLocationUpdate from this fragment. Every call reapplies the current
         * tracking mode, even when the component already existed.
         */
        @SuppressLint("MissingPermission")
        private void enableLocationTracking() {
            if (interactive && mapboxMap.getStyle() != null && mapboxMap.getStyle().isFullyLoaded()) {
                if (locationComponent == null) {
                    locationComponent = mapboxMap.getLocationComponent();
                    locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(requireContext(), mapboxMap.getStyle())
                            .useDefaultLocationEngine(false)
                            .locationComponentOptions(LocationComponentOptions.builder(requireContext())
                                    .foregroundDrawable(R.drawable.tracking_marker)
                                    .enableStaleState(true)
                                    .trackingGesturesManagement(true)
                                    .trackingInitialMoveThreshold(DensityUtils.dpToPxFloat(requireContext(), 50.0F))
                                    .trackingMultiFingerMoveThreshold(DensityUtils.dpToPxFloat(requireContext(), 75.0F))
                                    .staleStateTimeout(3000L)
                                    .build()).build());

                    interaction.setFollowMode(saveOfflineMode);
                    // Region bounds and minimum zoom are applied when the component is created,
                    // after follow mode has set its own minimum zoom.
                    interaction.fitCameraToRegion();

                    locationComponent.setCompassEngine(compassSource);
                    locationComponent.setLocationComponentEnabled(true);

                    if (lastLocation != null) {
                        locationComponent.forceLocationUpdate(lastLocation);
                    }

                    locationComponent.addOnLocationClickListener(this::onLocationReady);
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }

                changeTrackingMode(trackingMode, false);
            }
        }

        public boolean isProjectCached() {
            return project != null && project.isOfflineSavable();
        }

        public boolean isOfflineCapable() {
            return project != null && project.isDark(requireContext());
        }

        public boolean isScaleVisible() {
            return showMapScaleView && scaleView != null && scaleView.getAlpha() > 0.0F;
        }

        public boolean isWithinRegionValue() {
            return MapBoxFragment.this.withinRegion;
        }

        private void onLocationReady() {
            final Location location = locationComponent.getLastKnownLocation();

            if (mapListener != null) {

                if (location != null) {
                    mapListener.onLocationReceived(MapBoxFragment.this, location);
                }
            }
        }

        private void fadeOutScale(AnimatorListenerAdapter adapter) {
            scaleView.animate().setListener(adapter).alpha(0.0F);
            altitudeView.animate().alpha(0.0F);
        }

        /**
         * Ends an animated start of tracking: re-adds the tracking listener, pushes the location,
         * then switches the camera to the follow mode.
         */
        private void onCameraMovedForLocation(Location location, int forever, MapInteraction interaction, boolean canceled) {
            if (locationComponent != null) {
                locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            MapBoxFragment.this.onChanged(location);

            if (locationComponent != null && locationComponent.getCameraMode() != forever) {
                locationComponent.setCameraMode(forever);
            }
        }

        private void restoreTrackingListener() {
            if (locationComponent != null) {
                locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
            }
        }

        public void stopLocation() {
            MapBoxFragment.this.refreshLocation(false);
        }

        public SnippetMapState.MapInteractionBuilder getSnippetCache() {
            return snippetProvider.edit();
        }

        public void resetCamera() {
            moveTo(computeCameraPosition(), null);
        }

        public void moveToCamera(CameraPosition position) {
            moveTo(position, null);
        }

        public void moveTo(final CameraPosition position, CameraCallback callback) {
            if (position == null) {
                return;
            }

            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(withPadding(position)), createCameraCallback(callback));
            scaleView.setMetersPerPixel(computeMetersPerPixel(mapboxMap.getProjection()));
        }

        public void animateTo(CameraPosition position, boolean padding, CameraCallback callback) {
            if (position == null) {
                return;
            }

            CameraPosition updatedPosition = !padding ? withPadding(position) : position;
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(updatedPosition), createCameraCallback(callback));
            scaleView.setMetersPerPixel(computeMetersPerPixel(mapboxMap.getProjection()));
        }

        public Marker removeMarker(String snippetKey) {
            Pair<Marker, String> markerEntry = markers.remove(snippetKey);

            if (markerEntry != null) {
                Marker marker = markerEntry.getFirst();

                if (marker != null) {
                    mapboxMap.removeMarker(marker);
                }

                return marker;
            }

            return null;
        }

        /**
         * Drops bearing-following to plain following, then turns the map to north with an eased
         * move.
         */
        public void resetTracking() {
            if (interaction == null) {
                return;
            }

            if (trackingMode == LocationTrackingMode.FOLLOW_WITH_BEARING) {
                updateTrackingMode(LocationTrackingMode.FOLLOW);
            }

            interaction.mapboxMap.resetNorth();
            moveCamera(new CameraPosition.Builder(mapboxMap.getCameraPosition()).bearing(0.0).build());
        }

        /**
         * Fading out happens after 30 seconds. Fading in cancels the running animation and every
         * pending fade first. The listener learns the resulting visibility when an animation ends.
         */
        private void scheduleScaleFade(boolean fadeOut) {
            if (!showMapScaleView) {
                return;
            }

            AnimatorListenerAdapter adapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (mapListener != null) {
                        mapListener.onScaleVisibilityChanged(MapBoxFragment.this, MapInteraction.this.isScaleVisible());
                    }
                }
            };

            if (fadeOut) {
                uiHandler.postDelayed(() -> fadeOutScale(adapter), TimeUnit.SECONDS.toMillis(30L));
            } else {
                scaleView.animate().cancel();
                uiHandler.removeCallbacksAndMessages(null);
                scaleView.animate().setListener(adapter).alpha(1.0F);
                altitudeView.animate().alpha(1.0F);
            }
        }

        /**
         * Keeps the screen on only if the keep-screen-on preference is set (default true) and
         * either tracking is active or a recording is running.
         */
        private void setKeepScreenOn(boolean interactionMode) {
            Window window = getActivity() != null ? getActivity().getWindow() : null;

            if (window != null && getContext() != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean trackingValue = preferences.getBoolean(getContext().getString(com.zendelix.navigation.R.string.preference_key_app_tracking_and_gps_keep_screen_on), true);
                RecordingPreferences recordingPreferences = new RecordingPreferences(requireContext());
                boolean recordingValue = recordingPreferences.isRecording();

                if (trackingValue && (interactionMode || recordingValue)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        @SuppressLint("MissingPermission")
        public void updateTrackingMode(LocationTrackingMode newMode) {
            changeTrackingMode(newMode, true);
        }

        /**
         * Returns null and adds nothing when the key is null or already taken.
         */
        public Marker addMarker(String key, String snippetId, MarkerOptions options) {
            if (key != null && !markers.containsKey(key)) {
                final Marker marker = mapboxMap.addMarker(options);
                markers.put(key, new Pair<>(marker, snippetId));
                return marker;
            }

            return null;
        }

        /**
         * With setMode true an unchanged mode is ignored, while false forces the change. Each mode
         * observes one location holder and releases the others; NONE uses heading updates when
         * visible and background updates when hidden. The tracking listener is detached during the
         * switch and re-added afterwards, either directly or in the animation callback.
         */
        private void changeTrackingMode(LocationTrackingMode newMode, boolean setMode) {
            if (getContext() == null) {
                return;
            }

            if (setMode && newMode == trackingMode) {
                return;
            }

            LocationTrackingMode oldMode = trackingMode;
            trackingMode = newMode;

            if (locationComponent != null) {
                locationComponent.removeOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            // render modes: 4 compass, 8 gps; camera modes: 8 none, 24 tracking, 32 tracking compass, 34 tracking gps
            int cameraMode = 4;
            int follow;

            switch (newMode) {
                case FOLLOW:
                    LocationUpdates.HOLDER.getInstance(getContext()).observe(getLifecycleOwner(), MapBoxFragment.this);
                    HeadingUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
                    BackgroundLocationUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
                    follow = 24;
                    break;
                case FOLLOW_WITH_BEARING:
                    LocationUpdates.HOLDER.getInstance(getContext()).observe(getLifecycleOwner(), MapBoxFragment.this);
                    HeadingUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
                    BackgroundLocationUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
                    follow = 32;
                    break;
                case FOLLOW_WITH_HEADING:
                    LocationUpdates.HOLDER.getInstance(getContext()).observe(getLifecycleOwner(), MapBoxFragment.this);
                    HeadingUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
                    BackgroundLocationUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
                    cameraMode = 8;
                    follow = 34;
                    break;
                default:
                    follow = 8;
                    LocationUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);

                    if (mapUserVisibleHint) {
                        HeadingUpdates.HOLDER.getInstance(getContext()).observe(getLifecycleOwner(), MapBoxFragment.this);
                        BackgroundLocationUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
                    } else {
                        BackgroundLocationUpdates.HOLDER.getInstance(requireContext()).observe(getLifecycleOwner(), MapBoxFragment.this);
                        HeadingUpdates.HOLDER.getInstance(getContext()).removeObserver(MapBoxFragment.this);
                    }
                    break;
            }

            setKeepScreenOn(newMode.isEnabled());

            if (locationSource != null) {
                locationSource.getLocationData().observe(getLifecycleOwner(), sourceObserver);
            }

            if (locationComponent != null && locationComponent.getRenderMode() != cameraMode) {
                locationComponent.setRenderMode(cameraMode);
            }

            final Location location = LocationProvider.getLastLocation(requireContext());
            boolean moved = false;

            // Only the switch from NONE to tracking, with a location inside the region, may move
            // the camera. If the zoom is below 13 it eases to the location at zoom 13 and sets the
            // camera mode when the move ends (zoom 10 animates; zoom 14 sets the mode at once).
            if (location != null &&
                    oldMode == LocationTrackingMode.NONE && trackingMode != LocationTrackingMode.NONE &&
                    !RegionCheck.isOutsideRegion(getContext(), GeoConvertersKt.toApiLocation(location)) &&
                    locationComponent != null) {
                double zoom = Math.max(mapboxMap.getCameraPosition().zoom, 13.0);
                moved = true;

                if (zoom != mapboxMap.getCameraPosition().zoom) {
                    final int foreverMode = follow;
                    animateCamera(new CameraPosition.Builder()
                            .zoom(zoom)
                            .target(GeoConvertersKt.toLatLng(location))
                            .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                            .bearing(mapboxMap.getCameraPosition().bearing)
                            .tilt(mapboxMap.getCameraPosition().tilt)
                            .build(), (interaction, canceled) -> onCameraMovedForLocation(location, foreverMode, interaction, canceled));
                } else {
                    moved = false;
                }
            }

            if (!moved) {
                if (locationComponent != null) {
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }

                MapBoxFragment.this.onChanged(location);

                if (locationComponent != null && locationComponent.getCameraMode() != follow) {
                    locationComponent.setCameraMode(follow);
                }
            }

            if (mapListener != null) {
                mapListener.onTrackingModeChanged(MapBoxFragment.this, trackingMode);
            }
        }

        public Marker addMarkerWithoutSnippet(String key, MarkerOptions options) {
            return addMarker(key, null, options);
        }

        /**
         * Replaces any previous anchor marker with one at the snippet's point, sized to the info
         * window height, and selects it so the info window opens.
         */
        public void showSnippetInfoWindow(OoiSnippet snippet) {
            Context context = getContext();

            if (context == null) {
                return;
            }

            clearSelection();

            if (snippet != null && snippet.getPoint() != null) {
                int height = InfoWindowSizes.getHeight(context, snippet);
                // invisible icon, only used to anchor the info window above the snippet
                Bitmap bitmap = Bitmap.createBitmap(DensityUtils.dpToPx(context, 20.0F), height, Bitmap.Config.ALPHA_8);
                removeMarker("info_window_dummy_marker");
                Marker marker = addMarker("info_window_dummy_marker", snippet.getId(),
                        new MarkerOptions()
                                .position(new LatLng(snippet.getPoint().getLatitude(), snippet.getPoint().getLongitude()))
                                .icon(IconFactory.getInstance(context).fromBitmap(bitmap))
                                .title(snippet.getTitle()));
                mapboxMap.selectMarker(marker);
            }
        }

        public void moveCamera(CameraPosition position) {
            animateCamera(position, null);
        }

        public void startFollowing() {
            MapBoxFragment.this.refreshLocation(true);
        }

        /**
         * Eases over 700 ms with the current padding applied.
         */
        public void animateCamera(CameraPosition position, CameraCallback callback) {
            if (position == null) {
                return;
            }

            mapboxMap.easeCamera(CameraUpdateFactory.newCameraPosition(withPadding(position)), 700, createCameraCallback(callback));
        }

        /**
         * Scale visibility follows the zoom rule in updateScaleView, while the altitude label
         * follows the flag alone.
         */
        public void setLocationVisible(boolean visible) {
            showMapScaleView = visible;
            updateScaleView(mapboxMap.getCameraPosition());
            altitudeView.setVisibility(showMapScaleView ? View.VISIBLE : View.GONE);
        }

        public void applySnippetChange(SnippetMapState.MapInteractionBuilder builder) {
            builder.apply(getContext(), "MapBoxFragment#MapInteraction#apply()");
            viewModel.reload();
        }

        /**
         * Returns false without a context, settings or identifier; otherwise returns the store's
         * result.
         */
        public boolean setMapStyle(String identifier, BaseMapStyle.Name style) {
            Context context = getContext();

            if (context != null && mapSettings != null && identifier != null) {
                return MapSelectionStore.getInstance(context).setBaseMapStyle(mapSettings, identifier, style);
            }

            return false;
        }

        private CameraPosition withPadding(CameraPosition position) {
            return new CameraPosition.Builder(position)
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
        }

        public void setOverlayEnabled(BaseMapOverlay.Name name, boolean enable) {
            Context context = getContext();

            if (context != null && mapSettings != null && name != null) {
                MapSelectionStore.getInstance(context).setOverlayEnabled(mapSettings, name, enable);
            }
        }

        public void setFollowMode(boolean enable) {
            saveOfflineMode = enable;
            mapboxMap.removeOnMapClickListener(mapClickListener);
            mapboxMap.removeOnMapLongClickListener(mapLongClickListener);

            if (enable) {
                moveCamera(new CameraPosition.Builder(mapboxMap.getCameraPosition())
                        .bearing(0.0)
                        .tilt(0.0)
                        .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                        .build()
                );
            } else {
                mapboxMap.addOnMapClickListener(mapClickListener);
                mapboxMap.addOnMapLongClickListener(mapLongClickListener);
            }

            mapboxMap.getUiSettings().setRotateGesturesEnabled(!enable);
            mapboxMap.getUiSettings().setScrollGesturesEnabled(!enable);
            mapboxMap.setMinZoomPreference(enable ? computeMinZoom() : getMinZoomLevel());
            scaleView.setVisibility(!enable && showMapScaleView ? View.VISIBLE : View.GONE);
            altitudeView.setVisibility(!enable && showMapScaleView ? View.VISIBLE : View.GONE);
            copyrightView.setVisibility(!enable ? View.VISIBLE : View.GONE);
        }

        /**
         * Limits zooming out to one level beyond the zoom that fits the region: a fit at 9.4 with
         * a minimum of 7 gives 8.4. It then widens the box by the padding converted to meters (100
         * px at 2.5 m/px gives 250 m) and restricts the camera target to it.
         */
        private void fitCameraToRegion() {
            BoundingBox box = getRegionBoxFromApp();

            if (box != null) {
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(GeoConvertersKt.asLatLng(box.getNorthEast()))
                        .include(GeoConvertersKt.asLatLng(box.getSouthWest()))
                        .build();

                CameraPosition minPosition = mapboxMap.getCameraForLatLngBounds(bounds, new int[]{0, 0, 0, 0});
                if (minPosition != null) {
                    double zoom = minPosition.zoom;
                    mapboxMap.setMinZoomPreference(Math.max(zoom - 1.0, getMinZoomLevel()));
                }

                double meterPerPixel = mapboxMap.getProjection().getMetersPerPixelAtLatitude(mapboxMap.getCameraPosition().target.getLatitude());
                long paddingStartMeters = Math.round(paddingStart * meterPerPixel);
                long paddingTopMeters = Math.round(paddingTop * meterPerPixel);
                long paddingEndMeters = Math.round(paddingEnd * meterPerPixel);
                long paddingBottomMeters = Math.round(meterPerPixel * paddingBottom);
                BoundingBox regionBox = box.newBuilder().padding(new long[]{paddingStartMeters, paddingTopMeters, paddingEndMeters, paddingBottomMeters}).build();

                if (regionBox != null) {
                    box = regionBox;
                }

                mapboxMap.setLatLngBoundsForCameraTarget(new LatLngBounds.Builder().include(GeoConvertersKt.asLatLng(box.getNorthEast()))
                        .include(GeoConvertersKt.asLatLng(box.getSouthWest())).build());
            }
        }

        /**
         * When the owner is destroyed the source is cleared, and the current mode is applied again
         * (a no-op when it is unchanged).
         */
        public void setLocationSource(LifecycleOwner owner, LocationSource source) {
            locationSource = source;
            owner.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void onDestroy() {
                    locationSource = null;
                    MapInteraction.this.updateTrackingMode(trackingMode);
                }
            });
            updateTrackingMode(trackingMode);
        }

        /**
         * Shows the scale bar only from zoom 5 upwards while enabled, and notifies the listener
         * only when visibility actually changes.
         */
        private void updateScaleView(CameraPosition position) {
            int visibility = scaleView.getVisibility();
            scaleView.setVisibility(showMapScaleView && position.zoom >= 5.0 ? View.VISIBLE : View.GONE);

            if (visibility != scaleView.getVisibility() && mapListener != null) {
                mapListener.onScaleVisibilityChanged(MapBoxFragment.this, isScaleVisible());
            }
        }

        public CameraPosition getCameraForBox(BoundingBox bounds) {
            return getCameraForBoxZoom(bounds, mapboxMap.getMaxZoomLevel());
        }

        /**
         * Returns null for a null callback. Results are delivered only while the fragment is
         * neither detached nor being removed.
         */
        private MapboxMap.CancelableCallback createCameraCallback(CameraCallback cameraCallback) {
            if (cameraCallback == null) {
                return null;
            }

            return new MapboxMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (!isDetached() && !isRemoving() && MapInteraction.this.mapboxMap != null) {
                        cameraCallback.onCameraResult(MapBoxFragment.this.new MapInteraction(MapInteraction.this.mapboxMap), false);
                    }
                }

                @Override
                public void onCancel() {
                    if (!isDetached() && !isRemoving() && MapInteraction.this.mapboxMap != null) {
                        cameraCallback.onCameraResult(MapBoxFragment.this.new MapInteraction(MapInteraction.this.mapboxMap), true);
                    }
                }
            };
        }

        public CameraPosition getCameraForBoxZoom(BoundingBox bounds, double maxZoom) {
            int padding = DensityUtils.dpToPx(requireContext(), 40.0f);
            return computeCamera(bounds, new int[]{padding, padding, padding, padding}, maxZoom);
        }

        public void fitBox(BoundingBox bounds) {
            fitBoxZoom(bounds, mapboxMap.getMaxZoomLevel());
        }

        /**
         * Returns null when the box is missing or invalid.
         */
        public CameraPosition computeCamera(BoundingBox bounds, int[] padding, double zoom) {
            CameraUpdate update = createCameraUpdate(bounds, padding, zoom);

            return update != null ? update.getCameraPosition(mapboxMap) : null;
        }

        public void fitBoxZoom(BoundingBox bounds, double maxZoom) {
            fitBoxWithZoom(bounds, true, maxZoom);
        }

        public void centerOn(ApiLocation location) {
            centerOnLocation(location, true);
        }

        public void fitBoxAnimated(BoundingBox bounds, boolean animated) {
            fitBoxWithZoom(bounds, animated, mapboxMap.getMaxZoomLevel());
        }

        /**
         * With animate true the move is eased over 700 ms; otherwise it is instant. Zoom, bearing
         * and tilt are kept and only the target changes.
         */
        public void centerOnLocation(ApiLocation coordinate, boolean animate) {
            CameraPosition position = null;
            if (mapboxMap != null) {
                position = mapboxMap.getCameraPosition();
            }

            if (coordinate != null && coordinate.isValid() && position != null) {

                CameraPosition newPosition = new CameraPosition.Builder(position)
                        .target(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))
                        .build();

                if (animate) {
                    moveCamera(newPosition);
                } else {
                    moveToCamera(newPosition);
                }
            }
        }

        public void fitBoxWithZoom(BoundingBox bounds, boolean animated, double maxZoom) {
            animateToBox(bounds, animated, maxZoom, null);
        }
    }
}
