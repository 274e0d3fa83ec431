/*
 * Edits a Condition through a view model that belongs to this fragment. Three text fields, a date
 * button and two category buttons write into the view model with update, and onDataLoaded writes
 * each loaded Condition back into those views. When the condition lacks a category or a point,
 * onDataLoaded and onToolbarUpdate open a category picker or a point picker in the sub-module
 * container, and the main content is hidden while the point picker is shown. Two one-shot forward
 * flags and shouldCloseFragment are saved with the instance state and decide whether a picker
 * opens again. onChildFragmentChanged reacts when a picker changes: it leaves the module, closes
 * the pickers, or refreshes the data.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.sdk.utils.parcelable.ooi.CategoryWrapper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import app.dialog.DatePickerFragment
import app.extensions.canExecuteTransaction
import app.extensions.observeForeverOnce
import app.extensions.toTextsBuilder
import app.livedata.CategoryTreeLiveData
import app.ui.binding.LayoutHolder
import app.viewmodel.ConditionEditViewModel
import app.viewmodel.EditOoiViewModel
import formatting.DateFormatter
import formatting.TextFormatter
import mymap.tiles.SnippetTypes
import app.snippet.ColorUtils
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.picker.CategoryPickerFragment
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import de.alpstein.alpregio.HistorischesWeserbergland.R
import com.zendelix.navigation.R as NavigationR
import com.zendelix.skyline.R as SkylineR
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Implements the three picker listener interfaces, so date, point and category results come back
 * here as callbacks. Each callback writes its result into viewModel.
 */
class EditConditionModuleFragment : BaseOoiEditFragment<Condition, Condition.Builder>(), DatePickerFragment.DatePickerListener, GeometryPickerFragment.GeometryPickerListener, CategoryPickerFragment.CategoryPickerListener {
    /**
     * These view references stay null until onCreateView assigns them, so every use goes through a
     * safe call.
     */
    private var conditionTextEdit: EditText? = null
    private var riskDescriptionEdit: EditText? = null
    private var weatherDescriptionEdit: EditText? = null
    private var dayOfInspectionButton: SelectionButton? = null
    private var activityButton: SelectionButton? = null
    private var categoryButton: SelectionButton? = null
    private var conditionTypeHelpText: TextView? = null
    /**
     * Set only by onDetailLoaded. Its id is passed to the point picker, so it stays null until the
     * parent's detail has been loaded.
     */
    private var ooiDetailed: OoiDetailed? = null
    /**
     * Set on save, on discard and on some back presses. While it is true, onToolbarUpdate goes to
     * super instead of reopening the pickers.
     */
    private var shouldCloseFragment: Boolean = false
    /**
     * Both forward flags start armed. Each is cleared once its picker has been opened
     * automatically, and both are armed again when the point picker is left without a point.
     */
    private var forwardToGeometryPicker: Boolean = true
    private var forwardToCategoryPicker: Boolean = true

    /**
     * Assigned in onCreate. onDateSelected and onDataLoaded both need it, so they must not run
     * earlier.
     */
    private lateinit var dateFormatter: DateFormatter

    override fun onSavedClosed() {
        // The flag is set before super, so any later onToolbarUpdate takes the super path and does
        // not reopen the pickers.
        shouldCloseFragment = true
        super.onSavedClosed()
    }

    override fun closeAfterDiscard() {
        // The flag is set before super for the same reason as in onSavedClosed.
        shouldCloseFragment = true
        super.closeAfterDiscard()
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed here instead of going to super while geometry editing is not the
        // current navigation event. Setting shouldCloseFragment makes onToolbarUpdate take the
        // super path instead of reopening the pickers. The geometry picker is asked first, so a
        // picked point brings up its discard dialog.
        if (childFragmentManager.backStackEntryCount <= 1 && viewModel.getNavigationEvents().value != EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY) {
            if ((childFragmentManager.findFragmentByTag(GEOMETRY_PICKER_BACKSTACK_TAG) as? GeometryPickerFragment)?.onBackPressed() == true) {
                return true
            }
            // Only with exactly one child entry does back mark the module for closing. With zero
            // entries the flag keeps its value, so onToolbarUpdate can open the category picker
            // and the point picker again.
            if (childFragmentManager.backStackEntryCount == 1) {
                shouldCloseFragment = true
            }
            onToolbarUpdate()
            return true
        }
        return super.onBackPressed()
    }

