/*
 * Full-screen dialog over the map where the user frames an area and saves it for offline use. It
 * listens to map events and to the MapSavingView rectangle; on each change the rectangle is turned
 * into geographic bounds clipped to the configured region, and from those it estimates a download
 * size from tile counts and an area in square kilometres. The download button checks connectivity,
 * then membership or the destination-app flag and the region, and hands the clipped bounds plus an
 * optional zoom cap to SaveOfflineService. From onStart to onStop it hides overlays and map
 * content not suited to offline maps, recording each change so onStop can undo exactly those. All
 * map access waits for the host activity's runOnMapInteraction.
 */
package com.zendelix.showcase.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import elevation.ElevationProfileModule;
import mapoptions.MapOptionsDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.navigation.R;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.map.MapTile;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.LocationTrackingMode;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;

import app.dialog.BaseDialogFragment2;
import app.extensions.GeoConvertersKt;
import app.livedata.MapContentLiveData;
import app.menu.OoiNavigator;
import maplayers.MapLayer;
import maplayers.RasterLayer;
import app.offline.MapSelection;
import app.settings.MapRegionConfig;
import app.ui.MembershipGates;
import app.ui.binding.LayoutHolder;
import purchase.PurchaseSettings;
import geocoding.GeoUtils;
import units.UnitConverter;
import text.LocaleHolder;
import formatting.TextFormatter;
import geometry.BoundingBoxConverter;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class OfflineDownloadDialog extends BaseDialogFragment2 implements MapFragment.MapFragmentListener, MapSavingView.OnSavingRectChangedListener {

    public MapSavingView            savingView;
    public TextView                 mapSizeView;
    public TextView                 mapAreaView;
    public SwitchMaterial           fullSizeSwitch;
    public TextView                 fullSizeHintView;
    public StandardButton           downloadButton;
    /**
     * Fetched in onStart; hideUnsupportedOverlays and restoreOverlays both read it, so they depend
     * on onStart having run first.
     */
    public MapContentLiveData       offlineSettings;
    /**
     * Overlays switched off by hideUnsupportedOverlays; restoreOverlays re-enables them and
     * empties the list.
     */
    public List<BaseMapOverlay>     hiddenOverlays       = new ArrayList<>();
    /**
     * Each flag marks one content setting changed by hideUnsupportedOverlays so restoreOverlays
     * reverts only those; restoreLayerSix marks offline maps switched on rather than off.
     */
    public boolean                  restoreLayerOne      = false;
    public boolean                  restoreLayerTwo      = false;
    public boolean                  restoreLayerThree    = false;
    public boolean                  restoreLayerFour     = false;
    public boolean                  restoreLayerFive     = false;
    public boolean                  restoreLayerSix      = false;


    public OfflineDownloadDialog() {
        // Required empty public constructor
    }

    private void showDownloadFragment(MapBoxFragment.MapInteraction mapInteraction) {
        // With no current fragment the options dialog is simply not shown.
        BaseFragment baseFragment = getHostFragment().getCurrentFragment();
        if (baseFragment != null) {
            // Opens the map options dialog so the user can choose layers before saving.
            baseFragment.showDialogIfAbsent(MapOptionsDialog.newInstance(requireContext(), true), ElevationProfileModule.class.getName());
        }
    }

    private void onLayerSelectionClicked(View view) {
        getMapProvider().runOnMapInteraction(mapInteraction -> showDownloadFragment(mapInteraction));
    }

    /**
     * The activity that hosts the fragments and shows their dialogs.
     */
    private BaseFragment.BaseFragmentHost getHostFragment() {
        // The host activity has to implement BaseFragmentHost; otherwise this cast throws
        // ClassCastException.
        return (BaseFragment.BaseFragmentHost) requireActivity();
    }

    /**
     * The activity's access to the map: map interaction once it is ready, and map listeners.
     */
    private ToolbarFragment.MapHandler getMapProvider() {
        // Same cast requirement: the host activity has to implement MapHandler.
        return (ToolbarFragment.MapHandler) requireActivity();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    public static OfflineDownloadDialog newInstance() {
        Bundle args = new Bundle();
        OfflineDownloadDialog fragment = new OfflineDownloadDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog reacts only to map events and project loads; the marker, segment, snippet,
     * cluster, layer and location callbacks do nothing and return null or false.
     */
    @Override
    public View getInfoWindowView(MapFragment mapFragment, String tag, Marker marker) {
        return null;
    }

    @Override
    public void onMarkerTap(MapFragment mapFragment, String tag, Marker marker) {
        // Do nothing
    }

    @Override
    public void onMarkerLongTap(MapFragment mapFragment, String tag, Marker marker) {
        // Do nothing
    }

    @Override
    public void onMarkerInfoWindow(MapFragment mapFragment, String tag, Marker marker) {
        // Do nothing
    }

    @Override
    public void onSegmentTap(MapFragment mapFragment, Segment segment, LatLng position) {
        // Do nothing
    }

    @Override
    public void onSegmentLongTap(MapFragment mapFragment, Segment segment, LatLng position) {
        // Do nothing
    }

    @Override
    public void onSnippetSelectedForMap(MapFragment mapFragment, OoiSnippet snippet) {
        // Do nothing
    }

    @Override
    public void onSnippetLongTap(MapFragment mapFragment, OoiSnippet snippet) {
        // Do nothing
    }

    @Override
    public void onSnippetDrag(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to) {
        // Do nothing
    }

    @Override
    public void onSnippetLongDrag(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to) {
        // Do nothing
    }

    @Override
    public void onClusterTapped(MapFragment mapFragment, LatLng location, List<OoiSnippet> clusteredSnippets) {
        // Do nothing
    }

    @Override
    public void onClusterLongTap(MapFragment mapFragment, LatLng location, List<OoiSnippet> clusteredSnippets) {
        // Do nothing
    }

    @Override
    public boolean onSnippetTap(MapFragment mapFragment, OoiSnippet snippet, LatLng position) {
        return false;
    }

    @Override
    public boolean onMapTap(MapFragment mapFragment, LatLng position) {
        return false;
    }

    @Override
    public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent event) {
        // Moving the camera changes what ground the fixed screen rectangle covers, so both
        // estimates are recomputed.
        if (event == MapFragment.MapEvent.CAMERA_CHANGED) {
            updateSizeEstimate(savingView.getAbsoluteSavingRect());
            updateAreaEstimate(savingView.getAbsoluteSavingRect());
        }
    }

    /**
     * A new project can add or remove layers, which decides both the switch visibility and how
     * size is estimated.
     */
    @Override
    public void onProjectLoaded(MapFragment mapFragment, @NonNull MapSelection sources) {
        updateFullSizeViews(sources);
        updateSizeEstimate(savingView.getAbsoluteSavingRect());
        updateAreaEstimate(savingView.getAbsoluteSavingRect());
    }

    @Override
    public void onLayerChanged(MapFragment mapFragment, LocationTrackingMode mode) {

    }

    @Override
    public View getInfoWindowForSnippet(MapFragment mapFragment, OoiSnippet snippet) {
        return null;
    }

    @Override
    public void onSnippetClicked(MapFragment mapFragment, OoiSnippet snippet) {
        // Do nothing
    }

    @Override
    public void onInfoWindowShown(MapFragment mapFragment, OoiSnippet snippet) {
        // Do nothing
    }

    @Override
    public void onLocationReceived(MapFragment mapFragment, Location location) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, de.alpstein.alpregio.HistorischesWeserbergland.R.style.AppTheme_Dialog_FullscreenTransparent);
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Touches on the dialog window are also handed to the host activity, which holds the map,
        // so gestures reach it as well; returning false lets the dialog's own views still handle
        // the event.
        if (dialog.getWindow() != null && dialog.getWindow()
                .getDecorView() != null) {
            dialog.getWindow()
                    .getDecorView()
                    .setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            requireActivity().dispatchTouchEvent(event);
                            return false; // let other touch events continue
                        }
                    });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final LayoutHolder holder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_map_saving, inflater, container);

        savingView = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_saving_view);
        // Resizing the rectangle feeds onSavingRectChanged, which refreshes both estimates.
        savingView.setOnSavingRectChangedListener(this);

        final ImageButton layerButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_layer_selection);
        layerButton.setOnClickListener(v -> onLayerSelectionClicked(v));

        downloadButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.btn_download);
        downloadButton.setOnClickListener(v -> onDownloadButtonClicked(v));

        mapAreaView = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_area);
        mapSizeView = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.map_size);

        fullSizeSwitch = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.full_size_download);
        // Switch and hint stay hidden until a project with layers is known; updateFullSizeViews
        // decides.
        fullSizeSwitch.setVisibility(View.GONE);
        fullSizeHintView = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.full_size_download_hint);
        fullSizeHintView.setVisibility(View.GONE);
        // Toggling changes only the size estimate; the zoom cap is read from the switch again when
        // the download starts.
        fullSizeSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onFullSizeToggled(compoundButton, isChecked));
        getMapProvider().runOnMapInteraction(mapInteraction -> refreshFullSizeViews(mapInteraction));

        // One-shot hook: once the view is laid out its rectangle has a size, so the first
        // estimates are made here and the listener removes itself; returning false cancels this
        // drawing pass.
        savingView.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Update size and area estimate before the first draw
                        updateSizeEstimate(savingView.getAbsoluteSavingRect());
                        updateAreaEstimate(savingView.getAbsoluteSavingRect());

                        // Remove again
                        savingView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        return false;
                    }
                });

        Button closeButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.close_button);
        closeButton.setOnClickListener(v -> onCloseClicked(v));

        return holder.getView();
    }

    @Override
    public void onSavingRectChanged(Rect bounds) {
        updateSizeEstimate(bounds);
        updateAreaEstimate(bounds);
    }

    /**
     * Area does not depend on the switch, so only the size is refreshed.
     */
    public final void onFullSizeToggled(CompoundButton buttonView, boolean isChecked) {
        updateSizeEstimate(savingView.getAbsoluteSavingRect());
    }

    public final void refreshFullSizeViews(MapBoxFragment.MapInteraction mapInteraction) {
        final MapSelection project = mapInteraction.getProject();
        // Without a project the switch and hint keep their current visibility.
        if (project != null) {
            updateFullSizeViews(project);
        }
    }

    /**
     * Resets tracking, then turns off and remembers each base-map overlay not available offline,
     * then switches off five content settings that are on and switches offline maps on if it is
     * off, setting the matching restore flag for every change made.
     */
    public final void hideUnsupportedOverlays(MapBoxFragment.MapInteraction mapInteraction) {
        mapInteraction.resetTracking();

        List<BaseMapOverlay> overlays = mapInteraction.getBaseMapOverlays();
        for (BaseMapOverlay overlay : overlays) {
            if (!overlay.isAvailableForOffline()) {
                hiddenOverlays.add(overlay);

                mapInteraction.setOverlayEnabled(overlay.getOverlayName(), false);
            }
        }

        if (offlineSettings.isPelvaNixEnabled()) {
            restoreLayerOne = true;
            offlineSettings.setPelvaNixEnabled(false);
        }

        if (offlineSettings.isMyMapEnabled()) {
            restoreLayerTwo = true;
            offlineSettings.setMyMapEnabled(false);
        }

        if (offlineSettings.isInteractiveElementsEnabled()) {
            restoreLayerThree = true;
            offlineSettings.setInteractiveElementsEnabled(false);
        }

        if (offlineSettings.isNearbyEnabled()) {
            restoreLayerFour = true;
            offlineSettings.setNearbyEnabled(false);
        }

        if (offlineSettings.isDradeZoEnabled()) {
            restoreLayerFive = true;
            offlineSettings.setDradeZoEnabled(false);
        }

        // The inverse of the settings above: offline maps are forced on, so restoreLayerSix means
        // switching them back off.
        if (!offlineSettings.isOfflineMapsEnabled()) {
            restoreLayerSix = true;
            offlineSettings.setOfflineMapsEnabled(true);
        }
    }

    /**
     * Undoes only what hideUnsupportedOverlays recorded, then clears the list and all flags, so a
     * second call with no hide in between changes nothing.
     */
    public final void restoreOverlays(MapBoxFragment.MapInteraction mapInteraction) {
        for (BaseMapOverlay overlay : hiddenOverlays) {
            mapInteraction.setOverlayEnabled(overlay.getOverlayName(), true);
        }
        hiddenOverlays.clear();

        if (restoreLayerOne) {
            offlineSettings.setPelvaNixEnabled(true);
        }

        if (restoreLayerTwo) {
            offlineSettings.setMyMapEnabled(true);
        }

        if (restoreLayerThree) {
            offlineSettings.setInteractiveElementsEnabled(true);
        }

        if (restoreLayerFour) {
            offlineSettings.setNearbyEnabled(true);
        }

        if (restoreLayerFive) {
            offlineSettings.setDradeZoEnabled(true);
        }

        if (restoreLayerSix) {
            offlineSettings.setOfflineMapsEnabled(false);
        }
        restoreLayerOne = restoreLayerTwo = restoreLayerThree = restoreLayerFour = restoreLayerFive = restoreLayerSix = false;
    }

    public final void updateSizeEstimate(Rect absoluteRect) {
        // A zero-width or zero-height rectangle, such as one not yet laid out, yields no estimate
        // and leaves the previous text in place.
        if (absoluteRect.height() == 0 || absoluteRect.width() == 0) {
            return;
        }

        // Start async calculation of approximately how big the download will be
        getMapProvider().runOnMapInteraction(mapInteraction -> calculateSizeEstimate(absoluteRect, mapInteraction));
    }

    public final void updateAreaEstimate(Rect absoluteRect) {
        // Start async calculation of approximately how big the area is
        getMapProvider().runOnMapInteraction(mapInteraction -> calculateAreaEstimate(absoluteRect, mapInteraction));
    }

    /**
     * Result of the membership check: a paid user, or any user once a project is loaded, may save
     * if the map is inside the region; otherwise, with pro upgrades enabled, the dialog closes and
     * the purchase dialog opens with impression tracking; if neither holds nothing happens.
     * Returns null as the Unit result.
     */
    public final Unit onPremiumCheckResult(MapBoxFragment.MapInteraction mapInteraction, Boolean isPaidUser) {
        if (isPaidUser || mapInteraction.isProjectLoaded()) {
            if (mapInteraction.isWithinRegionValue()) {
                final Integer maxZoom = getZoomLimit(mapInteraction);
                startOfflineSaving(mapInteraction, savingView.getAbsoluteSavingRect(), maxZoom);
            } else {
                // Show notification that download is not available in this area
                Toast.makeText(requireContext(), R.string.map_download_not_available, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
            dismiss();
            Analytics.trackImpressionClicked(Analytics.ImpressionType.OFFLINE_DOWNLOAD);
            Analytics.trackImpressionShown(Analytics.ImpressionType.OFFLINE_DOWNLOAD);
            OoiNavigator.showPurchaseDialog(this);
        }
        return null;
    }

    public final void onDownloadButtonClicked(View view) {
        getMapProvider().runOnMapInteraction(mapInteraction -> onDownloadClicked(mapInteraction));
    }

    public final void onDownloadClicked(MapBoxFragment.MapInteraction mapInteraction) {
        // Without a network the user is told and the dialog closes before any check or download.
        if (!ConnectivityHelper.isNetworkAvailable(requireContext())) {
            Toast.makeText(requireContext(), R.string.alert_offline_text, Toast.LENGTH_SHORT)
                    .show();
            dismiss();
            return;
        }

        // When the destination-app flag is off, the asynchronous membership check decides; when it
        // is on, only the region check applies.
        if (!getResources().getBoolean(R.bool.destination_app__enabled)) {
            MembershipGates.observeOfflineAccess(OfflineDownloadDialog.this, isPaidUser -> onPremiumCheckResult(mapInteraction, isPaidUser));
        } else if (mapInteraction.isWithinRegionValue()) {
            final Integer maxZoom = getZoomLimit(mapInteraction);
            startOfflineSaving(mapInteraction, savingView.getAbsoluteSavingRect(), maxZoom);
        } else {
            // Show notification that download is not available in this area
            Toast.makeText(requireContext(), R.string.map_download_not_available, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Turns the screen rectangle into map bounds and intersects them with the region box by taking
     * the larger west and south and the smaller east and north edges; for example view longitudes
     * 8.0 to 10.0 against region 9.0 to 11.0 give 9.0 to 10.0. Returns null without a region
     * config or map bounds, and the unclipped bounds when the region box is null.
     */
    public final LatLngBounds getClippedBounds(MapBoxFragment.MapInteraction mapInteraction, Rect rect) {
        LatLngBounds latLngBounds = mapInteraction.getBoundsForRect(rect);
        final MapRegionConfig regionConfig = OAApplication.getUserServices(getContext());

        if (regionConfig == null || latLngBounds == null) {
            return null;
        }

        final BoundingBox regionBounds = regionConfig.getRegionBounds();

        if (regionBounds != null) {
            final double left = Math.max(latLngBounds.getLonWest(), regionBounds.getSouthWest()
                                                                                .getLongitude());
            final double right = Math.min(latLngBounds.getLonEast(), regionBounds.getNorthEast()
                                                                                 .getLongitude());
            final double bottom = Math.max(latLngBounds.getLatSouth(), regionBounds.getSouthWest()
                                                                                   .getLatitude());
            final double top = Math.min(latLngBounds.getLatNorth(), regionBounds.getNorthEast()
                                                                                .getLatitude());

            latLngBounds = new LatLngBounds.Builder().include(new LatLng(top, right))
                                                     .include(new LatLng(bottom, left))
                                                     .build();
        }

        return latLngBounds;
    }

    /**
     * Size is flatSize × 10000 plus 25000 per raster tile. Example: no layers and 50 tiles over
     * zooms 1–14 give flatSize 1100 and 11,000,000 bytes. With one raster range of zooms 10–12
     * counting 4, 9 and 25 tiles, full is 38 × 25000 + 10,000,000 = 10,950,000 and essential,
     * which drops the top zoom, is 13 × 25000 + 10,000,000 = 10,325,000. Non-raster layers add 2
     * per tile of zooms 1–14 to flatSize instead.
     */
    public final void calculateSizeEstimate(Rect rect, MapBoxFragment.MapInteraction mapInteraction) {
        long sizeEssential, sizeFull;
        boolean hasNativeOverlays = false;


        LatLngBounds bounds = getClippedBounds(mapInteraction, rect);

        if (bounds != null) {
            final MapSelection project = mapInteraction.getProject();
            hasNativeOverlays = project != null && project.hasLayers();
            long flatSize = 1000;
            long tilesFull, tilesEssential;
            if (hasNativeOverlays) {
                tilesFull = 0;
                tilesEssential = 0;
                for (MapLayer mapLayer : project.getLayers()) {
                    if (mapLayer.getType() == MapLayer.Type.RASTER && mapLayer instanceof RasterLayer) {
                        for (RasterLayer.TileRange tileRange : ((RasterLayer) mapLayer).getTileRanges()) {
                            tilesFull += countTiles(bounds, tileRange.getMinZoom(), tileRange.getMaxZoom());
                            // When the range covers a single zoom, maxZoom − 1 is below minZoom
                            // and countTiles adds 0.
                            tilesEssential += countTiles(bounds, tileRange.getMinZoom(), tileRange.getMaxZoom() - 1);
                        }
                    } else {
                        // Other layers are estimated for zoom levels 1-14
                        flatSize += countTiles(bounds, 1, 14) * 2;
                    }
                }
            } else {
                // Cheap approximation of tiles (ZL1-14)
                flatSize = 1000 + countTiles(bounds, 1, 14) * 2;
                tilesFull = 0;
                tilesEssential = 0;
            }

            final long baseSize = flatSize * 10000;
            sizeFull = tilesFull * 25000 + baseSize;
            sizeEssential = baseSize + tilesEssential * 25000;
        } else {
            sizeEssential = 0;
            sizeFull = 0;
        }

        long size = sizeEssential;

        // Without native overlays or with the fullSizeSwitch turned on, the full size is shown.
        if (!hasNativeOverlays || fullSizeSwitch.isChecked()) {
            size = sizeFull;
        }

        // Zero means the bounds were null; the last text stays. Rounding goes up to a multiple of
        // the step: with a step of 100000, 10,325,000 becomes ceil(103.25) × 100000 = 10,400,000.
        if (size > 0) {
            double roundingStep = UnitConverter.getInstance()
                                               .getRoundingStep(5.0);
            long roundedValue = (long) (Math.ceil(size / roundingStep) * roundingStep);
            mapSizeView.setText(TextFormatter.forContext(requireContext())
                                             .byteSize()
                                             .format(roundedValue));
        }
    }

    public final void calculateAreaEstimate(Rect rect, MapBoxFragment.MapInteraction mapInteraction) {
        final LatLngBounds bounds = getClippedBounds(mapInteraction, rect);

        if (bounds != null) {
            // Dividing by 1,000,000 turns the bounds area from square metres into square
            // kilometres for display.
            double sqkm = GeoUtils.getBoundsArea(BoundingBoxConverter.toGeometry(bounds)) / 1000_000.0;
            mapAreaView.setText(TextFormatter.forContext(requireContext())
                              .area()
                              .squareKilometers(sqkm)
                              .build());
        }
    }

    /**
     * Counts tiles over the inclusive zoom range by projecting two opposite corners to tile x/y at
     * each zoom; min and max make the corner order irrelevant. Example: x 10 to 12 and y 20 to 21
     * give 3 × 2 = 6 tiles. Returns 0 when minZoom is greater than maxZoom.
     */
    public final long countTiles(LatLngBounds latLngBounds, int minZoom, int maxZoom) {
        long tileCount = 0;

        for (int zoom = minZoom; zoom <= maxZoom; ++zoom) {
            LatLng latLngNW = new LatLng(latLngBounds.getLatSouth(), latLngBounds.getLonWest());
            LatLng latLngSE = new LatLng(latLngBounds.getLatNorth(), latLngBounds.getLonEast());

            MapTile northwest = MapTile.from(GeoConvertersKt.toApiLocation(latLngNW), zoom);
            MapTile southeast = MapTile.from(GeoConvertersKt.toApiLocation(latLngSE), zoom);

            int left = Math.min(northwest.getX(), southeast.getX());
            int top = Math.min(northwest.getY(), southeast.getY());

            int width = Math.max(northwest.getX(), southeast.getX()) - left + 1;
            int height = Math.max(northwest.getY(), southeast.getY()) - top + 1;

            tileCount += width * height;
        }

        return tileCount;
    }


    /**
     * Sends the clipped bounds, plus the zoom cap when one is given, to SaveOfflineService, then
     * opens the offline progress dialog; the dialog closes afterwards and also when bounds are
     * null, but not on the early return for a missing activity or context.
     */
    public final void startOfflineSaving(MapBoxFragment.MapInteraction mapInteraction, Rect absoluteRect, @Nullable Integer maxZoomLimit) {
        final LatLngBounds bounds = getClippedBounds(mapInteraction, absoluteRect);

        if (bounds != null) {
            final Activity activity = getActivity();
            final Context context = getContext();
            if (activity == null || context == null) {
                return;
            }
            final Intent offlineServiceIntent = new Intent(getActivity(), SaveOfflineService.class);
            offlineServiceIntent.putExtra("lat_lng_bounds", bounds);
            if (maxZoomLimit != null) {
                offlineServiceIntent.putExtra("max_zoom_limit", maxZoomLimit);
            }
            activity.startService(offlineServiceIntent);
            context.startActivity(IntentFactory.createOfflineDialogIntent(context));
        }

        dismiss();
    }

    /**
     * Highest raster maxZoom minus the configured number of levels to skip, or minus 1 without a
     * context. Example: ranges up to 16 and 14 with 2 levels skipped give 14. Starts from 0, so
     * without raster ranges the result is 0.
     */
    public final int getMaxZoomLimit(MapBoxFragment.MapInteraction mapInteraction) {
        int maxZoom = 0;

        final Context context = getContext();
        final int level = context != null ? context.getResources()
                .getInteger(de.alpstein.alpregio.HistorischesWeserbergland.R.integer.number_of_zoom_levels_to_skip_for_essential_download) : 1;

        final MapSelection project = mapInteraction.getProject();
        if (project != null && project.hasLayers()) {
            for (MapLayer mapLayer : project.getLayers()) {
                if (mapLayer.getType() == MapLayer.Type.RASTER && mapLayer instanceof RasterLayer) {
                    for (RasterLayer.TileRange tileRange : ((RasterLayer) mapLayer).getTileRanges()) {
                        maxZoom = Math.max(maxZoom, tileRange.getMaxZoom() - level);
                    }
                }
            }
        }

        return maxZoom;
    }

    /**
     * Null means no cap, so the full zoom range is saved: used when there are no layers or the
     * full-size switch is on.
     */
    public final Integer getZoomLimit(MapBoxFragment.MapInteraction mapInteraction) {
        final MapSelection project = mapInteraction.getProject();
        return project != null && project.hasLayers() && !fullSizeSwitch.isChecked() ? getMaxZoomLimit(mapInteraction) : null;
    }

    public final void updateFullSizeViews(MapSelection project) {
        final boolean hasNativeOverlays = project.hasLayers();
        if (hasNativeOverlays) {
            fullSizeSwitch.setVisibility(View.VISIBLE);
            fullSizeHintView.setVisibility(View.VISIBLE);
        } else {
            fullSizeSwitch.setVisibility(View.GONE);
            fullSizeHintView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Estimates are refreshed each time the dialog comes back to the foreground.
        updateSizeEstimate(savingView.getAbsoluteSavingRect());
        updateAreaEstimate(savingView.getAbsoluteSavingRect());
    }

    @Override
    public void onStart() {
        super.onStart();
        getMapProvider().addMapListener(this);

        // Obtained before hiding, since hideUnsupportedOverlays changes settings through it.
        offlineSettings = MapContentLiveData.Companion.getInstance(requireActivity().getApplication());
        getMapProvider().runOnMapInteraction(mapInteraction -> hideUnsupportedOverlays(mapInteraction));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops map events reaching the dialog, then undoes the overlay and setting changes made
        // in onStart.
        getMapProvider().removeMapListener(this);
        getMapProvider().runOnMapInteraction(mapInteraction -> restoreOverlays(mapInteraction));
    }
}
