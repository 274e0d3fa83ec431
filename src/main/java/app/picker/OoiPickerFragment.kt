package app.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * A list of the content types that can be searched for, to pick one or several of them. The
 * choice goes to the [OoiPickerListener], usually the parent fragment: at once on a tap with single
 * select and auto close, otherwise with the button under the list.
 */
class OoiPickerFragment : BaseFragment() {

    interface OoiPickerListener {
        fun onOoiTypesSelected(fragment: OoiPickerFragment?, selectedOoiTypes: List<OoiType>?)
    }

    companion object {

        private const val ARG_SELECTED = "selected_ooi_types"
        private const val ARG_MULTI_SELECT = "multi_select"
        private const val ARG_AUTO_CLOSE = "auto_close"
        private const val ARG_EXCLUDED = "excluded_ooi_types"

        /**
         * @param selected    types checked when the list opens
         * @param multiSelect whether several types can be checked
         * @param autoClose   whether a tap in a single select list reports the choice at once
         * @param excluded    types left out of the list
         */
        @JvmStatic
        fun create(selected: Set<OoiType>, multiSelect: Boolean, autoClose: Boolean, excluded: Set<OoiType>) =
            OoiPickerFragment().apply {
                arguments = Bundle().apply {
                    putStringArray(ARG_SELECTED, selected.map { it.name }.toTypedArray())
                    putBoolean(ARG_MULTI_SELECT, multiSelect)
                    putBoolean(ARG_AUTO_CLOSE, autoClose)
                    putStringArray(ARG_EXCLUDED, excluded.map { it.name }.toTypedArray())
                }
            }

        /** The list title of a searchable type. */
        private fun titleRes(type: OoiType): Int = when (type) {
            OoiType.TOUR -> R.string.tours
            OoiType.POI -> R.string.ooi_picker_pois
            OoiType.HUT -> R.string.huts
            OoiType.LODGING -> R.string.lodgings
            OoiType.SKIRESORT -> R.string.ooi_picker_skiresorts
            OoiType.REGION -> R.string.regions
            OoiType.GUIDE -> R.string.ooi_picker_guides
            OoiType.BASKET -> R.string.ooi_picker_baskets
            OoiType.CHALLENGE -> R.string.challenges
            OoiType.ORGANIZATION -> R.string.ooi_picker_organizations
            OoiType.USER -> R.string.ooi_picker_users
            else -> R.string.ooi_picker_other
        }
    }

    @BaseFragment.Delegate
    var listener: OoiPickerListener? = null

    private var types: List<OoiType> = emptyList()
    private var listView: ListView? = null

    private val multiSelect get() = arguments?.getBoolean(ARG_MULTI_SELECT, false) ?: false
    private val autoClose get() = arguments?.getBoolean(ARG_AUTO_CLOSE, false) ?: false

    private fun typesOf(key: String): Set<OoiType> =
        arguments?.getStringArray(key)?.mapNotNull { name -> OoiType.values().firstOrNull { it.name == name } }?.toSet()
            ?: emptySet()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_ooi_picker, container, false)
        val excluded = typesOf(ARG_EXCLUDED)
        // Only types with a search type can be searched for.
        types = OoiType.values().filter { SearchType.from(it) != null && it !in excluded }

        val list = view.findViewById<ListView>(R.id.ooi_picker_list)
        list.choiceMode = if (multiSelect) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(
            inflater.context,
            if (multiSelect) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_single_choice,
            types.map { getString(titleRes(it)) }
        )
        if (savedInstanceState == null) {
            val selected = typesOf(ARG_SELECTED)
            types.forEachIndexed { index, type -> list.setItemChecked(index, type in selected) }
        }
        list.setOnItemClickListener { _, _, _, _ ->
            if (!multiSelect && autoClose) {
                reportSelection()
            }
        }
        listView = list

        val assumeButton = view.findViewById<Button>(R.id.ooi_picker_assume)
        assumeButton.visibility = if (multiSelect || !autoClose) View.VISIBLE else View.GONE
        assumeButton.setOnClickListener { reportSelection() }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listView = null
    }

    /** The checked types, in list order. */
    val selectedOoiTypes: List<OoiType>
        get() {
            val checked = listView?.checkedItemPositions ?: return emptyList()
            return types.filterIndexed { index, _ -> checked.get(index) }
        }

    private fun reportSelection() {
        listener?.onOoiTypesSelected(this, selectedOoiTypes)
    }
}
