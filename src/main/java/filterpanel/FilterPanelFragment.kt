package filterpanel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.content.FilterQuerySource
import app.content.OoiDataSource
import app.content.QuerySource
import app.overlay.PagerData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * A row of chips above a result list: a button that opens the filter module (unless
 * [ARG_HIDE_FILTER_BUTTON]) and one chip per filter suggestion of the list's last result.
 * Taps go to the parent fragment, which implements [FilterPanelListener].
 */
class FilterPanelFragment : BaseFragment() {

    /** What the host does with the panel's taps. */
    interface FilterPanelListener {
        fun showFilterModule()
        fun onSuggestionSelected(filterItem: FilterItem)
    }

    /** The chips shown, rebuilt from each bound result; reset clears them until the next bind. */
    class FilterPanelModel {
        var dataSource: OoiDataSource? = null
        val items: MutableList<FilterItem> = ArrayList()

        fun reset() {
            dataSource = null
            items.clear()
        }
    }

    private val model = FilterPanelModel()
    private var chipContainer: LinearLayout? = null

    fun getModel(): FilterPanelModel? = model

    private val listener: FilterPanelListener?
        get() = (parentFragment as? FilterPanelListener) ?: (activity as? FilterPanelListener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        val scrollView = HorizontalScrollView(context)
        scrollView.isHorizontalScrollBarEnabled = false
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        scrollView.addView(row)
        chipContainer = row
        updateChips()
        return scrollView
    }

    override fun onDestroyView() {
        chipContainer = null
        super.onDestroyView()
    }

    /**
     * Shows the suggestions of the given result for the list's data source. Only filter and
     * repository sources can take suggestions.
     */
    fun bindDataSource(dataSource: OoiDataSource?, pagerData: PagerData<OoiSnippet>?) {
        model.reset()
        model.dataSource = dataSource
        if (dataSource is FilterQuerySource || dataSource is QuerySource) {
            pagerData?.pager?.filterSuggestions?.forEach { model.items.add(BackendFilterItem(it)) }
        }
        updateChips()
    }

    private fun updateChips() {
        val row = chipContainer ?: return
        val context = row.context
        row.removeAllViews()
        val args = arguments
        if (args == null || !args.getBoolean(ARG_HIDE_FILTER_BUTTON, false)) {
            val filterButton = Button(context)
            filterButton.text = context.getString(R.string.filter_panel_filter)
            filterButton.setOnClickListener { listener?.showFilterModule() }
            row.addView(filterButton)
        }
        val searchTerm = args?.getString(ARG_SEARCH_TERM)
        if (!searchTerm.isNullOrEmpty()) {
            val termChip = Button(context)
            termChip.text = searchTerm
            termChip.isSelected = true
            row.addView(termChip)
        }
        for (item in model.items) {
            val chip = Button(context)
            chip.text = item.title
            chip.isSelected = item.isActive
            chip.setOnClickListener { listener?.onSuggestionSelected(item) }
            row.addView(chip)
        }
        val embedded = args?.getBoolean(ARG_EMBEDDED, false) == true
        // Over a map the panel hides when it has nothing to show; inside a page it keeps its place.
        view?.visibility = if (row.childCount == 0 && !embedded) View.GONE else View.VISIBLE
    }

    companion object {
        private const val ARG_HIDE_FILTER_BUTTON = "hide_filter_button"
        private const val ARG_SEARCH_TERM = "search_term"
        private const val ARG_EMBEDDED = "embedded"

        @JvmStatic
        fun newInstance(hideFilterButton: Boolean, searchTerm: String, embedded: Boolean): FilterPanelFragment {
            val fragment = FilterPanelFragment()
            val args = Bundle()
            args.putBoolean(ARG_HIDE_FILTER_BUTTON, hideFilterButton)
            args.putString(ARG_SEARCH_TERM, searchTerm)
            args.putBoolean(ARG_EMBEDDED, embedded)
            fragment.arguments = args
            return fragment
        }
    }
}
