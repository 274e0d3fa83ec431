/*
 * Fills the generic item picker with platform data objects that a TouristicWaysViewModel loads and
 * reloads. Each object is identified by its id and labelled by its title. The view model has to be
 * created before the base class's onCreate runs.
 */
package app.edit2

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.picker.ItemPickerModuleFragment
import app.viewmodel.TouristicWaysViewModel
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.framework.BaseFragment

/**
 * Picks touristic ways from the platform's list; the listener gets the loaded ways whose ids are
 * selected, on every change.
 */
class TouristicWayPickerFragment : ItemPickerModuleFragment<PlatformDataObject>() {

    private lateinit var viewModel: TouristicWaysViewModel

    /**
     * Null until it is set from outside. While it is null, onItemsSelected passes nothing on.
     */
    @BaseFragment.Delegate
    private var touristicWaysListener: SelectionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is assigned before super.onCreate so that viewModel is already initialised if the
        // base class asks for items while it creates itself. Reading an unset lateinit would
        // throw.
        this.viewModel = ViewModelProvider(this)[TouristicWaysViewModel::class.java]
        super.onCreate(savedInstanceState)
    }

    override fun loadItems(): LiveData<List<PlatformDataObject>> = viewModel.loadWays()

    override fun reloadItems() = viewModel.reload()

    override fun itemId(item: PlatformDataObject): String = item.id

    override fun itemTitle(item: PlatformDataObject): String? = item.title

    override fun onItemsSelected(items: List<PlatformDataObject>) {
        touristicWaysListener?.onTouristicWaysSelected(items)
    }

    interface SelectionListener {
        fun onTouristicWaysSelected(touristicWays: List<PlatformDataObject>)
    }

    companion object {
        /**
         * Builder gets the constructor reference, so it creates the fragment instances itself.
         */
        fun builder(): Builder<TouristicWayPickerFragment> = Builder(::TouristicWayPickerFragment)
    }
}