    override fun onDateSelected(fragment: DatePickerFragment, date: Long) {
        // The picked timestamp is turned into the formatter's string form, and onDataLoaded later
        // parses that string back with the same formatter.
        viewModel.update { this.dayOfInspection(dateFormatter.fromTimestamp(date).formatted()) }
    }

    override fun createViewModel(): EditOoiViewModel<Condition, Condition.Builder> {
        // Provided with this fragment as owner, so the instance outlives configuration changes. It
        // is cast back to ConditionEditViewModel wherever trees or parent details are needed.
        return ViewModelProvider(this).get(ConditionEditViewModel::class.java)
    }

    override fun getCustomLayoutRes(): Int {
        return R.layout.layout_edit_condition
    }

    override fun onEditGeometry() {
        // Nothing opens until a condition has been loaded.
        val condition = viewModel.ooi.value ?: return

        // A point picker starts from the current point, the parent detail id (null before
        // onDetailLoaded has run) and the current category. The other arguments are fixed.
        val geometryPickerFragment = GeometryPickerFragment.create(
                GeometryPickerFragment.PickerType.POINT,
                condition.point,
                ooiDetailed?.id,
                null,
                null,
                false,
                false,
                condition.category)

        // Hides the module's own views over a transparent background. closeChildFragments undoes
        // all four changes. The app bar is made INVISIBLE here but GONE in onDataLoaded.
        contentContainer?.visibility = View.GONE
        view?.setBackgroundColor(requireContext().getColor(SkylineR.color.transparent))
        view?.findViewById<AppBarLayout?>(R.id.app_bar)?.visibility = View.INVISIBLE
        view?.findViewById<LinearLayout?>(R.id.button_layout_bottom)?.visibility = View.GONE

        // The tag serves both findFragmentByTag and the back stack name that hasBackStackEntry
        // searches for.
        if (canExecuteTransaction(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, geometryPickerFragment, GEOMETRY_PICKER_BACKSTACK_TAG)
                .addToBackStack(GEOMETRY_PICKER_BACKSTACK_TAG)
                .commit()
        }
    }

    /**
     * Scans the child back stack linearly for an entry with that name. An empty stack gives false.
     */
    private fun hasBackStackEntry(backStackName: String?): Boolean {
        val entryCount = childFragmentManager.backStackEntryCount
        if (entryCount > 0) {
            for (i in 0 until entryCount) {
                val entry = childFragmentManager.getBackStackEntryAt(i)
                if (entry.name == backStackName) {
                    return true
                }
            }
        }

        return false
    }

    private fun closeChildFragments() {
        // withResumed waits until the lifecycle is at least RESUMED, so the pops and view changes
        // never run while the fragment is stopped.
        lifecycleScope.launch {
            lifecycle.withResumed {
                // With several entries, the first pop removes everything above entry 0 and keeps
                // entry 0, since the flag is 0. The next pop then removes entry 0. Example:
                // [category, geometry] becomes [category], then an empty stack.
                if (childFragmentManager.backStackEntryCount > 1) {
                    childFragmentManager.popBackStack(childFragmentManager.getBackStackEntryAt(0).name, 0)
                }
                childFragmentManager.popBackStack()
                // Restores the background, content, app bar and bottom buttons that onEditGeometry
                // or onDataLoaded hid.
                view?.setBackgroundColor(requireContext().getColor(NavigationR.color.oa_white))
                contentContainer?.visibility = View.VISIBLE
                view?.findViewById<AppBarLayout?>(R.id.app_bar)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout?>(R.id.button_layout_bottom)?.visibility = View.VISIBLE
            }
        }
    }

    @JvmOverloads
    fun openCategoryPicker(shouldNavigateUp: Boolean = false, autoCloseOnSingleSelect: Boolean = true, preselectItems: Boolean = true) {
        val builder: CategoryPickerFragment.Builder = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeSource.CONDITION_TREE)
            .setTitle(resources.getString(NavigationR.string.choose_category))
            .setSearchEnabled(true)
            .setSingleSelect(false)
            .setSelectionOptions(true, autoCloseOnSingleSelect)
            .setNavigateUp(shouldNavigateUp)

