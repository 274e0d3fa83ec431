/*
 * Shows a list of team activity durations from a view model shared across the activity, marks one
 * of them with a checkmark, and passes a tapped duration back to the view model. onCreateView
 * builds the list and the loading-state view. onActivityCreated then shows the busy state and
 * observes the durations. A non-empty list fills the adapter, preselects the title passed in the
 * arguments and reveals the list, while a null or empty list shows the error state with a reload
 * action. The adapter keeps its own copy of the durations and the selected title, and redraws
 * every row when either changes.
 */
package app.teams

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.LayoutHolder
import app.viewmodel.TeamActivityViewModel
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import de.alpstein.alpregio.HistorischesWeserbergland.R

class DurationListFragment : ToolbarFragment() {

    /**
     * Comes from the activity's ViewModelProvider, so it is the same instance any other component
     * of that activity gets; it is set in onCreate, before any view code uses it.
     */
    private lateinit var viewModel: TeamActivityViewModel
    private var recyclerView: RecyclerView? = null
    private var adapter: DurationAdapter? = null
    private var loadingStateView: LoadingStateView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity())[TeamActivityViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val layout = LayoutHolder
            .inflate(R.layout.fragment_generic_items_module, inflater, container)

        val tb = layout.findView<Toolbar>(R.id.toolbar)
        setupToolbar(tb)
        tb.title = getString(R.string.duration)

        recyclerView = layout.findView<RecyclerView>(R.id.recycler_view)

        adapter = DurationAdapter()
        // A null item is ignored; otherwise the duration's title and name go to the view model.
        adapter!!.setOnItemClickListener {

            if (it != null) {
                viewModel.selectDuration(it.title, it.name)
            }
        }

        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.VERTICAL,
            false
        )

        loadingStateView = layout.findView(R.id.loading_state)

        markInsetsHandled(layout.view)
        return layout.view
    }

    @Suppress("TYPE_INFERENCE_ONLY_INPUT_TYPES_WARNING")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Busy is applied before observing, so the list stays hidden until the first value
        // arrives.
        onLoadingStateChanged(LoadingState.BUSY)

        viewModel.teamActivityDurations.observe(lifecycleOwner) { list ->
            if (list.isNullOrEmpty()) {
                onLoadingStateChanged(LoadingState.ERRONEOUS)
            } else {
                // The "text" argument written by newInstance is the title to check;
                // onBindViewHolder compares it with each duration's title.
                adapter?.setDurations(list, arguments?.getString("text"))

                onLoadingStateChanged(LoadingState.IDLE)
            }
        }
    }

    /**
     * Every handled state is forwarded to the loading view. Idle states show the list, while busy
     * and error states hide it with GONE so it takes no space. Any other state falls through to
     * the empty branch and changes nothing.
     */
    private fun onLoadingStateChanged(loadingState: LoadingState) {
        when (loadingState) {
            LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> {
                loadingStateView?.setState(loadingState)

                recyclerView?.visibility = View.VISIBLE
            }
            LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> {
                loadingStateView?.setState(loadingState)

                recyclerView?.visibility = View.GONE
            }
            LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_MESSAGE, LoadingState.ERRONEOUS_ICON -> {
                loadingStateView?.setState(loadingState)

                recyclerView?.visibility = View.GONE

                // The reload listener is set again each time an error state is applied.
                loadingStateView?.setOnReloadClickListener {

                    viewModel.reloadAll()
                }
            }
            else -> {}
        }
    }

    class DurationAdapter : RecyclerView.Adapter<DurationViewHolder>() {

        private val durations: MutableList<TeamActivityDuration> = mutableListOf()
        private var onItemClickListener: ((TeamActivityDuration?) -> Unit)? = null
        /**
         * Selection is matched by title, so two durations with the same title would both show the
         * checkmark.
         */
        var selectedTitle: String? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DurationViewHolder {
            val root: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_generic_items_module, parent, false)
            return DurationViewHolder(root)
        }

        override fun onBindViewHolder(holder: DurationViewHolder, position: Int) {
            val duration = durations[position]

            holder.titleView.text = duration.title
            holder.checkIcon.setImageResource(R.drawable.ic_checkmark)
            // Example: with titles A and B and selectedTitle B, row 0 gets INVISIBLE and row 1
            // gets VISIBLE; INVISIBLE still reserves the icon's space.
            if (selectedTitle == duration.title) {
                holder.checkIcon.visibility = View.VISIBLE
            } else {
                holder.checkIcon.visibility = View.INVISIBLE
            }

            // The listener is set on each bind because recycled holders must refer to the duration
            // now at this position.
            val clickListener = View.OnClickListener { view -> onItemClicked(duration, view) }
            holder.itemView.setOnClickListener(clickListener)
        }

        override fun getItemCount(): Int {
            return durations.size
        }

        private fun onItemClicked(duration: TeamActivityDuration, view: View) {
            // The selection changes before the callback, and every row is redrawn so the previous
            // checkmark is cleared.
            selectedTitle = duration.title
            notifyDataSetChanged()

            onItemClickListener?.invoke(duration)
        }

        fun setOnItemClickListener(callback: (TeamActivityDuration?) -> Unit) {
            this.onItemClickListener = callback
        }

        /**
         * The elements are copied into the adapter's own list, so later changes to the caller's
         * list do not affect it; a null selection leaves no row checked.
         */
        fun setDurations(durations: List<TeamActivityDuration>, selected: String?) {
            this.durations.clear()
            this.durations.addAll(durations)
            selectedTitle = selected

            notifyDataSetChanged()
        }
    }

    class DurationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById(R.id.text)
        val checkIcon: ImageView = itemView.findViewById(R.id.image)
    }

    companion object {

        /**
         * The preselected title is stored under "text" and read back in onActivityCreated; null
         * starts with no row checked.
         */
        fun newInstance(preselected: String?): DurationListFragment {
            val args = Bundle().apply {
                this.putString("text", preselected)
            }

            return DurationListFragment().apply {
                this.arguments = args
            }
        }
    }
}
