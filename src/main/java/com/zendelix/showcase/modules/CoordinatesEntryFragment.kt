/*
 * Lets the user enter a location in one of several coordinate grids and then either opens that
 * place on the map or returns it to a tour planner screen. One input row is built for each grid
 * name the view model reports. If a start location was passed in, the view model formats it into
 * every grid and converts it back to a point. Each row reports focus, enablement and W3W input
 * through the Listener callbacks, and moving from one row to another asks for confirmation in a
 * dialog whose answer arrives in onClick. A projected coordinate then follows one of two paths,
 * chosen by actionType: a map interaction listener that opens a snippet, or a fragment result
 * followed by popping the back stack.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import app.avalanche.KnowledgePageFragment
import app.ui.binding.LayoutHolder
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.skyline.R as SkylineR
import app.coordinates.BritishCoordinatesRow
import app.coordinates.CoordinatesEditor
import app.coordinates.DmsCoordinateView
import app.coordinates.CoordinateEntryRow
import app.coordinates.CoordinateEntryRow.Listener
import app.coordinates.IrishGridView
import app.coordinates.SwissGridView
import app.coordinates.UtmInputView
import app.coordinates.W3wInputView
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.dialog.AlertDialogFragment
import app.dialog.AlertDialogFragment.ButtonClickListener
import androidx.core.view.children
import app.extensions.toApiLocation
import formatting.CoordinateFormatter
import formatting.TextFormatter
import projection.Coordinate
import app.menu.OoiNavigator
import app.menu.OoiNavigator.HelpPage
import java.util.Locale
import metrics.RegionCheck.isOutsideRegion
import app.snippet.addressLocationSnippet
import app.viewmodel.CoordinateViewModel

/**
 * Acts as the Listener for every row it adds and as the ButtonClickListener for its own
 * confirmation dialog.
 */
class CoordinatesEntryFragment : ToolbarFragment(), Listener, ButtonClickListener {

    /**
     * Created in onCreate. It supplies grid names, formatted coordinates, the W3W lookup and the
     * converted point as observable values, which are read in onActivityCreated.
     */
    private lateinit var viewModel: CoordinateViewModel
    /**
     * Created in onCreate with Locale.US and used only to turn the start location into a
     * Coordinate.
     */
    private lateinit var formatter: CoordinateFormatter

    /**
     * Set from the arguments in onCreate and null before that, so the callbacks that read it
     * assume onCreate has run.
     */
    private var actionType: ActionType? = null
    /**
     * Optional start location from the arguments; when null, the rows are not pre-filled and no
     * point is converted on startup.
     */
    private var location: ApiLocation? = null
    private var coordinatesContainer: ViewGroup? = null
    private var actionButton: StandardButton? = null
    private var loadingView: LoadingStateView? = null
    /**
     * Type of the focused row, matched against each row's type to find the row that the action
     * button dispatches.
     */
    private var focusedType: String? = null
    /**
     * Type of the row that last lost focus. While it is non-null, focusing a different row asks
     * for confirmation; onClick resets it to null after the dialog is answered.
     */
    private var unFocusedType: String? = null
    // Set once a queued show-on-map listener has opened the place, so later ones do nothing.
    private var placeShown = false



    companion object FACTORY {
        @JvmStatic
        fun newInstance(type: ActionType, currentLocation: Location?): CoordinatesEntryFragment {
            val args = Bundle()
            args.putString("action_type", type.name)
            BundleUtils.put(args, "location", currentLocation?.toApiLocation())
            return CoordinatesEntryFragment().apply { arguments = args }
        }
    }


    /**
     * SHOW_ON_MAP opens the place on the map, while the two tour planner types differ only in the
     * result key chosen in onCoordinateProjected.
     */
    enum class ActionType { SHOW_ON_MAP, TOUR_PLANNER_MAP, TOUR_PLANNER_SEGMENT }



