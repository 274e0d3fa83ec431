/*
 * Edits a point of interest in a form, with two child pickers (one for the category, one for the
 * point) that share one container and each use their own back stack name. Loaded data comes in
 * through onDataLoaded, which fills the form and may open a picker, guarded by the forward flags.
 * Picker results return as view model updates through onCategoriesSelected and onGeometryPicked.
 * onChildFragmentChanged then closes the pickers, reloads, or leaves the editor. The forward flags
 * and shouldCloseFragment are kept in the saved instance state, and shouldCloseFragment makes
 * onToolbarUpdate hand over to the base class instead of reopening pickers.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.CategoryWrapper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.map.MapConfig
import de.alpstein.alpregio.HistorischesWeserbergland.R
import com.bumptech.glide.request.transition.Transition
import app.ui.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.extensions.toTextsBuilder
import kotlinx.coroutines.launch
import app.livedata.CategoryTreeLiveData
import app.picker.CategoryPickerFragment
import app.snippet.ColorUtils
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.EditOoiViewModel
import app.viewmodel.PoiEditViewModel
import com.bumptech.glide.request.target.SimpleTarget

class EditPoiModuleFragment : BaseOoiEditFragment<Poi, Poi.Builder>(), GeometryPickerFragment.GeometryPickerListener, CategoryPickerFragment.CategoryPickerListener {

    /**
     * Filled only while unfocused in onDataLoaded, so a reload never overwrites text the user is
     * typing.
     */
    private var descriptionEditText: EditText? = null
    private var categoryButton: SelectionButton? = null
    /**
     * Enabled state comes from two places: the PUBLISH permission in updatePermissions, and the
     * same check in onDataLoaded for content the user does not own.
     */
    private var publishSwitch: Switch? = null
    /**
     * Its checked state mirrors viewModel.myMapPendingState, so a recreated view shows the pending
     * choice rather than a default.
     */
    private var showOnMapSwitch: SwitchCompat? = null

    /**
     * Set in onCreateView when the nested "initial_args" bundle holds a "location". It decides
     * whether the geometry picker is skipped and whether the category picker auto-closes and
     * navigates up.
     */
    private var hasLocation: Boolean = false

    /**
     * Once true, onToolbarUpdate and onBackPressed stop reopening pickers and let the base class
     * close the editor; it is restored in onCreate.
     */
    private var shouldCloseFragment = false

    /**
     * Indicates if the [CategoryPickerFragment] can be forwarded
     */
    private var forwardToCategoryPicker = true

    /**
     * Indicates if the [GeometryPickerFragment] can be forwarded
     */
    private var forwardToGeometryPicker = true

    /**
     * Scans the child back stack from the bottom for an entry with this name, returning false for
     * an empty stack; the pickers use their tag as the back stack name, so this tells whether a
     * picker is stacked.
     */
    private fun hasBackStackEntry(name: String?): Boolean {
        var hasEntry = false

        val fragmentCount: Int = childFragmentManager.backStackEntryCount
        if (fragmentCount > 0) {
            for (i in 0 until fragmentCount) {
                val entry: FragmentManager.BackStackEntry = childFragmentManager.getBackStackEntryAt(i)
                if (entry.name == name) {
                    hasEntry = true
                    break
                }
            }
        }

        return hasEntry
    }

    /**
     * Runs only once the fragment is resumed, since popping the back stack in a stopped state
     * could fail, and the launch defers it until then.
     */
    private fun closeChildFragments() {
        lifecycleScope.launch {
            withResumed {
                // Popping to the first entry without the inclusive flag leaves exactly one entry,
                // which popBackStackImmediate then removes, so every stacked picker is gone. For
                // example, [category, geometry] becomes [category] and then empty.
                if (childFragmentManager.backStackEntryCount > 1) {
                    childFragmentManager.popBackStack(childFragmentManager.getBackStackEntryAt(0).name, 0)
                }
                childFragmentManager.popBackStackImmediate()

                // Undoes the hidden chrome and transparent background set by onEditGeometry and
                // onDataLoaded while the geometry picker covers the editor.
                view?.setBackgroundColor(requireContext().getColor(R.color.oa_white))
                contentContainer?.visibility = View.VISIBLE
                view?.findViewById<AppBarLayout>(R.id.app_bar)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.button_layout_bottom)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Replaces the shared container with a category picker and stacks it under
     * "category_picker_backstack_tag". autoCloseOnSingleSelect is the second selection option, and
     * preselectItems marks the current category id.
     */
    private fun showCategoryPicker(shouldNavigateUp: Boolean = false, autoCloseOnSingleSelect: Boolean = true, preselectItems: Boolean = true) {
        val builder = CategoryPickerFragment.builder()
                .setTreeSource(CategoryTreeLiveData.TreeSource.POI_TREE)
                .setTitle(getString(R.string.choose_category))
                .setSearchEnabled(true)
                .setSelectionOptions(true, autoCloseOnSingleSelect)
                .setNavigateUp(shouldNavigateUp)

        // Skipped when no category is loaded yet, so the picker then opens with nothing selected.
        if (preselectItems) viewModel.ooi.value?.category?.let { builder.setPreselectedItems(CollectionUtils.wrapInSet(it.id)) }

        // The picker is not shown at all when a transaction cannot run now; nothing retries it
        // here.
        if (canExecuteTransaction(this)) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, builder.build(), "category_picker_backstack_tag")
                    .addToBackStack("category_picker_backstack_tag")
                    .commit()
        }
    }

    private fun onCategoryButtonClicked(view: View) {
        // Navigates up from the picker and preselects the current category, unlike the automatic
        // opening in onDataLoaded.
        showCategoryPicker(true)
    }

    private fun onShowOnMapChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only the pending state is stored; the switch is read back from it when the view is
        // created.
        viewModel.myMapPendingState = isChecked
    }

    override fun onSavedClosed() {
        // Set before the base call, so any onToolbarUpdate triggered during closing goes to the
        // base class instead of reopening pickers.
        shouldCloseFragment = true
        super.onSavedClosed()
    }

    override fun closeAfterDiscard() {
        // Same ordering as onSavedClosed, for the discard path.
        shouldCloseFragment = true
        super.closeAfterDiscard()
    }

    override fun onBackPressed(): Boolean {
        // The base class handles back when more than one child is stacked or a geometry edit is
        // active. Otherwise one stacked picker marks the editor to close. With no child and the
        // flag unset, onToolbarUpdate reopens the pickers instead of leaving. The geometry picker
        // is asked first, so a picked point brings up its discard dialog.
        return if (childFragmentManager.backStackEntryCount > 1
                || viewModel.getNavigationEvents().value == EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY) {
            super.onBackPressed()
        } else if ((childFragmentManager.findFragmentByTag("geometry_picker_backstack_tag") as? GeometryPickerFragment)?.onBackPressed() == true) {
            true
        } else {
            if (childFragmentManager.backStackEntryCount == 1) {
                shouldCloseFragment = true
            }
            onToolbarUpdate()
            true
        }
    }

    // region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state, both forward flags start true so a fresh editor may open the
        // pickers once.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
        forwardToCategoryPicker = savedInstanceState?.getBoolean("forward_to_category_picker") ?: true
        shouldCloseFragment = savedInstanceState?.getBoolean("should_close_fragment") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the base class builds no view, nothing is bound and null is returned.
        val defaultView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(defaultView)

        val args = arguments?.getBundle("initial_args") ?: Bundle()
        hasLocation = BundleUtils.getApiLocation(args, "location") != null

        rightButton?.visibility = View.GONE

        // Each edit writes the same string into both the long text and the teaser text through
        // viewModel.update.
        descriptionEditText = (layoutHolder.findView(R.id.edit_text_poi) as EditText?)
        registerTextWatcher(descriptionEditText, object : SimpleTextWatcher() {
            override fun onTextEdited(editable: Editable) {
                viewModel.update { currentData ->
                    texts(currentData.texts.toTextsBuilder().longText(editable.toString()).build())
                        .teaserText(editable.toString())
                }
            }
        })
        categoryButton = layoutHolder.findView(R.id.button_poi_category) as SelectionButton?
        categoryButton?.setOnClickListener { onCategoryButtonClicked(it) }

        publishSwitch = (layoutHolder.findView(R.id.switch_publish) as Switch?)
        registerCheckedListener(publishSwitch, createPublishSwitchListener())

        showOnMapSwitch = (layoutHolder.findView(R.id.switch_show_on_map) as SwitchCompat?)
        showOnMapSwitch?.isChecked = viewModel.myMapPendingState
        showOnMapSwitch?.setOnCheckedChangeListener(this::onShowOnMapChanged)

        // Without the dms flag, the publish switch and community header stay hidden; onDataLoaded
        // skips the ownership check too.
        if (!resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            layoutHolder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        // A category passed through newInstance is applied every time the view is created.
        // onToolbarUpdate reads the same argument to skip opening the category picker.
        val category = (arguments?.getParcelable<CategoryWrapper>("category"))?.value()
        if (category != null) {
            viewModel.update {
                this.category(category)
            }
        }

        return layoutHolder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState.also {
            it.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
            it.putBoolean("forward_to_category_picker", forwardToCategoryPicker)
            it.putBoolean("should_close_fragment", shouldCloseFragment)
        })
    }

    // endregion

    // region baseFragment

    override fun onChildFragmentChanged(fragment: BaseFragment) {
        // The run block lets each branch stop early with return@run while still reaching the base
        // call below.
        run {
            if (fragment is CategoryPickerFragment) {
                // A category with id 6348 and an empty title counts as missing, the same test as
                // in onDataLoaded. If it is still missing when the picker changes, the whole
                // editor is left.
                if (viewModel.ooi.value?.category?.id == "6348" && viewModel.ooi.value?.category?.title.isNullOrEmpty()) {
                    when {
                        // If this editor is the only entry in the parent stack and carries this
                        // class name, the delegate closes it outright.
                        parentFragmentManager.backStackEntryCount == 1 && EditPoiModuleFragment::class.java.name == parentFragmentManager.getBackStackEntryAt(0).name -> {
                            delegate.close()
                        }
                        else -> {
                            // Otherwise it searches from the top for this editor's entry and pops
                            // back to the entry just below it. For [A, B, editor] that is B; index
                            // 0 is skipped because it has nothing below.
                            for (i in parentFragmentManager.backStackEntryCount - 1 downTo 0) {
                                if (EditPoiModuleFragment::class.java.name == parentFragmentManager.getBackStackEntryAt(i).name && i > 0) {
                                    delegate.popBackStackTo(parentFragmentManager.getBackStackEntryAt(i - 1).name)
                                    break
                                }
                            }
                        }
                    }
                    return@run
                }
                // Only a category with another id and a title closes the pickers; id 6348 with a
                // title falls through to the base call.
                if (viewModel.ooi.value?.category?.id != "6348" && !viewModel.ooi.value?.category?.title.isNullOrEmpty()) {
                    // close the picker
                    closeChildFragments()
                    return@run
                }
            }

            if (fragment is GeometryPickerFragment) {
                // No point and no geometry edit in progress: both forward flags are reset and the
                // data reloads, so the next onDataLoaded can open the pickers again.
                if (viewModel.ooi.value?.point == null && viewModel.getNavigationEvents().value != EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY) {
                    forwardToGeometryPicker = true
                    forwardToCategoryPicker = true
                    if (viewModel is PoiEditViewModel) (viewModel as PoiEditViewModel).reload()
                    viewModel.refresh()
                    return@run
                }
                // A point is set, so the pickers close and the pending navigation event is
                // consumed.
                if (viewModel.ooi.value?.point != null) {
                    closeChildFragments()
                    viewModel.clearNavigation()
                    return@run
                }
                // Editing an existing geometry with no point left: only the navigation event is
                // cleared, and the pickers stay.
                if (viewModel.getNavigationEvents().value == EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY) {
                    viewModel.clearNavigation()
                    return@run
                }
            }
        }

        super.onChildFragmentChanged(fragment)
    }

    // endregion

    // region editOOIFragment

    override fun onDataLoaded(data: Poi?) {
        // Until data arrives, the form, the switches and the pickers are left as they are.
        if (data == null) return

        // forward to categoryPicker if the ooi has no category.title
        val categoryMissing = viewModel.ooi.value?.category?.id == "6348" && viewModel.ooi.value?.category?.title.isNullOrEmpty()
        // Both automatic openings also require the view model to report the point of interest as
        // not valid, and each happens only while its forward flag is still true.
        val categoryPicker = categoryMissing && forwardToCategoryPicker && viewModel.isValidOoi.not()
        // forward to geometryPicker if the poi has no point
        val geometryPicker = data.point == null && viewModel.isValidOoi.not() && forwardToGeometryPicker

        TextViewHelper.setTextIfUnfocused(descriptionEditText, data.texts?.long)

        categoryButton?.setSubText(data.category?.title)

        // The color is parsed before the image loads; the icon is tinted with it only once Glide
        // delivers the drawable.
        val categoryColor = ColorUtils.parseColor(data.category.icon?.color)
        data.category.icon?.let { image ->
            image.id?.let { imageId ->
                OAGlide.with(this)
                        .load(OAImage.builder(imageId).build())
                        .into(object : SimpleTarget<Drawable>() {
                            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                categoryButton?.setTintedIcon(resource, categoryColor)
                            }
                        })
            }
        }
        // The switch is checked only for the PUBLISHED workflow state; any other state or missing
        // meta leaves it unchecked.
        publishSwitch?.isChecked = data.meta?.workflow == Meta.WorkflowState.PUBLISHED
        if (resources.getBoolean(R.bool.dms__enabled)) {
            // For content the user does not own, publishing needs the PUBLISH permission; owned
            // content keeps its current enabled state.
            if (RepositoryManager.instance(requireContext()).utils().isOwnedContent(data).not()) {
                publishSwitch?.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) == true
            }
        }

        when {
            // The first matching branch wins, so a missing category always takes precedence over
            // the geometry picker.
            categoryPicker && hasBackStackEntry("category_picker_backstack_tag").not() -> {
                // Open the category picker if the current category is the default category and it is missing
                forwardToCategoryPicker = false
                // The flag is cleared before opening so a later reload does not open it twice. The
                // picker does not navigate up, auto-closes only when a location was given, and
                // preselects nothing.
                showCategoryPicker(false, hasLocation, false)
            }
            geometryPicker && categoryMissing.not() && hasBackStackEntry("geometry_picker_backstack_tag").not() -> {
                // Open the geometry picker if there is no category missing
                forwardToGeometryPicker = false
                onEditGeometry()
            }
            // A geometry picker already on the stack, for example after the view was recreated,
            // gets the editor chrome hidden again.
            hasBackStackEntry("geometry_picker_backstack_tag") -> {
                contentContainer?.visibility = View.GONE
                view?.setBackgroundColor(requireContext().getColor(R.color.transparent))
                view?.findViewById<AppBarLayout>(R.id.app_bar)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.button_layout_bottom)?.visibility = View.GONE
            }
            // a reload while the picker is open closes it only once a category is chosen
            categoryMissing.not() && hasBackStackEntry("category_picker_backstack_tag") -> {
                closeChildFragments()
            }
        }
    }

    override fun onEditGeometry() {
        // Does nothing until a point of interest is loaded.
        val poi = viewModel.ooi.value ?: return

        // Creates a point picker seeded with the current point and category, without its own
        // toolbar or menu.
        val geometryPicker: GeometryPickerFragment = GeometryPickerFragment
                .create(
                        type = GeometryPickerFragment.PickerType.POINT,
                        currentPoint = poi.point,
                        shouldShowToolbar = false,
                        shouldShowTreeDotMenu = false,
                        category = poi.category)

        contentContainer?.visibility = View.GONE
        view?.setBackgroundColor(requireContext().getColor(R.color.transparent))
        // The app bar is made invisible rather than gone here, so it keeps its space while the
        // picker covers the editor.
        view?.findViewById<AppBarLayout>(R.id.app_bar)?.visibility = View.INVISIBLE
        view?.findViewById<LinearLayout>(R.id.button_layout_bottom)?.visibility = View.GONE

        // Like showCategoryPicker, the picker is stacked under its tag, which hasBackStackEntry
        // and createMapConfig look up.
        if (canExecuteTransaction(this)) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, geometryPicker, "geometry_picker_backstack_tag")
                    .addToBackStack("geometry_picker_backstack_tag")
                    .commit()
        }
    }

    override fun createMapConfig(): MapConfig {
        // While a geometry picker is stacked, the map uses its configuration; otherwise the base
        // class supplies one.
        val geometryPicker = childFragmentManager.findFragmentByTag("geometry_picker_backstack_tag") as? GeometryPickerFragment
        return geometryPicker?.createMapConfig()
                ?: super.createMapConfig()
    }

    override val deleteLabelRes: Int get() {
        return R.string.alert_delete_text
    }

    override fun onToolbarUpdate() {
        // With data loaded and no close requested, the toolbar update reopens the editing steps
        // instead of acting as the base class does.
        if (viewModel.ooi.value != null && shouldCloseFragment.not()) {
            if (hasLocation) {
                (viewModel as? PoiEditViewModel)?.reload()
                (viewModel as? PoiEditViewModel)?.refresh()
            }

            // A category passed in the arguments means the category step is skipped.
            val oldCategory = arguments?.getParcelable<CategoryWrapper>("category")?.value()
            if (oldCategory == null) {
                // With no location, both pickers can open here. The geometry picker then replaces
                // the category picker in the same container, and both stay on the back stack.
                showCategoryPicker(hasLocation, preselectItems = false)
            }
            if (!hasLocation) {
                onEditGeometry()
            }
        } else {
            super.onToolbarUpdate()
        }
    }

    override val resetAlertRes: Int get() {
        return R.string.alert_reset_generic
    }

    override fun getCustomLayoutRes(): Int {
        return R.layout.layout_edit_poi
    }

    override fun createViewModel(): EditOoiViewModel<Poi, Poi.Builder> {
        // The view model is scoped to this fragment, so it outlives view recreation and keeps
        // myMapPendingState.
        return ViewModelProvider(this).get(PoiEditViewModel::class.java)
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)

        // Runs after the base call and sets the switch only from the PUBLISH permission.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    // endregion

    // region CategoryPicker

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first selected category is applied; an empty selection changes nothing.
        selectedCategories.firstOrNull()?.let { category ->
            viewModel.update {
                this.category(category)
            }
        }
    }

    // endregion

    // region GeometryPicker

    override fun onGeometryPicked(geometryPickerFragment: GeometryPickerFragment, picked: GeoJson?) {
        // While editing an existing geometry, a null result is ignored and the current point is
        // kept. Otherwise the point is set to the pick, or cleared when it is null.
        if (picked == null && viewModel.getNavigationEvents().value == EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY) return
        viewModel.update {
            point(
                 picked?.point
            )}
    }

    // endregion GeometryPicker

    companion object {

        /**
         * JvmOverloads gives Java callers overloads for each trailing default argument.
         */
        @JvmOverloads
        @JvmStatic
        fun newInstance(ooiId: String? = null, location: ApiLocation? = null, category: Category? = null): EditPoiModuleFragment {
            val args = Bundle()
            // The title resource tells creating from editing, based only on whether an id is
            // given.
            args.putInt("module_title_id", if (ooiId != null) R.string.poi else R.string.poi_create)
            category?.let { args.putParcelable("category", CategoryWrapper(it)) }
            ooiId?.let { args.putString("ooi_id", it) }
            // The location is nested under "initial_args" because onCreateView reads it from that
            // bundle to set hasLocation.
            location?.let {
                args.putBundle("initial_args", BundleUtils.put(Bundle(), "location", location))
            }
            return EditPoiModuleFragment().apply { arguments = args }
        }
    }

}
