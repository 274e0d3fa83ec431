/*
 * Drives the track-recording screen: a split-screen map that binds to TrackRecorderService, lets
 * the user start, pause and finish a recording, and draws the recorded track, its images,
 * waypoints, template and navigation aids on the map. onStart starts and binds the service, and
 * onServiceConnected then registers this fragment as a state and routing listener and calls
 * tryRegisterObservers. That method consumes one-shot commands from the fragment arguments and
 * subscribes to the service's LiveData, whose snapshots reach onChanged and rebuild the map
 * layers, elevation profile and toolbar. The fragment's fields hold the state that these callbacks
 * share: the bound service, the latest snapshot, the recorded track id, the latest routing update
 * and images still waiting for the service. Every service call goes through a nullable reference,
 * so these calls are dropped between onStop and the next connection, except image additions, which
 * are queued until the service accepts them.
 */
package com.zendelix.showcase.modules

import app.ui.MembershipGates
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import app.ui.binding.LayoutHolder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import tracking.LocationTracker
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.VelriNix
import com.zendelix.navigation.VelriNixManager
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionButton
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.LocationTrackingMode
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.settings.DialogSettingsStore
import com.zendelix.showcase.trackrecorder.TrackRecorder.EditRequest
import com.zendelix.showcase.trackrecorder.TrackRecorder.TemplateMode
import com.zendelix.showcase.trackrecorder.TrackRecorder.RecordingSnapshot
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.RecordingPreferences
import de.alpstein.alpregio.HistorischesWeserbergland.R
import debug.NavigationDebugFragment
import app.dialog.AlertDialogFragment
import display.DensityUtils
import editing.ImagePickerFragment
import app.edit2.WaypointEditFragment
import app.extensions.canExecuteTransaction
import extensions.LiveDataExtensions
import app.extensions.toApiLocation
import app.navigation2.NavigationEnabler
import formatting.TextFormatter as Formatter
import app.gallery.ImageViewerFragment
import app.navigation3.VelriNixBinder
import velrinix.view.DataCollectorBindable
import velrinix.view.VelriNixView
import app.avalanche.KnowledgePageFragment
import kotlinx.coroutines.launch
import locating.LocationUtils
import positioning.LocationProvider
import app.viewmodel.MapViewModel
import mymap.tiles.TemplateType
import mymap.tiles.TrackTemplates
import app.menu.MainMenuType
import app.menu.OoiNavigator
import app.offline.MapSelection
import permission.PermissionHelper
import metrics.RegionCheck
import app.search.SearchFragment
import app.search.SuggestFragment
import logging.AppLog
import utils.BackStackListener
import utils.DeviceUtils
import app.snippet.VibrationHelper
import app.snippet.crossingSnippets
import app.snippet.ooiSuggestionSnippet
import app.snippet.waypointSnippets
import app.snippet.LayoutHelper
import utils.ViewUtils
import kotlin.math.max
import kotlin.math.roundToInt
import com.zendelix.navigation.R as NavigationR
import com.zendelix.wearcommunication.R as WearR

/**
 * One fragment implements all of these listener interfaces, so the service, the search and suggest
 * fragments, the tools card, the end-of-track overview, the waypoint editor and the image picker
 * all call back into this class. It also receives throttled RecordingSnapshot values directly as
 * the LiveData Observer.
 */
