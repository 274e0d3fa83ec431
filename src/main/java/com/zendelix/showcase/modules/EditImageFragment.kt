/*
 * Edits a single image object on top of a generic edit screen: it puts an image preview at the top
 * of the content container and writes license, source, author and location edits into the view
 * model's builder through update. Loaded data comes back through onDataLoaded into showImage,
 * which rebinds the preview and the publish switch. The arguments written by createWithOptions
 * decide whether save and delete use the base closing behaviour or instead report the change to
 * presenter and refresh the toolbar. updatePermissions enables the publish switch based on whether
 * PUBLISH is among the permissions.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import androidx.annotation.Keep
import app.avalanche.KnowledgePageFragment
import app.ui.binding.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.extensions.toMetaBuilder
import formatting.TextFormatter
import app.menu.OoiNavigator
import app.viewmodel.EditOoiViewModel
import app.viewmodel.ImageEditViewModel
import app.weather.SubScreenHost

class EditImageFragment : BaseOoiEditFragment<Image, Image.Builder>(), GeometryPickerFragment.GeometryPickerListener,
    EditImageLicenseFragment.LicenseListener {

    /**
     * Told about image changes when the screen runs outside standalone mode; while null, those
     * notifications are skipped.
     */
    @BaseFragment.Delegate
    var presenter: SubScreenHost? = null

    private var imageView: OoiPrimaryImageView? = null

    private var publishSwitch: Switch? = null

//region EditOoiModule

    override fun createViewModel(): EditOoiViewModel<Image, Image.Builder> {
        return ViewModelProvider(this).get(ImageEditViewModel::class.java)
    }

    override fun getCustomLayoutRes() = R.layout.layout_edit_image

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val holder = LayoutHolder(view)

        // The preview is created even if content_container is missing, and imageView is set either
        // way; index 0 puts it before the container's other children.
        val primaryImageView = OoiPrimaryImageView(requireContext())
        holder.findView<ViewGroup>(R.id.content_container)?.also {
            it.addView(primaryImageView, 0)
        }
        imageView = primaryImageView

        holder.findView<SelectionButton>(R.id.edit_button).also {
            // The license screen opens only once an image has loaded, so clicks before that do
            // nothing.
            it.setOnClickListener { v ->
                viewModel.ooi.value?.let { image ->
                    showSubFragment(EditImageLicenseFragment.newInstance(image))
                }
            }
        }

        holder.findView<SelectionButton>(R.id.tips_button).also {
            it.setOnClickListener { v ->
                KnowledgePageFragment.Config(OoiNavigator.HelpPage.CONTENT_IMAGE_RIGHTS).also { config ->
                    OoiNavigator.showKnowledgePage(this, config)
                }
            }
        }

        // Hide the right button
        rightButton?.visibility = View.GONE

        holder.findView<Switch>(R.id.switch_publish).also {
            // Kept so that showImage and updatePermissions can update the switch later.
            publishSwitch = it
            registerCheckedListener(it, createPublishSwitchListener())
        }

        return holder.view
    }

    /**
     * Updates the views from the edited [Image].
     */
    override fun onDataLoaded(data: Image?) {
        data?.let {
            showImage(it)
        }
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)
        publishSwitch?.also {
            it.isEnabled = permissions.contains(Permission.PUBLISH)
        }
    }

    /**
     * Outside standalone mode the screen stays open; presenter gets the id from the arguments, or
     * the loaded image's id if the argument is missing.
     */
    override fun onSavedClosed() {
        if (isStandaloneMode) {
            super.onSavedClosed()
        } else {
            val image = viewModel.ooi.value
            presenter?.onImageChanged(arguments?.getString("ooi_id") ?: image?.id, image)
            onToolbarUpdate()
        }
    }

    override fun onDeleteClosed() {
        if (isStandaloneMode) {
            super.onDeleteClosed()
        } else {
            val image = viewModel.ooi.value
            // Passing null as the image tells presenter that the image was deleted.
            presenter?.onImageChanged(arguments?.getString("ooi_id") ?: image?.id, null)
            onToolbarUpdate()
        }
    }

    /**
     * Defaults to standalone when there are no arguments or the key is absent.
     */
    val isStandaloneMode: Boolean
        get() = arguments?.getBoolean("standalone_mode", true) ?: true

    override val resetAlertRes: Int get() = com.zendelix.navigation.R.string.alert_reset_generic

    override val isMapEnabled: Boolean get() = false

//endregion

    private fun showImage(image: Image) {
        imageView?.bind(OAX(requireContext()), OAGlide.with(this), TextFormatter.default(requireContext()), image)
        // Checked only for the PUBLISHED workflow; a null meta or any other state unchecks the
        // switch.
        publishSwitch?.isChecked = image.meta?.workflow == Meta.WorkflowState.PUBLISHED
    }

    override fun onSourceChanged(imageId: String, source: String?) {
        // A null or blank value such as "  " clears the source instead of storing an empty name.
        val newSource = if (!source.isNullOrBlank()) Source.builder().name(source).build() else null
        viewModel.update {
            meta(
                it.meta.toMetaBuilder()
                    .source(newSource)
                    .build()
            )
        }
    }

    override fun onAuthorChanged(imageId: String, author: String?) {
        // Same rule as for the source: a blank author name becomes null.
        val newAuthor = if (!author.isNullOrBlank()) Author.builder().name(author).build() else null
        viewModel.update {
            meta(
                it.meta.toMetaBuilder()
                    .author(newAuthor)
                    .build()
            )
        }
    }

    /**
     * The license is stored as given, so null removes it from the meta.
     */
    override fun onLicenseChanged(imageId: String, license: License?) {
        viewModel.update {
            meta(
                it.meta.toMetaBuilder()
                    .license(license)
                    .build()
            )
        }
    }

    override fun onEditGeometry() {
        // Does nothing until an image has loaded; the current point is passed in so the picker can
        // start from it.
        val image = viewModel.ooi.value ?: return
        val fragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, image.point)
        // Setting the target fragment lets the picker report back through onGeometryPicked.
        fragment.setTargetFragment(this, 0)
        delegate.openFragment(fragment, null)
    }

//region GeometryPickerFragment.GeometryPickerListener

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?) {
        viewModel.update {
            // A null result leaves the existing point unchanged.
            if (geoJson != null) {
                point(geoJson.point)
            }
        }
    }

//endregion

    override val deleteLabelRes: Int get() = com.zendelix.navigation.R.string.alert_delete_text

    override val isDeleteVisible: Boolean get() {
        // Delete shows only if the base class allows it and the hide_delete_button argument is not
        // true.
        return super.isDeleteVisible && !(arguments?.getBoolean("hide_delete_button") ?: false)
    }

    companion object {
        @JvmStatic
        @Keep
        fun newInstance(image: Image): EditImageFragment {
            // Uses the defaults: standalone mode with the delete button visible.
            return createWithOptions(image)
        }

        @Keep
        fun createWithOptions(
            image: Image,
            standaloneMode: Boolean = true,
            hideDeleteButton: Boolean = false
        ): EditImageFragment {
            return Bundle().let {
                it.putInt("module_title_id", com.zendelix.navigation.R.string.edit_image)
                // The id is stored on its own so the save and delete callbacks can report it even
                // when no image is loaded.
                it.putString("ooi_id", image.id)
                it.putBoolean("standalone_mode", standaloneMode)
                BundleUtils.put(it, "image", image)
                it.putBoolean("hide_delete_button", hideDeleteButton)
                EditImageFragment().apply { arguments = it }
            }
        }
    }
}
