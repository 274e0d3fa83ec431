package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.content.OoiDataSource
import app.viewmodel.SnippetFilterViewModel
import display.DensityUtils
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.FilterUIGroup
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Edits the filter of a list's data source with the choices the platform offers
 * ([SnippetFilterViewModel]): the content type, the type's categories and the type's filter
 * settings. Reset keeps only the types and the area; Apply hands the changed data source to the
 * parent fragment ([FilterModuleListener]). Only filter and repository sources have a filter.
 */
class FilterModuleFragment : BaseFragment() {

    /** Gets the data source with the filter the user applied. */
    interface FilterModuleListener {
        fun onFilterUpdated(fragment: FilterModuleFragment, updatedDataSource: OoiDataSource)
    }

    private lateinit var viewModel: SnippetFilterViewModel
    private var typeRows: RadioGroup? = null
    private var typeFilterRows: LinearLayout? = null
    private var contentTypes: List<ContentType> = emptyList()

    private val listener: FilterModuleListener?
        get() = (parentFragment as? FilterModuleListener) ?: (activity as? FilterModuleListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[SnippetFilterViewModel::class.java]
        // The view model keeps the choices made so far when the fragment is recreated.
        if (savedInstanceState == null) {
            viewModel.setFilterSource(arguments?.getParcelable(ARG_DATA_SOURCE))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = requireContext()
        val scrollView = ScrollView(context)
        scrollView.setBackgroundColor(context.getColor(R.color.filter_module_background))
        scrollView.isClickable = true
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        // Room below Apply for the list's floating List/Map switch.
        column.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 72f))
        scrollView.addView(column)

        val types = RadioGroup(context)
        column.addView(types)
        typeRows = types
        val typeFilters = LinearLayout(context)
        typeFilters.orientation = LinearLayout.VERTICAL
        column.addView(typeFilters)
        typeFilterRows = typeFilters