        if (preselectItems) {
            val preselect = viewModel.ooi.value?.category
            if (preselect != null) {
                builder.setPreselectedItems(CollectionUtils.wrapInSet(preselect.id))
            }
        }
        val fragment = builder.build()

        // The picker uses the same container as the point picker and replaces it there. The back
        // stack name equals the tag, so hasBackStackEntry can find it.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, fragment, CATEGORY_PICKER_BACKSTACK_TAG)
            .addToBackStack(CATEGORY_PICKER_BACKSTACK_TAG)
            .commit()
    }

    /**
     * A point picker that supplies its own map config takes precedence. Otherwise the base config
     * is used.
     */
    override fun createMapConfig(): MapConfig {
        val geometryPickerFragment = childFragmentManager.findFragmentByTag(GEOMETRY_PICKER_BACKSTACK_TAG)
        if (geometryPickerFragment is GeometryPickerFragment) {
            val geometryPickerMapConfig = geometryPickerFragment.createMapConfig()
            if (geometryPickerMapConfig != null) {
                return geometryPickerMapConfig
            }
        }

        return super.createMapConfig()
    }

    /**
     * Resource ids for the delete and discard alerts of a condition.
     */
    override val deleteLabelRes: Int
        get() = NavigationR.string.alert_delete_condition_text
    override val resetAlertRes: Int
        get() = NavigationR.string.alert_discard_condition

    override fun onDataLoaded(data: Condition?) {
        // A null delivery changes nothing, not even the views.
        if (data == null) {
            return
        }

        // A parent id exists only for a new condition created under a parent, see create.
        val parentId = arguments?.getString(ARG_PARENT_IDS)
        // True only when the category id is the literal "8502" with an empty title, the ooi is not
        // yet valid, the category forward is armed, there is no parent, and the dms flag is on.
        val isOoiWithoutCategory =
            viewModel.ooi.value?.category?.id == "8502" &&
                    viewModel.ooi.value?.category?.title.isNullOrEmpty() &&
                    !viewModel.isValidOoi &&
                    forwardToCategoryPicker &&
                    parentId == null &&
                    resources.getBoolean(NavigationR.bool.dms__enabled)
        // The point picker is forwarded to only while no point is set, the ooi is invalid, and the
        // flag is still armed.
        val ooiWithoutGeometry =
            data.point == null &&
                    !viewModel.isValidOoi &&
                    forwardToGeometryPicker

        TextViewHelper.setTextIfUnfocused(conditionTextEdit, data.texts?.long)
        TextViewHelper.setTextIfUnfocused(riskDescriptionEdit, data.texts?.riskDescription)
        TextViewHelper.setTextIfUnfocused(weatherDescriptionEdit, data.texts?.weatherDescription)

        // The stored string is parsed with dateFormatter and shown as a numeric date with year. A
        // missing date clears the subtitle.
        if (data.dayOfInspection != null) {
            dayOfInspectionButton?.subText =
                dateFormatter.parse(data.dayOfInspection).format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
        } else {
            dayOfInspectionButton?.subText = null
        }

        val editOoiViewModel = viewModel as? ConditionEditViewModel
        // Titel aus dem Kategoriebaum ermitteln und in subText darstellen
        val activityId = data.activity
        if (activityId != null) {
            // The activity id is looked up in the routing tree, while the category id below is
            // looked up in the condition tree.
            editOoiViewModel?.getRoutingTree()?.observeForeverOnce { updateActivityText(activityId, it) }
        } else {
            activityButton?.subText = null
        }
        val categoryId = data.category?.id
        if (categoryId != null) {
            editOoiViewModel?.getConditionTree()?.observeForeverOnce { updateCategoryText(categoryId, it) }
        } else {
            categoryButton?.subText = null
        }

        // The category's icon is loaded through Glide and set on activityButton, tinted with the
        // icon's parsed color. Nothing loads without an icon id.
        val icon = data.category?.icon
        val color = ColorUtils.parseColor(icon?.color)

        val iconId = icon?.id
        if (iconId != null) {
            OAGlide.with(this)
                .load(OAImage.builder(iconId).build())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, glideAnimation: Transition<in Drawable>?) {
                        activityButton?.setIcon(resource, color)
                    }
                })
        }

        // Branch order matters. With a parent id no picker opens here. For a pointless condition,
        // the point picker opens later in finishMapFocus, after the detail and the map are ready.
        if (parentId != null) {
            editOoiViewModel
                ?.getOoiDetail(parentId)
                ?.observe(observerLifecycleOwner(), Observer { onDetailLoaded(data, ooiWithoutGeometry, it) })
        } else if (isOoiWithoutCategory && !hasBackStackEntry(CATEGORY_PICKER_BACKSTACK_TAG)) {
            // The flag is cleared before opening, and hasBackStackEntry blocks a second copy when
            // the picker is already stacked.
            forwardToCategoryPicker = false
            openCategoryPicker(false, false, false)
        } else if (ooiWithoutGeometry && !hasBackStackEntry(GEOMETRY_PICKER_BACKSTACK_TAG)) {
            forwardToGeometryPicker = false
            onEditGeometry()
        } else if (hasBackStackEntry(GEOMETRY_PICKER_BACKSTACK_TAG)) {
            // The point picker is already stacked, for example after recreation, so the module's
            // views are hidden again.
            contentContainer?.visibility = View.GONE
            view?.setBackgroundColor(requireContext().getColor(SkylineR.color.transparent))
            view?.findViewById<AppBarLayout?>(R.id.app_bar)?.visibility = View.GONE
            view?.findViewById<LinearLayout?>(R.id.button_layout_bottom)?.visibility = View.GONE
        } else if (!isOoiWithoutCategory && hasBackStackEntry(CATEGORY_PICKER_BACKSTACK_TAG)) {
            // The category no longer counts as missing while its picker is still stacked, so the
            // pickers are closed.
            closeChildFragments()
        }
    }

    private fun updateActivityText(activityId: String?, categoryTree: CategoryTree?) {
        // A missing tree, id or match leaves the subtitle null.
        val category = categoryTree?.findCategory(activityId)
        activityButton?.subText = category?.title
    }

    private fun updateCategoryText(categoryId: String?, categoryTree: CategoryTree?) {
        val category = categoryTree?.findCategory(categoryId)
        categoryButton?.subText = category?.title
    }

    private fun onDetailLoaded(data: Condition?, ooiWithoutGeometry: Boolean, detailedOoi: OoiDetailed?) {
        // The detail is stored even when null. The map work waits until the map fragment reports
        // ready.
        this.ooiDetailed = detailedOoi
        detailedOoi?.let {
            mapFragment?.runWhenReady { defaultMap ->
                focusOnDetailed(it, data, ooiWithoutGeometry, defaultMap)
            }
        }
    }

    private fun focusOnDetailed(detailedOoi: OoiDetailed, data: Condition?, ooiWithoutGeometry: Boolean, defaultMap: MapBoxFragment.MapInteraction) {
        // Adds the parent's detail to the snippet cache so the parent is shown on the map.
        defaultMap.applySnippetChange(
            defaultMap.snippetCache.withDetailed(detailedOoi)
        )

        var boundingBox: BoundingBox? = null
        if (data != null) {
            // fokusieren auf condition
            boundingBox = SnippetTypes.boundingBoxOf(data)
        }
        // Falls back to the parent's bounding box when the condition yields none. Without either
        // box no zoom happens.
        if (boundingBox == null) {
            boundingBox = SnippetTypes.boundingBoxOf(detailedOoi)
        }

        if (boundingBox != null) {
            defaultMap.fitBoxWithZoom(boundingBox, false, 13.0)
        }

        // Only a condition without a point goes on to finishMapFocus, which opens the point
        // picker.
        if (ooiWithoutGeometry) {
            withMapInteraction { finishMapFocus(boundingBox, it) }
        }
    }

    private fun finishMapFocus(boundingBox: BoundingBox?, defaultMap: MapBoxFragment.MapInteraction) {
        // Fits the same box at zoom 13.0 a second time, now through withMapInteraction.
        if (boundingBox != null) {
            defaultMap.fitBoxWithZoom(boundingBox, false, 13.0)
        }
        // Cleared here as well so onDataLoaded does not open the geometry picker a second time.
        // Every delivery of the condition observes the parent's detail, so only the first that
        // finishes while the forward is armed opens the picker.
        if (!forwardToGeometryPicker) return
        forwardToGeometryPicker = false
        // The loading state is set to idle before the picker covers the module.
        setLoadingState(LoadingStateView.LoadingState.IDLE)
        onEditGeometry()
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?) {
        // A null result while editing the geometry clears the point only for a condition under a
        // parent. Otherwise the point is kept. In every other case the picked point is stored, and
        // that is null when geoJson is null.
        if (geoJson == null && viewModel.getNavigationEvents().value == EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY) {
            if (arguments?.getString(ARG_PARENT_IDS) != null) {
                viewModel.update { point(null) }
            }
        } else {
            viewModel.update { point(geoJson?.point) }
        }
    }

    override fun onToolbarUpdate() {
        // While a condition is loaded and the module is not closing, the pickers are reopened.
        // Without a category argument, the category picker is pushed and the point picker then
        // replaces it, which leaves the back stack as [category, geometry].
        if (viewModel.ooi.value != null && !shouldCloseFragment) {
            val category: Category? = (arguments?.getParcelable<CategoryWrapper>(ARG_CATEGORY))?.value()
            if (category == null) {
                openCategoryPicker(shouldNavigateUp = false, autoCloseOnSingleSelect = true, preselectItems = false)
            }
            onEditGeometry()
        } else {
            super.onToolbarUpdate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fresh instance starts with both forwards armed and no close pending. A restored one
        // continues from the saved values.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(KEY_OPEN_GEOMETRY_PICKER) ?: true
        forwardToCategoryPicker = savedInstanceState?.getBoolean(KEY_OPEN_CATEGORY_PICKER) ?: true
        shouldCloseFragment = savedInstanceState?.getBoolean(KEY_SHOULD_CLOSE_FRAGMENT) ?: false

        dateFormatter = TextFormatter.create(requireContext()).dateFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        val layoutHolder = LayoutHolder(view)

        // rechten Button ausblenden
        rightButton?.visibility = View.GONE

        // The long text is also copied into the teaser text. Each watcher rebuilds the texts from
        // it.texts and changes only its own field, so the other texts are kept.
        conditionTextEdit = layoutHolder.findView<EditText>(R.id.edit_text_condition_text).also { editText ->
            registerTextWatcher(editText, object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    viewModel.update {
                        this
                            .texts(it.texts.toTextsBuilder().longText(s.toString()).build())
                            .teaserText(s.toString())
                    }
                }
            })
        }

        riskDescriptionEdit = layoutHolder.findView<EditText>(R.id.edit_text_condition_risk_description).also { editText ->
            registerTextWatcher(editText, object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    viewModel.update {
                        this
                            .texts(it.texts.toTextsBuilder().riskDescription(s.toString()).build())
                    }
                }
            })
        }

        weatherDescriptionEdit = layoutHolder.findView<EditText>(R.id.edit_text_condition_weather_description).also { editText ->
            registerTextWatcher(editText, object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    viewModel.update {
                        this
                            .texts(it.texts.toTextsBuilder().weatherDescription(s.toString()).build())
                    }
                }
            })
        }


        dayOfInspectionButton = layoutHolder.findView(R.id.btn_day_of_inspection)
        dayOfInspectionButton?.setOnClickListener(::onDayOfInspectionClicked)

        // The dms flag controls the activity headline and button, the type help text and the
        // category button. The category button only gets a click listener when the flag is on.
        val isDms = resources.getBoolean(NavigationR.bool.dms__enabled)
        layoutHolder.findView<TextView>(R.id.headline_activity_label).visibility = if (isDms) View.VISIBLE else View.GONE
        activityButton = layoutHolder.findView(R.id.button_condition_activity)
        activityButton?.visibility = if (isDms) View.VISIBLE else View.GONE
        activityButton?.setOnClickListener(::onActivityClicked)

        categoryButton = layoutHolder.findView(R.id.button_condition_type)
        conditionTypeHelpText = layoutHolder.findView(R.id.condition_type_help_text)
        if (isDms) {
            conditionTypeHelpText?.visibility = View.VISIBLE
            categoryButton?.visibility = View.VISIBLE
            categoryButton?.setOnClickListener(::onConditionTypeClicked)
        }

        // A category passed to create is written into the view model. onToolbarUpdate then skips
        // the category picker because the argument is present.
        val category = (arguments?.getParcelable<CategoryWrapper>(ARG_CATEGORY))?.value()
        category?.let { selected ->
            viewModel.update { this.category(selected) }
        }

        return layoutHolder.view
    }

    private fun onDayOfInspectionClicked(view: View) {
        // The picker starts today and allows the last 365 days up to now. The lower bound is now
        // minus 31,536,000,000 ms.
        showDialogIfAbsent(
            DatePickerFragment.newInstance(
                System.currentTimeMillis(),
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365L), //oneYearAgo
                System.currentTimeMillis()),
            DatePickerFragment::class.java.name)
    }

    private fun onActivityClicked(view: View) {
        // Both buttons open the same picker with navigate-up. onCategoriesSelected decides which
        // field the choice fills.
        openCategoryPicker(true)
    }

    private fun onConditionTypeClicked(view: View) {
        openCategoryPicker(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that a recreated fragment does not repeat forwards that are done or reopen
        // pickers after a close.
        outState.putBoolean(KEY_OPEN_GEOMETRY_PICKER, forwardToGeometryPicker)
        outState.putBoolean(KEY_OPEN_CATEGORY_PICKER, forwardToCategoryPicker)
        outState.putBoolean(KEY_SHOULD_CLOSE_FRAGMENT, shouldCloseFragment)

        super.onSaveInstanceState(outState)
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Only a single selection is applied. Empty or multiple selections are ignored. A
        // CONDITION-type node becomes the category, and any other node's id becomes the activity.
        if (selectedCategories.size == 1) {
            viewModel.update {
                if (selectedCategories[0].ooiType == OoiType.CONDITION) {
                    category(selectedCategories[0])
                } else {
                    activity(selectedCategories[0].id)
                }
            }
        }
    }

    override fun onChildFragmentChanged(fragment: BaseFragment) {
        val isCategoryFragment = fragment is CategoryPickerFragment
        val isGeometryFragment = fragment is GeometryPickerFragment
        // The first matching branch wins, so the leave-module checks come before the close and
        // refresh cases.
        when {
            (isCategoryFragment &&
                    viewModel.ooi.value?.category?.id == "8502" &&
                    viewModel.ooi.value?.category?.title.isNullOrEmpty() &&
                    viewModel.ooi.value?.point == null) ||
                    (isGeometryFragment &&
                            arguments?.getString(ARG_PARENT_IDS) != null &&
                            viewModel.ooi.value?.point == null) ||
                    (isGeometryFragment &&
                            arguments?.getString(ARG_PARENT_IDS) == null &&
                            viewModel.ooi.value?.point == null &&
                            !resources.getBoolean(NavigationR.bool.dms__enabled)) -> {
                // Required data is still missing, so this module is left as well
                if (!(parentFragmentManager.backStackEntryCount == 1 && parentFragmentManager.getBackStackEntryAt(0).name == EditConditionModuleFragment::class.java.name)) {
                    // Scans the parent stack from the top for this module's entry and asks the
                    // delegate to pop back to the entry just below it. Example: [list, condition,
                    // x] matches at i=1, so it pops to list. A match at index 0 pops nothing.
                    for (i in parentFragmentManager.backStackEntryCount - 1 downTo 0) {
                        if (parentFragmentManager.getBackStackEntryAt(i).name == EditConditionModuleFragment::class.java.name && i > 0) {
                            delegate.popBackStack(parentFragmentManager.getBackStackEntryAt(i - 1).name)
                            break
                        }
                    }
                } else {
                    // This module is the only entry on the stack, so a plain pop removes it.
                    delegate.popBackStack()
                }
                super.onChildFragmentChanged(fragment)
            }
            isCategoryFragment &&
                    (viewModel.ooi.value?.category?.id != "8502" &&
                            !viewModel.ooi.value?.category?.title.isNullOrEmpty()) -> {
                // The category is now set, so the pickers are closed and the form is shown.
                closeChildFragments()
                super.onChildFragmentChanged(fragment)
            }
            isGeometryFragment &&
                    viewModel.ooi.value?.point == null &&
                    viewModel.getNavigationEvents().value != EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY -> {
                // The point picker was left without a point outside geometry editing. Both
                // forwards are armed again, the changes are committed, and a refresh is requested,
                // so onDataLoaded can forward again.
                forwardToGeometryPicker = true
                forwardToCategoryPicker = true
                (viewModel as? ConditionEditViewModel)?.commitChanges()
                viewModel.refresh()
                super.onChildFragmentChanged(fragment)
            }
            isGeometryFragment &&
                    viewModel.ooi.value?.point != null -> {
                // A point now exists, so the pickers close and the navigation event is cleared.
                closeChildFragments()
                viewModel.clearNavigation()
                super.onChildFragmentChanged(fragment)
            }
            isGeometryFragment && viewModel.getNavigationEvents().value == EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY -> {
                // Geometry editing ended without a point. Only the navigation event is cleared,
                // and the pickers stay as they are.
                viewModel.clearNavigation()
                super.onChildFragmentChanged(fragment)
            }
            else -> {
                super.onChildFragmentChanged(fragment)
            }
        }
    }

    companion object {

        /**
         * Bundle keys for the three flags kept across recreation.
         */
        private const val KEY_OPEN_GEOMETRY_PICKER = "forward_to_geometry_picker"
        private const val KEY_OPEN_CATEGORY_PICKER = "forward_to_category_picker"
        private const val KEY_SHOULD_CLOSE_FRAGMENT = "should_close_fragment"

        private const val ARG_MODULE_TITLE = "module_title_id"
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_PARENT_IDS = "parentIds"
        private const val ARG_INITIAL_ARGS = "initial_args"
        private const val ARG_CATEGORY = "category"

        /**
         * The tags also serve as back stack names, which hasBackStackEntry relies on.
         */
        private const val GEOMETRY_PICKER_BACKSTACK_TAG = "geometry_picker_backstack_tag"
        private const val CATEGORY_PICKER_BACKSTACK_TAG = "category_picker_backstack_tag"

        @JvmStatic
        fun newInstance(ooiId: String?, parentId: String?): EditConditionModuleFragment {
            return create(ooiId, parentId, null)
        }

        @JvmStatic
        fun create(ooiId: String? = null, parentId: String? = null, category: Category? = null): EditConditionModuleFragment {
            // Passing both ids throws IllegalArgumentException.
            require(!(ooiId != null && parentId != null)) { "ooiId and parentId are exclusive" }

            val fragment = EditConditionModuleFragment()
            // An existing condition gets the 'condition' title. A parent id gets 'new_condition'
            // and is also copied into a nested initial-args bundle.
            if (ooiId != null) {
                val args = Bundle()
                args.putInt(ARG_MODULE_TITLE, NavigationR.string.condition)
                args.putString(ARG_OOI_ID, ooiId)
                fragment.arguments = args
            }
            if (parentId != null) {
                val args = Bundle()
                args.putInt(ARG_MODULE_TITLE, NavigationR.string.new_condition)
                args.putString(ARG_PARENT_IDS, parentId)
                val initialArgs = Bundle()
                initialArgs.putString(ARG_PARENT_IDS, parentId)
                args.putBundle(ARG_INITIAL_ARGS, initialArgs)
                fragment.arguments = args
            }
            if (category != null) {
                // A category is added to any bundle already built and always sets the title to
                // 'new_condition'. Example: create(ooiId = "x", category = c) gives title
                // new_condition, ooi id x and category c.
                val args = fragment.arguments ?: Bundle()
                args.putInt(ARG_MODULE_TITLE, NavigationR.string.new_condition)
                args.putParcelable(ARG_CATEGORY, CategoryWrapper(category))
                fragment.arguments = args
            }
            return fragment
        }
    }
}
