package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import app.content.FilterQuerySource
import app.content.OoiDataSource
import app.content.QuerySource
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Edits the filter of a list's data source: one row per parameter of its filter query, which the
 * user may switch off, and a button that hands the changed data source to the parent fragment
 * ([FilterModuleListener]). Only filter and repository sources have a filter query.
 */
class FilterModuleFragment : BaseFragment() {

    /** Gets the data source with the filter the user applied. */
    interface FilterModuleListener {
        fun onFilterUpdated(fragment: FilterModuleFragment, updatedDataSource: OoiDataSource)
    }

    private var dataSource: OoiDataSource? = null
    private val removedKeys = HashSet<String>()

    private val listener: FilterModuleListener?
        get() = (parentFragment as? FilterModuleListener) ?: (activity as? FilterModuleListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataSource = arguments?.getParcelable(ARG_DATA_SOURCE)
        savedInstanceState?.getStringArrayList(STATE_REMOVED_KEYS)?.let { removedKeys.addAll(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(STATE_REMOVED_KEYS, ArrayList(removedKeys))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        val scrollView = ScrollView(context)
        scrollView.setBackgroundColor(context.getColor(R.color.filter_module_background))
        scrollView.isClickable = true
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        scrollView.addView(column)

        val parameters = filterQuery(dataSource)?.newBuilder()?.parameters.orEmpty()
        for ((key, value) in parameters) {
            val row = CheckBox(context)
            row.text = "$key: $value"
            row.isChecked = key !in removedKeys
            row.setOnCheckedChangeListener { _, checked ->
                if (checked) removedKeys.remove(key) else removedKeys.add(key)
            }
            column.addView(row)
        }

        val applyButton = Button(context)
        applyButton.text = context.getString(R.string.filter_module_apply)
        applyButton.setOnClickListener { applyFilter() }
        column.addView(applyButton)
        return scrollView
    }

    private fun applyFilter() {
        val source = dataSource ?: return
        val query = filterQuery(source) ?: return
        val updatedQuery = query.newBuilder().removeAll(removedKeys).build()
        val updated: OoiDataSource = when (source) {
            is QuerySource -> QuerySource(source.repositoryQuery.newBuilder().filterQuery(updatedQuery).build())
            else -> FilterQuerySource(updatedQuery)
        }
        updated.mode = source.mode
        listener?.onFilterUpdated(this, updated)
    }

    companion object {
        private const val ARG_DATA_SOURCE = "data_source"
        private const val STATE_REMOVED_KEYS = "removed_keys"

        private fun filterQuery(dataSource: OoiDataSource?): FilterQueryX? = when (dataSource) {
            is FilterQuerySource -> dataSource.filterQuery
            is QuerySource -> dataSource.repositoryQuery.mFilterQuery
            else -> null
        }

        @JvmStatic
        fun newInstance(dataSource: OoiDataSource): FilterModuleFragment {
            val fragment = FilterModuleFragment()
            val args = Bundle()
            args.putParcelable(ARG_DATA_SOURCE, dataSource)
            fragment.arguments = args
            return fragment
        }
    }
}
