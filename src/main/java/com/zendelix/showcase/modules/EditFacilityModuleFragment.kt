/*
 * Edits a Facility through the view model's builder. Text fields, selection buttons and child
 * pickers each report changes through listener callbacks, and every callback writes into the
 * builder via bindEditAction. onDataLoaded copies each loaded facility back into the views and
 * decides whether to open the category or geometry picker on its own, guarded by the forward flags
 * that survive recreation through the saved-instance Bundle. onChildFragmentChanged reacts when a
 * picker screen closes, chaining category to geometry, backing out of the module, or refreshing
 * the view model.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.get
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import app.ui.binding.LayoutHolder
import app.picker.CategoryPickerFragment
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.settings.DocumentDialogFragment
import app.edit2.EditDocumentsFragment
import app.edit2.EditSignpostFragment
import app.edit2.FacilityDetailsFragment
import app.edit2.Section
import app.edit2.TouristicWayPickerFragment
import app.extensions.canExecuteTransaction
import app.extensions.observeOnce
import app.extensions.toPoleBuilder
import app.extensions.toSignpostInfoBuilder
import app.extensions.toTextsBuilder
import kotlinx.coroutines.launch
import app.livedata.CategoryTreeLiveData
import app.livedata.OoiEditLiveData
import app.picker.SelectionModuleFragment
import app.snippet.ColorUtils
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.FacilityViewModel
import app.viewmodel.SharedUserViewModel

class EditFacilityModuleFragment : BaseOoiEditFragment<Facility, Facility.Builder>(),
    GeometryPickerFragment.GeometryPickerListener,
    CategoryPickerFragment.CategoryPickerListener,
    FacilityDetailsFragment.Listener,
    EditSignpostFragment.Listener,
    SelectionModuleFragment.SelectionListener,
    EditDocumentsFragment.Listener,
    TouristicWayPickerFragment.SelectionListener {

    /**
     * Both fields stay null until onCreateView has run, so every use goes through a safe call.
     */
    private var locationNumberEdit: EditText? = null
    private var locationLabelEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var signpostButton: SelectionButton? = null
    private var responsiblesButton: SelectionButton? = null
    private var documentsFragment: EditDocumentsFragment? = null

    /**
     * Set only by onGeometryPicked when it receives a null GeoJson, then read and cleared by the
     * later branches of onChildFragmentChanged.
     */
    private var geometryPickerCancelled = false
    /**
     * Set when the screen closes after saving or discarding, so onToolbarUpdate stops opening
     * pickers while the module is going away.
     */
    private var fragmentStopped = false

    /**
     * Whether the [GeometryPickerFragment] should still be opened automatically when the loaded
     * [Facility] has no point yet.
     */
    private var forwardToGeometryPicker = true

    /**
     * Guards the automatic category picker for an untitled category with id 4502, just as
     * forwardToGeometryPicker guards the geometry picker; the cancellation branch of
     * onChildFragmentChanged also reads it.
     */
    private var forwardToCategoryPicker = true

    override fun createViewModel() = ViewModelProvider(this).get<FacilityViewModel>()

    override fun getCustomLayoutRes() = R.layout.layout_edit_facility

    override val deleteLabelRes: Int get() = NavigationR.string.alert_delete_facility_text

    override val saveAlertRes: Int get() = NavigationR.string.alert_facility_success_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both flags default to true on a fresh start, so automatic forwarding is armed again
        // unless a saved state says it already happened.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
        forwardToCategoryPicker = savedInstanceState?.getBoolean("forward_to_category_picker") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the base class inflates no view, the fragment shows nothing and no field is bound.
        val root = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val holder = LayoutHolder(root)

        rightButton?.visibility = View.GONE

        locationNumberEdit = holder.findEditText(R.id.edit_text_facility_location_number)
        locationLabelEdit = holder.findEditText(R.id.edit_text_facility_location_label)

        // One 200-character filter serves both fields, and the counters below use the same limit
        // so the shown maximum matches what the filter lets through.
        val inputFilter = InputFilter.LengthFilter(200)
        locationNumberEdit?.filters = arrayOf(inputFilter)
        locationLabelEdit?.filters = arrayOf(inputFilter)

        val locationLabelLayout = holder.findView(R.id.edit_text_facility_location_label) as FloatingLabelLayout
        locationLabelLayout.isCounterEnabled = true
        locationLabelLayout.counterMaxLength = 200
        val locationNumberLayout = holder.findView(R.id.edit_text_facility_location_number) as FloatingLabelLayout
        locationNumberLayout.isCounterEnabled = true
        locationNumberLayout.counterMaxLength = 200
        // The location number is shown dimmed and cannot be edited; it changes only through
        // onDataLoaded.
        locationNumberLayout.alpha = 0.5f
        locationNumberLayout.isEnabled = false

        // Each text change writes the whole current label into the builder, so the builder always
        // holds the latest text.
        registerTextWatcher(locationLabelEdit, object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                viewModel.bindEditAction { builder, _ ->
                    builder.locationLabel(editable.toString())
                }
            }
        })

        categoryButton = holder.findView(R.id.button_facility_category)
        // A manual open navigates up, closes on a single selection and preselects the current
        // category, unlike the automatic opens in onDataLoaded and onToolbarUpdate.
        categoryButton?.setOnClickListener { showFacilityTreePicker(true, true, true) }

        val detailsButton = holder.findView(R.id.button_facility_details) as SelectionButton?
        if (detailsButton != null) {
            // joinToString uses its default ", " separator, giving a hint such as "Description,
            // Activities".
            val detailsHint = arrayOf(
                getString(NavigationR.string.description),
                getString(NavigationR.string.activities)
            ).joinToString()
            detailsButton.emptyHint = detailsHint
        }
        // The facility is read at click time, so a click before any data has loaded does nothing.
        detailsButton?.setOnClickListener {
            (viewModel.ooi.value)?.let { facility ->
                showSubFragment(FacilityDetailsFragment.createFromFacility(facility))
            }
        }

        signpostButton = holder.findView(R.id.button_facility_signpost)
        signpostButton?.setOnClickListener {
            (viewModel.ooi.value)?.let { facility ->
                showSubFragment(EditSignpostFragment.create(facility))
            }
        }

        responsiblesButton = holder.findView(R.id.btn_responsibles)
        responsiblesButton?.setStartImage(R.drawable.ic_user_24dp)
        responsiblesButton?.setOnClickListener {
            // The click is ignored when canExecuteTransaction reports false, before any fragment
            // transaction is built.
            if (!canExecuteTransaction()) {
                return@setOnClickListener
            }

            hideKeyboard()

            val builder = SelectionModuleFragment.newBuilder()
                .setTitle(resources.getString(NavigationR.string.assigned_persons))
                .setShowAssumeButton(true)
                .setSingleSelect(false)

            // Responsibles without an id are dropped, and a facility with no list yields an empty
            // set through orEmpty.
            val preselectedItems = (viewModel.ooi.value)?.responsiblePersons
                ?.mapNotNull { it.id }
                ?.toSet()

            val fragment = builder.setPreselectedItems(preselectedItems.orEmpty()).build()

            // The picker replaces the sub-module container and goes on the back stack, so Back
            // returns here; the chosen users arrive in onResponsiblesSelected.
            childFragmentManager.commit {
                replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
            }
        }

        // After recreation the child manager already holds the documents fragment under its tag,
        // and reusing it stops a second copy from being added; one is added only when the layout
        // has a container for it.
        documentsFragment = childFragmentManager.findFragmentByTag(TAG_EDIT_DOCUMENTS) as? EditDocumentsFragment
        if (canExecuteTransaction() && documentsFragment == null &&
            holder.findView<View>(R.id.edit_documents_fragment_container) != null
        ) {
            documentsFragment = EditDocumentsFragment.newInstance(getString(NavigationR.string.document))
            documentsFragment?.let { fragment ->
                childFragmentManager.commit {
                    add(R.id.edit_documents_fragment_container, fragment, TAG_EDIT_DOCUMENTS)
                }
            }
        }

        // A category passed through newInstance is written into the builder each time the view is
        // created.
        BundleUtils.getCategory(arguments, KEY_CATEGORY)?.let { category ->
            viewModel.bindEditAction { builder, _ ->
                builder.category(category)
            }
        }

        return holder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The keys match those read in onCreate.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        outState.putBoolean("forward_to_category_picker", forwardToCategoryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun onDataLoaded(data: Facility?) {
        if (data == null) return

        // The geometry picker opens only for a facility that is not yet valid, has no point, and
        // while the flag is still armed.
        val shouldNavigateToGeometry = (data.point == null &&
                !viewModel.isValidOoi &&
                forwardToGeometryPicker)

        // Category "4502" without a title still needs a category picked
        val shouldNavigateToCategory = (viewModel.ooi.value?.category?.id == "4502" &&
                viewModel.ooi.value?.category?.title.isNullOrEmpty() &&
                !viewModel.isValidOoi &&
                forwardToCategoryPicker)

        // When neither picker will open but the point is still missing, the flag is re-armed so a
        // later load can forward to the geometry picker again.
        if (!shouldNavigateToCategory && !shouldNavigateToGeometry && data.point == null) {
            forwardToGeometryPicker = true
        }

        // Both fields are only set through setTextIfUnfocused.
        TextViewHelper.setTextIfUnfocused(locationNumberEdit, data.locationNumber)
        TextViewHelper.setTextIfUnfocused(locationLabelEdit, data.locationLabel)

        categoryButton?.setSubText(data.category?.title)

        // The colour is parsed before the icon loads and applied when Glide delivers the drawable;
        // a category without an icon id leaves the button image unchanged.
        val color = ColorUtils.parseColor(data.category?.icon?.color)

        data.category?.icon?.id?.let {
            OAGlide.with(this)
                .load(OAImage.builder(it).build())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        categoryButton?.setImage(resource, color)
                    }
                })
        }

        // The signpost button shows only while the category id is "4501" and is hidden for every
        // other or missing category.
        val isSignpost = data.category?.id == "4501"
        signpostButton?.visibility = if (isSignpost) View.VISIBLE else View.GONE

        // The category check comes before the geometry check, and each flag is cleared before its
        // picker opens, so the reload a picker causes cannot open it twice. The automatic category
        // picker neither navigates up, closes on its own, nor preselects.
        if (shouldNavigateToCategory) {
            forwardToCategoryPicker = false
            showFacilityTreePicker(false, false, false)
        } else if (shouldNavigateToGeometry) {
            forwardToGeometryPicker = false
            onEditGeometry()
        }

        // The titles of the responsible persons are joined with ", "; a null list passes null as
        // the subtext.
        responsiblesButton?.setSubText(data.responsiblePersons?.joinToString { snippet -> snippet.title })

        documentsFragment?.showDocuments(data.documents)
    }

    /**
     * Only the first matching branch runs, so the order of the checks decides which case a closing
     * picker falls into.
     */
    override fun onChildFragmentChanged(fragment: BaseFragment) {
        if (fragment is CategoryPickerFragment && (viewModel.ooi.value)?.point == null) {
            // Without a point, go back to the entry before this module
            for (index in parentFragmentManager.backStackEntryCount - 1 downTo 0) {
                val entry = parentFragmentManager.getBackStackEntryAt(index)
                if (entry.name == EditFacilityModuleFragment::class.java.name) {
                    if (index > 0) {
                        delegate.popBackStackTo(parentFragmentManager.getBackStackEntryAt(index - 1).name)
                    }
                    break
                }
            }
        } else if (fragment is CategoryPickerFragment && (viewModel.ooi.value)?.point != null && !fragment.isAutoClose) {
            onEditGeometry()
        } else if (fragment is GeometryPickerFragment && (viewModel.ooi.value)?.point != null && !geometryPickerCancelled) {
            // Geometry picker closed with a point set: pop it once this fragment is resumed
            lifecycleScope.launch {
                lifecycle.withResumed {
                    childFragmentManager.popBackStack()
                }
            }
        } else if (fragment is GeometryPickerFragment && (viewModel.ooi.value)?.point != null && childFragmentManager.backStackEntryCount > 0) {
            // Point set and child back stack entry present
            geometryPickerCancelled = false
            (viewModel as? FacilityViewModel)?.refresh()
            viewModel.refresh()
        } else if (fragment is GeometryPickerFragment && (viewModel.ooi.value)?.point != null && childFragmentManager.backStackEntryCount == 0) {
            // Point set without child back stack entry
            geometryPickerCancelled = false
        } else if (geometryPickerCancelled && forwardToCategoryPicker && !forwardToGeometryPicker) {
            // Geometry picker was cancelled
            geometryPickerCancelled = false
            (viewModel as? FacilityViewModel)?.refresh()
            viewModel.refresh()
        }

        // The base class is told about every child change, whichever branch ran.
        super.onChildFragmentChanged(fragment)
    }

    override fun onToolbarUpdate() {
        // A facility without an ooi id is new: once its value exists and the screen is not
        // closing, the category picker opens and the geometry picker is shown right after it, in
        // place of the usual toolbar update.
        if ((viewModel.ooi as OoiEditLiveData<Facility>).ooiId == null && viewModel.ooi.value != null && !fragmentStopped) {
            showFacilityTreePicker(false, true, false)
            onEditGeometry()
        } else {
            super.onToolbarUpdate()
        }
    }

    override fun onSavedClosed() {
        // The flag is set before the base class closes, so any toolbar update during the close
        // takes the normal path.
        fragmentStopped = true
        super.onSavedClosed()
    }

    override fun closeAfterDiscard() {
        fragmentStopped = true
        super.closeAfterDiscard()
    }

    /**
     * The point picker starts from the current point and category. Setting this fragment as its
     * target sends the result to onGeometryPicked.
     */
    override fun onEditGeometry() {
        (viewModel.ooi.value)?.let {
            val fragment = GeometryPickerFragment.create(
                GeometryPickerFragment.PickerType.POINT,
                it.point,
                null,
                null,
                null,
                false,
                false,
                it.category
            )
            fragment.setTargetFragment(this, 0)
            delegate.showFragment(fragment, null)
        }
    }

    override fun onCategoriesSelected(selectedCategories: MutableList<CategoryTree>) {
        // Only a selection of exactly one category is applied; an empty list or one with several
        // entries leaves the builder unchanged.
        if (selectedCategories.size == 1) {
            viewModel.bindEditAction { builder, _ ->
                builder.category(selectedCategories[0])
            }
        }
    }

    /**
     * The defaults give the manual behaviour; automatic opens pass false for navigate-up and
     * preselection.
     */
    private fun showFacilityTreePicker(shouldNavigateUp: Boolean = false, autoCloseOnSingleSelect: Boolean = true, preselectItems: Boolean = true) {
        val builder = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeSource.FACILITY_TREE)
            .setTitle(resources.getString(NavigationR.string.activities))
            .setSearchEnabled(true)
            .setSelectionOptions(true, autoCloseOnSingleSelect)
            .setNavigateUp(shouldNavigateUp)

        if (preselectItems) {
            (viewModel.ooi.value)?.category?.let {
                // The current category id is preselected as a set with one element.
                builder.setPreselectedItems(CollectionUtils.wrapInSet(it.id))
            }
        }

        val fragment = builder.build()

        showSubFragment(fragment)
    }

    override fun onResponsiblesSelected(responsibles: List<UserSnippet>) {
        viewModel.bindEditAction { builder, _ ->
            builder.responsiblePersons(responsibles)
        }
    }

    override fun onDocumentAction(fragment: EditDocumentsFragment, documentId: String, action: EditDocumentsFragment.Action) {
        // A missing facility, a view model of another type, or an unknown document id ends the
        // call without any action.
        val facility = (viewModel.ooi.value) ?: return
        val viewModel = viewModel as? FacilityViewModel ?: return

        val document = facility.documents?.find { document -> document.id == documentId } ?: return

        when (action) {
            EditDocumentsFragment.Action.VIEW -> {
                // The dialog goes through showDialogIfAbsent under a fixed tag.
                showDialogIfAbsent(DocumentDialogFragment.newInstance(document), "pdf_dialog_fragment")
            }
            EditDocumentsFragment.Action.REMOVE -> {
                viewModel.removeDocument(document)
            }
        }
    }

    override fun onDocumentPicked(fragment: EditDocumentsFragment, uri: Uri) {
        val viewModel = viewModel as? FacilityViewModel ?: return

        // The signed-in user is observed once, so author and source come from the user at pick
        // time. A URI that resolves to no document is dropped, and a resolved one is titled with
        // the URI's last path segment.
        SharedUserViewModel.userFor(this).observeOnce(safeViewLifecycleOwner) { user ->
            val uriString = uri.toString()

            viewModel.getDocumentByUri(uriString) { document ->
                if (document == null) return@getDocumentByUri

                val documentBuilder = document.newBuilder()
                    .title(uri.lastPathSegment)
                    .meta(Meta.builder()
                        .author(user?.meta?.author)
                        .source(user?.meta?.source)
                        .build())
                    .build()

                viewModel.addDocument(documentBuilder)
            }
        }
    }

    override fun onSignpostSelected(key: EditSignpostFragment.SignpostDataKey, data: PlatformDataObject?) {
        // Each key rebuilds the signpost info from the old facility and replaces one pole
        // attribute. The extensions are called on nullable receivers, so a facility without
        // signpost info or pole still gets both built.
        viewModel.bindEditAction { builder, oldFacility ->
            when (key) {
                EditSignpostFragment.SignpostDataKey.MOUNTING -> {
                    builder.signpostInfo(oldFacility.signpostInfo.toSignpostInfoBuilder()
                        .pole(oldFacility.signpostInfo?.pole.toPoleBuilder()
                            .mountingType(data).build()
                        ).build()
                    )
                }
                EditSignpostFragment.SignpostDataKey.FOOTING -> {
                    builder.signpostInfo(oldFacility.signpostInfo.toSignpostInfoBuilder()
                        .pole(oldFacility.signpostInfo?.pole.toPoleBuilder()
                            .footingType(data).build()
                        ).build()
                    )
                }
                EditSignpostFragment.SignpostDataKey.POLE -> {
                    builder.signpostInfo(oldFacility.signpostInfo.toSignpostInfoBuilder()
                        .pole(oldFacility.signpostInfo?.pole.toPoleBuilder()
                            .poleType(data).build()
                        ).build()
                    )
                }
            }
        }
    }

    override fun onSizeSelected(key: EditSignpostFragment.SizeKey, value: Int?) {
        // A cleared size (null) is stored as 0 rather than left empty.
        viewModel.bindEditAction { builder, oldFacility ->
            when (key) {
                EditSignpostFragment.SizeKey.LENGTH -> {
                    builder.signpostInfo(oldFacility.signpostInfo.toSignpostInfoBuilder()
                        .pole(oldFacility.signpostInfo?.pole.toPoleBuilder()
                            .length(value ?: 0).build()
                        ).build()
                    )
                }
                EditSignpostFragment.SizeKey.DIAMETER -> {
                    builder.signpostInfo(oldFacility.signpostInfo.toSignpostInfoBuilder()
                        .pole(oldFacility.signpostInfo?.pole.toPoleBuilder()
                            .diameter(value ?: 0).build()
                        ).build()
                    )
                }
            }
        }
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?) {
        // A null GeoJson means the picker was cancelled: only the flag is set, and the builder
        // keeps its point.
        if (geoJson == null) {
            geometryPickerCancelled = true
            return
        }

        viewModel.bindEditAction { builder, _ ->
            builder.point(geoJson.point)
        }
    }

    override fun onActivitiesChanged(activities: List<Category>) {
        viewModel.bindEditAction { builder, _ ->
            builder.activities(activities)
        }
    }

    override fun onReachabilityChanged(reachabilityType: PlatformDataObject) {
        // An empty id is stored as null, so clearing the reachability removes it instead of saving
        // "".
        viewModel.bindEditAction { builder, _ ->
            builder.reachabilityType(reachabilityType.id?.ifEmpty { null })
        }
    }

    /**
     * Both this callback and onTouristicWaysSelected replace the whole touristic way list.
     */
    override fun onTouristicWaysChanged(touristicWays: List<PlatformDataObject>) {
        viewModel.bindEditAction { builder, _ ->
            builder.touristicWays(touristicWays)
        }
    }

    override fun onTextChanged(key: Section, text: String) {
        // Only the long text and reachability text are stored; other sections fall into the empty
        // else branch.
        when (key) {
            Section.LONG -> {
                viewModel.bindEditAction { builder, oldFacility ->
                    builder.texts(oldFacility.texts.toTextsBuilder()
                        .longText(text)
                        .build()
                    )
                }
            }
            Section.REACHABILITY -> {
                viewModel.bindEditAction { builder, oldFacility ->
                    builder.texts(oldFacility.texts.toTextsBuilder()
                        .reachabilityText(text)
                        .build()
                    )
                }
            }
            else -> {}
        }
    }

    override fun onTouristicWaysSelected(touristicWays: List<PlatformDataObject>) {
        viewModel.bindEditAction { builder, _ ->
            builder.touristicWays(touristicWays)
        }
    }

    companion object {

        /**
         * Argument key for the optional preset category, read back in onCreateView.
         */
        private const val KEY_CATEGORY = "category"

        /**
         * Tag used to find the documents fragment again after recreation.
         */
        private const val TAG_EDIT_DOCUMENTS = "edit_documents_fragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment EditFacilityModuleFragment.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(ooiId: String? = null,
                        category: Category? = null) = EditFacilityModuleFragment().apply {

            // The module title is always set, while ooi_id and the category are written only when
            // given; without an ooi id the fragment edits a new facility.
            arguments = Bundle().apply {
                putInt("module_title_id", NavigationR.string.facilityLocation)

                if (ooiId != null) {
                    putString("ooi_id", ooiId)
                }

                if (category != null) {
                    BundleUtils.put(this, KEY_CATEGORY, category)
                }
            }
        }
    }
}
