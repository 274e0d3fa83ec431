/*
 * Shows a dialog where the user names a waypoint, picks its icon from a horizontal strip and adds
 * a description, then reports a save or a delete to a listener. The arguments written by
 * newInstance carry every input. onCreate reads the origin, segment id and edit mode; onCreateView
 * builds the views and prefills the text; onActivityCreated observes the view model's icon list.
 * Once icons arrive, the adapter gets them with one icon selected and fires its callback, which
 * re-checks whether saving is allowed. The save button is enabled only while an icon is selected
 * and the title is non-empty.
 */
package app.edit2

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.BaseDialogFragment
import app.extensions.applyIconStyle
import app.ui.binding.LayoutHolder
import colors.ColorResolver
import display.DensityUtils
import app.viewmodel.WaypointIconsViewModel
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailsFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class WaypointEditFragment : BaseDialogFragment() {

    /**
     * Chooses which info text appears at the top of the dialog and is passed to analytics on save.
     * It is stored in the arguments as a Serializable.
     */
    enum class Origin {
        MIDALOR,
        TRACKRECORDER
    }

    /**
     * Each callback receives the fragment itself, so one receiver can tell dialogs apart.
     * segmentId is passed through from the arguments unchanged and may be null.
     */
    interface Listener {
        fun onWaypointSaved(
            fragment: WaypointEditFragment,
            segmentId: String?,
            title: String,
            icon: WaypointIcon,
            description: String?
        )

        fun onWaypointDeleted(
            fragment: WaypointEditFragment,
            segmentId: String?
        )
    }

    lateinit var viewModel: WaypointIconsViewModel

    private lateinit var origin: Origin
    private var segmentId: String? = null
    /**
     * When false, the delete button is hidden and the delete callback is never fired.
     */
    private var isEditMode: Boolean = true

    private var titleLayout: FloatingLabelLayout? = null
    private var descriptionLayout: FloatingLabelLayout? = null

    private var iconRecyclerView: RecyclerView? = null
    private var iconAdapter: WaypointIconAdapter? = null
    private var loadingStateView: LoadingStateView? = null

    private var deleteButton: StandardButton? = null
    private var cancelButton: StandardButton? = null
    private var saveButton: StandardButton? = null

    /**
     * Called null-safely. With no listener set, save and delete still dismiss the dialog but
     * report nothing.
     */
    @BaseFragment.Delegate
    var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(WaypointIconsViewModel::class.java)

        // Fails fast with IllegalArgumentException when the origin is missing or of the wrong
        // type. Without this, the exhaustive when in onCreateView would hit an uninitialized
        // lateinit.
        origin = requireNotNull(arguments?.getSerializable("origin") as? Origin) {
            "Must not be started without ORIGIN argument"
        }

        segmentId = arguments?.getString("waypoint_segment_id")
        // The elvis applies only when the arguments bundle itself is null. A missing key already
        // yields the default of true from getBoolean.
        isEditMode = arguments?.getBoolean("is_edit_mode", true) ?: isEditMode
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The views from onCreateView exist by now, so the list is hidden behind the busy
        // indicator until the observer gets data.
        updateLoadingState(LoadingStateView.LoadingState.BUSY)

        // A null or empty list shows the error state with a reload action, and the save button
        // stays disabled.
        viewModel.getWaypointIcons().observe(safeViewLifecycleOwner) { icons: List<WaypointIcon>? ->
            if (icons.isNullOrEmpty()) {
                updateLoadingState(LoadingStateView.LoadingState.ERRONEOUS_ICON)
            } else {
                // A missing or null icon-name argument falls back to FLAG. For example,
                // newInstance(iconName = null) stores null, so FLAG is looked up.
                val preselectedIcon = arguments?.getSerializable("waypoint_icon_name") as? WaypointIcon.Name
                    ?: WaypointIcon.Name.FLAG

                // If no loaded icon has the wanted name, the first icon is used, so a selection
                // always exists after loading. first() cannot throw because the list was checked
                // to be non-empty.
                val selectedIcon: WaypointIcon = icons.firstOrNull { waypointIcon ->
                    waypointIcon.name == preselectedIcon
                } ?: icons.first()

                // updateIcons fires the icon callback, which enables saving if the title is
                // already non-empty.
                iconAdapter?.updateIcons(icons, selectedIcon)

                updateLoadingState(LoadingStateView.LoadingState.IDLE)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_waypoint_bottom_sheet, inflater, container)

        layoutHolder.findView<TextView>(R.id.waypoint_info_text)?.setText(
            when (origin) {
                Origin.MIDALOR -> R.string.waypoints_create_info_text_planner
                Origin.TRACKRECORDER -> R.string.waypoints_create_info_text_tracker
            }
        )

        // Opens a knowledge page by a fixed id through the host activity. The cast throws if the
        // activity is not a BaseFragmentHost.
        layoutHolder.findView<View>(R.id.waypoint_help_info_label)?.setOnClickListener {
            (requireActivity() as BaseFragment.BaseFragmentHost)
                .showFragment(OoiDetailsFragment.newInstanceForType("45691528", OoiType.KNOWLEDGE_PAGE), null)
        }

        // Re-checks the save button after every edit, so clearing the title disables saving.
        titleLayout = layoutHolder.findView<FloatingLabelLayout>(R.id.waypoint_edit_title)?.also { floatingLabelLayout ->
            floatingLabelLayout.editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) = updateSaveButton()
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        descriptionLayout = layoutHolder.findView(R.id.waypoint_edit_description)
        descriptionLayout?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE

        iconRecyclerView = layoutHolder.findView(R.id.waypoint_edit_icon_recycler_view)
        iconAdapter = WaypointIconAdapter(OAGlide.with(this)).also { adapter ->
            adapter.setIconCallback {
                activity?.onUserInteraction()
                updateSaveButton()
            }
        }
        iconRecyclerView?.adapter = iconAdapter
        iconRecyclerView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        loadingStateView = layoutHolder.findView(R.id.loading_state)

        deleteButton = layoutHolder.findView<StandardButton>(R.id.waypoint_edit_delete_button)?.also {
            if (!isEditMode) {
                it.visibility = View.GONE
            }
        }
        // The listener hears of a delete only when a segment id exists and edit mode is on. The
        // dialog is dismissed in every case.
        deleteButton?.setOnClickListener {
            segmentId?.let {
                if (isEditMode) {
                    listener?.onWaypointDeleted(this, segmentId)
                }
            }
            dismiss()
        }

        cancelButton = layoutHolder.findView(R.id.waypoint_cancel_button)
        cancelButton?.setOnClickListener { dismiss() }

        // Starts disabled. Setting the title text below runs the watcher, but no icon is selected
        // yet, so the button stays disabled until icons load.
        saveButton = layoutHolder.findView<StandardButton>(R.id.waypoint_save_button)?.also {
            it.isEnabled = false
        }
        saveButton?.setOnClickListener {
            // If the title layout or the selected icon is missing, the click does nothing and the
            // dialog stays open.
            val title: String = titleLayout?.textValue ?: return@setOnClickListener
            val icon: WaypointIcon = iconAdapter?.selectedIcon ?: return@setOnClickListener
            val description: String? = descriptionLayout?.textValue

            listener?.onWaypointSaved(this, segmentId, title, icon, description)

            Analytics.trackOriginChange(origin)

            dismiss()
        }

        // Set after the watcher is attached, so updateSaveButton runs. Falls back to a default
        // string resource when no title was passed.
        titleLayout?.let { layout ->
            layout.textValue = arguments?.getString("waypoint_title") ?: getString(R.string.manually_waypoint)
        }

        arguments?.getString("waypoint_description")?.let { description ->
            descriptionLayout?.textValue = description
        }

        return layoutHolder.view
    }

    /**
     * The title is read fresh from the field on each call. With an icon selected, the title ""
     * gives disabled and "A" gives enabled; with no icon, it is always disabled.
     */
    private fun updateSaveButton() {
        val title: CharSequence? = titleLayout?.textValue

        saveButton?.isEnabled = iconAdapter?.selectedIcon != null && !title.isNullOrEmpty()
    }

    /**
     * Busy states hide the icon list and idle states show it. Error states show a generic message,
     * hide the list and install a reload action. Any other state changes nothing.
     */
    private fun updateLoadingState(state: LoadingStateView.LoadingState) {
        when (state) {
            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.GONE
            }
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE,
            LoadingStateView.LoadingState.ERRONEOUS_ICON -> {
                // The message is set before the state so the error view already holds it when
                // shown.
                loadingStateView?.setMessage(context?.getString(R.string.error_unknown).orEmpty())
                loadingStateView?.setState(state)
                iconRecyclerView?.visibility = View.GONE

                // Reinstalled on every error. Reload shows busy and asks the view model to
                // refresh, and the observer in onActivityCreated then handles the new list.
                loadingStateView?.setOnReloadClickListener {
                    loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
                    viewModel.refresh()
                }
            }
            else -> {}
        }
    }

    /**
     * Keeps its own copy of the icon list and the current selection. Selection changes reach the
     * fragment only through iconCallback.
     */
    class WaypointIconAdapter(
        private val glideRequests: GlideRequests
    ) : RecyclerView.Adapter<WaypointIconAdapter.IconViewHolder>() {

        private val icons = mutableListOf<WaypointIcon>()
        var selectedIcon: WaypointIcon? = null
            private set
        private var iconCallback: ((WaypointIcon) -> Unit)? = null

        class IconViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        override fun getItemCount(): Int = icons.size

        override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
            val icon = icons[position]

            // Compares by name, not identity, so an icon from a reloaded list with the same name
            // stays highlighted.
            if (selectedIcon?.name == icon.name) {
                holder.imageView.setBackgroundResource(R.drawable.background_oa_gray_border)
            } else {
                holder.imageView.setBackgroundColor(
                    ColorResolver.getColor(holder.imageView.context, R.color.oa_gray_background)
                )
            }

            // Wraps the icon in the loader model that Glide resolves into an image for the view.
            val waypointIcon = WaypointIconLoaderFactory.OAWaypointIcon.builder().from(icon).build()
            glideRequests.load(waypointIcon).into(holder.imageView)

            // Updates the selection before the callback so the fragment reads the new icon.
            // Rebinding every item then clears the old highlight.
            holder.imageView.setOnClickListener {
                selectedIcon = icon

                iconCallback?.invoke(icon)

                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
            val imageView = ImageView(parent.context)

            // Each item is a square ImageView, 48 dp per side with 4 dp margins on all edges,
            // built in code rather than inflated.
            val size = DensityUtils.dpToPx(parent.context, 48f)
            val margin = DensityUtils.dpToPx(parent.context, 4f)
            imageView.layoutParams = ViewGroup.MarginLayoutParams(size, size).also { params ->
                params.setMargins(margin, margin, margin, margin)
            }

            imageView.applyIconStyle()

            return IconViewHolder(imageView)
        }

        /**
         * Replaces the whole list and the selection, redraws, then notifies the callback so the
         * fragment's save state matches the new selection.
         */
        fun updateIcons(waypointIcons: List<WaypointIcon>, preselectedIcon: WaypointIcon) {
            icons.clear()
            icons.addAll(waypointIcons)
            selectedIcon = preselectedIcon
            notifyDataSetChanged()

            iconCallback?.invoke(preselectedIcon)
        }

        fun setIconCallback(callback: (WaypointIcon) -> Unit) {
            iconCallback = callback
        }
    }

    companion object {

        /**
         * Stores each value under the string keys read back in onCreate, onCreateView and
         * onActivityCreated. Null title or description keys make those readers fall back to their
         * defaults.
         */
        fun newInstance(
            origin: Origin,
            segmentId: String?,
            title: String?,
            description: String?,
            iconName: WaypointIcon.Name? = WaypointIcon.Name.FLAG,
            isEditMode: Boolean = true
        ): WaypointEditFragment = WaypointEditFragment().apply {
            this.arguments = Bundle().apply {
                putSerializable("origin", origin)
                putString("waypoint_segment_id", segmentId)
                putString("waypoint_title", title)
                putString("waypoint_description", description)
                putSerializable("waypoint_icon_name", iconName)
                putBoolean("is_edit_mode", isEditMode)
            }
        }
    }
}
