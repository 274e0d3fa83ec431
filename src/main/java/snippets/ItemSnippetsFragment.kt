/*
 * Shows a list of OoI titles. ItemSnippetsBuilder stores the ids and an optional empty-state
 * config in the fragment arguments. onViewCreated reads them back: an empty id list goes straight
 * to showItems, while other lists are loaded through OoiDetailedListViewModel and shown when the
 * data arrives. showItems replaces the adapter's list and swaps the tagged empty view inside the
 * frame made in onCreateView. Tapping a row passes the fragment and the item to the selection
 * listener.
 */
package snippets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quadelia.EmptyStateModel
import app.viewmodel.OoiDetailedListViewModel
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment

/**
 * A list of the OoIs with the given ids, loaded in full. Selecting one hands it to the
 * [SnippetSelectionListener]; without items the configured empty view is shown.
 */
class ItemSnippetsFragment : BaseFragment() {

    /** Told when the user selects one of the listed OoIs. */
    interface SnippetSelectionListener {
        fun onItemSelected(fragment: ItemSnippetsFragment, ooiDetailed: OoiDetailed)
    }

    /**
     * Kept only in memory, so a recreated fragment has no listener until one is set again.
     */
    private var selectionListener: SnippetSelectionListener? = null
    /**
     * The frame that holds the list and the empty view. It is set in onCreateView, and showItems
     * stops after updating the adapter while it is null.
     */
    private var container: FrameLayout? = null
    private val adapter = ItemAdapter()

    fun setSelectionListener(listener: SnippetSelectionListener?) {
        selectionListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context)
        val recyclerView = RecyclerView(inflater.context)
        recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        recyclerView.adapter = adapter
        frame.addView(recyclerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.container = frame
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null id list means the ids are still unknown: nothing is loaded and nothing is shown.
        val ids = arguments?.getStringArrayList(ARG_IDS) ?: return
        // An empty id list skips the ViewModel entirely and shows the empty state at once.
        if (ids.isEmpty()) {
            showItems(emptyList())
            return
        }
        // The ViewModel is scoped to this fragment. The observer is tied to the view lifecycle, so
        // it stops when the view is destroyed, and a null result counts as an empty list.
        ViewModelProvider(this).get(OoiDetailedListViewModel::class.java)
            .loadOoiDetails(ids)
            .observe(viewLifecycleOwner) { showItems(it.orEmpty()) }
    }

    private fun showItems(items: List<OoiDetailed>) {
        adapter.items = items
        adapter.notifyDataSetChanged()
        val frame = container ?: return
        // Removing the old empty view by its tag keeps repeated calls from stacking empty views.
        frame.findViewWithTag<View>(EMPTY_VIEW_TAG)?.let { frame.removeView(it) }
        val emptyViewConfig = arguments?.getParcelable<EmptyStateModel>(ARG_EMPTY_VIEW_CONFIG)
        // The empty view needs both no items and a config. Without a config, an empty result
        // leaves a blank list.
        if (items.isEmpty() && emptyViewConfig != null) {
            val emptyView = EmptyStateModel.createView(this, emptyViewConfig, frame)
            emptyView.tag = EMPTY_VIEW_TAG
            frame.addView(emptyView)
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemHolder>() {
        var items: List<OoiDetailed> = emptyList()

        inner class ItemHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val ooi = items[position]
            holder.textView.text = ooi.title
            // The listener is read at click time, so a listener set after the row was bound is
            // still told.
            holder.textView.setOnClickListener { selectionListener?.onItemSelected(this@ItemSnippetsFragment, ooi) }
        }

        override fun getItemCount(): Int = items.size
    }

    /** Builds the fragment: the ids of the OoIs to list and the view shown when there are none. */
    class ItemSnippetsBuilder {
        private var ids: List<String>? = null
        private var emptyViewConfig: EmptyStateModel? = null

        fun ids(ids: List<String>?) = apply { this.ids = ids }

        fun emptyViewConfig(emptyViewConfig: EmptyStateModel?) = apply { this.emptyViewConfig = emptyViewConfig }

        fun build(): ItemSnippetsFragment = ItemSnippetsFragment().apply {
            arguments = Bundle().apply {
                // Null ids leave the key out, which makes onViewCreated stop early. The list is
                // copied because the Bundle takes an ArrayList.
                ids?.let { putStringArrayList(ARG_IDS, ArrayList(it)) }
                emptyViewConfig?.let { putParcelable(ARG_EMPTY_VIEW_CONFIG, it) }
            }
        }
    }

    companion object {
        private const val ARG_IDS = "ooi_ids"
        private const val ARG_EMPTY_VIEW_CONFIG = "empty_view_configuration"
        private const val EMPTY_VIEW_TAG = "item_snippets_empty_view"
    }
}
