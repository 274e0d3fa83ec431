/*
 * Lets the user crop a track by dragging two thumbs on a range bar, while the chosen span is
 * highlighted on an elevation profile and the track is drawn on a map. The lifecycle sets the
 * order of setup. onCreate reads the "ooi_id" argument and initializes TrackCropViewModel.
 * onCreateView needs that view model already set up, because it sizes the range bar from
 * getSampleCount. onActivityCreated then subscribes to the track, the crop result and the
 * navigation events. Thumb moves become fractions that go to applyCrop and the profile highlight,
 * and saving goes through saveCrop. Every dialog answer comes back through onDialogButtonClick,
 * which tells the dialogs apart by their tag.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.dialog.AlertDialogFragment
import app.extensions.ViewGroupUtils
import app.ui.binding.LayoutHolder
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TrackCropViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.settings.DialogSettingsStore
import formatting.DistanceFormatter
import formatting.TextFormatter
import display.DensityUtils
import colors.ColorResolver
import mymap.tiles.TemplateType
import mymap.tiles.TrackTemplates
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isNightMode
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * The fragment is itself the track observer, the range bar listener and the toolbar menu listener,
 * so all of these callbacks land on this one instance.
 */
class TrackCropFragment : SplitScreenFragment(), Observer<Track>, RangeBar.OnRangeBarChangeListener,
    Toolbar.OnMenuItemClickListener {
    /**
     * Set in onCreate from the "ooi_id" argument; it is never reassigned afterwards.
     */
    private lateinit var trackId: String

    private lateinit var viewModel: TrackCropViewModel

    private lateinit var formatter: TextFormatter

    /**
     * Created in onCreateView, so it stays null until the view exists and the first-launch dialog
     * logic runs.
     */
    private var settings: DialogSettingsStore? = null

    /**
     * The view references are nullable because they are only assigned in onCreateView; every use
     * goes through ?. so calls made before then do nothing.
     */
    private var distanceView: TextView? = null
    private var startTimeView: TextView? = null
    private var endTimeView: TextView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var distanceLayout: LinearLayout? = null

    private var loadingStateView: LoadingStateView? = null

    private var cropButton: StandardButton? = null

    private var rangeBar: RangeBar? = null
    private var timeRangeContainer: RelativeLayout? = null
    private var distanceContainer: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id fails fast with an exception; newInstance always puts the id under this
        // same key.
        trackId = arguments?.getString("ooi_id")
            ?: throw IllegalArgumentException("Must not be started without OOI_ID parameter")

        formatter = TextFormatter.create(requireContext())

        // The provider is scoped to this fragment, so the view model and its crop state belong to
        // this screen.
        viewModel = ViewModelProvider(this).get(TrackCropViewModel::class.java)
        // The whole arguments bundle is passed along with the id, so the view model can read any
        // other entries it needs.
        viewModel.initialize(trackId, arguments)
    }

    /**
     * Builds on the parent's map config: it hides the map controls and the location button, caps
     * the zoom and widens the bottom padding.
     */
    override fun createMapConfig(): MapConfig {
        val builder = super.createMapConfig().newBuilder()
        LayoutHelper.applyElevationPadding(activity, elevationProfileView)
        builder.setShowMapControls(false)
            .setMaxZoom(ZOOM_MAX)
            .setShowLocationButton(false)
            .setBottomPadding((distanceLayout?.height ?: 0) + builder.getBottomPadding())
        return builder.build()
    }

    /**
     * Runs on each track emission. A null value means loading failed and shows the error state.
     * Otherwise it fills the profile, the texts and the map, and then shows the controls.
     */
    override fun onChanged(value: Track?) {
        if (value == null) {
            setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
            return
        }

        setLoadingState(LoadingStateView.LoadingState.IDLE)

        // The profile is bound from viewModel.track, not from the emitted value, and only when
        // that track is non-null.
        viewModel.track?.also { result ->
            elevationProfileView?.bind(oax, OAGlide.with(this), formatter, result)
        }

        distanceView?.text = formatter.distance().formatDistance(
            value.path.meta.summary.trackDistance
        )
        // The start and end times come from the view model's current cut values, so they show the
        // state at the moment of emission.
        startTimeView?.text = formatter.timeFormatter().formatDuration(viewModel.cutStartTime)
        endTimeView?.text = formatter.timeFormatter().formatDuration(viewModel.cutEndTime)

        // A null result from createTemplates falls back to an empty list. The mutable copy lets
        // the path templates be appended below without changing the list that was returned.
        val defaultGeoJsons = TrackTemplates.createTemplates(
            requireContext(),
            value,
            TemplateType.GEOJSON_TRACKING,
            true
        )
            ?.toMutableList() // Need a mutable copy
            ?: mutableListOf()

        // Adds the view model track's own path as GeoJSON, or nothing when the track or its path
        // is null.
        val pathTemplates = viewModel.track?.path?.let {
            TrackTemplates.createTemplate(it.asGeoJson())
        } ?: listOf()

        // A single-entry map keyed by the emitted track hands the combined features and the
        // bounding box to the shared snippet view model.
        mapOf<OoiDetailed, List<GeoJsonFeature>>(
            value to defaultGeoJsons.apply {
                addAll(pathTemplates)
            }.toList()
        ).also {
            snippetViewModel.setDetailedData(it, value.bbox)
        }

        // The menu is inflated only while it is empty, so repeated emissions do not add duplicate
        // items. A menu cleared by onRangeChanged comes back on the next emission.
        if (toolbar?.menu?.size() == 0) {
            toolbar?.inflateMenu(R.menu.crop_track_menu)
            toolbar?.setOnMenuItemClickListener(this::onMenuItemClick)
        }

        getPaddingProvider()?.update()
    }

    /**
     * Leaving is held back while there are unsaved changes: the discard dialog is shown instead,
     * and its answer decides what happens next.
     */
    override fun onToolbarUpdate() {
        if (!confirmDiscardChanges()) {
            super.onToolbarUpdate()
        }
    }

    override fun onBackPressed(): Boolean {
        // The parent gets the first chance to handle back. Otherwise back is consumed only when
        // the discard dialog was shown.
        return super.onBackPressed() || confirmDiscardChanges()
    }

    override fun isSplitScreenEnabled(): Boolean {
        return false
    }

    override fun getDefaultNavigationItemTag(): String {
        return NAVIGATION_ITEM_MAP
    }

    override fun createNavigationManager(): NavigationManager {
        // The list item and the map item share the same NAVIGATION_ITEM_MAP tag.
        val listItem = NavigationItem(
            R.string.list,
            R.drawable.ic_menu_list_group_b_24dp,
            NAVIGATION_ITEM_MAP
        )

        val mapItem = NavigationItem(
            R.string.map,
            R.drawable.ic_menu_map_group_b,
            NAVIGATION_ITEM_MAP
        )

        val items = ArrayList<NavigationItem>().also {
            it.add(listItem)
            it.add(mapItem)
        }

        // All view hooks are overridden with empty bodies, so the manager holds the items but
        // never changes any views.
        return object : NavigationManager(items) {
            override fun updateItemView(item: NavigationItem) {
                // Nothing to do
            }

            override fun setItemEnabled(enabled: Boolean) {
                // Nothing to do
            }

            override fun hideInitially() {
                // Nothing to do
            }

            override fun hideView() {
                // Nothing to do
            }
        }
    }

    /**
     * Returns true when the discard dialog was shown, so callers can stop leaving the screen. The
     * EXIT tag lets onDialogButtonClick route the answer: yes saves, no leaves, cancel stays.
     */
    private fun confirmDiscardChanges(): Boolean {
        if (viewModel.isModified()) {
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setMessage(getString(R.string.alert_discard_changes))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .setNeutralButton(getString(R.string.cancel))
                    .build(), TAG_ALERT_DIALOG_EXIT
            )

            return true
        }

        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The busy state is set before observing, so the controls stay hidden until the first
        // track or crop result arrives.
        setLoadingState(LoadingStateView.LoadingState.BUSY)

        viewModel.ooi.observe(getLifecycleOwner(), this)

        // observe returns Unit, so .also only chains a second subscription, to the navigation
        // events.
        viewModel.cropResultLiveData.observe(getLifecycleOwner()) {
            updateLoadingState(it)
        }.also {
            viewModel.getNavigationEvents().observe(getLifecycleOwner()) {
                handleNavigationEvent(it)
            }
        }
    }

    override fun onDialogButtonClick(dialog: AlertDialogFragment, which: Int) {
        // The dialog is dismissed first, and then the answer is handled according to the dialog's
        // tag.
        dialog.dismiss()
        when (dialog.tag) {
            TAG_ALERT_DIALOG_EXIT -> if (which == DialogInterface.BUTTON_POSITIVE) {
                confirmCrop()
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // This calls the parent version directly, skipping the override's modified check,
                // so the screen closes without saving and without asking again.
                super.onToolbarUpdate()
            }
            TAG_ALERT_DIALOG_RESET -> if (which == DialogInterface.BUTTON_POSITIVE) {
                resetCropRange()
            }
            TAG_ALERT_DIALOG_CROP_TRACK -> {
                // The first-launch hint is suppressed only if its checkbox was still checked when
                // a button was pressed.
                if (dialog.isCheckboxChecked()) {
                    settings?.suppressDialog(SETTING_KEY_CROP_FIRST_LAUNCH)
                }
            }
        }
    }

    /**
     * Pin indices run from 0 to getSampleCount() - 1 and are turned into fractions of the track.
     * For example, with 101 samples, pins at 25 and 75 give 0.25 and 0.75.
     */
    override fun onRangeChanged(bar: RangeBar, leftPinIndex: Int, rightPinIndex: Int) {
        val startPosition = leftPinIndex.toDouble() / (viewModel.getSampleCount() - 1)
        val endPosition = rightPinIndex.toDouble() / (viewModel.getSampleCount() - 1)

        // When both pins sit at the ends, nothing is cropped. The crop button is disabled and the
        // menu, including its reset item, is cleared.
        if (leftPinIndex <= 0 && rightPinIndex >= viewModel.getSampleCount() - 1) {
            cropButton?.isEnabled = false
            toolbar?.menu?.clear()
        } else {
            cropButton?.isEnabled = true
        }
        // The same fractions drive the profile highlight and the view model's crop, so the two
        // cannot drift apart.
        elevationProfileView?.setHighlightRange(startPosition, endPosition)
        viewModel.applyCrop(startPosition, endPosition)
    }

    fun resetCropRange() {
        // Moves the thumbs back to the full range, from 0 to the last sample, before the view
        // model drops its changes.
        rangeBar?.setThumbIndices(0, viewModel.getSampleCount() - 1)
        viewModel.resetChanges()
    }

    fun confirmCrop() {
        viewModel.saveCrop()
    }

    fun setControlsVisibility(controlsVisibility: Int) {
        // INVISIBLE hides the controls but keeps their layout space, so the screen does not jump
        // when the loading state changes.
        cropButton?.visibility = controlsVisibility
        distanceContainer?.visibility = controlsVisibility
        timeRangeContainer?.visibility = controlsVisibility
        rangeBar?.visibility = controlsVisibility
    }

    /**
     * Uses viewModel.getSampleCount for the tick count, which relies on onCreate having already
     * initialized the view model.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder.inflate(
            R.layout.fragment_track_cropping_module,
            inflater,
            container
        ).also { layout ->
            val toolbar: Toolbar? = layout.findView<View>(R.id.app_bar_start)?.findViewById(R.id.toolbar)

            setupToolbar(toolbar, false)

            distanceView = layout.findView(R.id.crop_distance)
            distanceLayout = layout.findView(R.id.llDistance)
            startTimeView = layout.findView(R.id.crop_time_start)
            endTimeView = layout.findView(R.id.crop_time_end)
            loadingStateView = layout.findView(R.id.loading_state)

            elevationProfileView = layout.findView(R.id.elevation_profile_view)
            elevationProfileView?.apply {
                // Simplification is turned off, presumably so the highlight range lines up with
                // each sample the range bar addresses.
                setSimplificationEnabled(false)
                addListener(OoiElevationProfileView.createListener(this@TrackCropFragment))
            }

            cropButton = layout.findView(R.id.crop_track_button)

            distanceContainer = layout.findView(R.id.container_distance)
            timeRangeContainer = layout.findView(R.id.container_timerange)

            rangeBar = layout.findView<RangeBar>(R.id.crop_track_range)?.also {
                val colorNormal: Int
                val colorText: Int

                // Force dark is turned off from Android Q on, because the colors below are already
                // chosen for the day and night themes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    it.isForceDarkAllowed = false
                }

                it.onRangeBarChangeListener = this@TrackCropFragment
                it.connectingLineColor = ColorResolver.getColor(it.context, R.color.oa_map_position_color)
                it.barColor = ColorResolver.getColor(it.context, R.color.oa_gray_6f)
                // One tick per sample makes each thumb index a sample index; a tick height of 0
                // hides the tick marks.
                it.tickCount = viewModel.getSampleCount()
                it.tickHeight = 0f
                it.connectingLineWeight = DensityUtils.dpToPx(it.context, 1F)
                it.barWeight = DensityUtils.dpToPx(it.context, 1.5F)

                // The thumbs are light in night mode and dark by day, and the thumb text uses the
                // opposite tone so it stays readable on them.
                if (requireContext().isNightMode) {
                    colorNormal =
                        ColorResolver.getColor(it.context, R.color.oa_gray_e7)
                } else {
                    colorNormal =
                        ColorResolver.getColor(it.context, R.color.oa_gray_27)
                }

                if (requireContext().isNightMode) {
                    colorText = ColorResolver.getColor(
                        it.context,
                        R.color.oa_black
                    )
                } else {
                    colorText = ColorResolver.getColor(
                        it.context,
                        R.color.oa_gray_e7
                    )
                }

                it.thumbColorNormal = colorNormal
                it.thumbColorPressed = colorNormal
                it.thumbRadius = DensityUtils.dpToPx(it.context, 4F)

                // The left thumb gets an "S" label, and the right thumb gets the finish icon
                // tinted with the same text color.
                val bitmap: Bitmap = BitmapFactory.decodeResource(
                    it.resources,
                    R.drawable.ic_sign_finish
                )
                it.setLeftThumbText("S", colorText)

                it.rightThumb = ViewGroupUtils.tint(
                    bitmap,
                    colorText
                )
                it.setPinsVisible(false)
            }

            settings = DialogSettingsStore(requireActivity().applicationContext)

            loadingStateView?.setOnReloadClickListener { onReloadClicked(it) }
            cropButton?.apply {
                // The crop button stays disabled until the range first moves away from the full
                // track.
                isEnabled = false
                setOnClickListener { onCropButtonClicked(it) }
            }

            // The distance panel consumes every touch, so the touches never reach the views behind
            // it.
            distanceLayout?.setOnTouchListener { v, event ->
                consumeTouch(
                    v,
                    event
                )
            }

            // Show the first-launch hint only when not restoring state
            if (savedInstanceState == null) {
                // The checkbox starts checked, so closing the hint with OK suppresses it from then
                // on unless the user unchecks it.
                if (settings?.shouldShowDialog(SETTING_KEY_CROP_FIRST_LAUNCH) == true) {
                    showDialogIfAbsent(
                        AlertDialogFragment.builder()
                            .setTitle(resources.getString(R.string.track_crop))
                            .setMessage(resources.getString(R.string.alert_cropping_firstlaunch_text))
                            .setPositiveButton(getString(R.string.ok)).setCancelable(true)
                            .setCheckboxText(resources.getString(R.string.notShowAnymore))
                            .setCheckbox(true)
                            .setCheckboxChecked(true).build(), TAG_ALERT_DIALOG_CROP_TRACK
                    )
                }
            }

            markInsetsHandled(layout.findView(R.id.fragment_container_list))
        }.view
    }

    /**
     * Always returns true, which marks every event as handled.
     */
    private fun consumeTouch(
        view: View,
        event: MotionEvent
    ): Boolean {
        // Consume all touches on this layout
        return true
    }

    private fun onCropButtonClicked(view: View) {
        confirmCrop()
    }

    private fun onReloadClicked(view: View) {
        // Shows the busy state again before the refresh; the next track emission switches it to
        // idle or error.
        setLoadingState(LoadingStateView.LoadingState.BUSY)
        viewModel.refresh()
    }

    /**
     * Returning true consumes map taps, so the map does not react to them on this screen.
     */
    override fun onMapTap(fragment: MapFragment, point: LatLng): Boolean {
        // Consume map clicks
        return true
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Only the reset item is handled, and only through a confirmation dialog; any other item
        // returns false to the caller.
        return if (item?.itemId == R.id.crop_track_reset) {
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setMessage(getString(R.string.undo_crop_alert))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .build(), TAG_ALERT_DIALOG_RESET
            )
            true
        } else {
            false
        }
    }

    /**
     * Updates the loading view and then sets control visibility: visible only in the idle states,
     * hidden while busy or in error. Any other state leaves visibility unchanged.
     */
    fun setLoadingState(loadingState: LoadingStateView.LoadingState) {
        loadingStateView?.state = loadingState

        when (loadingState) {
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                setControlsVisibility(View.VISIBLE)
            }

            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                setControlsVisibility(View.INVISIBLE)
            }

            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE,
            LoadingStateView.LoadingState.ERRONEOUS_ICON -> {
                setControlsVisibility(View.INVISIBLE)
            }
            else -> {
                // Nothing to do
            }
        }
    }

    /**
     * A null crop result counts as a failure and shows the error state; any non-null result
     * returns the screen to idle.
     */
    private fun updateLoadingState(cropResult: TrackCropViewModel.CropResult?) {
        if (cropResult == null) {
            setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
        } else {
            setLoadingState(LoadingStateView.LoadingState.IDLE)
        }
    }

    /**
     * Only CLOSE_SAVED closes the screen, and it goes through onToolbarUpdate, so the discard
     * check still runs. Other events are only logged.
     */
    private fun handleNavigationEvent(event: EditOoiViewModel.NavigationEvent?) {
        if (event == null) {
            return
        }

        when (event) {
            EditOoiViewModel.NavigationEvent.CLOSE_SAVED -> {
                onToolbarUpdate()
            }
            else -> {
                OA.getSharedConfiguration()?.logger?.d(javaClass.name, "Skip navigation event $event")
            }
        }
    }

    companion object {
        private const val SETTING_KEY_CROP_FIRST_LAUNCH = "crop_track_first_launch_dialog"
        private const val TAG_ALERT_DIALOG_EXIT = "TAG_ALERT_DIALOG_EXIT"
        private const val TAG_ALERT_DIALOG_RESET = "TAG_ALERT_DIALOG_RESET"
        private const val TAG_ALERT_DIALOG_CROP_TRACK = "TAG_ALERT_DIALOG_CROP_TRACK"
        /**
         * This value is passed to setMaxZoom in createMapConfig.
         */
        private const val ZOOM_MAX = 8

        private const val NAVIGATION_ITEM_MAP = "navigation_item_map"

        /**
         * Puts the title resource under "module_title_id" and the id under "ooi_id", the key
         * onCreate requires.
         */
        fun newInstance(tourId: String): TrackCropFragment {
            return TrackCropFragment().apply {
                arguments = Bundle().apply {
                    putInt(
                        "module_title_id",
                        R.string.track_crop
                    )
                    putString("ooi_id", tourId)
                }
            }
        }
    }
}