        val buttons = LinearLayout(context)
        val resetButton = Button(context)
        resetButton.text = context.getString(NavigationR.string.reset)
        resetButton.setOnClickListener {
            viewModel.filterSource.resetBuilder()
            showTypes()
        }
        buttons.addView(resetButton)
        val applyButton = Button(context)
        applyButton.text = context.getString(R.string.filter_module_apply)
        applyButton.setOnClickListener { listener?.onFilterUpdated(this, viewModel.filterSource.copyDataSource()) }
        buttons.addView(applyButton)
        column.addView(buttons)
        return scrollView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only sources whose query can hold several types offer the type choice.
        if (viewModel.filterSource.isFilterSupported) {
            viewModel.loadContentTypes().observe(lifecycleOwner) { types ->
                contentTypes = types.orEmpty().filter { SearchType.from(it.type) != null }
                showTypes()
            }
        } else {
            showTypeFilters()
        }
    }

    override fun onDestroyView() {
        typeRows = null
        typeFilterRows = null
        super.onDestroyView()
    }

    /** One row for all types and one per content type; the query's type is checked. */
    private fun showTypes() {
        val group = typeRows ?: return
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        if (contentTypes.isNotEmpty()) {
            group.addView(header(getString(R.string.filter_module_type)))
            val current = viewModel.filterSource.ooiType
            for (type in listOf<ContentType?>(null) + contentTypes) {
                val row = RadioButton(requireContext())
                row.id = View.generateViewId()
                row.text = type?.title ?: getString(NavigationR.string.all)
                row.tag = type?.type
                group.addView(row)
                if (type?.type == current) group.check(row.id)
            }
        }
        group.setOnCheckedChangeListener { radioGroup, checkedId ->
            viewModel.filterSource.setType(radioGroup.findViewById<View>(checkedId)?.tag as OoiType?)
            showTypeFilters()
        }
        showTypeFilters()
    }

    /** The categories and filter settings of the chosen type; none without a type. */
    private fun showTypeFilters() {
        val rows = typeFilterRows ?: return
        rows.removeAllViews()
        val type = viewModel.filterSource.ooiType ?: return
        val categories = LinearLayout(requireContext())
        categories.orientation = LinearLayout.VERTICAL
        rows.addView(categories)
        val settings = LinearLayout(requireContext())
        settings.orientation = LinearLayout.VERTICAL
        rows.addView(settings)

        val tree = viewModel.getCategoryTree(type)
        tree.removeObservers(lifecycleOwner)
        tree.observe(lifecycleOwner) { showCategories(categories, it) }
        val filterType = FilterType.from(type) ?: return
        val quantityFormat = viewModel.filterSource.filterQuery.quantityFormat ?: FilterQuery.QuantityFormat.METRIC
        val filterSettings = viewModel.getTypeFilterSettings(filterType, quantityFormat)
        filterSettings.removeObservers(lifecycleOwner)
        filterSettings.observe(lifecycleOwner) { showSettings(settings, it.orEmpty()) }
    }

    /** A check box per category and sub category; the query's categories are checked. */
    private fun showCategories(rows: LinearLayout, tree: CategoryTree?) {
        rows.removeAllViews()
        val categories = ArrayList<Pair<CategoryTree, Int>>()
        fun collect(children: List<CategoryTree>?, depth: Int) {
            children?.forEach {
                categories.add(it to depth)
                collect(it.categories, depth + 1)
            }
        }
        collect(tree?.categories, 0)
        if (categories.isEmpty()) return
        rows.addView(header(getString(NavigationR.string.category)))
        for ((category, depth) in categories) {
            val row = CheckBox(requireContext())
            row.text = "  ".repeat(depth) + category.title
            row.isChecked = viewModel.filterSource.filterQuery.categories?.contains(category.id) == true
            row.setOnCheckedChangeListener { _, checked ->
                val chosen = viewModel.filterSource.filterQuery.categories.orEmpty().toMutableSet()
                if (checked) chosen.add(category.id) else chosen.remove(category.id)
                viewModel.filterSource.builder.categories(chosen.ifEmpty { null })
            }
            rows.addView(row)
        }
    }

    /**
     * The values of each filter setting under its group's title: check boxes where several may be
     * chosen, else radio buttons. The query's values are checked.
     */
    private fun showSettings(rows: LinearLayout, filterSettings: List<FilterSetting>) {
        rows.removeAllViews()
        for (setting in filterSettings) {
            val name = setting.name ?: continue
            val values = setting.ui?.values.orEmpty()
            if (values.isEmpty()) continue
            rows.addView(header(setting.ui?.group?.title ?: name))
            val multi = setting.filter?.type == Parameter.Type.MULTI_VALUE ||
                setting.ui?.group?.type == FilterUIGroup.Type.MULTI_SELECT
            val query = viewModel.filterSource.filterQuery
            if (multi) {
                for (value in values) {
                    val row = CheckBox(requireContext())
                    row.text = value.title
                    row.isChecked = query.getStringValuesSet(name)?.contains(value.value) == true
                    row.setOnCheckedChangeListener { _, checked ->
                        val builder = viewModel.filterSource.builder
                        if (checked) builder.addMultiValueParameterValue(name, value.value)
                        else builder.removeMultiValueParameterValue(name, value.value)
                    }
                    rows.addView(row)
                }
            } else {
                val group = RadioGroup(requireContext())
                for (value in values) {
                    val row = RadioButton(requireContext())
                    row.id = View.generateViewId()
                    row.text = value.title
                    group.addView(row)
                    if (query.getStringValue(name) == value.value) group.check(row.id)
                    row.setOnCheckedChangeListener { _, checked ->
                        if (checked) viewModel.filterSource.builder.set(name, value.value)
                    }
                }
                rows.addView(group)
            }
        }
    }

    private fun header(title: String): TextView {
        val header = TextView(requireContext())
        header.text = title
        header.setTextAppearance(android.R.style.TextAppearance_Medium)
        return header
    }

    companion object {
        private const val ARG_DATA_SOURCE = "data_source"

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
