/*
 * Shows the way points of a planned tour as a reorderable list with action buttons, and keeps them
 * in step with a shared view model that holds the tour. The fragment observes the tour returned by
 * loadTour. Each change stores the tour, updates the length label and buttons, and refills the
 * adapter. Button clicks, drags and removals go back to the view model as calls, so the list only
 * changes through a new observed tour. In single-pane mode, a placeholder above the list leaves
 * room for the map behind it, and showing or hiding the fragment moves the map camera and later
 * restores it.
 */
package app.midalor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AlertDialogFragment
import app.extensions.canExecuteTransaction
import app.ui.binding.LayoutHolder
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import formatting.TextFormatter
import mymap.tiles.SnippetTypes
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isDualPane

/**
 * Receives the tour as its own observer and confirmation dialog results as the dialog's button
 * listener.
 */
class WayPointListFragment : ToolbarFragment(), Observer<Tour>, AlertDialogFragment.ButtonClickListener {

    private lateinit var viewModel: MidaLorViewModel
    private lateinit var textFormatter: TextFormatter
    private lateinit var segmentsRecyclerViewAdapter: WayPointAdapter

    /**
     * Latest non-null tour from onChanged, read by the button, map and import logic.
     */
    private var tour: Tour? = null
    /**
     * Camera target and zoom saved when the map is fitted to the tour, restored when the fragment
     * is hidden.
     */
    private var savedCamera: Pair<LatLng, Double>? = null

    private var recyclerView: RecyclerView? = null
    private var lengthView: TextView? = null
    private var scrollContainer: NestedScrollView? = null
    private var mapDummyView: View? = null
    private var importGpxButton: StandardButton? = null
    private var reverseTrackButton: StandardButton? = null
    private var resetTrackButton: StandardButton? = null
    private var sameWayBackButton: StandardButton? = null
    private var closeLoopButton: StandardButton? = null
    private var routingOptionsButton: SelectionButton? = null

    @BaseFragment.Delegate
    var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With the flag set, the activity owns the view model, so other fragments of that activity
        // get the same instance. Otherwise the parent fragment owns it, or this fragment when it
        // has no parent.
        val owner: ViewModelStoreOwner = if (arguments?.getBoolean(USE_SHARED_VIEW_MODEL_OWNER, false) == true) {
            requireActivity()
        } else {
            parentFragment ?: this
        }

        viewModel = ViewModelProvider(owner)[MidaLorViewModel::class.java]