    /**
     * Does nothing until a row has reported focus; otherwise it asks only the row whose type
     * equals focusedType to dispatch its coordinate.
     */
    private fun onActionButtonClick(view: View) {
        if (focusedType != null) {
            // Every child is cast to CoordinateEntryRow, so the container must only ever hold
            // rows added by addCoordinateRows.
            coordinatesContainer?.children?.firstOrNull { (it as CoordinateEntryRow).type == focusedType }
                ?.let { (it as CoordinateEntryRow).dispatchCoordinate() }
        }
    }



    /**
     * Opens the coordinates help page as a knowledge page.
     */
    private fun onInfoIconClick(view: View) {
        OoiNavigator.showKnowledgePages(this, listOf(KnowledgePageFragment.Config(HelpPage.COORDINATES)))
    }

    /**
     * The first focus, or focusing the same row that lost focus, only highlights the row.
     */
    override fun onFocused(focusedType: String) {
        this.focusedType = focusedType
        // Switching from a row that already lost focus to a different row first asks for
        // confirmation. The answer is handled in onClick under the "coordinates_changed_dialog"
        // tag.
        if (unFocusedType == null || unFocusedType == focusedType) {
            coordinatesContainer?.children?.firstOrNull { (it as CoordinateEntryRow).type == this.focusedType }
                ?.let { (it as CoordinateEntryRow).setFocusHighlight(true) }
        } else {
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.coordinates_changeCoordHeader))
                    .setMessage(getString(R.string.coordinates_changeCoordWarning))
                    .setPositiveButton(getString(R.string.Change))
                    .setNegativeButton(getString(R.string.cancel))
                    .setCancelable(false)
                    .build(),
                "coordinates_changed_dialog"
            )
        }
    }

    /**
     * For each child row, finds the pair whose first element equals the row's type and shows the
     * second element, using an empty string for null. Rows with no matching pair keep their text.
     * For example, with [("a","x"),("b",null)], row a shows x, row b is blanked and any other row
     * is left as it is.
     */
    private fun updateCoordinateRows(coordinateGrids: List<Pair<String, String?>>?) {
        coordinatesContainer?.let { container ->
            (0 until container.childCount).forEach { i ->
                val row: View = container.getChildAt(i)
                val coordinate = coordinateGrids?.firstOrNull { (row as CoordinateEntryRow).type == it.first }
                if (coordinate != null) {
                    (row as CoordinateEntryRow).showCoordinate(coordinate.second ?: "", true)
                }
            }
        }
    }

    override fun onCoordinateProjected(projCoordinate: Coordinate) {
        if (actionType == ActionType.SHOW_ON_MAP) {
            val rootFragment = delegate.findToolbarFragment()
            // When no toolbar fragment or map handler is found, nothing happens for SHOW_ON_MAP.
            var mapHandler = rootFragment?.getMapHandler()

            mapHandler?.addInteractionListener {
                // Listeners queue until the map is ready and may run after this screen is gone.
                if (placeShown || !isAdded) return@addInteractionListener
                if (isOutsideRegion(requireContext(), ApiLocation(projCoordinate.latitude, projCoordinate.longitude))) {
                    showDialogIfAbsent(
                        AlertDialogFragment.builder()
                            .setMessage(getString(R.string.alert_not_in_project_region))
                            .setPositiveButton(getString(R.string.close))
                            .build(),
                        null
                    )
                } else {
                    // Set before popping the back stack so that any listener still queued returns
                    // early.
                    placeShown = true
                    delegate.popBackStack()

                    val snippet = addressLocationSnippet(
                        requireContext(),
                        ApiLocation(projCoordinate.latitude, projCoordinate.longitude),
                        injectExtraCoordinatesItems = true)
                    startActivity(
                        IntentFactory.createSnippetIntent(requireContext(), snippet)
                    )
                }
            }
        } else {
            // For the tour planner types, a point outside the region shows a dialog and keeps this
            // screen open with no result set.
            if (isOutsideRegion(requireContext(), ApiLocation(projCoordinate.latitude, projCoordinate.longitude))) {
                showDialogIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(getString(R.string.alert_not_in_project_region))
                        .setPositiveButton(getString(R.string.close))
                        .build(),
                    null
                )
                return
            }

            // Any type other than TOUR_PLANNER_MAP, including TOUR_PLANNER_SEGMENT, uses the
            // segment key.
            val requestKey = when (actionType) {
                ActionType.TOUR_PLANNER_MAP -> "selected_location_for_map"
                else -> "selected_location_for_segment"
            }
            // The receiver reads the location from the "location" key of this bundle, and the
            // screen closes only after the result is set.
            setFragmentResult(
                requestKey, Bundle().apply {
                    BundleUtils.put(this, "location", ApiLocation(projCoordinate.latitude, projCoordinate.longitude))
                }
            )
            delegate.popBackStack()
        }
    }

    /**
     * Fills only the first W3W row with the lookup result, or blanks it when the result is null.
     */
    private fun setW3wValue(coordinateW3W: String?) {
        coordinatesContainer?.let { container ->
            container.children?.firstOrNull { it is W3wInputView }
                ?.let { (it as W3wInputView).showCoordinate(coordinateW3W ?: "", true) }
        }
    }

    /**
     * Only records the type; the pending switch is handled the next time onFocused receives a
     * different type.
     */
    override fun onUnfocused(unFocusedType: String) {
        this.unFocusedType = unFocusedType
    }

    /**
     * The lookup needs a network connection; offline, only a toast is shown and no search runs.
     * The result arrives through the w3w observer.
     */
    override fun onW3wCoordinate(coordinateW3W: String) {
        if (ConnectivityHelper.isNetworkAvailable(requireContext())) {
            viewModel.searchW3w(coordinateW3W)
        } else {
            Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On a positive answer, the row that lost focus is reset and the newly focused row is
     * activated; any other answer reactivates the row that lost focus.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            "coordinates_changed_dialog" -> {
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        coordinatesContainer?.children?.firstOrNull { (it as CoordinateEntryRow).type == unFocusedType }
                            ?.let { (it as CoordinateEntryRow).reset(unFocusedType) }
                        coordinatesContainer?.children?.firstOrNull { (it as CoordinateEntryRow).type == focusedType }
                            ?.let { (it as CoordinateEntryRow).activateType(focusedType) }
                    }
                    else -> coordinatesContainer?.children?.firstOrNull { (it as CoordinateEntryRow).type == unFocusedType }
                        ?.let { (it as CoordinateEntryRow).activateType(unFocusedType) }
                }
                // Cleared after either answer, so the next focus change does not prompt again
                // until another row loses focus.
                unFocusedType = null
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The busy state lasts until grid names arrive, when addCoordinateRows sets it to idle.
        loadingView?.setState(LoadingState.BUSY)

        /** Grid names are available */
        viewModel.getGridNames().observe(observerLifecycleOwner) { gridNames ->
            // The loader always delivers a list; a null value only stands for "not loaded yet".
            gridNames ?: return@observe
            addCoordinateRows(gridNames)

            // The start location is formatted into every grid, and the results come back through
            // formattedCoordinates.
            location?.let {
                viewModel.formatCoordinates(gridNames, formatter.fromLatLng(it.latitude, it.longitude))
            }
        }

        /** Formatted grid coordinates are available */
        viewModel.formattedCoordinates.observe(observerLifecycleOwner) { gridCoords ->
            updateCoordinateRows(gridCoords)

            location?.let {
                // Once the rows are filled, the start location is converted, and the point
                // observer then passes it on to onCoordinateProjected.
                viewModel.convertPoint(it)
            }
        }

        /** W3W result */
        viewModel.w3w.observe(observerLifecycleOwner) { w3w ->
            setW3wValue(w3w)
        }

        /** Lat/lng available from entered coordinate */
        viewModel.point.observe(observerLifecycleOwner) { point ->
            if (point == null) {
                // A null point means the entered value could not be converted, and the error is
                // shown only on the W3W row, if one exists.
                coordinatesContainer?.let { container ->
                    container.children?.firstOrNull { it is W3wInputView }
                        ?.let {
                            (it as CoordinateEntryRow).showErrorMessage(
                                getString(R.string.coordinates_invalidcoordinate)
                            )
                        }
                }
            } else {
                // Arguments are given longitude first, then latitude.
                onCoordinateProjected(Coordinate(point.longitude, point.latitude))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the observers in onActivityCreated share one instance.
        viewModel = ViewModelProvider(this).get(CoordinateViewModel::class.java)
        formatter = TextFormatter.create(requireContext(), Locale.US).coordinates()

        // The type and start location are read from the creation arguments.
        val arguments = this.arguments
        // A missing argument falls back to SHOW_ON_MAP, while a string that is not an enum name
        // makes valueOf throw IllegalArgumentException.
        actionType = ActionType.valueOf(arguments?.getString("action_type") ?: ActionType.SHOW_ON_MAP.name)
        location = BundleUtils.getApiLocation(arguments, "location")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(
            AppR.layout.fragment_coordinates_entry_module,
            inflater,
            container
        )

        val toolbar = layoutHolder.findView<Toolbar>(AppR.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(SkylineR.string.coordinates)

        actionButton = layoutHolder.findView(AppR.id.standard_action_button)
        loadingView = layoutHolder.findView(AppR.id.loading_indicator)

        val infoText: TextView? = layoutHolder.findView(AppR.id.info_text)
        // The button and hint texts follow the action type: show on map, or done for both tour
        // planner types.
        when (actionType) {
            ActionType.SHOW_ON_MAP -> {
                actionButton?.setText(getString(R.string.coordinates_showonmap))
                infoText?.setText(getString(R.string.coordinates_enter_showmap))
            }

            else -> {
                actionButton?.setText(getString(R.string.done))
                infoText?.setText(getString(R.string.coordinates_enter_done))
            }
        }
        // Stays disabled until a row reports through onTypeEnabled.
        actionButton?.setEnabled(false)
        actionButton?.setOnClickListener { v -> onActionButtonClick(v) }
        layoutHolder.findView<ImageView>(AppR.id.info_icon)?.setOnClickListener { v -> onInfoIconClick(v) }

        // The container starts empty and receives rows in addCoordinateRows once grid names
        // arrive.
        coordinatesContainer = layoutHolder.findView(AppR.id.coordinates_list)

        return layoutHolder.view.also { markInsetsHandled(it) }
    }

    /**
     * The last row to report decides the button state, whichever row it is.
     */
    override fun onTypeEnabled(type: String, enable: Boolean) {
        actionButton?.setEnabled(enable)
    }
    /**
     * Maps each grid name to its row class and sets this fragment as the row's listener, which is
     * what drives onFocused, onUnfocused and the other callbacks. An unknown name makes return@let
     * skip only that name. For example, ["british","other"] adds one BritishCoordinatesRow.
     */
    private fun addCoordinateRows(coordinateGrids: List<String>) {
        loadingView?.setState(LoadingState.IDLE)

        coordinateGrids.forEach { gridName ->
            coordinatesContainer?.let { container ->
                val row: CoordinateEntryRow = when (gridName) {
                    CoordinatesItem.Type.DD.mRawValue -> {
                        CoordinatesEditor(requireContext())
                    }
                    CoordinatesItem.Type.DMS.mRawValue -> {
                        DmsCoordinateView(requireContext())
                    }
                    CoordinatesItem.Type.UTM.mRawValue -> {
                        UtmInputView(requireContext())
                    }
                    "british" -> {
                        BritishCoordinatesRow(requireContext())
                    }
                    "osigrid" -> {
                        IrishGridView(requireContext())
                    }
                    "swiss" -> {
                        SwissGridView(requireContext())
                    }
                    CoordinatesItem.Type.W3W.mRawValue -> {
                        W3wInputView(requireContext())
                    }
                    else -> return@let
                }

                row.setConversionListener(this)
                container.addView(row)
            }
        }


    }
}
