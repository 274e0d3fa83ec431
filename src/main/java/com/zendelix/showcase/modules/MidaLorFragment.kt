package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import app.dialog.AlertDialogFragment
import app.extensions.canExecuteTransaction
import app.extensions.toApiLocation
import app.menu.OoiNavigator
import app.midalor.MidaLorViewModel
import app.midalor.RoutingOptionsFragment
import app.midalor.TourOptionsMenu
import app.midalor.WayPointListFragment
import app.snippet.LayoutHelper.isDualPane
import app.ui.MembershipGates
import app.ui.binding.LayoutHolder
import app.viewmodel.MapViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import app.snippet.LayoutHelper
import com.zendelix.navigation.R as NavigationR

/**
 * The route planner: the map with the planned tour, a tools card and the list of way points
 * (beside the map in dual pane, instead of it in single pane). Taps on the map and on snippets add
 * route points to the shared [MidaLorViewModel]; from the third point on the user must be logged
 * in (see [LoginBarrierCallback]).
 */
class MidaLorFragment :
    SplitScreenFragment(),
    SplitScreenFragment.NavigationItemListener,
    WayPointListFragment.Listener,
    ToolsCardView.TagClickListener {

    /**
     * The planner state, shared with the activity (the back handling asks it for an exit dialog)
     * and with the screens that save or reset the planned tour.
     */
    lateinit var viewModel: MidaLorViewModel
        private set

    /**
     * The card with the planner's tools; null while there is no view.
     */
    var toolsCardView: ToolsCardView? = null
        private set

    /**
     * The activity's padding provider, for listeners that must update the padding after a layout.
     */
    val paddingProvider: ToolbarFragment.PaddingProvider?
        @JvmName("currentPaddingProvider") get() = getPaddingProvider()

    private var plannerToolbar: Toolbar? = null
    private var listContainer: View? = null
    private var tour: Tour? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity())[MidaLorViewModel::class.java]
        setNavigationListener(this)

        // Points and the tour to copy are taken over once; a recreated screen keeps its plan.
        if (savedInstanceState == null) {
            arguments?.let { applyPlannerData(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_tour_planner, inflater, container)

        plannerToolbar = holder.findView<View>(R.id.app_bar_start)?.findViewById(R.id.toolbar)
        setupToolbar(plannerToolbar)

        listContainer = holder.findView(R.id.split_screen_layout_start)

        toolsCardView = holder.findView<View>(R.id.tools_card_view) as ToolsCardView?
        toolsCardView?.let { card ->
            card.actionListener = this
            card.isClickable = true
            card.addText(getString(R.string.midalor_way_points), TAG_WAY_POINTS)
            card.addDivider()
            card.addIcon(R.drawable.ic_filter, TAG_ROUTING_OPTIONS)
            card.addDivider()
            card.addText(getString(R.string.midalor_reset_route), TAG_RESET)
            card.addDivider()
            card.addText(getString(NavigationR.string.save), TAG_SAVE)
        }

        // The padding depends on the measured app bar, so it is updated after the first layout.
        holder.view.viewTreeObserver.addOnGlobalLayoutListener(LayoutUpdateListener(holder, this))

        return holder.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The way point list lives in the start pane; it is added once (the view
        // must exist for its container) and restored by the child fragment manager afterwards.
        if (childFragmentManager.findFragmentByTag(WAY_POINT_LIST_TAG) == null && canExecuteTransaction()) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_list, WayPointListFragment.newInstance(null, true), WAY_POINT_LIST_TAG)
                .commit()
        }

        viewModel.loadTour(null).observe(viewLifecycleOwner) { onTourChanged(it) }

        viewModel.routeEvents.observe(viewLifecycleOwner) { target -> target?.let { moveCamera(it) } }

        // The toolbar's action names how new segments are drawn, routed along ways or straight, and switches it.
        val inputTypeItem = plannerToolbar?.menu?.add(R.string.midalor_input_routing)?.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            ?.setOnMenuItemClickListener { onTagClick(TAG_INPUT_TYPE); true }
        viewModel.inputType.observe(viewLifecycleOwner) { type ->
            inputTypeItem?.setTitle(if (type == InputType.MANUAL) R.string.midalor_input_manual else R.string.midalor_input_routing)
        }

        viewModel.busyState.observe(viewLifecycleOwner) { state ->
            getMapHandler()?.setProgressVisible(state == MapViewModel.LoadState.BUSY)
        }
    }

    override fun onDestroyView() {
        toolsCardView = null
        listContainer = null
        plannerToolbar = null
        super.onDestroyView()
    }

    override fun createNavigationManager(): SplitScreenFragment.NavigationManager {
        val listItem = SplitScreenFragment.NavigationItem(NavigationR.string.list, R.drawable.ic_menu_list_group_b_24dp, NAVIGATION_ITEM_LIST)
        val mapItem = SplitScreenFragment.NavigationItem(NavigationR.string.map, R.drawable.ic_menu_map_group_b, NAVIGATION_ITEM_MAP)
        // The planner has no navigation view of its own: the tools card and the list's map area
        // switch between the two items.
        return object : SplitScreenFragment.NavigationManager(listOf(listItem, mapItem)) {
            override fun updateItemView(selectedItem: SplitScreenFragment.NavigationItem) {}

            override fun setItemEnabled(enabled: Boolean) {}

            override fun hideView() {}

            override fun hideInitially() {}
        }
    }

    override fun getDefaultNavigationItemTag(): String {
        return NAVIGATION_ITEM_MAP
    }

    override fun onNavigationItemSelected(itemTag: String, previousItemTag: String?, feedback: Boolean) {
        // In dual pane the list is always shown next to the map.
        val showList = isSplitScreenEnabled() || itemTag == NAVIGATION_ITEM_LIST
        listContainer?.isVisible = showList
        setToolsCardVisible(isSplitScreenEnabled() || itemTag == NAVIGATION_ITEM_MAP)
        setMapControlsEnabled(isSplitScreenEnabled() || itemTag == NAVIGATION_ITEM_MAP)
    }

    override fun handleIntentData(intentData: Bundle): Boolean {
        if (applyPlannerData(intentData)) {
            return true
        }
        return super.handleIntentData(intentData)
    }

    // ---------------------------------------------------------------------------------------------
    // region Map
    // ---------------------------------------------------------------------------------------------

    override fun onMapTap(fragment: MapFragment, point: LatLng): Boolean {
        addRoutePoint(AddLocationRoutePointAction(this, point.toApiLocation()))
        return true
    }

    override fun getSnippetActionsView(fragment: MapFragment, snippet: OoiSnippet): View? {
        val context = requireContext()
        val actionsView = LayoutHelper.createCalloutLayout(context)
        val addButton = LayoutHelper.createTextViewFromResource(context, R.string.midalor_add_route_point)
        addButton.setOnClickListener { addRoutePoint(snippetAction(snippet)) }
        actionsView.addView(addButton)
        return actionsView
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Way point list
    // ---------------------------------------------------------------------------------------------

    override fun onSegmentClicked(fragment: WayPointListFragment, index: Int, snippet: OoiSnippet) {
        getNavigationManager()?.selectItem(NAVIGATION_ITEM_MAP, true)
        if (!showMapSnippet(snippet, true)) {
            snippetViewModel.addContextualSnippet(snippet)
        }
    }

    override fun onMapRequested(fragment: WayPointListFragment) {
        getNavigationManager()?.selectItem(NAVIGATION_ITEM_MAP, true)
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Tools and dialogs
    // ---------------------------------------------------------------------------------------------

    override fun onTagClick(tag: String) {
        when (tag) {
            TAG_WAY_POINTS -> getNavigationManager()?.selectItem(NAVIGATION_ITEM_LIST, true)
            TAG_ROUTING_OPTIONS -> {
                val anchor = toolsCardView?.findViewByTag(tag)
                if (requireActivity().isDualPane && anchor != null) {
                    TourOptionsMenu(requireContext(), anchor).getPopupMenu().show()
                } else {
                    delegate.showFragment(RoutingOptionsFragment.newInstance(), null)
                }
            }
            TAG_INPUT_TYPE -> viewModel.inputType.value =
                if (viewModel.inputType.value == InputType.MANUAL) InputType.ROUTING else InputType.MANUAL
            TAG_RESET -> viewModel.resetTour()
            // The stored plan opens in the editor, whose "save draft" names and syncs it.
            TAG_SAVE -> viewModel.saveTour { id -> delegate.showModule(EditTourFragment.newInstance(id, EditTourFragment.Origin.TOUR_PLANNER), null) }
        }
    }

    override fun onDialogButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            LOGIN_BARRIER_DIALOG -> if (which == DialogInterface.BUTTON_POSITIVE) {
                OoiNavigator.showLogin(this)
            }
            EXIT_DIALOG -> if (which == DialogInterface.BUTTON_POSITIVE) {
                // Leaving drops the unsaved plan.
                viewModel.resetTour()
                activity?.finish()
            }
            else -> super.onDialogButtonClick(fragment, which)
        }
    }

    /**
     * Shows or hides the tools card with a fade; a hidden card is set GONE once the fade ends.
     */
    private fun setToolsCardVisible(visible: Boolean) {
        val card = toolsCardView ?: return
        card.animate().cancel()
        if (visible) {
            card.visibility = View.VISIBLE
        }
        card.isClickable = visible
        card.animate()
            .alpha(if (visible) 1f else 0f)
            .setListener(HideOverlayAnimatorListener(visible, this))
            .start()
    }

    // endregion

    /**
     * Runs [action] at once for the first two points; from the third point on only for a
     * logged-in user.
     */
    private fun addRoutePoint(action: () -> Unit) {
        if ((tour?.path?.segments?.size ?: 0) >= 2) {
            MembershipGates.observeUserPresence(this, LoginBarrierCallback(action, this))
        } else {
            action()
        }
    }

    /**
     * A location snippet tapped while an OOI is shown stands for a spot on that OOI: its point is
     * added with the shown OOI attached. Any other snippet is added with its own point.
     */
    private fun snippetAction(snippet: OoiSnippet): () -> Unit {
        val shown = currentSnippet
        val isLocation = (snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.LOCATION
        return if (isLocation && shown != null && shown.id != snippet.id) {
            AddSnippetPointToRouteSnippetAction(this, snippet, shown)
        } else {
            AddSnippetRoutePointAction(this, snippet)
        }
    }

    private fun onTourChanged(tour: Tour?) {
        this.tour = tour
        snippetViewModel.setDetailedObjects(listOfNotNull(tour))
        getPaddingProvider()?.update()
    }

    private fun moveCamera(target: MapViewModel.CameraTarget) {
        withMapInteraction { mapInteraction ->
            val bbox = target.bbox
            val center = target.center
            if (bbox != null) {
                val padding = DensityUtils.dpToPx(requireContext(), 32f)
                mapInteraction.moveToBoxDefaultZoom(bbox, true, intArrayOf(padding, padding, padding, padding), null)
            } else if (center != null) {
                mapInteraction.moveCamera(
                    CameraPosition.Builder()
                        .target(LatLng(center.latitude, center.longitude))
                        .build()
                )
            }
        }
    }

    /**
     * Applies what [data] carries for the planner: a tour to copy, a start point (which starts a
     * new plan), an end point (added as the next point) and the exit dialog flag. Returns whether
     * anything of it was there.
     */
    private fun applyPlannerData(data: Bundle): Boolean {
        var handled = false

        data.getString(ARG_TOUR_ID)?.let { tourId ->
            viewModel.loadTour(tourId, data.getString(ARG_SHARE_TOKEN))
            handled = true
        }

        val startPoint = readLocation(data, ARG_START_POINT)
        val endPoint = readLocation(data, ARG_END_POINT)
        if (startPoint != null) {
            viewModel.resetTour()
            viewModel.addRoutePoint(startPoint)
            handled = true
        }
        if (endPoint != null) {
            viewModel.addRoutePoint(endPoint)
            handled = true
        }

        if (data.getBoolean(ARG_SHOW_EXIT_DIALOG, false)) {
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.midalor_exit_dialog_title))
                    .setMessage(getString(R.string.midalor_exit_dialog_text))
                    .setPositiveButton(getString(NavigationR.string.ok))
                    .setNegativeButton(getString(NavigationR.string.cancel))
                    .build(),
                EXIT_DIALOG
            )
            handled = true
        }

        return handled
    }

    companion object {
        const val NAVIGATION_ITEM_LIST = "navigation_item_list"

        private const val ARG_START_POINT = "midalor_start_point"
        private const val ARG_END_POINT = "midalor_end_point"
        private const val ARG_TOUR_ID = "midalor_tour_id"
        private const val ARG_SHARE_TOKEN = "midalor_share_token"
        private const val ARG_SHOW_EXIT_DIALOG = "show_exit_dialog"

        private const val WAY_POINT_LIST_TAG = "tour_planner_way_points"
        private const val LOGIN_BARRIER_DIALOG = "tour_planner_login_barrier"
        private const val EXIT_DIALOG = "tour_planner_exit"

        private const val TAG_WAY_POINTS = "tool_way_points"
        private const val TAG_ROUTING_OPTIONS = "tool_routing_options"
        private const val TAG_INPUT_TYPE = "tool_input_type"
        private const val TAG_RESET = "tool_reset"
        private const val TAG_SAVE = "tool_save"

        /**
         * An empty planner, or the current plan when the planner already has one.
         */
        @JvmStatic
        fun newInstance(): MidaLorFragment {
            return MidaLorFragment().apply {
                arguments = Bundle()
            }
        }

        /**
         * A planner starting at [startPoint] (a new plan) and/or going on to [endPoint].
         */
        @JvmStatic
        fun newInstance(startPoint: ApiLocation?, endPoint: ApiLocation?): MidaLorFragment {
            val args = Bundle().apply {
                startPoint?.let { putDoubleArray(ARG_START_POINT, writeLocation(it)) }
                endPoint?.let { putDoubleArray(ARG_END_POINT, writeLocation(it)) }
            }
            return MidaLorFragment().apply {
                arguments = args
            }
        }

        /**
         * A planner with the tour [id] to copy, readable with the share [token] (may be null).
         */
        @JvmStatic
        fun newInstance(id: String?, token: String?): MidaLorFragment {
            val args = Bundle().apply {
                id?.let { putString(ARG_TOUR_ID, it) }
                token?.let { putString(ARG_SHARE_TOKEN, it) }
            }
            return MidaLorFragment().apply {
                arguments = args
            }
        }

        // Latitude, longitude and, when known, altitude.
        private fun writeLocation(location: ApiLocation): DoubleArray {
            return if (location.hasAltitude()) {
                doubleArrayOf(location.latitude, location.longitude, location.altitude)
            } else {
                doubleArrayOf(location.latitude, location.longitude)
            }
        }

        private fun readLocation(data: Bundle, key: String): ApiLocation? {
            val values = data.getDoubleArray(key) ?: return null
            return when {
                values.size >= 3 -> ApiLocation(values[0], values[1], values[2])
                values.size == 2 -> ApiLocation(values[0], values[1])
                else -> null
            }
        }
    }
}
