/*
 * Shows an OOI picker as a child fragment and, when types are picked, opens search results for the
 * first one. The picker is added once under a fixed tag. Its selection comes back through the
 * listener callback, and any child change refreshes the toolbar.
 */
package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.extensions.canExecuteTransaction
import app.menu.OoiNavigator
import app.picker.OoiPickerFragment
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R


/**
 * A module that uses a `OoiPickerFragment` to choose a search type.
 */
class OoiPickerModule : ToolbarFragment(), OoiPickerFragment.OoiPickerListener {

    companion object FACTORY {

        @JvmStatic
        fun create(title: String? = null) = OoiPickerModule().apply {
            val args = Bundle().apply {
                // With a null title no title key is stored, so the arguments bundle stays empty.
                title?.let { putString("module_title", it) }
            }
            arguments = args
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_module_without_toolbar, inflater, container)

        // The tag lookup finds a picker restored after recreation, so it is not added twice. No
        // picker is added while a transaction cannot be committed.
        if (childFragmentManager.findFragmentByTag("ooi_picker_module_fragment") == null && canExecuteTransaction(this)) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, OoiPickerFragment.create(emptySet(), false, true, emptySet()), "ooi_picker_module_fragment")
                .commit()
        }

        return layoutHolder.view.apply { markInsetsHandled(this) }
    }

    /**
     * Only the first selected type is used. A null or empty list, or a type that SearchType.from
     * maps to null, does nothing.
     */
    override fun onOoiTypesSelected(fragment: OoiPickerFragment?, selectedOoiTypes: List<OoiType>?) {
        if (selectedOoiTypes != null) {
            val selectedOoiType = selectedOoiTypes.firstOrNull()
            if (selectedOoiType != null) {
                val searchType = SearchType.from(selectedOoiType)
                if (searchType != null) {
                    OoiNavigator.showSearchResults(this, searchType, null)
                }
            }
        }
    }

    /**
     * Any change of child fragment triggers a toolbar update.
     */
    override fun onChildFragmentChanged(fragment: BaseFragment) {
        onToolbarUpdate()
    }

}
