/*
 * Shows a searchable picker over a loaded list of items and reports which ones the user has
 * selected. The generic base class reads its options from the fragment arguments in onCreate,
 * builds the layout and a child TreePickerFragment in onCreateView, and observes the subclass's
 * LiveData in onActivityCreated to fill the picker. On each selection change it maps the picker's
 * selected ids back to the loaded items and hands them to the subclass. The snippet subclass
 * supplies the data from a UserSnippetsViewModel and forwards results to an optional listener.
 * Instances are meant to be made through Builder, whose bundle keys match the ones onCreate reads.
 */
package app.picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.TreePickerFragment.TreePickerItem
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.SearchToolbar
import de.alpstein.alpregio.HistorischesWeserbergland.R.id as ViewIds
import de.alpstein.alpregio.HistorischesWeserbergland.R.layout as LayoutIds
import app.ui.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.viewmodel.UserSnippetsViewModel

/** Picks the user's snippets; the listener gets the loaded snippets whose ids are selected, on every change. */
class SelectionModuleFragment : ItemPickerModuleFragment<UserSnippet>() {

    /**
     * Assigned in onCreate; loadItems and reloadItems depend on it, and they are first reached
     * from onActivityCreated and the reload button.
     */
    private lateinit var viewModel: UserSnippetsViewModel

    /**
     * Stays null unless set from outside, in which case selections are silently dropped.
     */
    @BaseFragment.Delegate
    private var responsiblesListener: SelectionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Scoped to this fragment, so the same view model and its loaded snippets survive
        // configuration changes.
        this.viewModel = ViewModelProvider(this)[UserSnippetsViewModel::class.java]
        super.onCreate(savedInstanceState)
    }

    override fun loadItems(): LiveData<List<UserSnippet>> = viewModel.getUserSnippets()

    /**
     * Triggered by the base class's reload button after the picker has been reset and the loading
     * view set to busy.
     */
    override fun reloadItems() = viewModel.refresh()

    /**
     * Picker items and selections are matched by this id, so it has to be unique among the loaded
     * snippets.
     */
    override fun itemId(item: UserSnippet): String = item.id

    override fun itemTitle(item: UserSnippet): String? = item.title

    override fun onItemsSelected(items: List<UserSnippet>) {
        responsiblesListener?.onResponsiblesSelected(items)
    }

    /**
     * Receives the full current selection each time, not the change, so an empty list means
     * nothing is selected.
     */
    interface SelectionListener {
        fun onResponsiblesSelected(responsibles: List<UserSnippet>)
    }

    companion object {
        /**
         * Passes the constructor reference so Builder.build can create the fragment and attach its
         * arguments.
         */
        fun newBuilder(): Builder<SelectionModuleFragment> = Builder(::SelectionModuleFragment)
    }
}

/**
 * A module that picks items of one type from a loaded list; subclasses load the items, name their ids and titles and
 * tell their listener about the selected ones.
 */