        textFormatter = TextFormatter.Builder.create(requireContext())
        segmentsRecyclerViewAdapter = WayPointAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_tour_planner_way_points, inflater, container)

        val isDoublePane = requireActivity().isDualPane

        scrollContainer = holder.findView(R.id.scroll_container)
        // In single pane the list starts 22 dp below the toolbar height; in dual pane it starts
        // right at it.
        val marginTop = if (isDoublePane) {
            DensityUtils.getToolbarHeight(requireContext())
        } else {
            DensityUtils.getToolbarHeight(requireContext()) + DensityUtils.dpToPx(requireContext(), 22f)

        }

        (scrollContainer?.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.topMargin = marginTop
            scrollContainer?.layoutParams = it
        }

        importGpxButton = holder.findView(R.id.button_import_gpx_track)
        reverseTrackButton = holder.findView(R.id.button_reverse_track)
        resetTrackButton = holder.findView(R.id.button_reset_track)
        sameWayBackButton = holder.findView(R.id.button_same_way_back)
        closeLoopButton = holder.findView(R.id.button_close_loop)
        routingOptionsButton = holder.findView(R.id.button_routing_options)
        routingOptionsButton?.setSubText(getString(R.string.routeplanner_routingoptions_subtitle))

        importGpxButton?.setOnClickListener { onImportGpxRequested() }
        reverseTrackButton?.setOnClickListener { viewModel.reverseTrack() }
        resetTrackButton?.setOnClickListener { viewModel.resetTrack() }
        sameWayBackButton?.setOnClickListener { viewModel.sameWayBack() }
        closeLoopButton?.setOnClickListener { viewModel.closeLoop() }
        routingOptionsButton?.setStartImage(R.drawable.ic_filter)
        routingOptionsButton?.setEndImage(R.drawable.ic_arrowhead_right_24dp, null)
        routingOptionsButton?.setOnClickListener {
            // Dual pane opens a popup menu anchored to the button; single pane pushes a separate
            // routing options fragment instead.
            if (isDoublePane) {
                routingOptionsButton?.let { t -> TourOptionsMenu(requireContext(), t).getPopupMenu().show() }
            } else {
                delegate.showFragment(RoutingOptionsFragment.newInstance(), null)
            }
        }

        mapDummyView = holder.findView(R.id.way_point_list_map_dummy)
        mapDummyView?.setOnClickListener { listener?.onMapRequested(this@WayPointListFragment) }

        // In dual pane the placeholder is hidden, since no map has to show through above the list.
        if (isDoublePane) {
            mapDummyView?.isVisible = false
        }

        val recyclerViewContainer: View? = holder.findView(R.id.recycler_view_container)
        val displayHeight = context?.resources?.displayMetrics?.heightPixels
        val displayWidth = context?.resources?.displayMetrics?.widthPixels
        val density = context?.resources?.displayMetrics?.density
        if (displayHeight != null && displayWidth != null && density != null) {

            //da wir auf dem Smartphone das Maximum der Höhe nutzen wollen, setzten wir die min height per code.
            val minHeight = displayHeight - DensityUtils.getToolbarHeight(requireContext()) - DensityUtils.getStatusBarHeight(requireContext())
            recyclerViewContainer?.minimumHeight = minHeight

            //im Hochformat wird die Höhe des Karten-Platzhalters angepasst.
            if (displayHeight > displayWidth) {
                mapDummyView?.layoutParams?.height = minHeight - (505 * density).toInt()
            }
        }
        lengthView = holder.findView(R.id.text_length)
        recyclerView = holder.findView(R.id.recycler_view)
        // Off so the list scrolls with the surrounding NestedScrollView instead of on its own.
        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.adapter = segmentsRecyclerViewAdapter

        // A drag only reports old and new positions to the view model; the list shows the new
        // order once the updated tour is observed.
        segmentsRecyclerViewAdapter.enableDrag(recyclerView, true) { oldPosition, newPosition ->
            viewModel.moveSegment(oldPosition, newPosition)
        }

        segmentsRecyclerViewAdapter.setOnItemClick { index, snippet ->
            snippet?.let { listener?.onSegmentClicked(this@WayPointListFragment, index, it) }
        }

        // Removal goes by snippet id, not by the index passed in, and is skipped for a null
        // snippet.
        segmentsRecyclerViewAdapter.setOnItemRemove { _, snippet ->
            snippet?.let {
                viewModel.removeSegment(it.getId())
            }
        }

        markInsetsHandled(holder.view)

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observation starts here, with a null id when newInstance got no tour id; this fragment's
        // onChanged receives each tour.
        viewModel.loadTour(arguments?.getString(OOI_ID)).observe(observerLifecycleOwner(), this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Scrolling back to the top on hide means the list is shown from its start when the
        // fragment appears again.
        if (hidden) {
            scrollContainer?.scrollTo(0, 0)
        }

        updateMapVisibility(!hidden)
    }

    /**
     * Same handling as onHiddenChanged, for hosts that report visibility through this hint.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (!isVisibleToUser) {
            scrollContainer?.scrollTo(0, 0)
        }

        updateMapVisibility(isVisibleToUser)
    }

    override fun onChanged(tour: Tour?) {
        // A null tour is ignored, so the views keep showing the last tour.
        if (tour != null) {
            this.tour = tour
            updateButtonVisibility()
            // The planned route's length, once it has a second way point.
            lengthView?.isVisible = (tour.path?.segments?.size ?: 0) >= 2
            lengthView?.text = textFormatter.distanceFormatter().format(tour.path?.meta?.summary?.length ?: 0.0).text()
            // Snippets come from the view model rather than the tour passed in.
            segmentsRecyclerViewAdapter.setSnippets(viewModel.collectSnippets())
        }
    }

    private fun updateMapVisibility(visible: Boolean) {
        // Skipped whenever canExecuteTransaction returns false.
        if (!canExecuteTransaction()) return

        val isDoublePane = requireActivity().isDualPane

        if (isDoublePane) {
            return
        }

        // On show, the current camera is saved first, then the map moves to the tour's bounding
        // box with three 8 dp paddings and one 450 dp padding. Nothing moves if there is no tour
        // or no bounding box.
        if (visible) {
            withMapInteraction { mapInteraction ->
                savedCamera = Pair(mapInteraction.getCameraTarget(), mapInteraction.getZoom())
                tour?.let {
                    SnippetTypes.boundingBoxOf(it)?.let {
                        mapInteraction.moveToBoxDefaultZoom(it,
                                true, intArrayOf(DensityUtils.dpToPx(requireContext(), 8f),
                                DensityUtils.dpToPx(requireContext(), 8f),
                                DensityUtils.dpToPx(requireContext(), 8f),
                                DensityUtils.dpToPx(requireContext(), 450f)), null)

                    }
                }
            }
        } else {
            // On hide, the saved camera is restored only if one was saved earlier.
            savedCamera?.let {
                withMapInteraction { mapInteraction ->
                    mapInteraction.moveCamera(CameraPosition.Builder()
                            .target(it.first)
                            .zoom(it.second)
                            .build())
                }
            }
        }
    }

    private fun updateButtonVisibility() {
        val firstLocation = tour?.path?.segments?.firstOrNull()?.point
        val lastLocation = tour?.path?.segments?.lastOrNull()?.point
        // With the same first and last point, the route is already a loop, so close-loop and
        // same-way-back are hidden. Example: three segments starting and ending at one point hide
        // both.
        val buttonVisibility = if (firstLocation == lastLocation) View.GONE else View.VISIBLE

        // Zero or one point hides every route edit button. Two points allow same-way-back but not
        // close-loop. Three or more allow both, unless the route is already a loop.
        when (tour?.path?.segments?.size ?: 0) {
            0, 1 -> {
                closeLoopButton?.visibility = View.GONE
                sameWayBackButton?.visibility = View.GONE
                resetTrackButton?.visibility = View.GONE
                reverseTrackButton?.visibility = View.GONE
                importGpxButton?.visibility = View.VISIBLE
                routingOptionsButton?.visibility = View.VISIBLE
            }
            2 -> {
                closeLoopButton?.visibility = View.GONE
                sameWayBackButton?.visibility = buttonVisibility
                resetTrackButton?.visibility = View.VISIBLE
                reverseTrackButton?.visibility = View.VISIBLE
                importGpxButton?.visibility = View.VISIBLE
                routingOptionsButton?.visibility = View.VISIBLE
            }
            else -> {
                closeLoopButton?.visibility = buttonVisibility
                sameWayBackButton?.visibility = buttonVisibility
                resetTrackButton?.visibility = View.VISIBLE
                reverseTrackButton?.visibility = View.VISIBLE
                importGpxButton?.visibility = View.VISIBLE
                routingOptionsButton?.visibility = View.VISIBLE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the result of the GPX picker request counts, and only when the user picked a
        // document.
        if (requestCode == REQUEST_CODE_IMPORT_GPX && resultCode == Activity.RESULT_OK && data != null) {
            data.data?.let { uri ->
                context?.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
                    cursor.moveToFirst()
                    val fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val name = cursor.getString(fileNameIndex)

                    // The type is the text after the last dot, compared case-sensitively. Example:
                    // "walk.gpx" imports, while "walk.GPX" or "walk.gpx.xml" shows the error
                    // toast.
                    val type = name.split(".").lastOrNull()

                    if (type == "gpx") {
                        viewModel.importGpxFile(uri)
                    } else {
                        Toast.makeText(requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onClick(alertDialogFragment: AlertDialogFragment, which: Int) {
        // The tag check ignores other dialogs; only the positive button of the import confirmation
        // opens the picker.
        if (alertDialogFragment.tag == CONFIRM_DIALOG && which == DialogInterface.BUTTON_POSITIVE) {
            pickGpxFile()
        }
    }

    private fun onImportGpxRequested() {
        // A tour with at least one segment needs confirmation before import; an empty tour goes
        // straight to the picker.
        if ((tour?.path?.segments?.size ?: 0) > 0) {
            val dialog = AlertDialogFragment.builder()
                    .setMessage(context?.getString(R.string.routeplanner_importgpx_confirm))
                    .setPositiveButton(context?.getString(R.string.button_yes))
                    .setNegativeButton(context?.getString(R.string.button_no)).build()

            // Shown under CONFIRM_DIALOG, the tag onClick checks.
            showDialogIfAbsent(dialog, CONFIRM_DIALOG)
        } else {
            pickGpxFile()
        }
    }

    private fun pickGpxFile() {
        // Several MIME types are accepted, because GPX files can be reported as generic binary or
        // XML; the extension check in onActivityResult decides.
        val types = arrayOf("application/octet-stream", "application/force-download", "application/gpx+xml", "application/xml", "text/xml")
        startActivityForResult(IntentFactory.createOpenDocumentIntent(this@WayPointListFragment, types), REQUEST_CODE_IMPORT_GPX)
    }

    /**
     * Looks up the row's index label, text, drag handle and delete control once, when the holder
     * is created.
     */
    class SegmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val segmentIndexView = itemView.findViewById<TextView>(R.id.text_segment_index)
        val segmentTextView = itemView.findViewById<TextView>(R.id.text_segment)
        val dragHandleView = itemView.findViewById<View>(R.id.drag_handle)
        val deleteView = itemView.findViewById<View>(R.id.delete_item)
    }

    /**
     * Set by the host as this fragment's delegate, to open a segment or to show the map; it may be
     * null, and the calls are then skipped.
     */
    interface Listener {
        fun onSegmentClicked(fragment: WayPointListFragment, index: Int, snippet: OoiSnippet)
        fun onMapRequested(fragment: WayPointListFragment)
    }

    companion object {
        /**
         * Matched in onActivityResult to find the GPX picker's result.
         */
        private const val REQUEST_CODE_IMPORT_GPX = 1
        private const val OOI_ID = "ooi_id"
        private const val USE_SHARED_VIEW_MODEL_OWNER = "use_shared_view_model_owner"
        private const val CONFIRM_DIALOG = "confirm_dialog"

        @JvmStatic
        fun newInstance(tourId: String?, useSharedViewModelOwner: Boolean): WayPointListFragment {
            val args = Bundle().apply {
                // The id is left out when null, so onActivityCreated loads the tour with a null
                // id.
                if (tourId != null) {
                    putString(OOI_ID, tourId)
                }
                // Always stored; false makes the parent fragment or this fragment own the view
                // model.
                putBoolean(USE_SHARED_VIEW_MODEL_OWNER, useSharedViewModelOwner)
            }

            return WayPointListFragment().apply {
                arguments = args
            }
        }
    }
}
