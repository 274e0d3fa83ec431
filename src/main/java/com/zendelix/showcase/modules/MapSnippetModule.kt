/*
 * Runs a map screen that ties a map, reached through withMapInteraction and getMapHandler, to a
 * hidden child MapSnippetFragment holding a horizontal snippet list, with MapViewModel as the
 * source of content. The view model's map state is redrawn onto the map in showRelatedContent,
 * while its networkStatus feeds the snippet list in onSnippetsLoaded. Map callbacks arrive under
 * MapFragment's listener names and are passed on to open handlers that subclasses override.
 * Showing or closing a snippet flips mapSnippetShown, which is kept in the saved state and drives
 * createMapConfig, the bottom bar and the back stack. Camera positions go to an activity-scoped
 * view model keyed by simpleClassName, but only when isCameraPositionSaved() returns true.
 */
package com.zendelix.showcase.modules

import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper
import com.zendelix.showcase.pelvanix.PelvaNixHelper
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.RecommendedFilterBarView
import com.zendelix.showcase.map.ClusterSnippetSheet
import com.zendelix.showcase.map.LocationTrackingMode
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.map.MapSpotHeightsBannerView
import com.zendelix.showcase.map.MapStatusBannerView
import com.zendelix.showcase.settings.DialogSettingsStore
import app.pelvanix.ui.PelvaNixFragment
import app.dialog.AlertDialogFragment
import elevation.ElevationProfileModule
import app.extensions.canExecuteTransaction
import app.extensions.isOtherOfType
import app.extensions.observeBatched
import app.extensions.toApiLocation
import app.extensions.toBoundingBox
import app.gallery.ImageViewerFragment
import app.detail.GettingThereFragment
import app.avalanche.KnowledgePageSliderDialogFragment
import app.avalanche.OoiAction
import mymap.tiles.SnippetMapState
import app.offline.MapSelection
import app.ui.MembershipGates
import app.menu.OoiNavigator
import purchase.PurchaseSettings
import app.snippets.SnippetListFragment
import utils.BackStackListener
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isLandscape
import app.snippet.LayoutHelper.isSplitScreen
import app.snippet.VibrationHelper
import app.viewmodel.CameraPositionViewModel
import app.viewmodel.MapViewModel
import app.viewmodel.SharedUserViewModel
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR

import java.util.concurrent.atomic.AtomicReference

/**
 * Open base for map modules. Subclasses change its behaviour by overriding the open hooks, such as
 * restoreMapState, isCameraPositionSaved, defaultSnippetIndex, getSnippetActionsView and
 * onDarkMapChanged. It also serves as the listener for the snippet list, the map fragment, alert
 * dialogs, the status banner and the knowledge page dialog.
 */
