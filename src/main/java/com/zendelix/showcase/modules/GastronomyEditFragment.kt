/*
 * Shows an editing screen for a gastronomy object, where the base class supplies a
 * GastronomyViewModel through createViewModel and every user edit goes back through
 * viewModel.update builder lambdas. Loaded data flows the other way through onDataLoaded into the
 * text field, category button and publish switch. The text watcher, category picker and geometry
 * picker are the three edit paths, and the pickers report back through the listener interfaces
 * this class implements. A saved flag makes the point picker open on its own at most once, for an
 * object that has no point and is not yet valid. Whether the publish switch is visible and enabled
 * depends on the dms__enabled resource, on ownership and on the PUBLISH permission.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import app.ui.binding.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import app.extensions.toTextsBuilder
import app.livedata.CategoryTreeLiveData
import app.picker.CategoryPickerFragment
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.EditOoiViewModel
import app.viewmodel.GastronomyViewModel

/**
 * Presents options to edit a gastronomy ooi/poi.
 */
class GastronomyEditFragment : BaseOoiEditFragment<Gastronomy, Gastronomy.Builder>(),
    GeometryPickerFragment.GeometryPickerListener,
    CategoryPickerFragment.CategoryPickerListener {

    /**
     * Assigned in onCreateView and null before it, so every use goes through a safe call.
     */
    private var editText: EditText? = null

    private var categoryButton: SelectionButton? = null

    private var publishSwitch: Switch? = null

    override fun getCustomLayoutRes(): Int = de.alpstein.alpregio.HistorischesWeserbergland.R.layout.layout_edit_gastronomy

    override fun createViewModel(): EditOoiViewModel<Gastronomy, Gastronomy.Builder> {
        return ViewModelProvider(this).get(GastronomyViewModel::class.java)
    }

    /**
     * Stays true until the point picker has been opened automatically once; it is saved under
     * "forward_to_geometry_picker" so a recreated fragment does not open it again.
     */
    private var forwardToGeometryPicker = true

    /**
     * A null object leaves the views as they are; this method can run again whenever the loaded
     * object changes.
     */
    override fun onDataLoaded(data: Gastronomy?) {
        if (data == null) {
            return
        }

        // Example: a new object with point null, isValidOoi false and the flag still true shows
        // the busy state, fills the fields, then opens the picker; if any of the three conditions
        // fails, the picker stays closed.
        val showGeometryPicker =
            (data.point == null) && (!viewModel.isValidOoi) && forwardToGeometryPicker
        if (showGeometryPicker) {
            setLoadingState(LoadingStateView.LoadingState.BUSY)
        }

        TextViewHelper.setTextIfUnfocused(editText, data.texts?.long)
        categoryButton?.subText = data.category?.title
        // A missing meta or any workflow other than PUBLISHED leaves the switch unchecked.
        publishSwitch?.isChecked = (data.meta?.workflow == Meta.WorkflowState.PUBLISHED)

        if (resources.getBoolean(R.bool.dms__enabled)) {
            // For content not owned by the user, publishing depends on the PUBLISH permission
            if (!RepositoryManager.instance(requireContext()).utils().isOwnedContent(data)) {
                // A missing meta or permission set disables the switch; for owned content the
                // enabled state is left as it was.
                publishSwitch?.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) ?: false
            }
        }

        if (showGeometryPicker) {
            // The flag is cleared before the picker opens, so a later reload of the data cannot
            // open it a second time.
            forwardToGeometryPicker = false // Important to reset
            onEditGeometry()
        }
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)
        // The enabled state here comes only from the given set and does not look at ownership or
        // dms__enabled.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override val deleteLabelRes: Int get() {
        return R.string.alert_delete_text
    }

    override val resetAlertRes: Int get() {
        return R.string.alert_reset_generic
    }

    override fun onEditGeometry() {
        // Does nothing until an object has loaded, because the picker starts from its current
        // point.
        val data = viewModel.ooi.value ?: return
        val fragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, data.point)
        // The target fragment is how the picker finds this class to call onGeometryPicked.
        fragment.setTargetFragment(this, 0)
        delegate.showModule(fragment, null)
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?) {
        // A null result still calls update, but it leaves the point unchanged.
        viewModel.update {
            if (geoJson != null) {
                point(geoJson.point)
            }
        }
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // An empty selection or more than one category is ignored, matching the single-select
        // picker opened below.
        if (selectedCategories.size == 1) {
            viewModel.update {
                category(selectedCategories[0])
            }
        }
    }

    /**
     * Opens a single-select picker on the gastronomy category tree and preselects the current
     * category's id when one is set.
     */
    private fun onCategoryButtonClick(view: View) {
        val builder = CategoryPickerFragment.builder()
                .setTreeSource(CategoryTreeLiveData.TreeSource.GASTRONOMY_TREE)
                .setTitle(resources.getString(R.string.choose_category))
                .setSingleSelect(true)
                .setSelectionOptions(true, true)

        val category = viewModel.ooi.value?.category
        if (category != null) {
            builder.setPreselectedItems(CollectionUtils.wrapInSet(category.id))
        }

        val pickerFragment = builder.build()
        showSubFragment(pickerFragment)
    }

    /**
     * The flag defaults to true for a fresh fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restore forwardToGeometryPicker
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(rootView)

        rightButton?.visibility = View.GONE

        editText = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.edit_text_gastronomy) as EditText?
        registerTextWatcher(editText, object : SimpleTextWatcher() {
            override fun onTextEdited(editable: Editable) {
                // Each edit writes the same string into both the long text and the teaser text;
                // the other text fields are copied from the current texts.
                viewModel.update { currentData ->
                    texts(currentData.texts.toTextsBuilder().longText(editable.toString()).build())
                        .teaserText(editable.toString())
                }
            }
        })

        categoryButton = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.button_gastronomy_category) as SelectionButton?
        categoryButton?.setOnClickListener { onCategoryButtonClick(it) }

        publishSwitch = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.switch_publish) as Switch?
        registerCheckedListener(publishSwitch, createPublishSwitchListener())

        // With dms__enabled false, both the publish switch and the community header are hidden.
        if (!resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            layoutHolder.findView<View>(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_community).visibility = View.GONE
        }

        return layoutHolder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the flag so that onCreate can restore it.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String?): GastronomyEditFragment {
            return GastronomyEditFragment.createWithArguments(ooiId)
        }

        @JvmStatic
        fun createWithArguments(ooiId: String? = null, initialPoint: ApiLocation? = null): GastronomyEditFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", if (ooiId == null) {
                R.string.poi_create
            } else {
                R.string.poi
            })
            if (ooiId != null) {
                arguments.putString("ooi_id", ooiId)
            }
            if (initialPoint != null) {
                val initialArguments = BundleUtils.put(Bundle(), "location", initialPoint)
                arguments.putBundle("initial_args", initialArguments)
            }
            val fragment = GastronomyEditFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