class TrackRecorderModuleFragment :
    SplitScreenFragment(),
    LocationTracker.TrackingListener,
    SearchFragment.Listener,
    SuggestFragment.Listener,
    Observer<RecordingSnapshot?>,
    VelriNixManager.Listener,
    ToolsCardView.TagClickListener,
    EndTrackOverviewFragment.Listener,
    WaypointEditFragment.Listener,
    ImagePickerFragment.Listener {

    /**
     * Assigned in onCreate and passed to every elevation-profile and info-view bind call, so it
     * must not be read before onCreate has run.
     */
    private lateinit var formatter: Formatter

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and
     * unbindTrackRecorderService. Because every use goes through a safe call, commands issued
     * while the service is unbound do nothing instead of failing.
     */
    private var _trackRecorderService: TrackRecorderService? = null
    private var _searchFragment: SearchFragment? = null
    private var _suggestFragment: SuggestFragment? = null
    private var _toolbar: Toolbar? = null
    /**
     * The snackbar and its RelativeLayout container are created together in showProgressSnackbar
     * and removed together in dismissSnackbar. The container is added to the parent of the
     * fragment's root view, not to the root view itself.
     */
    private var _snackbar: Snackbar? = null
    private var _snackbarContainer: ViewGroup? = null
    private var _elevationProfileView: OoiElevationProfileView? = null
    private var _toolsCardView: ToolsCardView? = null
    /**
     * onChanged enables this button only while a track exists and the service is active. Its
     * enabled flag survives recreation through STATE_FAB_CAMERA_ENABLED, and createMapConfig dims
     * it to half alpha while it is disabled.
     */
    private var _cameraButton: View? = null
    /**
     * The top info view is inserted as an elevation-profile page only in NAVIGATION mode, by
     * updateTemplate. The bottom view is inserted once as page 0 in onCreateView.
     */
    private var _navigationInfoTopView: VelriNixView? = null
    private var _navigationInfoBottomView: VelriNixView? = null

    private var imageUri: Uri? = null
    private var trackingData: RecordingSnapshot? = null
    /**
     * Id of the track being recorded. onChanged sets it while the service is active and clears it
     * otherwise, and onImageSelected drops a picked image when it is null because the image needs
     * a parent id.
     */
    private var ooiId: String? = null
    /**
     * Latest routing result from onVelriNixUpdated. onChanged reads it to decide whether to draw
     * the beeline and the send-report menu item needs it. onRouteChanged clears it during
     * navigation, so no beeline is drawn until the next update arrives.
     */
    private var velriNix: VelriNix? = null
    /**
     * Refreshed from trackingSettings on every onChanged call; onRouteChanged only reacts while it
     * equals NAVIGATION.
     */
    private var trackingMode: TemplateMode? = null
    /**
     * Wall-clock time of the last snapshot that onChanged accepted. The starting value of 0 means
     * the first snapshot is never throttled.
     */
    private var lastTrackUpdateTime: Long = 0
    /**
     * Null means no page is waiting to be restored; it is null when there was no saved state.
     * restoreElevationProfilePage reads it once and resets it to null.
     */
    private var elevationProfilePageIndex: Int? = null // A value < 0 means the elevation profile was not visible.
    /**
     * Created in onCreate. It supplies the template mode, the speech level, and the cycling and
     * rerouting flags that the UI logic branches on.
     */
    private lateinit var trackingSettings: RecordingPreferences

    /**
     * Images that could not be handed to the service, either because it was unbound or because
     * addImage returned false. On the next connection they are flushed oldest first.
     */
    private val pendingImages: MutableList<Image> = ArrayList()
    /**
     * The service whose LiveData observers are registered for the current view.
     * tryRegisterObservers compares it by identity to avoid registering twice, and onDestroyView
     * clears it so the next view registers again.
     */
    private var observedService: TrackRecorderService? = null
    /**
     * Filled in onCreateView and emptied in onDestroyView, so routing updates reach only views of
     * the current layout. The elevation profile and both info views receive routing updates, but
     * only the two info views receive data-collector bundles.
     */
    private val velriNixListeners = mutableListOf<VelriNixBinder>()
    private val dataCollectorListeners = mutableListOf<DataCollectorBindable>()

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {

            OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onServiceConnected() called")

            // Starting the service as well as binding it lets it keep running after
            // unbindTrackRecorderService unbinds in onStop. unbindTrackRecorderService stops it
            // explicitly only when no recording is active.
            startTrackRecorderService()

            // The binder is cast to TrackRecorderService.LocalBinder, which works only because the
            // service is bound inside the same process.
            val recorderService: TrackRecorderService = (service as TrackRecorderService.LocalBinder).getService()
            // Forwards every service change to the tools card. unbindTrackRecorderService later
            // replaces this with an empty lambda, so a stopped fragment is no longer called.
            recorderService.setOnChangeListener { onTrackRecorderServiceChange(recorderService) }
            _trackRecorderService = recorderService

            // Restore old state
            _trackRecorderService?.state?.let { updateToolsCard(it, initialSetup = true) }
            // tryRegisterObservers is called both here and in onResume because either event can
            // happen last. The observedService check keeps the second call from adding duplicate
            // observers.
            tryRegisterObservers()

            _trackRecorderService?.registerStateListener(this@TrackRecorderModuleFragment)
            _trackRecorderService?.registerVelriNixListener(this@TrackRecorderModuleFragment)

            // Pending images
            while (pendingImages.isNotEmpty()) {
                // The loop stops at the first image the service rejects and leaves that image at
                // the head of the queue, so the original order is kept for the next connection.
                if (_trackRecorderService?.addImage(pendingImages.first()) != true) break
                pendingImages.removeAt(0)
            }

        }

        // Android calls this only when the service's process goes away unexpectedly. Dropping the
        // reference turns later calls into no-ops until onServiceConnected runs again.
        override fun onServiceDisconnected(className: ComponentName) {
            OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onServiceDisconnected() called")
            _trackRecorderService?.unregisterStateListener(this@TrackRecorderModuleFragment)
            _trackRecorderService?.unregisterVelriNixListener(this@TrackRecorderModuleFragment)
            _trackRecorderService = null
        }
    }

    /**
     * Registered in onStart and unregistered in onStop through RecordingPreferences on the
     * application context. It keeps the voice-output menu item's check state and icon in step with
     * the speech level when that setting changes while the screen is visible.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "navigation_tts_MODE") {
                _toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)?.let { item ->
                    item.isChecked = trackingSettings.getSpeechLevel().isEnabled()
                    item.icon = ContextCompat.getDrawable(requireContext(), trackingSettings.getSpeechLevel().iconRes)
                }
            }
        }

    /**
     * Defines two navigation items, list and map. The anonymous manager's view hooks all have
     * empty bodies, so selecting or hiding items never changes any navigation bar view.
     */
    override fun createNavigationManager(): SplitScreenFragment.NavigationManager {
        val listItem = SplitScreenFragment.NavigationItem(NavigationR.string.list, R.drawable.ic_menu_list_group_b_24dp, "item_list")
        val mapItem = SplitScreenFragment.NavigationItem(NavigationR.string.map, R.drawable.ic_menu_map_group_b, NAVIGATION_ITEM_MAP)
        val items = arrayListOf(listItem, mapItem)
        return object : SplitScreenFragment.NavigationManager(items) {
            override fun updateItemView(item: SplitScreenFragment.NavigationItem) {}

            override fun setItemEnabled(enabled: Boolean) {}

            override fun hideInitially() {}

            override fun hideView() {}
        }
    }

    /**
     * The map item is the default, and the coordinate and location suggestion handlers select it
     * before moving the camera.
     */
    override fun getDefaultNavigationItemTag(): String {
        return NAVIGATION_ITEM_MAP
    }

    fun showsMap(): Boolean {
        return true
    }

    fun requiresLocation(): Boolean {
        return true
    }

    /**
     * Builds the map configuration from the parent's configuration and, as a side effect, moves
     * and fades the tools card and camera button to match the resulting padding. It runs again
     * whenever the padding provider updates, which happens after snackbar, back-stack and
     * elevation-profile changes.
     */
    override fun createMapConfig(): MapConfig {

        val context = context
        val bottomOffsetBuilder: MapConfig.Builder = super.createMapConfig().newBuilder()
            .setZoomButtonsEnabled(!isSplitScreenEnabled())
            .setCompassEnabled(false)

        // While the progress snackbar is visible, the bottom padding grows by the larger of its
        // measured height and 55dp. For example, with 100px of padding, a 120px snackbar and a
        // density of 3 (55dp is 165px), the bottom padding becomes 265px.
        _snackbar?.let {
            if (it.view?.visibility == View.VISIBLE) {
                bottomOffsetBuilder.setBottomPadding(bottomOffsetBuilder.getBottomPadding() + max(it.view?.measuredHeight ?: 0, DensityUtils.dpToPx(requireContext(), 55.0f)))
            }
        }

        bottomOffsetBuilder.setScaleEnabled(false)

        // The top padding is zeroed only when the child back stack is empty, which means the
        // suggest fragment is not open.
        context?.let {
            if (childFragmentManager.backStackEntryCount == 0) {
                bottomOffsetBuilder.setTopPadding(0)
            }
        }

        // The bottom bar is hidden while the map is fullscreen (the map handler reports it as ready).
        val bottomBarHidden = getMapHandler()?.isMapReady()

        // These zero defaults are kept when the map handler reports the map as ready, so the card
        // fades out and slides back to no offset.
        var cardViewAlpha = 0.0f
        var offsetY = 0.0f
        var offsetX = 0.0f

        // A null result, when there is no map handler, counts as not hidden, so the tools stay
        // visible.
        if (bottomBarHidden != true) {
            if (!isListExpanded()) {
                cardViewAlpha = 1f
            }

            // The offset is the bottom padding, plus the bottom bar height when this screen is
            // shown as a bottom-bar item. It is applied as a negative translationY, so the views
            // move up by that amount.
            offsetY = if (isBottomBarItem && context != null) {
                (DensityUtils.getBottomBarHeight(context) + bottomOffsetBuilder.getBottomPadding()).toFloat()
            } else {
                bottomOffsetBuilder.getBottomPadding().toFloat()
            }

            // The views shift right by half the left padding; a 400px left padding moves them
            // 200px.
            offsetX = bottomOffsetBuilder.getLeftPadding() / 2.0f
        }

        // Cancelling first stops animations from overlapping when createMapConfig runs several
        // times in quick succession. The card accepts clicks only when it is fully visible.
        _toolsCardView?.apply {
            isClickable = cardViewAlpha == 1f
            animate()?.cancel()
            animate()?.alpha(cardViewAlpha)?.translationX(offsetX)?.translationY(-offsetY)?.start()
        }

        // A disabled camera button is shown at 0.5 alpha while the card is visible. When the card
        // is hidden, the button's alpha is 0 whether or not it is enabled.
        var tempAlpha = cardViewAlpha
        if (_cameraButton?.isEnabled == false && cardViewAlpha == 1f) {
            tempAlpha = 0.5f
        }

        _cameraButton?.apply {
            isClickable = cardViewAlpha == 1f
            animate()?.cancel()
            alpha = tempAlpha
            animate()?.alpha(tempAlpha)?.translationX(offsetX)?.translationY(-offsetY)?.start()
        }

        return bottomOffsetBuilder.build()
    }


    // ---------------------------------------------------------------------------------------------
    // region Lifecycle
    // ---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        formatter = Formatter.create(requireContext())
        // Restores the pending camera image URI, the recorded track id and the elevation-profile
        // page from the saved bundle. Each stays null on a fresh start.
        imageUri = savedInstanceState?.getString(STATE_IMAGE_URI)?.let { Uri.parse(it) }
        ooiId = savedInstanceState?.getString(STATE_PASSED_TRACK_ID)
        elevationProfilePageIndex = savedInstanceState?.getInt(STATE_VISIBLE_ELEVATION_PROFILE_PAGE_INDEX)
        trackingSettings = RecordingPreferences(requireContext())
        if (savedInstanceState != null) {
            savedInstanceState.getString(STATE_TRACKING_MODE)?.let {
                try {
                    // valueOf throws for a name that is not a LocationTrackingMode constant. The
                    // catch below then just prints the exception and no tracking mode is applied.
                    val restoredTrackingMode = LocationTrackingMode.valueOf(it)
                    withMapInteraction { interaction -> interaction.updateTrackingMode(restoredTrackingMode) }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // The screen view is counted only on the first creation, not on recreation after rotation
        // or process death.
        if (savedInstanceState == null) {
            Analytics.trackScreenView("track_recorder")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val builder = LayoutHolder.inflate(R.layout.fragment_track_recorder_module, inflater, container)

        // The fragment instance can outlive its view, so the lists are emptied before the new
        // views are added. Otherwise views from the old layout would keep receiving updates.
        velriNixListeners.clear()
        dataCollectorListeners.clear()

        _toolbar = builder.findView<View>(R.id.app_bar_start)
            ?.findViewById<Toolbar>(R.id.toolbar)

        setupToolbar(_toolbar)
        _toolbar?.inflateMenu(R.menu.track_recorder_menu)
        val debugSettings = OAApplication.getAppServices(context)
        // The debug menu group is visible only in developer mode; when the app services are
        // unavailable it stays hidden.
        _toolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible = debugSettings?.isDeveloperModeActive() ?: false
        // Initialises the voice-output item from the stored speech level, the same way
        // preferenceListener updates it later.
        _toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)?.let { item ->
            item.isChecked = trackingSettings.getSpeechLevel().isEnabled()
            item.icon = ContextCompat.getDrawable(requireContext(), trackingSettings.getSpeechLevel().iconRes)
        }

        _toolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible = debugSettings?.isDeveloperModeActive() ?: false

        _toolbar?.setOnMenuItemClickListener { item -> onToolbarMenuItemClick(item) }

        // The elevation profile shows the recording without simplification and with seconds in its
        // times. Its callback fades the tools in and out when the drawer opens or closes, and it
        // receives routing updates like the info views.
        _elevationProfileView = builder.findView<View>(R.id.elevation_profile_view) as OoiElevationProfileView?
        _elevationProfileView?.setSimplificationEnabled(false)
        _elevationProfileView?.setTimeFormatWithSecondsEnabled(true)
        _elevationProfileView?.addListener(ElevationProfileCallback(this))
        _elevationProfileView?.let { view -> velriNixListeners.add(view) }

        _toolsCardView = builder.findView<View>(R.id.tools_card_view) as ToolsCardView?
        _toolsCardView?.actionListener = this
        _toolsCardView?.isClickable = true

        _cameraButton = builder.findView<View>(R.id.fab_camera)
        // Restores the enabled flag saved in onSaveInstanceState, defaulting to disabled until
        // onChanged sees an active recording.
        _cameraButton?.isEnabled = savedInstanceState?.getBoolean(STATE_FAB_CAMERA_ENABLED, false) ?: false

        val cameraFab = _cameraButton as? AutoSizeFloatingActionButton
        // For a mini-sized button the bottom margin is divided by 1.3 and rounded; a 26px margin
        // becomes 20px.
        if (cameraFab != null && cameraFab.size == FloatingActionButton.SIZE_MINI) {
            val cameraBtLayoutParams = _cameraButton?.layoutParams as? ViewGroup.MarginLayoutParams
            cameraBtLayoutParams?.let { it.bottomMargin = (it.bottomMargin / 1.3f).roundToInt() }
            _cameraButton?.layoutParams = cameraBtLayoutParams
        }

        _cameraButton?.setOnClickListener { onCameraClick() }

        // The top info view is built here but becomes an elevation-profile page only when
        // updateTemplate runs in NAVIGATION mode. It is registered for both kinds of updates in
        // the meantime.
        val navigationInfoTopRows: List<VelriNixView.CellType?> = listOf(
            VelriNixView.CellType.CROSSING_VIEW,
            null,
            VelriNixView.CellType.REMAINING_DISTANCE_VIEW,
            VelriNixView.CellType.REMAINING_TIME_VIEW
        )
        val navigationInfoTopView = VelriNixView(requireContext(), navigationInfoTopRows)
        velriNixListeners.add(navigationInfoTopView)
        dataCollectorListeners.add(navigationInfoTopView)
        _navigationInfoTopView = navigationInfoTopView

        val navigationInfoBottomRows: List<VelriNixView.CellType?> = listOf(
            VelriNixView.CellType.CURRENT_ALTITUDE_VIEW,
            VelriNixView.CellType.RECORDING_TIME_VIEW,
            VelriNixView.CellType.CURRENT_SPEED_VIEW,
            VelriNixView.CellType.AVERAGE_SPEED_VIEW
        )
        val navigationInfoBottomView = VelriNixView(requireContext(), navigationInfoBottomRows)
        velriNixListeners.add(navigationInfoBottomView)
        dataCollectorListeners.add(navigationInfoBottomView)
        // The bottom info view with altitude, time and speed cells is always inserted as page 0 of
        // the elevation profile.
        _elevationProfileView?.addPage(0, navigationInfoBottomView)
        _navigationInfoBottomView = navigationInfoBottomView

        // The listener is limited to the suggest fragment's back-stack tag. Each change refreshes
        // the padding, and once the stack is empty it hides the keyboard and collapses the search
        // field.
        childFragmentManager.addOnBackStackChangedListener(object : BackStackListener(this) {
            override fun onBackStackChanged(currentEntryName: String?, previousEntryName: String?, entryCount: Int, previousEntryCount: Int) {
                getPaddingProvider()?.update()

                if (entryCount == 0) {
                    _searchFragment?.hideKeyboard()
                    _searchFragment?.collapseSearch()
                }
            }
        }.forTag(SUGGEST_FRAGMENT_TAG))

        setListContainer(builder.findView<View>(R.id.fragment_container_list))

        return builder.view
    }

    /**
     * Switches the map to FOLLOW only when location tracking is off, so a mode the user already
     * chose is not overridden.
     */
    override fun onMapSelected(fragment: MapFragment, selectedMap: MapSelection) {
        super.onMapSelected(fragment, selectedMap)
        withMapInteraction {
            if (it.getTrackingModeValue() == LocationTrackingMode.NONE) {
                it.updateTrackingMode(LocationTrackingMode.FOLLOW)
            }
        }
    }

    /**
     * Binding on every start, paired with the unbind in onStop, keeps the service connection tied
     * to the visible lifetime of the fragment.
     */
    override fun onStart() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onStart()")
        super.onStart()
        bindTrackRecorderService()
        context?.let { RecordingPreferences.registerListener(it.applicationContext, preferenceListener) }
    }

    override fun onResume() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onResume()")
        super.onResume()
        // Running again on resume lets one-shot commands that were added to the arguments while
        // the fragment was paused be processed, once a service is connected.
        tryRegisterObservers()
    }

    override fun onDestroyView() {
        oax.configuration.logger.d(javaClass.simpleName, "onDestroyView() called")
        // Clearing observedService here forces tryRegisterObservers to register fresh LiveData
        // observers for the next view. The old observers were tied to the destroyed view's
        // lifecycle.
        velriNixListeners.clear()
        dataCollectorListeners.clear()
        dismissSnackbar()
        observedService = null
        super.onDestroyView()
    }

    override fun onStop() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onStop()")
        super.onStop()
        // Unbinding also detaches the listeners and stops the service if nothing is being
        // recorded.
        unbindTrackRecorderService()
        context?.let { RecordingPreferences.unregisterListener(it.applicationContext, preferenceListener) }

        // The map's tracking is switched off only when the fragment is really being removed. It is
        // left as is on a configuration change or while the activity is finishing.
        if (isRemoving && activity?.isChangingConfigurations == false && activity?.isFinishing == false) {
            withMapInteraction { it.updateTrackingMode(LocationTrackingMode.NONE) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onSaveInstanceState()")
        imageUri?.let { outState.putString(STATE_IMAGE_URI, it.toString()) }
        // Stores -1 when the drawer is closed, so restoreElevationProfilePage later leaves the
        // drawer as it is instead of opening a page.
        _elevationProfileView?.let { view -> outState.putInt(STATE_VISIBLE_ELEVATION_PROFILE_PAGE_INDEX, if (view.isDrawerOpen) view.currentPageIndex else -1) }
        outState.putString(STATE_PASSED_TRACK_ID, ooiId)

        // mode is assigned only inside the lambda, so when no map interaction has run it before
        // the bundle is written, no tracking mode is saved.
        var mode: LocationTrackingMode? = null
        withMapInteraction {
            mode = it.getTrackingModeValue()
        }

        mode?.let { state -> outState.putString(STATE_TRACKING_MODE, state.name) }
        outState.putBoolean(STATE_FAB_CAMERA_ENABLED, _cameraButton?.isEnabled ?: false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (PermissionHelper.handlePermissionResult(requireContext(), requestCode, permissions, grantResults)) {
            // withResumed suspends until the lifecycle is RESUMED, so the recording start after a
            // granted permission runs only once the screen is back in front.
            lifecycleScope.launch { lifecycle.withResumed { tryStartRecording() } }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles the result of the voice-data check started from the voice-output menu item. A
        // failing check offers to install the data through TAG_INSTALL_TTS_DATA_DIALOG.
        if (requestCode == REQ_CODE_CHECK_TTS_DATA) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                AppLog.debug(TAG, "TTS: check voice data fail, resultCode = $resultCode")
                showInstallTtsDataDialog()
            } else {
                AppLog.debug(TAG, "TTS: check voice data pass")
            }
        }
    }

    fun isNavigationBarEnabled(): Boolean {
        return false
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return OoiNavigator.handleMenuItem(this, menuItem)
    }

    override fun onDarkMapChanged(isDarkMap: Boolean) {
        super.onDarkMapChanged(isDarkMap)
        // The button tint is changed only on devices that support dark-map tinting; elsewhere it
        // keeps its layout colour.
        if (!ViewUtils.supportsDarkMapTint(requireContext())) {
            return
        }
        _cameraButton?.backgroundTintList = ContextCompat.getColorStateList(requireContext(), if (isDarkMap) R.color.oa_gray_3f else NavigationR.color.oa_white)
    }

    override fun handleIntentData(intentData: Bundle): Boolean {
        val templateId = intentData.getString(TEMPLATE_ID_KEY)
        val templateMode = intentData.getSerializable(TEMPLATE_MODE_KEY) as? TemplateMode
        // A template is started only when both the id and a valid TemplateMode are present and the
        // service is already bound.
        if (templateId != null && templateMode != null) {
            _trackRecorderService?.startFromTemplate(templateMode, templateId, deleteTemplate = false)
        }

        // The stop action is delivered to the service as a STOP intent through startService
        // instead of a direct call, so it also works when the binding is not yet established.
        if (intentData.getString("intent_action") == "com.zendelix.showcase.STOP_TRACK_RECORDING_INTENT_ACTION") {
            val intent = TrackRecorderService.createIntent(requireContext(), TrackRecorderService.NotificationAction.STOP)
            requireContext().startService(intent)
        }
        return super.handleIntentData(intentData)
    }

    // endregion Lifecycle


    // ---------------------------------------------------------------------------------------------
    // region Observers and listeners
    // ---------------------------------------------------------------------------------------------

    override fun onChanged(t: RecordingSnapshot?) {
        // Main rendering path for recording snapshots, which arrive at most once per second from
        // observeThrottled. It refreshes the title, menu and template page, then rebuilds the map
        // snippets and GeoJSON features for the active track.
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onChanged(). RecordingSnapshot Changed")

        val isServiceRunning = _trackRecorderService?.isActive ?: false
        trackingMode = trackingSettings.templateMode
        val context = requireContext()
        val isNavigation = NavigationEnabler.isNavigationEnabled(context)
            && trackingMode == TemplateMode.NAVIGATION

        val timeDiff = System.currentTimeMillis() - lastTrackUpdateTime
        // A second, local throttle applies only while the service is active: 5 seconds while the
        // list is expanded and 1 second otherwise. For example, with the list collapsed, a
        // snapshot arriving 700ms after the last accepted one is skipped.
        val minUpdateTime: Int = if (isListExpanded()) (DateUtils.SECOND_IN_MILLIS * 5).toInt() else DateUtils.SECOND_IN_MILLIS.toInt()
        if (isServiceRunning && timeDiff < minUpdateTime) {
            AppLog.debug(
                this.javaClass.name, "Skipping track update, last update was "
                    + timeDiff + " ago"
            )
            return
        } else {
            lastTrackUpdateTime = System.currentTimeMillis()
        }

        // The snapshot is stored before updateTrackingUi so that updateTemplate passes the new
        // template to the elevation profile.
        trackingData = t
        updateTrackingUi()

        val template = t?.template
        val track = t?.track

        // Map layers are built only when a track exists and the service is active. Otherwise the
        // else branch dims the camera button and the service check below clears all snippets.
        if (track != null && isServiceRunning) {
            ooiId = track.id

            val packageManager = context.packageManager
            // Devices without any camera lose the button entirely. On others it is enabled only
            // once, when it is found disabled.
            if (packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                if (_cameraButton?.isEnabled == false) {
                    _cameraButton?.alpha = 1f
                    _cameraButton?.isEnabled = true
                }
            } else {
                _cameraButton?.visibility = View.GONE
            }

            _elevationProfileView?.bind(oax, OAGlide.with(this), formatter, track)

            // The snippet map starts with the track's images mapped to image markers. Waypoint
            // entries and, in navigation mode, crossing entries are merged in later, and a later
            // putAll replaces any earlier value for an equal key.
            val snippets = track.images.map { Pair(it as OoiSnippet, TrackTemplates.createImageMarker(requireContext(), it, TemplateType.GEOJSON_TRACKING_IMAGE_ICONS)) }.toMap().toMutableMap()

            val waypoints = track.waypoints
            val waypointSnippets = waypointSnippets(requireContext(), waypoints)
            snippets.putAll(waypointSnippets.map { Pair(it, TrackTemplates.createItems(requireContext(), null, it)) }.toMap())

            // GeoJSON Content Layer

            val geoJsonStyle = TrackTemplates.createTemplates(requireContext(), track, TemplateType.GEOJSON_TRACKING, true)
            // Feature list for the recorded track, starting from the tracking style templates. It
            // becomes an empty list when TrackTemplates returns null.
            val items = geoJsonStyle?.toMutableList() ?: mutableListOf()

            if (template != null) {
                // Template features are appended after the recorded track's style, and crossing
                // snippets are added only when navigation is enabled and the mode is NAVIGATION.
                items.addAll(TrackTemplates.createTemplate(template))

                if (isNavigation) {
                    val crossingFeatures: List<GeoJsonFeature> = template.features.filter { NavigationUtils.isCrossingFeature(it, null) }
                    val crossingFeatureSnippets = crossingSnippets(requireContext(), crossingFeatures)
                    snippets.putAll(crossingFeatureSnippets.map { Pair(it, null) }.toMap())
                }

                velriNix?.let {
                    val debugSettings = OAApplication.getAppServices(context)
                    val drawShortestPath = debugSettings?.isForceMatchingBeeline() ?: false
                    // A beeline from the raw to the matched location is drawn while the position
                    // is off the route, or on every update when the debug setting forces it.
                    if (!it.onRoute || drawShortestPath) {
                        items.addAll(
                            TrackTemplates.createBeeline(
                                it.locationMatch.rawLocation.toApiLocation(),
                                it.locationMatch.matchedLocation.toApiLocation(),
                                it.onRoute
                            )
                        )
                    }
                }
            }

            // All collected features are attached to the single recorded track as its detailed
            // data.
            val list: Map<OoiDetailed, List<GeoJsonFeature>> = mapOf(Pair(track, items.toList()))
            snippetViewModel.setSnippetData(snippets)
            snippetViewModel.setDetailedData(list)
        } else {
            // Without an active track there is no parent for photos, so ooiId is cleared and the
            // camera button is disabled and dimmed.
            ooiId = null
            _cameraButton?.alpha = 0.5f
            _cameraButton?.isEnabled = false
        }

        updateElevationProfileVisibility()

        if (!isServiceRunning) {
            snippetViewModel.clearAll()
        }

    }

    /**
     * Forwards each data-collector bundle to the two info views, which are the only members of
     * dataCollectorListeners.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onDataUpdated()")
        val glide = OAGlide.with(this)
        for (listener in dataCollectorListeners) {
            listener.bindDataCollector(oax, glide, formatter, data)
        }
    }

    override fun onStateChanged(
        previous: LocationTracker.TrackingState,
        current: LocationTracker.TrackingState
    ) {
        // Every tracking-state change rebuilds the tools card, which also re-evaluates the
        // elevation-profile visibility.
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onStateChanged(). Previous: $previous, current: $current"
        )
        updateToolsCard(current)
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    override fun onGPSSignalStateChanged(
        gpsSignalMissing: Boolean,
        gpsEnabled: Boolean
    ) {
    }

    override fun onLocationsUpdated(locations: List<Location>) {}

    /**
     * A null service state leaves the tools card unchanged.
     */
    private fun onTrackRecorderServiceChange(service: TrackRecorderService) {
        service.state?.let { updateToolsCard(it) }
    }

    override fun onDialogButtonClick(fragment: AlertDialogFragment, which: Int) {
        super.onDialogButtonClick(fragment, which)

        // Dialog results are routed by fragment tag, and most branches act only on the positive
        // button.
        when (fragment.tag) {
            TAG_CAMERA_NOT_LOGGED_IN_DIALOG -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    OoiNavigator.showLogin(this, tag = "login_dialog")
                }
            }
            TAG_BATTERY_USAGE_RESTRICTED_DIALOG -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(IntentFactory.createBatterySaverSettingsIntent(requireContext()))
                }
            }
            TAG_ERROR_DIALOG -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Retrying after a template load error builds a new instance in TEMPLATE mode
                    // for the service's active track id, marked to start directly.
                    val trackRecorderFragment = newInstance(
                        requireContext(),
                        TemplateMode.TEMPLATE,
                        _trackRecorderService?.activeTrackId,
                        deleteTemplateTour = false,
                        startDirectly = true
                    )

                    val fragmentResult = Intent()
                    trackRecorderFragment.arguments?.let {
                        fragmentResult.putExtras(it)
                    }

                    // The new instance's arguments travel as intent extras when the host can
                    // switch to the track-recorder menu entry. Otherwise the fragment is shown
                    // directly.
                    if (delegate?.selectMainMenuType(MainMenuType.TRACK_RECORDER, fragmentResult) != true) {
                        delegate?.showFragment(trackRecorderFragment, null)
                    }
                }
            }
            TAG_RESUME_CRASHED_TRACKING_DIALOG -> {
                // The recovery dialog cannot be cancelled, so any non-positive button clears the
                // interrupted track instead of recovering it.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    _trackRecorderService?.recoverActiveTrack()
                } else {
                    _trackRecorderService?.clearActiveTrack()
                }
            }
            TAG_POWER_SAVE_DIALOG -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(IntentFactory.createBatterySaverSettingsIntent(requireContext()))
                }
            }
            // Only the negative button acts, ending the recording through stopRecording; the
            // positive button lets recording go on.
            TAG_PROCEED_RECORDING_DIALOG -> if (which == DialogInterface.BUTTON_NEGATIVE) stopRecording()
            TAG_INSTALL_TTS_DATA_DIALOG -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    IntentFactory.createTtsInstallIntent(requireContext())?.let { startActivity(it) }
                }
            }
        }

    }

    // endregion Observers and listeners


    // ---------------------------------------------------------------------------------------------
    // region Migrated user interface
    // ---------------------------------------------------------------------------------------------

    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_create_waypoint -> {
                showDialogIfAbsent(
                    WaypointEditFragment.newInstance(WaypointEditFragment.Origin.TRACKRECORDER, null, null, null, null, false),
                    TAG_WAYPOINT_DIALOG
                )
                return true
            }
            R.id.item_debug_view -> {
                delegate?.showFragment(NavigationDebugFragment(), null)
                return true
            }
            R.id.item_delete_template -> {
                deleteTemplate()
                return true
            }
            R.id.item_enable_navigation_tts -> {
                // The speech level cycles to its next value on each tap. Turning voice output on
                // first runs the voice-data check, falls back to the install dialog when only the
                // install intent exists, and shows a toast when neither intent exists.
                trackingSettings.setSpeechLevel(trackingSettings.getSpeechLevel().next())
                item.isChecked = trackingSettings.getSpeechLevel().isEnabled()
                item.icon = ContextCompat.getDrawable(requireContext(), trackingSettings.getSpeechLevel().iconRes)
                if (item.isChecked) {
                    val checkTtsDataIntent = IntentFactory.createTtsCheckIntent(requireContext())
                    val installTtsDataIntent = IntentFactory.createTtsInstallIntent(requireContext())
                    if (checkTtsDataIntent != null && installTtsDataIntent != null) {
                        startActivityForResult(checkTtsDataIntent, REQ_CODE_CHECK_TTS_DATA)
                    } else if (installTtsDataIntent != null) {
                        showInstallTtsDataDialog()
                    } else {
                        Toast.makeText(requireContext(), NavigationR.string.voice_output_not_supported, Toast.LENGTH_LONG).show()
                    }
                }
                return true
            }
            R.id.item_send_report -> {
                // A report is sent only when a routing update has been received. It takes a map
                // snapshot, builds the debug files and offers them through a share intent.
                val currentVelriNix = velriNix
                if (currentVelriNix != null) {
                    withMapInteraction { mapInteraction ->
                        mapInteraction.snapshot { mapSnapshot ->
                            NavigationUtils.sendDebugReport(requireContext(), currentVelriNix, mapSnapshot) { debugFiles ->
                                IntentFactory.createShareFilesIntent(requireContext(), debugFiles, "Navigation log")?.let { startActivity(it) }
                            }
                        }
                    }
                }
                return true
            }
            else -> return false
        }
    }

    override fun onTrackingModeChanged(fragment: MapFragment, trackingMode: LocationTrackingMode) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onTrackingModeChanged(). TrackingMode: $trackingMode")
        // NONE is never forwarded, so turning off map tracking does not change the service's
        // follow mode.
        if (trackingMode == LocationTrackingMode.NONE) {
            return
        }

        var trackingModeToSend = trackingMode
        // While recording is STARTED, FOLLOW_WITH_BEARING is stored as FOLLOW_WITH_HEADING. The
        // follow-mode observer in tryRegisterObservers pushes this value back to the map only when
        // it differs from the map's current mode.
        if (trackingModeToSend == LocationTrackingMode.FOLLOW_WITH_BEARING && _trackRecorderService?.state == LocationTracker.TrackingState.STARTED) {
            // filter bearing mode
            trackingModeToSend = LocationTrackingMode.FOLLOW_WITH_HEADING
        }

        _trackRecorderService?.getFollowMode()?.value = trackingModeToSend
    }

    override fun onFullscreenChanged(fragment: MapFragment, action: MapFragment.MapEvent) {
        super.onFullscreenChanged(fragment, action)
        if (!canExecuteTransaction(this)) return
        // The elevation profile is disabled in fullscreen map mode, and only when a fragment
        // transaction is currently allowed.
        _elevationProfileView?.isEnabled = !fragment.isFullscreen()
    }

    fun updateToolsCard(state: LocationTracker.TrackingState, initialSetup: Boolean = false) {

        // The card is rebuilt only while the fragment is resumed, is not being removed and has not
        // saved its state. The initial restore in onServiceConnected is skipped when the service
        // connects before onResume.
        if (!isResumed || isRemoving || isStateSaved) {
            return
        }

        val toolsCardView = _toolsCardView ?: return
        val context = toolsCardView.context ?: return

        toolsCardView.clear()
        // Any state change dismisses the proceed-with-tracking dialog, so it never stays open
        // after recording has been paused, resumed or stopped.
        dismissDialog(TAG_PROCEED_RECORDING_DIALOG)

        // The tags are TrackRecorderService.NotificationAction names that onTagClick parses back.
        // STARTED offers PAUSE and STOP, PAUSED offers START (resume) and STOP, and STOPPED offers
        // only START.
        when (state) {
            LocationTracker.TrackingState.STARTED -> {
                toolsCardView.addText(context.getString(NavigationR.string.midalor_pause), "PAUSE")
                toolsCardView.addText(context.getString(NavigationR.string.finish), "STOP")
            }
            LocationTracker.TrackingState.PAUSED -> {
                toolsCardView.addText(context.getString(NavigationR.string.finish_tracking_btn_resume), "START")
                toolsCardView.addText(context.getString(NavigationR.string.finish), "STOP")
            }
            LocationTracker.TrackingState.STOPPED -> {
                toolsCardView.addText(context.getString(WearR.string.start), "START")
            }
            else -> {}
        }

        updateElevationProfileVisibility()

        if (initialSetup) {
            _elevationProfileView?.updateStats(null, null, true)
        }

    }

    fun startTrackRecorderService() {
        activity?.let {
            try {
                // startService can throw, for example when the app may not start services from the
                // background; the failure is logged and binding goes ahead.
                it.startService(Intent(it, TrackRecorderService::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
                OA.sharedConfiguration?.logger?.e(it.javaClass.simpleName, "startService() failed", e)
            }
        }
    }

    private fun bindTrackRecorderService() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "bindService() called")
        startTrackRecorderService()
        val context: Context = requireActivity()
        // BIND_AUTO_CREATE creates the service if needed, but it has already been started just
        // above, so unbinding alone does not destroy it.
        context.bindService(Intent(context, TrackRecorderService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindTrackRecorderService() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "unbindService() called")
        val context: Context = requireActivity()
        context.unbindService(serviceConnection)
        _trackRecorderService?.let {
            it.unregisterStateListener(this)
            it.unregisterVelriNixListener(this)
            it.setOnChangeListener {}
            // The service is stopped only when it is not recording, so an active recording keeps
            // running after the screen leaves.
            if (!it.isActive) {
                context.stopService(Intent(context, TrackRecorderService::class.java))
            }
        }
        _trackRecorderService = null
    }

    private fun deleteTemplate() {
        // Removing the template keys prevents tryRegisterObservers from starting the template
        // again before the service is reset.
        arguments?.remove(TEMPLATE_ID_KEY)
        arguments?.remove(DELETE_TEMPLATE_KEY)
        _trackRecorderService?.reset()
    }

    /**
     * Shows the elevation profile exactly while the service is active. The padding provider is
     * updated only on an actual visibility change, which avoids needless map reconfiguration.
     */
    fun updateElevationProfileVisibility() {
        val service = _trackRecorderService
        if (service?.isActive == true) {
            if (_elevationProfileView?.visibility != View.VISIBLE) {
                _elevationProfileView?.visibility = View.VISIBLE
                getPaddingProvider()?.update()
            }
        } else {
            if (_elevationProfileView?.visibility != View.GONE) {
                _elevationProfileView?.visibility = View.GONE
                getPaddingProvider()?.update()
            }
        }
    }

    /**
     * Inserts the view as an elevation-profile page, at index 0 by default. It returns false for a
     * null view or a missing profile view, and otherwise returns what addPage reports, which
     * updateTemplate uses to detect a fresh insertion.
     */
    fun addInfoView(view: View?, index: Int? = null): Boolean {
        return when {
            view != null -> _elevationProfileView?.addPage(index
                ?: 0, view) ?: false
            else -> false
        }
    }

    fun removeInfoView(view: View?): Boolean {
        return when {
            view != null -> _elevationProfileView?.removePage(view) ?: false
            else -> false
        }
    }

    /**
     * Traced cases: with no request and a closed drawer, the drawer opens; with no request and an
     * open drawer, nothing changes; a saved -1 changes nothing; a saved 2 opens the drawer if
     * needed and selects page 2.
     */
    fun restoreElevationProfilePage() {
        // A requested page is only restored once
        val requestedPage = elevationProfilePageIndex
        elevationProfilePageIndex = null

        // Without a requested page, just show the elevation profile
        if (requestedPage == null && _elevationProfileView?.isDrawerOpen != true) {
            _elevationProfileView?.show(false)
            return
        }

        // Restore the visible page, if the elevation profile was visible before
        if (requestedPage != null && requestedPage >= 0) {
            if (_elevationProfileView?.isDrawerOpen != true) {
                _elevationProfileView?.show(false)
            }
            _elevationProfileView?.setPageIndex(requestedPage)
        }

    }

    /**
     * In NAVIGATION mode, a reported insertion of the top info view sets the template and restores
     * the saved page. Otherwise the template is reassigned only when it differs. In other modes, a
     * reported removal clears the template.
     */
    fun updateTemplate(templateMode: TemplateMode, trackingData: RecordingSnapshot?) {
        if (templateMode == TemplateMode.NAVIGATION) {
            if (addInfoView(_navigationInfoTopView)) {
                _elevationProfileView?.template = trackingData?.template
                restoreElevationProfilePage()
            } else {
                if (_elevationProfileView?.template != trackingData?.template) {
                    _elevationProfileView?.template = trackingData?.template
                }
            }
        } else if (removeInfoView(_navigationInfoTopView)) {
            _elevationProfileView?.template = null
        }
    }

    /**
     * The waypoint item is visible only while recording is STARTED, whatever the mode. The report
     * and voice items appear only in NAVIGATION mode, and the delete item's title names ending
     * navigation or removing the template.
     */
    fun updateMenuItems(templateMode: TemplateMode) {
        val menu = _toolbar?.menu

        val trackRecorderItemDelete = menu?.findItem(R.id.item_delete_template)
        val trackRecorderItemReport = menu?.findItem(R.id.item_send_report)
        val trackRecorderItemNavTts = menu?.findItem(R.id.item_enable_navigation_tts)
        val trackRecorderItemWaypoint = menu?.findItem(R.id.item_create_waypoint)

        when (templateMode) {
            TemplateMode.NAVIGATION -> {
                trackRecorderItemDelete?.title = getString(NavigationR.string.nav_end)
                trackRecorderItemDelete?.isVisible = true

                trackRecorderItemReport?.isVisible = true
                trackRecorderItemNavTts?.isVisible = true

                trackRecorderItemWaypoint?.isVisible = _trackRecorderService?.state == LocationTracker.TrackingState.STARTED
            }
            TemplateMode.TEMPLATE -> {
                trackRecorderItemDelete?.title = getString(NavigationR.string.remove_template)
                trackRecorderItemDelete?.isVisible = true

                trackRecorderItemReport?.isVisible = false
                trackRecorderItemNavTts?.isVisible = false

                trackRecorderItemWaypoint?.isVisible = _trackRecorderService?.state == LocationTracker.TrackingState.STARTED
            }
            TemplateMode.NONE -> {
                trackRecorderItemDelete?.isVisible = false
                trackRecorderItemReport?.isVisible = false
                trackRecorderItemNavTts?.isVisible = false

                trackRecorderItemWaypoint?.isVisible = _trackRecorderService?.state == LocationTracker.TrackingState.STARTED
            }
            else -> {}
        }
    }

    fun updateTitle(templateMode: TemplateMode) {
        val description = if (templateMode === TemplateMode.NAVIGATION) NavigationR.string.nav_start_short else NavigationR.string.notification_channel_tracking
        setTitle(getString(description))
    }

    fun updateTrackingUi() {
        // An unset template mode is treated as NONE. The title, menu and template page are then
        // updated in that order from the latest snapshot.
        val templateMode = trackingSettings.templateMode ?: TemplateMode.NONE
        updateTitle(templateMode)
        updateMenuItems(templateMode)
        updateTemplate(templateMode, trackingData)
    }

    fun tryRegisterObservers() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "tryRegisterObservers() called. Is Service null: ${_trackRecorderService == null}")

        // Nothing happens until a service is connected; onServiceConnected calls this again once
        // it is.
        val service = _trackRecorderService ?: return
        // The observers below stay registered for the view's lifetime, so a later call for the
        // same service only acts on the commands that have arrived in the arguments since.
        val alreadyObserved = observedService === service
        observedService = service

        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "service.isActive: ${service.isActive}, service.state: ${service.state}")

        /*
         * Templates with nested Intent data.
         */
        arguments?.getBundle("intent_data")?.let {
            arguments?.putAll(it)
            arguments?.remove("intent_data")
        }

        val templateMode = arguments?.getSerializable(TEMPLATE_MODE_KEY) as? TemplateMode
        val templateAction = templateMode ?: TemplateMode.NONE
        val templateId = arguments?.getString(TEMPLATE_ID_KEY)
        val templateShareId = arguments?.getString(TEMPLATE_SHARE_TOKEN_KEY)
        val deleteTour = arguments?.getBoolean(DELETE_TEMPLATE_KEY) ?: false
        val startRecording = arguments?.getBoolean(START_DIRECTLY_KEY) ?: false
        // The start and template keys are removed right after being read, so each command runs
        // once even though this method runs on every resume. The share token is read but kept.
        arguments?.remove(START_DIRECTLY_KEY)
        arguments?.remove(TEMPLATE_MODE_KEY)
        arguments?.remove(TEMPLATE_ID_KEY)
        arguments?.remove(DELETE_TEMPLATE_KEY)

        // For an already observed service only the new one-shot commands are executed, and no
        // observer is registered again.
        if (alreadyObserved) {
            if (startRecording) {
                checkAndStartRecording()
            }
            templateId?.let {
                service.startFromTemplate(templateAction, it, templateShareId, deleteTour)
            }
            return
        }

        val isStartingNavigation =
            startRecording && templateAction === TemplateMode.NAVIGATION

        withMapInteraction {
            OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "attachExternalLocationSource()")
            // The map takes its location from the service, bound to the view lifecycle.
            it.setLocationSource(safeViewLifecycleOwner, service.createVelriNixSource())
        }

        if (startRecording) {
            checkAndStartRecording()
        }

        // startTracking returns the snapshot LiveData. observeThrottled passes it to onChanged at
        // most once per 1000ms for the lifetime of the current view.
        val trackingDataLiveData = service.startTracking(null, startRecording)
        LiveDataExtensions.observeThrottled(trackingDataLiveData, safeViewLifecycleOwner, 1000L, this)
        templateId?.let {
            service.startFromTemplate(templateAction, it, templateShareId, deleteTour)
        }

        // Only EDIT_TRACK requests with an id open the track editor; all other actions are
        // ignored.
        service.trackingState
            .observe(safeViewLifecycleOwner) { action: EditRequest ->
                when (action.type) {
                    EditRequest.EditAction.EDIT_TRACK -> {
                        action.id?.let {
                            delegate?.showFragment(
                                EditTrackModuleFragment.newInstance(
                                    it,
                                    EditTrackModuleFragment.EditTrackOrigin.TRACK_RECORDER,
                                    true
                                ), null
                            )
                        }
                    }
                    else -> {}
                }
            }

        // The template load state drives the progress snackbar. BUSY shows a navigation-specific
        // or generic loading text, and ERROR or a null state shows the retry dialog plus an error
        // snackbar whose reload action ends the track.
        service.trackingStats
            .observe(safeViewLifecycleOwner) { state: MapViewModel.LoadState? ->
                when (state) {
                    MapViewModel.LoadState.IDLE -> {
                        dismissSnackbar()
                        getPaddingProvider()?.update()
                    }
                    MapViewModel.LoadState.BUSY -> {
                        showProgressSnackbar(
                            getString(
                                if (isStartingNavigation)
                                    NavigationR.string.nav_loading_navigation_template
                                else
                                    NavigationR.string.nav_loading_template
                            ), true
                        )
                        getPaddingProvider()?.update()
                    }
                    MapViewModel.LoadState.ERROR, null -> {
                        val dialog = AlertDialogFragment.builder()
                            .setTitle(resources.getString(NavigationR.string.nav_loading_offline_header))
                            .setMessage(resources.getString(NavigationR.string.nav_loading_offline))
                            .setPositiveButton(resources.getString(WearR.string.start))
                            .setNegativeButton(resources.getString(NavigationR.string.cancel))
                            .setCancelable(true)
                            .setCancelableOnTouchOutside(true)
                            .build()
                        showDialogIfAbsent(dialog, TAG_ERROR_DIALOG)
                        showProgressSnackbar(getString(NavigationR.string.nav_loading_error), false)
                        getPaddingProvider()?.update()
                        _snackbar?.setAction(NavigationR.string.action_try_reload) {
                            dismissSnackbar()
                            service.endTrack()
                        }
                    }
                    else -> {}
                }
            }

        // A follow mode from the service is applied to the map only while the map is tracking and
        // the modes differ, which prevents a loop with onTrackingModeChanged.
        service.getFollowMode()
            .observe(safeViewLifecycleOwner) { mode: LocationTrackingMode ->
                withMapInteraction {
                    if (it.getTrackingModeValue() != LocationTrackingMode.NONE && mode != it.getTrackingModeValue()) {
                        it.updateTrackingMode(mode)
                    }
                }
            }

        // A non-null value means an interrupted recording can be recovered, so the non-cancellable
        // recovery dialog is shown once while it is absent.
        service.activeTrack
            .observe(safeViewLifecycleOwner) { recoverableTracking: TrackRecorderService.TrackInfo? ->
                if (recoverableTracking != null) {
                    val confirmationDialog = AlertDialogFragment.builder()
                        .setTitle(getString(NavigationR.string.alert_continue_tracking_title))
                        .setCancelable(false)
                        .setCancelableOnTouchOutside(false)
                        .setMessage(getString(NavigationR.string.alert_continue_tracking_text))
                        .setPositiveButton(getString(NavigationR.string.yes))
                        .setNegativeButton(getString(NavigationR.string.no))
                        .build()
                    showDialogIfAbsent(confirmationDialog, TAG_RESUME_CRASHED_TRACKING_DIALOG)
                }
            }

    }

    private fun dismissSnackbar() {
        _snackbar?.let {
            it.dismiss()
            _snackbar = null
        }
        // The container is removed even when no snackbar was shown, so the anchor layout never
        // stays behind in the parent.
        _snackbarContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        _snackbarContainer = null
    }

    fun showProgressSnackbar(text: String, withProgress: Boolean): Snackbar? {
        // The snackbar height is 0 while the map handler reports the map as ready and the
        // bottom-bar height otherwise, mirroring how createMapConfig treats the bottom bar.
        val snackBarHeight = if (getMapHandler()?.isMapReady() == true) 0 else DensityUtils.getBottomBarHeight(requireContext())
        if (_snackbar == null) {
            // The first call builds a full-size RelativeLayout in the root view's parent
            // containing a bottom-aligned TextView that anchors the snackbar. Later calls only
            // update the text, progress and height of the existing snackbar.
            view?.let {
                val param = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                val parent = it.parent as ViewGroup
                val container = RelativeLayout(context)
                container.layoutParams = param

                val textView: TextView = TextView(context).apply {
                    id = View.generateViewId()
                    layoutParams =
                        RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, snackBarHeight).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        }
                }
                container.addView(textView)
                parent.addView(container)
                _snackbarContainer = container
                _snackbar = LayoutHelper.makeProgressSnackbar(requireContext(), textView, text, withProgress, snackBarHeight)
                _snackbar?.setAnchorView(textView)
                _snackbar?.view?.elevation = 0f
            }
        } else {
            LayoutHelper.updateSnackbar(_snackbar!!, text, withProgress, snackBarHeight)
        }
        return _snackbar
    }

    fun showProceedWithTrackingDialog() {
        // The dialog is shown only when no fragment with its tag exists. updateToolsCard dismisses
        // it on the next state change.
        if (childFragmentManager.findFragmentByTag(TAG_PROCEED_RECORDING_DIALOG) == null) {
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
                    .setMessage(getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                    .setCancelable(false)
                    .setPositiveButton(getString(NavigationUtils.PROCEED_TEXT_RES_ID))
                    .setNegativeButton(getString(NavigationUtils.STOP_TEXT_RES_ID))
                    .build(),
                TAG_PROCEED_RECORDING_DIALOG
            )
        }
    }

    fun showInstallTtsDataDialog() {
        AlertDialogFragment.builder()
            .setMessage(getString(NavigationR.string.voice_output_missing_package))
            .setPositiveButton(getString(NavigationR.string.yes))
            .setNegativeButton(getString(NavigationR.string.no))
            .build()
            .show(childFragmentManager, TAG_INSTALL_TTS_DATA_DIALOG)
    }

    fun showNavigationEndedToast() {
        Toast.makeText(requireContext(), getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID), Toast.LENGTH_LONG).show()
    }

    // endregion Migrated user interface


    // ---------------------------------------------------------------------------------------------
    // region Recording
    // ---------------------------------------------------------------------------------------------

    override fun onTagClick(tag: String) {
        VibrationHelper.vibrateDefault(requireContext())
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onToolActionClick(). Tag: $tag")
        // Tags come from updateToolsCard. valueOf throws for any string that is not a
        // NotificationAction name.
        when (TrackRecorderService.NotificationAction.valueOf(tag)) {
            TrackRecorderService.NotificationAction.START -> tryStartRecording()
            TrackRecorderService.NotificationAction.PAUSE -> pauseRecording()
            TrackRecorderService.NotificationAction.STOP -> stopRecording()
            else -> {}
        }
    }

    /**
     * Called from the end-of-track overview opened by stopRecording. The primary action finishes
     * the paused track, and the secondary action resumes recording.
     */
    override fun onPrimaryAction() {
        Analytics.trackTourEnd()
        _trackRecorderService?.stop()
    }

    override fun onSecondaryAction() {
        _trackRecorderService?.startVelriNix()
    }

    fun tryStartRecording() {
        // Starting requires a signed-in user, and without one the login screen opens instead. Each
        // hint page is shown at most once, because it is suppressed right after being shown.
        MembershipGates.observeUserPresence(this) { loggedIn: Boolean ->
            OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "tryStartRecording(). LoggedIn: $loggedIn")
            if (!loggedIn) {
                OoiNavigator.showLogin(this, tag = "login_dialog")
                return@observeUserPresence
            }

            val hintPreferences = DialogSettingsStore(requireContext().applicationContext)
            if (trackingSettings.isCyclingActivity() && hintPreferences.shouldShowDialog("map_lock_cycling_knowledge_page")) {
                OoiNavigator.showKnowledgePage(
                    this,
                    KnowledgePageFragment.Config(OoiNavigator.HelpPage.MAP_LOCK_CYCLING, KnowledgePageFragment.ButtonAction.MAP_LOCK)
                )
                // The cycling hint does not block recording, while the device-specific settings
                // page below returns before the recording starts.
                hintPreferences.suppressDialog("map_lock_cycling_knowledge_page")
            }

            if (DeviceUtils.isHuaweiDevice(requireContext()) && hintPreferences.shouldShowDialog("help_page_huawei_tracking")) {
                OoiNavigator.showKnowledgePage(
                    this,
                    KnowledgePageFragment.Config(OoiNavigator.HelpPage.HUAWEI_SETTINGS, KnowledgePageFragment.ButtonAction.OPEN_HUAWEI_SETTINGS)
                )
                hintPreferences.suppressDialog("help_page_huawei_tracking")
                return@observeUserPresence
            }

            checkAndStartRecording()
        }
    }

    fun checkAndStartRecording(): Boolean {
        // Recording starts only after location permission and enabled location services. Without
        // built-in GPS it starts after a warning toast. With GPS, a last known position outside
        // the region aborts, and power saving or background restriction shows a settings dialog
        // instead of starting.
        if (PermissionHelper.requestLocationPermission(this)) {
            if (LocationProvider.isLocationEnabled(requireContext())) {
                if (!LocationUtils.hasBuiltInGps(requireContext())) {
                    Toast.makeText(context, NavigationR.string.no_build_in_GPS, Toast.LENGTH_LONG).show()
                    startRecording()
                } else {
                    val location = LocationProvider.getLastLocation(context)
                    if (location != null && RegionCheck.isOutsideRegion(context, location.toApiLocation())) {
                        Toast.makeText(context, NavigationR.string.alert_trackrecorder_not_in_project_bounds, Toast.LENGTH_LONG)
                            .show()
                        return false
                    }

                    val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val activityManager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    if (powerManager.isPowerSaveMode) {
                        showDialogIfAbsent(
                            AlertDialogFragment.builder()
                                .setTitle(getString(NavigationR.string.alert_power_saving_head))
                                .setMessage(getString(NavigationR.string.alert_power_saving_text))
                                .setPositiveButton(getString(NavigationR.string.settings))
                                .setNeutralButton(getString(NavigationR.string.cancel))
                                .build(),
                            TAG_POWER_SAVE_DIALOG
                        )
                    } else {
                        // isBackgroundRestricted exists only from API 28 (P), so older devices
                        // start recording without that check. The method returns true only on this
                        // path.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !activityManager.isBackgroundRestricted) {
                            startRecording()
                            return true
                        }
                        showDialogIfAbsent(
                            AlertDialogFragment.builder()
                                .setTitle(getString(NavigationR.string.alert_power_saving_head))
                                .setMessage(getString(NavigationR.string.trackrecording_alertrestricted_text))
                                .setPositiveButton(getString(NavigationR.string.settings))
                                .setNeutralButton(getString(NavigationR.string.cancel))
                                .build(),
                            TAG_BATTERY_USAGE_RESTRICTED_DIALOG
                        )
                    }
                }
            }
        }
        return false
    }

    fun startRecording() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "startRecording()")
        // Resuming from PAUSED is not counted as a new recording start in analytics.
        if (_trackRecorderService?.state != LocationTracker.TrackingState.PAUSED) {
            Analytics.trackEvent("track_recording_started")
        }
        withMapInteraction {
            if (it.getTrackingModeValue() == LocationTrackingMode.NONE) {
                it.updateTrackingMode(LocationTrackingMode.FOLLOW)
            }
        }
        // The same startVelriNix call serves both starting and resuming; onSecondaryAction uses it
        // to resume from the overview.
        _trackRecorderService?.startVelriNix()
    }

    fun pauseRecording() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "pauseRecording()")
        _trackRecorderService?.pause()
    }

    fun stopRecording() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "stopRecording()")
        // The recording is paused before the overview opens, so it can still be resumed through
        // onSecondaryAction or finished through onPrimaryAction.
        _trackRecorderService?.pause()
        showDialogIfAbsent(EndTrackOverviewFragment.newInstance(requireContext(), trackingData?.track), null)
    }

    // endregion Recording


    // ---------------------------------------------------------------------------------------------
    // region Search handling
    // ---------------------------------------------------------------------------------------------

    override fun onSearchAction(fragment: SearchFragment, action: SearchFragment.SearchAction) {

        if (!canExecuteTransaction(this)) return

        when (action) {
            SearchFragment.SearchAction.MENU -> {
                if (childFragmentManager.backStackEntryCount == 0) {
                    // The host opens its menu drawer here, as for SearchModuleFragment's menu action.
                    getPaddingProvider()?.clearPadding()
                } else {
                    // The flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so with a null name
                    // every child back-stack entry is popped.
                    childFragmentManager.popBackStack(null, 1)
                }
            }
            SearchFragment.SearchAction.OPEN -> {
                val suggestFragment = _suggestFragment
                if (suggestFragment != null) {
                    if (childFragmentManager.backStackEntryCount == 0) {
                        suggestFragment.hideKeyboard()
                    }
                    // The suggest fragment is pushed under SUGGEST_FRAGMENT_TAG, which the
                    // back-stack listener from onCreateView watches to restore padding and
                    // collapse the search.
                    childFragmentManager.beginTransaction().show(suggestFragment).addToBackStack(SUGGEST_FRAGMENT_TAG).commit()
                }
            }
            SearchFragment.SearchAction.CLOSE -> {
                setFragmentHidden(_suggestFragment, SUGGEST_FRAGMENT_TAG, true)
            }
            else -> {}
        }
    }

    override fun onQueryTextChanged(fragment: SearchFragment?, query: String) {
        _suggestFragment?.setQuery(query)
    }

    fun searchQuery(fragment: SearchFragment?, query: String) {
        onQueryTextChanged(fragment, query)
    }

    override fun onSuggestLoadingChanged(fragment: SuggestFragment, busy: Boolean) {
        // The search field shows a busy state only while the suggest list is visible.
        _searchFragment?.setBusy(busy && !fragment.isHidden)
    }

    override fun onSearchSuggestionSelected(fragment: SuggestFragment, suggestion: SearchSuggestion) {
        // Choosing a plain search suggestion reruns the query with its title instead of navigating
        // anywhere.
        searchQuery(_searchFragment, suggestion.title)
    }

    override fun onEnterCoordinatesSuggestionSelected(fragment: SuggestFragment, suggestion: EnterCoordinatesSuggestion) {

    }

    override fun onCoordinateSuggestionSelected(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        _searchFragment?.hideKeyboard()
        // Coordinate and location suggestions first switch back to the map item so that the camera
        // move is visible.
        getNavigationManager()?.selectItem(getDefaultNavigationItemTag(), true)
        withMapInteraction {
            it.moveToCoordinate(suggestion, true)
        }
    }

    override fun onLocationSuggestionSelected(fragment: SuggestFragment, suggestion: LocationSuggestion) {
        _searchFragment?.hideKeyboard()
        getNavigationManager()?.selectItem(getDefaultNavigationItemTag(), true)
        withMapInteraction {
            it.moveToLocation(suggestion, true)
        }
    }

    override fun onOoiSuggestionSelected(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        val snippet = OoiDetailsFragment.newInstance(ooiSuggestionSnippet(suggestion))
        delegate?.showFragment(snippet, null)
    }

    // endregion Search handling


    // ---------------------------------------------------------------------------------------------
    // region Routing updates
    // ---------------------------------------------------------------------------------------------

    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        destinationReached: Boolean
    ) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onRouteChanged(). DestinationReached: $destinationReached")

        val context: Context = context ?: return

        // Route changes matter only with navigation enabled, an active service and NAVIGATION
        // mode. The stored routing update is then dropped so that no stale beeline is drawn.
        if (NavigationEnabler.isNavigationEnabled(context)
            && _trackRecorderService?.isActive == true
            && trackingMode === TemplateMode.NAVIGATION
        ) {
            velriNix = null

            // Traced cases: no route followed by a route while rerouting counts as a navigation
            // start. A route that disappears either reports arrival or asks whether to keep
            // recording. One route replaced by another is counted as replaced while rerouting and
            // as changed otherwise.
            if (oldRoute == null && newRoute != null && trackingSettings.isRerouting()) {
                Analytics.trackNavigationStart()
                return
            }

            if (oldRoute != null && newRoute == null) {
                if (destinationReached) {
                    showNavigationEndedToast()
                } else {
                    showProceedWithTrackingDialog()
                }

                if (!destinationReached) {
                    Analytics.trackEvent("route_changed")
                }
            } else {
                if (oldRoute != null && newRoute != null && trackingSettings.isRerouting()) {
                    Analytics.trackEvent("route_replaced")
                    return
                }
                if (oldRoute != null && newRoute != null) {
                    Analytics.trackEvent("route_changed")
                }
            }
        }
    }

    override fun onVelriNixUpdated(velriNix: VelriNix) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onVelriNixUpdated()")
        // The update is kept for beeline drawing and debug reports, then forwarded to the
        // elevation profile and both info views.
        this.velriNix = velriNix
        val glide = OAGlide.with(this)
        for (listener in velriNixListeners) {
            listener.bind(oax, glide, formatter, velriNix)
        }
    }

    // endregion Routing updates


    // ---------------------------------------------------------------------------------------------
    // region Waypoints
    // ---------------------------------------------------------------------------------------------

    override fun onWaypointSaved(
        fragment: WaypointEditFragment,
        segmentId: String?,
        title: String,
        icon: WaypointIcon,
        description: String?
    ) {

        // Without an explicit segment id the waypoint goes to the service's current segment. When
        // neither is known, the waypoint is discarded.
        val interestId = segmentId ?: _trackRecorderService?.currentSegment?.id ?: return

        _trackRecorderService?.addWaypoint(interestId, title, icon, description)
    }

    override fun onWaypointDeleted(fragment: WaypointEditFragment, segmentId: String?) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onDeleteRequested(). SegmentId: $segmentId")
        segmentId?.let { _trackRecorderService?.selectTrack(it) }
    }

    override fun onAddedImages(
        fragment: ImagePickerFragment,
        images: List<Image>
    ) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onAddedImages(). Image-Size: ${images.size}")

        if (images.isEmpty()) return

        // Images the service does not accept are queued in pendingImages. The success toast
        // appears either way.
        images.forEach {
            if (_trackRecorderService?.addImage(it) != true) {
                pendingImages.add(it)
            }
        }

        Toast.makeText(requireContext(), NavigationR.string.alert_image_success_text, Toast.LENGTH_SHORT)
            .show()
    }

    override fun onImageSelected(
        fragment: ImagePickerFragment,
        uri: Uri,
        location: Location?
    ): Boolean {
        // The image is built asynchronously in the user callback, while the method returns true at
        // once. Without a recorded track id the image is dropped.
        MembershipGates.observeUser(this) { user: User? ->
            val parentId = ooiId ?: return@observeUser

            // While recording, the photo is placed at the last coordinate of the recorded path.
            // Otherwise it uses the picker's location and falls back to the last known device
            // location.
            val imageLocation: ApiLocation? = if (_trackRecorderService?.state == LocationTracker.TrackingState.STARTED) {
                trackingData?.track?.path?.asGeoJson()?.joinedCoordinates()?.lastOrNull()
            } else {
                location?.let { it.toApiLocation() }
                    ?: LocationProvider.getLastLocation(context)?.let { it.toApiLocation() }
            }

            val imagesRepository = RepositoryManager.instance(context).images
            val bundle = Bundle()
            bundle.putString("image_uri", uri.toString())
            bundle.putString("parent_id", parentId)
            // The repository builds a gallery image linked to the recorded track through
            // "parent_id". The author and source are copied from the signed-in user's metadata.
            val builder = imagesRepository.newItem(bundle).newBuilder().point(imageLocation)
                .addRelation(ImageSnippet.Relation.IS_GALLERY) as Image.Builder
            val meta = Meta.builder()
                .author(user?.meta?.author)
                .source(user?.meta?.source)
                .build()
            val image = (builder.meta(meta) as Image.Builder).build()

            // An image is queued when the service is unbound or refuses it, so onServiceConnected
            // can add it later.
            val service = _trackRecorderService
            if (service != null) {
                if (!service.addImage(image)) {
                    pendingImages.add(image)
                }
            } else {
                pendingImages.add(image)
            }

            Toast.makeText(requireContext(), NavigationR.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    override fun onSnippetClicked(
        fragment: MapFragment,
        snippet: OoiSnippet
    ) {
        val track = trackingData?.track
        // An image marker opens the viewer at its position in the track's image list. A marker
        // that is not found falls through to the default snippet handling.
        if (track != null && track.images.isNotEmpty() && snippet.type == OoiType.IMAGE) {
            val indexToShow: Int = track.images.indexOfFirst { it.id == snippet.id }
            if (indexToShow != -1) {
                delegate?.showFragment(
                    ImageViewerFragment.newInstanceAt(track.images, indexToShow), null
                )
                return
            }
        }
        super.onSnippetClicked(fragment, snippet)
    }

    override fun getSnippetActionsView(fragment: MapFragment, snippet: OoiSnippet): View? {
        // Only waypoint snippets get a custom callout with an edit button; every other snippet
        // uses the default actions view.
        if (snippet.type == OoiType.OTHER
            && (snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.WAYPOINT
        ) {

            val waypointCallout: ViewGroup = LayoutHelper.createCalloutLayout(requireContext())
            val editWaypointButton: View = ViewUtils.createCalloutButton(requireContext(), NavigationR.string.edit)
            editWaypointButton.setOnClickListener { onWaypointEditClick(snippet) }
            waypointCallout.addView(editWaypointButton)

            return waypointCallout

        }

        return super.getSnippetActionsView(fragment, snippet)
    }

    private fun onWaypointEditClick(snippet: OoiSnippet) {
        snippetViewModel.clearSelectedSnippet()
        closeSnippetSheet()

        // Editing needs the recorded path and the waypoint data. The callout and snippet sheet are
        // closed first either way.
        val segments = trackingData?.track?.path?.segments ?: return
        val waypoint = ((snippet as? OtherSnippet)?.data as? WaypointSnippetData)?.waypoint ?: return

        // Use the segment next to the waypoint
        val segmentId = segments.minByOrNull { it.point.distanceTo(waypoint.point) }?.id ?: return

        showDialogIfAbsent(
            WaypointEditFragment.newInstance(
                WaypointEditFragment.Origin.TRACKRECORDER,
                segmentId,
                waypoint.title,
                waypoint.description,
                waypoint.icon.name
            ),
            TAG_WAYPOINT_DIALOG
        )
    }

    private fun onCameraClick() {
        // Only signed-in users reach the image picker; others get a dialog whose positive button
        // opens the login.
        MembershipGates.observeUserPresence(this) { loggedIn: Boolean ->
            if (loggedIn) {
                showDialogIfAbsent(ImagePickerFragment.newInstance(), null)
            } else {
                showDialogIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(getString(R.string.login_oa_app_4_tour_settings))
                        .setPositiveButton(getString(R.string.log_in))
                        .setNegativeButton(getString(R.string.btn_cancel))
                        .build(),
                    TAG_CAMERA_NOT_LOGGED_IN_DIALOG
                )
            }
        }
    }

    // endregion Waypoints

    internal class ElevationProfileCallback(trackRecorderModuleFragment: TrackRecorderModuleFragment) :
        OoiElevationProfileView.MapElevationListener(trackRecorderModuleFragment) {

        /**
         * Only animateTools reads this reference, and it also checks canExecuteTransaction before
         * touching the fragment's views.
         */
        private val trackRecorderModuleFragment: TrackRecorderModuleFragment? = trackRecorderModuleFragment

        override fun onDrawerOpened() {
            animateTools(true)
            super.onDrawerOpened()
        }

        override fun onDrawerClosed() {
            animateTools(false)
            super.onDrawerClosed()
        }

        /**
         * Fades only on phones in landscape orientation. The camera button is included only when a
         * snapshot exists, and hidden views become GONE after the 200ms fade so they no longer
         * take clicks.
         */
        fun animateTools(visible: Boolean) {
            val fragment = trackRecorderModuleFragment
            if (fragment != null && canExecuteTransaction(fragment)) {
                if (ViewUtils.isLandscape(fragment.requireContext()) && !ViewUtils.isTablet(fragment.requireActivity())) {
                    val viewTools = if (fragment.trackingData != null) {
                        listOf(fragment._toolsCardView, fragment._cameraButton)
                    } else {
                        listOf(fragment._toolsCardView)
                    }

                    for (view in viewTools.filterNotNull()) {
                        view.visibility = View.VISIBLE
                        view.animate().setDuration(200L)
                            .alpha((if (visible) 1.0f else 0.0f))
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    if (!visible) {
                                        view.visibility = View.GONE
                                    }
                                }
                            })
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Regular TAG for logging purposes.
         */
        private const val TAG = "TrackRecorderModuleFragment"

        private const val NAVIGATION_ITEM_MAP = "navigation_item_map"
        private const val SUGGEST_FRAGMENT_TAG = "suggest_fragment"
        private const val DELETE_TEMPLATE_KEY = "delete_template"
        private const val STATE_IMAGE_URI = "image_uri"
        private const val STATE_PASSED_TRACK_ID = "ooi_id"
        private const val STATE_VISIBLE_ELEVATION_PROFILE_PAGE_INDEX = "state_visible_elevation_profile_page_index"
        private const val STATE_TRACKING_MODE = "state_tracking_mode"
        private const val STATE_FAB_CAMERA_ENABLED = "state_fab_camera_enabled"
        private const val TAG_RESUME_CRASHED_TRACKING_DIALOG = "resume_crashed_tracking_dialog"
        private const val TAG_PROCEED_RECORDING_DIALOG = "proceed_with_tracking_dialog"
        private const val TAG_ERROR_DIALOG = "track_recorder_nav_error"
        private const val TAG_BATTERY_USAGE_RESTRICTED_DIALOG = "battery_usage_restricted_dialog"
        private const val TAG_POWER_SAVE_DIALOG = "power_save_dialog"
        private const val TAG_CAMERA_NOT_LOGGED_IN_DIALOG = "camera_not_logged_in_dialog"
        private const val TAG_INSTALL_TTS_DATA_DIALOG = "install_tts_data_dialog"
        private const val TAG_WAYPOINT_DIALOG = "waypoint_bottom_sheet_dialog"

        /**
         * Request code that links startActivityForResult for the voice-data check to
         * onActivityResult.
         */
        private const val REQ_CODE_CHECK_TTS_DATA = 2405
        private const val TEMPLATE_MODE_KEY: String = "template_mode"
        private const val START_DIRECTLY_KEY: String = "start_directly"
        private const val TEMPLATE_ID_KEY: String = "template_id"
        private const val TEMPLATE_SHARE_TOKEN_KEY: String =
            "template_share_token"

        @JvmStatic
        fun newInstance(context: Context): TrackRecorderModuleFragment {
            // Creates an instance without a template.
            return newInstance(context, TemplateMode.NONE)
        }

        /**
         * Creates a fragment instance with the arguments set.
         */
        @JvmStatic
        fun newInstance(
            context: Context,
            templateMode: TemplateMode? = TemplateMode.NONE,
            templateId: String? = null,
            templateShareToken: String? = null,
            deleteTemplateTour: Boolean = false,
            startDirectly: Boolean = false
        ): TrackRecorderModuleFragment {
            // Without a template there is no template mode, a template without mode defaults to navigation
            val actionMode: TemplateMode? = if (templateId == null) {
                TemplateMode.NONE
            } else if (templateMode == null) {
                TemplateMode.NAVIGATION
            } else {
                templateMode
            }

            // We downgrade to TEMPLATE mode, if device doesn't support navigation
            val modeWithSupportedNavigationMode: TemplateMode? =
                if (!NavigationEnabler.isNavigationEnabled(context) && actionMode == TemplateMode.NAVIGATION) {
                    TemplateMode.TEMPLATE
                } else {
                    actionMode
                }

            // The arguments carry one-shot commands that tryRegisterObservers reads and removes
            // once a service is connected. The delete flag is set only when a template id is
            // given.
            val args: Bundle = Bundle()
            args.apply {
                putSerializable(TEMPLATE_MODE_KEY, modeWithSupportedNavigationMode)
                putString(TEMPLATE_ID_KEY, templateId)
                putString(TEMPLATE_SHARE_TOKEN_KEY, templateShareToken)

                // Delete the template tour only if a template is given
                putBoolean(
                    DELETE_TEMPLATE_KEY,
                    deleteTemplateTour && templateId != null
                )
                putBoolean(START_DIRECTLY_KEY, startDirectly)
            }
            val result: TrackRecorderModuleFragment = TrackRecorderModuleFragment()
            result.setArguments(args)
            return result
        }
    }

}