open class MapSnippetModule : ToolbarFragment(), MapSnippetFragment.SnippetListener, MapFragment.MapFragmentListener,
    SnippetListFragment.ItemClickListener, AlertDialogFragment.ButtonClickListener,
    MapStatusBannerView.Listener, KnowledgePageSliderDialogFragment.Listener {


    /**
     * True from onSnippetShown, for a snippet that isShowableOnMap accepts, until onSnippetClosed.
     * onCreate restores it from the saved state. It drives isBottomBarItem and the snippet height
     * and bottom bar in createMapConfig.
     */
    private var mapSnippetShown = false
    /**
     * Set in onViewCreated by view id and left null when the layout lacks the view. Every use goes
     * through ?. so that a missing view is skipped.
     */
    private var spotHeightsBannerView: MapSpotHeightsBannerView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    /**
     * Also set to null in onActivityCreated, after the view is removed from its parent, when both
     * the buddy_beacon__enabled and dradezo__enabled flags are off.
     */
    private var statusBannerView: MapStatusBannerView? = null
    private var filterBarView: RecommendedFilterBarView? = null

    /**
     * Set only when getSnippetActionsView hides a visible status banner to make room.
     * hideSpotHeights then brings the banner back only in that case, so a banner hidden for any
     * other reason stays hidden.
     */
    private var statusBannerHidden = false
    /**
     * The child fragment is found by its tag or created in onViewCreated. It stays null when the
     * layout has no snippet container or the transaction could not run. In that case selection
     * calls do nothing and showMapSnippet returns false.
     */
    private var snippetFragment: MapSnippetFragment? = null
    private var snippetContainer: View? = null


    /**
     * Scoped to this fragment. The camera view model is scoped to the activity, so stored
     * positions outlive this fragment's view and instance.
     */
    val snippetViewModel: MapViewModel by viewModels()
    val cameraViewModel: CameraPositionViewModel  by activityViewModels()


    /**
     * The snippet currently visible in the list, or null when there is no snippet fragment.
     */
    val currentSnippet: OoiSnippet?
        get() = snippetFragment?.visibleSnippet

    /**
     * With -1, elementAtOrNull returns null, so by default showRelatedContent highlights nothing
     * unless a snippet is current. A subclass returning 0 highlights the first snippet key
     * instead.
     */
    open val defaultSnippetIndex: Int
        get() = -1

    /**
     * For example, with the module_is_bottom_bar_item argument set to true and a snippet open,
     * this is false. It is true again once the snippet closes.
     */
    override val isBottomBarItem: Boolean
        get() = isModuleBottomBarItem() && !mapSnippetShown

    val isMapSnippetShown: Boolean
        get() = mapSnippetShown

    /**
     * True only when the drawer is open, the device is in landscape and the activity is not in
     * split screen. When there is no view, the elvis operator yields false.
     */
    val isElevationProfileShown: Boolean
        get() {
            return elevationProfileView?.let {
                it.isDrawerOpen
                        && requireContext().isLandscape
                        && !requireActivity().isSplitScreen
            } ?: false
        }


    /**
     * Used as the key into cameraViewModel. Because this::class is the runtime class, each
     * subclass stores its own position unless it overrides this.
     */
    open val simpleClassName: String
        get() = this::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a first creation there is no bundle, so the flag starts as false.
        mapSnippetShown = savedInstanceState?.getBoolean(KEY_MAP_SNIPPET_SHOWN, false) ?: false
    }

    /**
     * The flag is written first and the camera position is pushed into the view model before super
     * saves the rest of the state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_MAP_SNIPPET_SHOWN, mapSnippetShown)

        saveCameraPosition()

        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring the camera needs both the opt-in and a position already stored for this class
        // name. Otherwise the value is null and the else branch runs.
        val cameraPosition: CameraPosition? = if (isCameraPositionSaved()) {
            cameraViewModel.getCameraPosition(simpleClassName)
        } else {
            null
        }

        if (cameraPosition != null) {
            // Here restoreMapState(true) runs from the animation's completion callback. The else
            // branch calls restoreMapState(false) straight away.
            withMapInteraction { restoreCameraPosition(cameraPosition, this, savedInstanceState, it) }
        } else {
            restoreMapState(false, savedInstanceState)
        }

        view.findViewById<View>(AppR.id.map_snippets_fragment_container)?.let { snippetContainer ->
            this.snippetContainer = snippetContainer

            // The fragment is looked up by tag first, so that a child restored by the fragment
            // manager after recreation is reused instead of a second one being added.
            var snippetFragment = childFragmentManager.findFragmentByTag(MAP_SNIPPET_FRAGMENT_TAG) as? MapSnippetFragment

            if (snippetFragment == null && canExecuteTransaction()) {
                // Builds the arguments for a horizontal list in mode 1.
                val args = SnippetListFragment.newBuilder()
                    .setMode(1)
                    .setOrientation(RecyclerView.HORIZONTAL)

                snippetFragment = MapSnippetFragment.newInstance(args)

                if (snippetFragment != null) {
                    // The fragment is added hidden with commitNow, so it is attached before this
                    // method returns. It becomes visible only in onSnippetShown. This transaction
                    // is not added to the back stack.
                    childFragmentManager.beginTransaction()
                        .replace(snippetContainer.id, snippetFragment, MAP_SNIPPET_FRAGMENT_TAG)
                        .hide(snippetFragment)
                        .commitNow()
                }
            }

            // This is assigned even when it is null, which turns off the list-related paths for
            // this view.
            this.snippetFragment = snippetFragment

            // Back pops the entry added in onSnippetShown; the padding follows the snippet's visibility.
            childFragmentManager.addOnBackStackChangedListener(object : BackStackListener(this) {
                override fun onBackStackChanged(currentEntryName: String?, previousEntryName: String?, entryCount: Int, previousEntryCount: Int) {
                    getPaddingProvider()?.update()
                }
            }.forTag(MAP_SNIPPET_FRAGMENT_TAG))
        }

        // Each lookup may return null when the layout has no such view.
        elevationProfileView = view.findViewById(AppR.id.elevation_profile_view)
        filterBarView = view.findViewById(AppR.id.recommendations_filter_bar)

        statusBannerView = view.findViewById(AppR.id.feature_status_view)
        spotHeightsBannerView = view.findViewById(AppR.id.map_spot_height_view)

        // Passes the map's isOfflineCapable value to updateDarkMode once an interaction is
        // available.
        withMapInteraction { onMapInteractionReady(it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The map state goes through observeBatched with 250 ms to observeRelatedContent, which
        // redraws the map.
        snippetViewModel.getState().observeBatched(safeViewLifecycleOwner, 250L) { observeRelatedContent(it) }

        // Network status is observed only when a snippet fragment exists, because onSnippetsLoaded
        // feeds nothing else.
        if (snippetFragment != null) {
            snippetViewModel.networkStatus.observeBatched(safeViewLifecycleOwner, 1_000L) { onSnippetsLoaded(it) }
        }

        // A null update is ignored. A center takes precedence over a bounding box. For example, a
        // center of (47.5, 11.2) animates to that point at a fixed zoom of 13.0, while an update
        // with only a bbox calls fitBox.
        snippetViewModel.getCameraTarget().observe(safeViewLifecycleOwner) { cameraUpdate ->
            if (cameraUpdate != null) {
                withMapInteraction {
                    if (cameraUpdate.center != null) {
                        it.animateTo(CameraPosition.Builder().target(LatLng(cameraUpdate.center!!.latitude, cameraUpdate.center!!.longitude)).zoom(13.0).build(), false, null)
                    } else if (cameraUpdate.bbox != null) {
                        it.fitBox(cameraUpdate.bbox!!)
                    }
                }
            }
        }

        // Remove the map status banner view if neither buddy beacon nor audio guide is enabled
        if (!resources.getBoolean(R.bool.buddy_beacon__enabled) &&
            !resources.getBoolean(R.bool.dradezo__enabled)) {
            // Removing the view and nulling the field turns every later statusBannerView?. call
            // into a no-op.
            statusBannerView?.let {
                (it.parent as? ViewGroup)?.removeView(it)
            }
            statusBannerView = null
        } else {
            // When one of the flags is on, user changes feed onProStatusChanged, which enables or
            // disables the banner.
            SharedUserViewModel.userFor(this)
                .observe(safeViewLifecycleOwner) { onProStatusChanged(it) }
        }
    }

    override fun onStart() {
        super.onStart()

        // The map listener is added in onStart and removed in onStop, so map callbacks reach this
        // module only while it is started.
        getMapHandler()?.addMapListener(this)
    }

    override fun onStop() {
        super.onStop()

        getMapHandler()?.removeMapListener(this)
    }

    override fun onResume() {
        super.onResume()

        // Map controls are disabled while any dialog is showing on resume.
        if (isAnyDialogShowing()) {
            setMapControlsEnabled(false)
        }

        // While the elevation profile dialog is showing, visible views are hidden with alpha 0.
        // That alpha is the mark that the FULLSCREEN_DISABLED branch of onFullscreenChanged looks
        // for when it makes them visible again.
        if (isDialogShowing(ElevationProfileModule::class.java.name)) {
            elevationProfileView?.let {
                if (it.visibility == View.VISIBLE) {
                    it.alpha = 0f
                    it.visibility = View.GONE
                }
            }

            statusBannerView?.let {
                if (it.visibility == View.VISIBLE) {
                    it.alpha = 0f
                    it.visibility = View.GONE
                }
            }
        }
    }

    override fun onDestroyView() {
        // During a configuration change, onSaveInstanceState has already stored the camera
        // position, so it is stored here only otherwise.
        if (!requireActivity().isChangingConfigurations) {
            saveCameraPosition()
        }

        super.onDestroyView()
    }

    override fun handleIntentData(intentData: Bundle): Boolean {
        // Both known actions return true, which consumes the intent even when its data is
        // incomplete. Any other action falls through to super.
        when (intentData.getString("intent_action")) {
            INTENT_SHOW_MAP_ACTION -> {
                val baseMapIdentifier = intentData.getString("base_map_identifier")
                val baseMapVariantIdentifier =
                    BaseMapStyle.Name.from(intentData.getString("base_map_variant_identifier"))
                val boundingBoxLatLngBounds: LatLngBounds? =
                    intentData.getParcelable("lat_lng_bounds")

                // The style and bounds are applied only when both the base map identifier and the
                // bounds are present. The variant is passed on as returned by
                // BaseMapStyle.Name.from.
                if (baseMapIdentifier != null && boundingBoxLatLngBounds != null) {
                    withMapInteraction {
                        showMapStyleAt(boundingBoxLatLngBounds, baseMapIdentifier, baseMapVariantIdentifier, it)
                    }
                }

                return true
            }
            INTENT_SHOW_SNIPPET_ACTION -> {
                // The order is: close any cluster sheet, redraw the cached map content, then
                // select the snippet. A snippet that cannot be selected in the list is handed to
                // the view model as a contextual snippet instead.
                snippetFragment?.dismissDialog(CLUSTER_MAP_SNIPPET_BOTTOM_SHEET)

                withMapInteraction {
                    reloadMapContent(it)
                }

                intentData.getParcelable<OoiSnippetWrapper>("ooi_snippet")?.value()?.let { snippet ->
                    if (!showMapSnippet(snippet, true)) {
                        snippetViewModel.addContextualSnippet(snippet)
                    }
                }

                return true
            }
            else -> return super.handleIntentData(intentData)
        }
    }

    /**
     * The tap is always reported as handled, even when planRouteTo does nothing because the route
     * planner is off.
     */
    override fun onMapTap(fragment: MapFragment, point: LatLng): Boolean {
        planRouteTo(point)
        return true
    }

    /**
     * Marker taps are ignored here; taps on snippets arrive through onSnippetClicked and
     * onInfoWindowShown.
     */
    override fun onMarkerTap(fragment: MapFragment, key: String, marker: Marker) = Unit

    /**
     * By default a marker has no info window view.
     */
    open fun getMarkerInfoWindow(fragment: MapFragment, key: String, marker: Marker): View? {
        return null
    }

    open fun onInfoWindowClick(fragment: MapFragment, key: String, marker: Marker) = Unit

    open fun onInfoWindowLongClick(fragment: MapFragment, key: String, marker: Marker) = Unit

    override fun onSnippetClicked(fragment: MapFragment, snippet: OoiSnippet) {
        handleGeoJsonMarkerClick(fragment, snippet)
    }

    open fun onSnippetLongClick(fragment: MapFragment, snippet: OoiSnippet) = Unit

    open fun onSnippetInfoClick(fragment: MapFragment, snippet: OoiSnippet) = Unit

    /**
     * Allows every drag to start by default.
     */
    open fun onSnippetDragStart(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean {
        return true
    }

    /**
     * The spot heights banner follows the snippet while it is dragged, showing the distance to the
     * current point.
     */
    override fun onSnippetDrag(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        spotHeightsBannerView?.updateDistance(fragment, to.toApiLocation())
    }

    /**
     * Dropping a dragged snippet plans a route to the drop point.
     */
    open fun onSnippetDragEnd(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        planRouteTo(to)
    }

    /**
     * Hides the spot heights banner, which may bring the status banner back, dismisses the list
     * snippet with false and clears the view model's selection.
     */
    open fun onSnippetDeselected(fragment: MapFragment, snippet: OoiSnippet?) {
        hideSpotHeights()

        snippetFragment?.dismissSnippet(false)
        snippetViewModel.clearSelectedSnippet()
    }

    /**
     * Returns null, meaning no callout, when the route planner is off, for region, avalanche
     * report and condition snippets, and for crossing data and the winter track types. Otherwise
     * it shows the spot heights banner as a side effect and builds buttons in order. For example,
     * a snippet that is neither the own position nor a PelvaNix snippet, nor a ski resort, gets
     * Start here, a divider, then Next.
     */
    open fun getSnippetActionsView(fragment: MapFragment, snippet: OoiSnippet): View? {
        if (!resources.getBoolean(R.bool.route_planner__enabled)) {
            return null
        }

        if (snippet.type == OoiType.REGION || snippet.type == OoiType.AVALANCHE_REPORT
            || snippet.type == OoiType.CONDITION) {
            return null
        }

        if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.CROSSING
            || snippet.type == OoiType.MOUNTAIN_LIFT
            || snippet.type == OoiType.SKI_RUN
            || snippet.type == OoiType.CROSS_COUNTRY_SKI_RUN
            || snippet.type == OoiType.WINTER_HIKING_TRACK
            || snippet.type == OoiType.SNOW_SHOEING_TRACK
            || snippet.type == OoiType.SLEDGING_TRACK) {
            return null
        }

        spotHeightsBannerView?.visibility = View.VISIBLE
        spotHeightsBannerView?.updateDistance(fragment, snippet.point)

        // The status banner makes room for the spot heights banner and comes back in hideSpotHeights()
        if (statusBannerView?.visibility == View.VISIBLE) {
            statusBannerHidden = true
            onVisibilityChanged(false)
        }

        val context = requireContext()
        val actionsView = LayoutHelper.createCalloutLayout(context)
        val isPelvaNix = snippet.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON)

        if (snippet.type != OoiType.SKIRESORT && !isPelvaNix) {
            val startHereButton = LayoutHelper.createTextViewFromResource(context, R.string.start_here)
            startHereButton.setOnClickListener { view -> onStartHereClicked(snippet, view) }
            actionsView.addView(startHereButton)
            actionsView.addView(LayoutHelper.createDividerView(context))
        }

        val pelvaNixEnabled = resources.getBoolean(R.bool.buddy_beacon__enabled)
        // Reads the user's current value once instead of observing it; a missing user counts as
        // not pro.
        val isProUser = SharedUserViewModel.userFor(this).value?.membership?.isProUser == true
        val isUnlocked = PurchaseSettings.isUnlocked(requireContext())

        var isOwnPosition = false
        // The own position counts only for LOCATION data whose isOwnPosition is set.
        if (snippet.isOtherOfType(OtherSnippetData.Type.LOCATION)) {
            val data = (snippet as? OtherSnippet)?.data as? LocationSnippetData
            if (data != null && data.isOwnPosition) {
                isOwnPosition = true
            }
        }

        // Sending a beacon needs the flag, pro status or an unlock, and an own position or a
        // PelvaNix snippet. Without these, an own position gets no button in this slot, and every
        // other snippet gets Next.
        if (pelvaNixEnabled && (isProUser || isUnlocked) && (isOwnPosition || isPelvaNix)) {
            val sendBeaconButton = LayoutHelper.createTextViewFromResource(context, R.string.pelvanix_send_my_beacon)
            sendBeaconButton.setOnClickListener { view -> onPelvaNixClicked(snippet, this, view) }
            actionsView.addView(sendBeaconButton)
            actionsView.addView(LayoutHelper.createDividerView(context))
        } else if (!isOwnPosition) {
            val nextButton = LayoutHelper.createTextViewFromResource(context, R.string.midalor_next)
            nextButton.setOnClickListener { view -> onNextTourClicked(this, fragment, view) }
            actionsView.addView(nextButton)
        }

        // OTHER snippets and the own position also get a create POI button.
        if (snippet.type == OoiType.OTHER || isOwnPosition) {
            actionsView.addView(LayoutHelper.createDividerView(context))
            val createPoiButton = LayoutHelper.createTextViewFromResource(context, R.string.poi_create)
            createPoiButton.setOnClickListener { view -> onCreatePoiClicked(this, snippet, view) }
            actionsView.addView(createPoiButton)
        }

        return actionsView
    }

    open fun onMapClusterTap(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) {
        // The list is copied before it is passed to the snippet fragment.
        snippetFragment?.showCluster(snippets.toList())
    }

    override fun onClusterLongTap(fragment: MapFragment, point: LatLng, snippets: List<OoiSnippet>) = Unit

    override fun onSegmentTap(fragment: MapFragment, segment: Segment, point: LatLng) = Unit

    override fun onSegmentLongTap(fragment: MapFragment, segment: Segment, point: LatLng) = Unit

    /**
     * The dark mode follows the selected map through updateDarkMode.
     */
    open fun onMapSelected(fragment: MapFragment, selectedMap: MapSelection) {
        updateDarkMode(selectedMap.isDark(requireContext()))
    }

    override fun onLocationReceived(fragment: MapFragment, location: Location) {
        // Each location fix adds the own position as a contextual snippet. The extra coordinate
        // items are added only when the callback reports a pro user.
        MembershipGates.observeProPresence(this) { isPro: Boolean ->
            snippetViewModel.addContextualSnippet(location.toApiLocation(), isOwnPosition = true, injectExtraCoordinatesItems = isPro)
        }
    }

    open fun onTrackingModeChanged(fragment: MapFragment, trackingMode: LocationTrackingMode) = Unit

    /**
     * Returns early when no transaction can run. Views hidden here get alpha 0 and GONE. On
     * leaving fullscreen, only views with alpha 0 are shown again, so views hidden by other means
     * stay hidden.
     */
    open fun onFullscreenChanged(fragment: MapFragment, action: MapFragment.MapEvent) {
        if (!canExecuteTransaction()) {
            return
        }

        if (action == MapFragment.MapEvent.FULLSCREEN_ENABLED) {
            elevationProfileView?.let {
                // In fullscreen, the elevation profile hides only while its dialog is showing. The
                // status banner hides only when the map is not locked.
                if (it.isVisible && isDialogShowing(ElevationProfileModule::class.java.name)) {
                    it.alpha = 0f
                    it.visibility = View.GONE
                }
            }

            statusBannerView?.let {
                if (it.isVisible && !fragment.isMapLocked) {
                    it.alpha = 0f
                    it.visibility = View.GONE
                }
            }
        } else if (action == MapFragment.MapEvent.FULLSCREEN_DISABLED) {
            elevationProfileView?.let {
                if (it.alpha == 0f) {
                    it.alpha = 1f
                    it.isVisible = true
                }
            }

            statusBannerView?.let {
                if (it.alpha == 0f) {
                    it.alpha = 1f
                    it.isVisible = true
                }
            }
        }

        // This runs after either event. A disabled banner is left alone by onVisibilityChanged.
        statusBannerView?.isEnabled = !fragment.isMapLocked
    }

    /**
     * Audio guide and buddy beacon statuses open their screens; a null or other status does
     * nothing.
     */
    override fun onStatusClicked(currentFeatureStatusType: MapStatusBannerView.FeatureStatusType?) {
        when (currentFeatureStatusType) {
            MapStatusBannerView.FeatureStatusType.SHOW_AUDIO_GUIDE_STATUS ->
                navigationDelegate.navigateTo(DradeZoFragment.newInstance(), null)
            MapStatusBannerView.FeatureStatusType.SHOW_BUDDY_BEACON_STATUS ->
                navigationDelegate.navigateTo(PelvaNixFragment.newInstance(null), null)
            else -> Unit
        }
    }

    override fun onSnippetShown(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        // When no transaction can run, the flag stays unchanged and the fragment stays hidden.
        if (!canExecuteTransaction()) {
            return
        }

        if (isShowableOnMap(snippet)) {
            mapSnippetShown = true

            // Adding the entry to the back stack under the fragment tag lets Back undo the show.
            childFragmentManager.beginTransaction()
                .show(fragment)
                .addToBackStack(MAP_SNIPPET_FRAGMENT_TAG)
                .commit()

            getPaddingProvider()?.update()
        }
    }

    /**
     * The view model's selection is cleared only when the list moved to a different snippet; the
     * same snippet keeps it.
     */
    override fun onSnippetSelected(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        if (snippet != snippetViewModel.getSelectedSnippet()) {
            snippetViewModel.clearSelectedSnippet()
        }
    }

    /**
     * Both paths reset the flag and the selection. A close by tap hides the fragment through
     * setFragmentHidden, while any other close hides the spot heights banner instead.
     */
    override fun onSnippetClosed(fragment: MapSnippetFragment, snippet: OoiSnippet, closedByTap: Boolean) {
        mapSnippetShown = false

        snippetViewModel.clearSelectedSnippet()

        if (closedByTap) {
            setFragmentHidden(fragment, MAP_SNIPPET_FRAGMENT_TAG, true)
        } else {
            hideSpotHeights()
        }

        getPaddingProvider()?.update()
    }


    /**
     * Hook for subclasses. It receives true after a saved camera position has been animated to,
     * and false when there was none.
     */
    open fun restoreMapState(restored: Boolean, savedInstanceState: Bundle?) = Unit


    override fun onItemClick(fragment: SnippetListFragment, item: OoiSnippet) {
        // Items come from the cluster sheet when the list's parent carries the cluster tag. The
        // sheet is dismissed and the item selected on the map, or it is added as contextual when
        // it cannot be selected.
        if (CLUSTER_MAP_SNIPPET_BOTTOM_SHEET == fragment.parentFragment?.tag) {
            (fragment.parentFragment as? ClusterSnippetSheet)?.dismiss()

            if (!showMapSnippet(item, true)) {
                snippetViewModel.addContextualSnippet(item)
            }
        } else {
            (item as? OtherSnippet)?.data?.let { data ->
                if (data is PelvaNixSnippetData) {
                    // A PelvaNix snippet with a buddy id opens that user's profile and returns.
                    // Every other item is opened by OoiNavigator.
                    data.pelvaNix?.message?.buddy?.id?.let {
                        navigationDelegate.navigateTo(
                            UserProfileModule.createForUserId(requireContext(), it),
                            null
                        )
                        return
                    }
                }
            }

            OoiNavigator.openSnippet(fragment, item)
        }
    }
    // MapFragment reports map events under its listener's names; they are passed on to this
    // module's handlers above, which subclasses override.
    override fun onMapEvent(mapFragment: MapFragment, event: MapFragment.MapEvent) {
        // The two checks are independent, and events other than these three are ignored.
        if (event == MapFragment.MapEvent.FULLSCREEN_ENABLED || event == MapFragment.MapEvent.FULLSCREEN_DISABLED) {
            onFullscreenChanged(mapFragment, event)
        }
        // The speed dial's 3D flight is the flight over the item shown in the map snippet, started from its page.
        if (event == MapFragment.MapEvent.FLIGHT_3D_BUTTON_CLICKED) {
            // Does nothing when no snippet is visible in the list.
            currentSnippet?.let { navigationDelegate.navigateTo(OoiDetailsFragment.newInstanceWithAction(it.id, it.title, it.type, it.primaryImage?.id, null, OoiAction.FLIGHT_3D), null) }
        }
    }

    /**
     * Loading a project updates the dark mode as a map selection does.
     */
    override fun onProjectLoaded(mapFragment: MapFragment, mapSelection: MapSelection) =
        onMapSelected(mapFragment, mapSelection)

    override fun onLayerChanged(mapFragment: MapFragment, trackingMode: LocationTrackingMode) =
        onTrackingModeChanged(mapFragment, trackingMode)

    // Called when a tap clears the selected snippet.
    override fun onSnippetSelectedForMap(mapFragment: MapFragment, item: OoiSnippet) =
        onSnippetDeselected(mapFragment, item)

    // The snippet is always shown, as without a listener.
    override fun onSnippetTap(mapFragment: MapFragment, snippet: OoiSnippet, latLng: LatLng): Boolean = true

    override fun onSnippetLongTap(mapFragment: MapFragment, snippet: OoiSnippet) =
        onSnippetLongClick(mapFragment, snippet)

    // Reported when a long-press drag of the snippet ends.
    override fun onSnippetLongDrag(mapFragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) =
        onSnippetDragEnd(mapFragment, snippet, from, to)

    override fun onClusterTapped(mapFragment: MapFragment, center: LatLng, snippets: List<OoiSnippet>) =
        onMapClusterTap(mapFragment, center, snippets)

    override fun onMarkerLongTap(mapFragment: MapFragment, id: String, marker: Marker) =
        onInfoWindowLongClick(mapFragment, id, marker)

    override fun getInfoWindowForSnippet(mapFragment: MapFragment, snippet: OoiSnippet): View? =
        getSnippetActionsView(mapFragment, snippet)

    override fun getInfoWindowView(mapFragment: MapFragment, tag: String, marker: Marker): View? =
        getMarkerInfoWindow(mapFragment, tag, marker)

    override fun onMarkerInfoWindow(mapFragment: MapFragment, id: String, marker: Marker) =
        onInfoWindowClick(mapFragment, id, marker)

    // A tap on an item's marker on the map (MapBoxFragment's onMapSnippetTap) shows its snippet.
    override fun onInfoWindowShown(mapFragment: MapFragment, snippet: OoiSnippet) =
        handleGeoJsonMarkerClick(mapFragment, snippet)

    /**
     * Dialog button clicks are routed to the open handler below.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) = onDialogButtonClick(fragment, which)

    open fun onDialogButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The getting-there dialog is dismissed first, then the chosen index is acted upon. Other
        // dialogs are ignored.
        if (MAP_MODULE_GETTING_THERE_DIALOG == fragment.tag) {
            dismissDialog(MAP_MODULE_GETTING_THERE_DIALOG)

            showGettingThereOptions(which)
        }
    }



    override fun disableMapInteraction() {
        setMapControlsEnabled(true)
    }

    override fun createMapConfig(): MapConfig {
        // Read once, so the buttons and the scale follow the same value.
        val profileShown = isElevationProfileShown
        // For example, with a snippet open, the snippet height is the peek height and the bottom
        // bar is hidden. With the elevation profile shown, the map buttons and the scale are off.
        return super.createMapConfig()
            .newBuilder()
            .setShowMapControls(true)
            .setMenuResId(R.menu.map_speed_dial_menu)
            .setSnippetHeight(if (mapSnippetShown) MapSnippetFragment.getPeekHeight(context) else 0)
            .setBottomBarVisible(!mapSnippetShown)
            .setMapButtonsVisible(!profileShown)
            .setScaleEnabled(!profileShown)
            .build()
    }



    fun isModuleBottomBarItem(): Boolean {
        // The argument is false when it is missing or there are no arguments.
        return arguments?.getBoolean("module_is_bottom_bar_item", false) ?: false
    }


    override fun onDismissed(dialog: KnowledgePageSliderDialogFragment) {
        // Dismissing the sending dialog records pelvanix_knowledgepages as suppressed in
        // DialogSettingsStore.
        if (PELVANIX_SENDING_DIALOG_TAG == dialog.tag) {
            val settingsStore = DialogSettingsStore(dialog.requireContext())
            settingsStore.suppressDialog("pelvanix_knowledgepages")
        }
    }

    override fun onOpenFeature(dialog: KnowledgePageSliderDialogFragment) {
        if (PELVANIX_SENDING_DIALOG_TAG == dialog.tag) {
            // Opening the feature from that dialog calls showBuddyBeacons with an empty list and
            // true.
            PelvaNixHelper.showBuddyBeacons(this, emptyList(), true)
        }
    }


    open fun onDarkMapChanged(isDarkMap: Boolean) = Unit




    /**
     * With the default of false, the camera is neither saved nor restored.
     */
    open fun isCameraPositionSaved(): Boolean = false

    fun updateDarkMode(isDarkMap: Boolean) {
        // The change is dropped, not deferred, when the fragment is detached, has saved its state,
        // or has no context or view.
        if (!isDetached && !isStateSaved && context != null && view != null) {
            onDarkMapChanged(isDarkMap)
        }
    }

    fun setMapControlsEnabled(enable: Boolean) {
        getMapHandler()?.setInteractionEnabled(enable)
    }

    /**
     * Image snippets open the image viewer and skip the list; the cast assumes every IMAGE-typed
     * snippet is an ImageSnippet. Other snippets are selected in the list, or added as contextual
     * when that fails. With no snippet fragment, nothing happens.
     */
    fun handleGeoJsonMarkerClick(fragment: MapFragment, snippet: OoiSnippet, zoomToBounds: Boolean = true) {
        if (snippet.type == OoiType.IMAGE) {
            val imageSnippet = snippet as ImageSnippet
            navigationDelegate.navigateTo(ImageViewerFragment.newInstance(CollectionUtils.wrap(imageSnippet)), null)
            return
        }

        val snippetFragment = snippetFragment
        if (snippetFragment != null && !snippetFragment.selectSnippet(snippet, zoomToBounds)) {
            snippetViewModel.addContextualSnippet(snippet)
        }
    }

    fun isShowableOnMap(snippet: OoiSnippet): Boolean {
        // Only OTHER, IMAGE and DOCUMENT snippets carrying SEGMENT_POINT data are rejected. For
        // example, an OTHER snippet with LOCATION data returns true, and so does every other type.
        when (snippet.type) {
            OoiType.OTHER, OoiType.IMAGE, OoiType.DOCUMENT -> {
                return when ((snippet as? OtherSnippet)?.data?.type) {
                    OtherSnippetData.Type.SEGMENT_POINT -> {
                        false
                    }
                    else -> {
                        true
                    }
                }
            }
            else -> {
                return true
            }
        }
    }

    override fun onVisibilityChanged(show: Boolean) {
        // Only an enabled banner reacts: showing makes it visible if it is hidden, and hiding sets
        // it to GONE.
        statusBannerView?.let {
            if (it.isEnabled) {
                if (show && !it.isVisible) {
                    it.isVisible = true
                } else if (!show && it.visibility != View.GONE) {
                    it.visibility = View.GONE
                }
            }
        }
    }

    fun planRouteTo(point: LatLng) {
        // Does nothing while the route planner is off. Otherwise it vibrates, closes the sheet and
        // adds the point as a contextual snippet, with extra coordinate items for pro users.
        if (resources.getBoolean(R.bool.route_planner__enabled)) {
            VibrationHelper.vibrateLong(requireContext())
            closeSnippetSheet()

            MembershipGates.observeProPresence(this) { isPro: Boolean ->
                snippetViewModel.addContextualSnippet(point.toApiLocation(), injectExtraCoordinatesItems = isPro)
            }
        }
    }

    fun closeSnippetSheet() {
        // Dismisses the snippet with true, which is the same value the getting-there, route and
        // POI paths use.
        snippetFragment?.dismissSnippet(true)
    }

    private fun onProStatusChanged(user: User?) {
        // The banner is enabled for pro users or when dradezo__enabled is on. The listener is
        // attached only on this path, and disabling also hides the banner.
        if (user?.membership?.isProUser == true || resources.getBoolean(R.bool.dradezo__enabled)) {
            statusBannerView?.listener = this
            statusBannerView?.isEnabled = true
        } else {
            statusBannerView?.isEnabled = false
            statusBannerView?.isVisible = false
        }
    }

    private fun onSnippetsLoaded(ooiCollection: SnippetMapState?) {
        // The update is skipped unless the fragment is resumed and the snippet fragment exists and
        // has not saved its state.
        if (!isResumed) {
            return
        }
        val fragment = snippetFragment
        if (fragment == null || fragment.isStateSaved) {
            return
        }

        val collection = ooiCollection?.allSnippets
            ?.filter { isShowableOnMap(it) }
            ?.toList()

        val snippet = snippetViewModel.getSelectedSnippet()

        // The selection is matched by id against the current map state's snippet keys. For
        // example, a selected snippet with id 7 that is absent from the keys makes the list show
        // only that snippet.
        if (snippet != null && (snippetViewModel.getState().value?.getSnippets()?.keys ?: emptySet<OoiSnippet>()).none { it.id == snippet.id }) {
            snippetFragment?.setData(listOf(snippet))

            if (snippet != currentSnippet) {
                showMapSnippet(snippet)
            }
        } else {
            // Otherwise the list gets the showable snippets. A selection that differs from the
            // visible snippet is shown. With no selection, a visible snippet missing from a
            // non-null collection closes the sheet.
            snippetFragment?.setData(collection)

            if (snippet != null && snippet != currentSnippet) {
                showMapSnippet(snippet)
            } else if (snippet == null && currentSnippet != null && collection != null && !collection.contains(currentSnippet)) {
                closeSnippetSheet()
            }
        }
    }

    fun hideSpotHeights() {
        // Hides the spot heights banner and shows the status banner again only if it was hidden to
        // make room.
        spotHeightsBannerView?.isVisible = false

        if (statusBannerHidden) {
            statusBannerHidden = false
            onVisibilityChanged(true)
        }
    }

    private fun observeRelatedContent(related: MapViewModel.MapState?) {
        // Redraws the map with each batched state.
        withMapInteraction {
            showRelatedContent(
                related,
                it
            )
        }
    }

    /**
     * Returns false when there is no snippet fragment or it could not select the snippet.
     */
    fun showMapSnippet(snippet: OoiSnippet, zoomToBounds: Boolean = false): Boolean =
        snippetFragment?.selectSnippet(snippet, zoomToBounds) ?: false

    private fun onStartHereClicked(snippet: OoiSnippet, view: View) {
        // Plans a route from the callout's snippet point after closing the sheet.
        closeSnippetSheet()
        OoiNavigator.navigateToRoutePlanner(navigationDelegate, snippet.point, null)
    }

    private fun onPelvaNixClicked(snippet: OoiSnippet, module: MapSnippetModule, view: View) {
        val buddyId = ((snippet as? OtherSnippet)?.data as? PelvaNixSnippetData)
            ?.pelvaNix
            ?.message
            ?.buddy
            ?.id
        // A missing buddy id yields an empty list through listOfNotNull.
        PelvaNixHelper.requestSendBeacon(module, listOfNotNull(buddyId))
    }

    private fun onNextTourClicked(module: MapSnippetModule, mapFragment: MapFragment, view: View) {
        // Uses the visible snippet's point, not the callout's snippet, and does nothing when no
        // snippet is visible.
        module.currentSnippet?.let {
            OoiNavigator.openRoutePlanner(mapFragment, null, it.point)
        }
    }

    private fun onCreatePoiClicked(module: MapSnippetModule, snippet: OoiSnippet, view: View) {
        // Logged-in users go to POI creation at the snippet's point after the sheet closes;
        // everyone else is sent to login.
        MembershipGates.observeUserPresence(module) { loggedIn: Boolean ->
            if (loggedIn) {
                module.closeSnippetSheet()
                module.navigationDelegate.navigateTo(EditPoiModuleFragment.newInstance(location = snippet.point), null)
            } else {
                OoiNavigator.showLogin(module)
            }
        }
    }

    /**
     * Exposes the views found in onViewCreated; each may be null.
     */
    fun getElevationProfileView(): OoiElevationProfileView? = elevationProfileView

    fun getSpotHeightsBannerView(): MapSpotHeightsBannerView? = spotHeightsBannerView

    fun getStatusBannerView(): MapStatusBannerView? = statusBannerView

    fun getFilterBarView(): RecommendedFilterBarView? = filterBarView

    fun getSnippetContainer(): View? = snippetContainer


    private fun showRelatedContent(related: MapViewModel.MapState?, mapInteraction: MapBoxFragment.MapInteraction) {
        // The shown snippets are replaced; the current snippet stays highlighted. Without a current
        // snippet, the one at defaultSnippetIndex is highlighted.
        val builder = mapInteraction.snippetCache.forCluster()

        val snippetItems = related?.getSnippets()
        if (!snippetItems.isNullOrEmpty()) {
            for ((snippet, items) in snippetItems) {
                builder.changeWithTemplate(snippet, items)
            }
        }

        val segmentItems = related?.getSegments()
        if (!segmentItems.isNullOrEmpty()) {
            for ((segment, items) in segmentItems) {
                builder.addSegment(segment, items)
            }
        }

        val detailItems = related?.getDetailedObjects()
        if (!detailItems.isNullOrEmpty()) {
            for ((ooi, _) in detailItems) {
                builder.withDetailed(ooi)
            }
        }

        // For example, with no current snippet, a defaultSnippetIndex of 0 and keys [a, b],
        // snippet a is highlighted.
        val highlighted = currentSnippet ?: snippetItems?.keys?.elementAtOrNull(defaultSnippetIndex)
        highlighted?.let { builder.selectionFor(it) }

        mapInteraction.applySnippetChange(builder)
    }

    private fun restoreCameraPosition(cameraPosition: CameraPosition, module: MapSnippetModule, savedInstanceState: Bundle?, mapInteraction: MapBoxFragment.MapInteraction) {
        // Passes true to restoreMapState only after this animation reports completion.
        mapInteraction.animateTo(cameraPosition, true) { _, _ ->
            module.restoreMapState(true, savedInstanceState)
        }
    }

    private fun showMapStyleAt(boundingBoxLatLngBounds: LatLngBounds, baseMapIdentifier: String?, baseMapVariantIdentifier: BaseMapStyle.Name?, mapInteraction: MapBoxFragment.MapInteraction)
    = mapInteraction.animateToBox(boundingBoxLatLngBounds.toBoundingBox(), true, -1.0) { interaction, b ->
        applyBaseMapStyle(baseMapIdentifier, baseMapVariantIdentifier, interaction, b)
    }

    private fun onMapInteractionReady(mapInteraction: MapBoxFragment.MapInteraction) {
        // The map's isOfflineCapable value is what updateDarkMode receives here.
        updateDarkMode(mapInteraction.isOfflineCapable)
    }

    private fun storeCameraPosition(cameraPosition: AtomicReference<CameraPosition?>, mapInteraction: MapBoxFragment.MapInteraction) {
        // Writes into the reference that saveCameraPosition reads afterwards.
        cameraPosition.set(mapInteraction.cameraPosition)
    }


    private fun reloadMapContent(mapInteraction: MapBoxFragment.MapInteraction) {
        // Drawing the content again picks up snippets that changed meanwhile.
        mapInteraction.applySnippetChange(mapInteraction.snippetCache)
    }

    fun showGettingThereOptions(which: Int?) {
        // Does nothing without a visible snippet. A null choice opens the chooser, tagged so that
        // its click returns through onDialogButtonClick with an index, which then reaches
        // onPlanChoice.
        val snippet = currentSnippet
        if (snippet != null) {
            closeSnippetSheet()

            if (which != null) {
                GettingThereFragment.onPlanChoice(this, snippet, which)
            } else {
                GettingThereFragment.showPlanChooser(this, MAP_MODULE_GETTING_THERE_DIALOG)
            }
        }
    }

    fun saveCameraPosition() {
        if (isCameraPositionSaved()) {
            // The reference carries the position out of the lambda. Only a value set before get()
            // is stored, so when there is no map handler or the block has not run, nothing is
            // stored.
            val cameraPosition = AtomicReference<CameraPosition?>()

            getMapHandler()?.runWithMapInteraction { storeCameraPosition(cameraPosition, it) }

            cameraPosition.get()?.let {
                cameraViewModel.putCameraPosition(simpleClassName, it)
            }
        }
    }

    companion object {

        private const val KEY_MAP_SNIPPET_SHOWN = "map_snippet_shown"
        /**
         * Serves as the child fragment tag, the back stack entry name and the filter for the back
         * stack listener.
         */
        private const val MAP_SNIPPET_FRAGMENT_TAG = "map_snippet_fragment"
        private const val CLUSTER_MAP_SNIPPET_BOTTOM_SHEET = "cluster_map_snippet_bottom_sheet"
        private const val MAP_MODULE_GETTING_THERE_DIALOG = "map_module_getting_there_dialog"
        private const val PELVANIX_SENDING_DIALOG_TAG = "dialog_bubbybeacon_sending_knowledgepages"
        private const val INTENT_SHOW_MAP_ACTION = "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION"
        private const val INTENT_SHOW_SNIPPET_ACTION = "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION"
    }


    /**
     * Sets the style and variant as given; z is not used.
     */
    private fun applyBaseMapStyle(
        name: String?,
        variant: BaseMapStyle.Name?,
        interaction: MapBoxFragment.MapInteraction,
        z: Boolean
    ) {
        interaction.setMapStyle(name, variant)
    }
}