abstract class ItemPickerModuleFragment<T : Any> : ToolbarFragment(),
    SearchToolbar.SearchListener, TreePickerFragment.TreePickerListener {

    private var searchEnabled: Boolean = true
    private var singleSelect: Boolean = false
    private var autoCloseOnSingleSelect: Boolean = false
    private var showAssumeButton: Boolean = false
    private var hideSingleSelectRadioButton: Boolean = false
    /**
     * Filled in onCreate, which runs before the observer in onActivityCreated reads it.
     */
    private lateinit var preselectedItems: Set<String>
    private var searchToolbar: SearchToolbar? = null
    private var loadingStateView: LoadingStateView? = null
    private var treePicker: TreePickerFragment? = null

    /**
     * The last list delivered by the LiveData, or null before the first delivery or after a failed
     * load; selection reporting filters this list.
     */
    private var snippets: List<T>? = null

    protected abstract fun loadItems(): LiveData<List<T>>
    protected abstract fun reloadItems()
    protected abstract fun itemId(item: T): String
    protected abstract fun itemTitle(item: T): String?
    protected abstract fun onItemsSelected(items: List<T>)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Shown until the first value arrives; if the view is missing, the safe calls just skip
        // it.
        this.loadingStateView?.setState(LoadingState.BUSY)
        this.loadItems().observe(lifecycleOwner) { userSnippets ->
            this.snippets = userSnippets
            if (userSnippets != null) {
                this.loadingStateView?.setState(LoadingState.IDLE)
                // Preselection comes from the arguments every time, so a reload marks the original
                // preselected ids again rather than the user's last choice.
                treePicker?.setItems(buildPickerItems(userSnippets, this.preselectedItems))
            } else {
                this.loadingStateView?.setState(LoadingState.ERRONEOUS)
                this.loadingStateView?.setMessage(requireContext().getString(R.string.action_try_reload))
                this.loadingStateView?.setOnReloadClickListener { this.onReloadClicked(it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments: Bundle? = arguments

        // Both the default and the elvis keep the flag defined when no arguments were set, e.g. a
        // bare instance searches and allows multi-select.
        this.searchEnabled = arguments?.getBoolean(ARG_SEARCH_ENABLED, true)?: true
        this.singleSelect = arguments?.getBoolean(ARG_SINGLE_SELECT, false)?: false
        this.autoCloseOnSingleSelect = arguments?.getBoolean(ARG_AUTO_CLOSE_ON_SINGLE_SELECT, false)?: false
        this.showAssumeButton = arguments?.getBoolean(ARG_SHOW_ASSUME_BUTTON, false)?: false
        this.hideSingleSelectRadioButton = arguments?.getBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, false)?: false
        // With no preselection in the arguments (Builder only writes the key when one was set),
        // nothing starts selected.
        this.preselectedItems = arguments?.getStringArray(ARG_PRESELECTED_ITEMS)?.toSet()?: setOf()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The search layout is used only when search is enabled, and only then does the toolbar
        // route query callbacks to this fragment.
        val layoutHolder: LayoutHolder = if (this.searchEnabled) {
            val holder = LayoutHolder.inflate(LayoutIds.fragment_container_search_module, inflater, container)
            this.searchToolbar = holder.findView(ViewIds.search_view)
            searchToolbar?.setListener(this)
            searchToolbar?.setArrowOnly(true)
            searchToolbar?.setHint(resources.getString(R.string.search))
            holder
        } else {
            LayoutHolder.inflate(LayoutIds.fragment_container_module, inflater, container)
        }

        val contentView = layoutHolder.findView<CoordinatorLayout>(ViewIds.container_module)

        this.setupToolbar(layoutHolder.findView<Toolbar>(ViewIds.toolbar))

        this.loadingStateView = layoutHolder.findView(ViewIds.loading_state)

        // Looking the child up by tag reuses the picker restored after recreation instead of
        // stacking a second one.
        treePicker = childFragmentManager.findFragmentByTag("tree_picker_fragment") as TreePickerFragment?
        if (treePicker == null && canExecuteTransaction(this))  {
            val fragment = TreePickerFragment.newInstance(
                singleSelect,
                showAssumeButton,
                hideSingleSelectRadioButton,
                false,
                true
            )
            treePicker = fragment

            childFragmentManager.beginTransaction()
                .replace(ViewIds.fragment_container, fragment, "tree_picker_fragment")
                .commit()
        }

        // The action button is inflated into the coordinator layout only when requested, and it
        // leads to the same onToolbarUpdate call as onConfirm.
        if (this.showAssumeButton) {
            inflater.inflate(LayoutIds.view_standard_action_button, contentView)
            contentView.findViewById<View>(ViewIds.standard_action_button).setOnClickListener { onAssumeButtonClick(it) }
        }

        val contentHolder = layoutHolder.view
        markInsetsHandled(contentHolder)
        return contentHolder
    }

    override fun onConfirm() {
        onToolbarUpdate()
    }

    // Reports the loaded snippets whose ids are currently selected in the picker
    override fun onItemSelectionChanged(treeItem: TreePickerItem, selected: Boolean, selectedItems: List<TreePickerItem?>) {
        // Auto-close works only together with single select; otherwise selecting just reports and
        // keeps the screen open.
        if (this.singleSelect && this.autoCloseOnSingleSelect) {
            onToolbarUpdate()
        }

        // The ids are read from the picker itself and null entries are dropped, so ids that are
        // null never match.
        val selectedIds = treePicker?.selectedItems?.mapNotNull { it?.id }?.toSet()?: setOf()
        // Example: loaded items a, b, c with b selected in the picker gives [b]; before any list
        // has loaded the listener gets an empty list.
        onItemsSelected(snippets?.filter { itemId(it) in selectedIds }?: emptyList())
    }


    fun onMenuItemClick(item: MenuItem?) = false

    override fun onSearchFocused() {
    }

    override fun onSearchCleared() {
    }

    override fun onCollapsedChanged(isCollapsed: Boolean) {
    }

    /**
     * Both typing and submitting filter the picker with the same term, including null.
     */
    override fun onSearchQueryChanged(searchTerm: String?) {
        treePicker?.filter(searchTerm)
    }

    override fun onSearchQuerySubmitted(searchTerm: String?) {
        treePicker?.filter(searchTerm)
    }

    override fun onSearchClosed() {
    }

    private fun onAssumeButtonClick(view: View) {
        onToolbarUpdate()
    }

    /**
     * Clearing the picker before reloading makes the next delivery rebuild it from scratch.
     */
    private fun onReloadClicked(view: View) {
        this.treePicker?.reset()
        this.loadingStateView?.setState(LoadingState.BUSY)
        this.reloadItems()
    }

    /**
     * Collects options and writes them into the arguments bundle that onCreate reads back.
     */
    class Builder<F : ItemPickerModuleFragment<*>>(private val create: () -> F) {
        private var title: String = ""
        private var searchEnabled: Boolean = true
        /**
         * Null means no preselection, and then toBundle leaves the key out entirely.
         */
        private var preselectedItems: Set<String>? = null
        private var singleSelect: Boolean = false
        private var autoCloseOnSingleSelect: Boolean = false
        private var showAssumeButton: Boolean = false
        private var hideSingleSelectRadioButton: Boolean = false

        fun build(): F {
            // Arguments are attached before the fragment is handed out, so they are set before
            // onCreate runs.
            return create().apply {
                arguments = this@Builder.toBundle()
            }
        }

        fun setTitle(title: String) = apply { this.title = title }
        fun setPreselectedItems(preselectedItems: Collection<String>) = apply { this.preselectedItems = preselectedItems.toSet() }
        fun setShowAssumeButton(showAssumeButton: Boolean) = apply { this.showAssumeButton = showAssumeButton }
        /**
         * Also turns auto-close and radio-button hiding back off, overwriting any earlier
         * setSelectionOptions call.
         */
        fun setSingleSelect(singleSelect: Boolean) = setSelectionOptions(singleSelect, false, false)
        fun setSelectionOptions(singleSelect: Boolean, autoCloseOnSingleSelect: Boolean, hideSingleSelectRadioButton: Boolean) = apply {
            this.singleSelect = singleSelect
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect
            this.hideSingleSelectRadioButton = hideSingleSelectRadioButton
        }

        fun toBundle() = Bundle().apply {
            putString(ARG_MODULE_TITLE, title)
            putBoolean(ARG_SEARCH_ENABLED, searchEnabled)
            // The set becomes an array because the bundle holds a string array, and duplicates are
            // already gone.
            preselectedItems?.let { putStringArray(ARG_PRESELECTED_ITEMS, it.toTypedArray()) }
            putBoolean(ARG_SINGLE_SELECT, singleSelect)
            putBoolean(ARG_AUTO_CLOSE_ON_SINGLE_SELECT, autoCloseOnSingleSelect)
            putBoolean(ARG_SHOW_ASSUME_BUTTON, showAssumeButton)
            putBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, hideSingleSelectRadioButton)
        }
    }


    /**
     * Produces one picker item per loaded item, in list order, each marked selected when its id is
     * in the given set.
     */
    private fun buildPickerItems(userSnippets: List<T>, selected: Set<String>): List<TreePickerItem> {
        return userSnippets.map {
            TreePickerItem(itemTitle(it), itemId(it), null, -1, null).apply {
                setSelected(itemId(it) in selected)
            }
        }
    }

    // region companion object
    companion object {
        /**
         * These keys are shared by Builder.toBundle and onCreate, so renaming one breaks the other
         * side.
         */
        private const val ARG_MODULE_TITLE: String = "module_title"
        private const val ARG_SHOW_ASSUME_BUTTON: String = "show_assume_button"
        private const val ARG_PRESELECTED_ITEMS: String = "preselected_items"
        private const val ARG_SEARCH_ENABLED: String = "search_enabled"
        private const val ARG_SINGLE_SELECT: String = "single_select"
        private const val ARG_AUTO_CLOSE_ON_SINGLE_SELECT: String = "auto_close_on_single_select"
        private const val ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON: String = "hide_single_selection_radio_button"
    }
    // endregion
}
