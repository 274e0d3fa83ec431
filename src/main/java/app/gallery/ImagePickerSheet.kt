/*
 * Offers a bottom sheet for adding photos: take a new one, choose one from the device, or pick
 * existing images from an embedded snippet list. Each choice is passed to the PickerListener,
 * which receives the sheet itself along with selected image ids. Selection in the list runs two
 * ways: a plain item click sends one id at once, while the add-selected button sends all ids
 * selected in the list's adapter. The sheet follows the list's action mode to hide that button
 * while the mode is active and show it again when it ends.
 */
package app.gallery

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.annotation.Keep
import collections.CollectionUtils2
import app.dialog.BaseDialogFragment
import display.DensityUtils
import app.quadelia.EmptyStateModel
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippet.LayoutHelper

class ImagePickerSheet : BaseDialogFragment(), SnippetListFragment.ItemClickListener, SnippetListFragment.ActionModeListener {

    interface PickerListener {
        /**
         * Ids come from snippets and may be null; a single click passes a list of one.
         */
        fun onItemsSelected(fragment: ImagePickerSheet, selectedIds: List<String?>)
        fun onChoosePhoto(fragment: ImagePickerSheet)
        fun onTakePhoto(fragment: ImagePickerSheet)
    }

    @BaseFragment.Delegate
    internal var listener: PickerListener? = null

    private var toolbar: Toolbar? = null
    private var takePhotoButton: SelectionButton? = null
    private var choosePhotoButton: SelectionButton? = null
    private var addSelectedButton: StandardButton? = null

    companion object {

        @Keep
        fun newInstance(showOwnImages: Boolean): ImagePickerSheet {
            val imagePickerSheet = ImagePickerSheet()

            val arguments = Bundle()
            arguments.putBoolean("lock_bottom_sheet", true)
            arguments.putBoolean("show_own_images", showOwnImages)
            imagePickerSheet.arguments = arguments

            return imagePickerSheet
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_image_picker_bottom_sheet_dialog, inflater, container)

        toolbar = layoutHolder.findView(R.id.toolbar) as Toolbar?
        LayoutHelper.setupDialogToolbar(this, toolbar, getString(com.zendelix.navigation.R.string.add_photo))

        val context = requireContext()

        val defaultImagePadding = DensityUtils.dpToPx(context, 4f)

        takePhotoButton = layoutHolder.findView(R.id.btn_take_photo) as SelectionButton?
        takePhotoButton?.setIcon(R.drawable.ic_camera_gray_24dp, defaultImagePadding)
        takePhotoButton?.setOnClickListener { listener?.onTakePhoto(this) }

        // Devices without any camera never see the take-photo button.
        getContext()?.packageManager?.let {
            if (!it.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                takePhotoButton?.visibility = View.GONE
            }
        }

        choosePhotoButton = layoutHolder.findView(R.id.btn_choose_photo) as SelectionButton?
        choosePhotoButton?.setIcon(R.drawable.ic_folder_gray_24dp, defaultImagePadding)
        choosePhotoButton?.setOnClickListener { listener?.onChoosePhoto(this) }

        addSelectedButton = layoutHolder.findView(R.id.btn_add_selected) as StandardButton?
        addSelectedButton?.setOnClickListener {
            (childFragmentManager.findFragmentById(R.id.fragment_container_list) as? SnippetListFragment)?.let {
                // Sends nothing if the list fragment is not found in the container.
                listener?.onItemsSelected(this, CollectionUtils.asIdList(it.listAdapter?.selectedItems))
            }
        }

        // After recreation the child fragment manager already restores the list, so a new one is
        // added only when the container is empty.
        if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_list,
                    SnippetListFragment.newBuilder().setCardType(4)
                        .setEmptyViewConfiguration(
                            EmptyStateModel.newBuilder().setImageRes(R.drawable.images_empty).setText(getString(com.zendelix.navigation.R.string.notice_noImages)).build()
                        )
                        .setMode(0)
                        .setSwipeToRefresh(false)
                        .setRepositoryQuery(ImagesRepositoryQuery.builder().build())
                        .build()
                )
                .commit()
        }

        arguments?.let {
            // Missing arguments or a missing key both leave the own-images section visible, since
            // the default is true.
            val showOwnImages = it.getBoolean("show_own_images", true)
            if (!showOwnImages) {
                layoutHolder.findView<View>(R.id.layout_own_images)?.visibility = View.GONE
            }
        }

        return layoutHolder.view
    }

    override fun onActionModeDestroyed(actionMode: ActionMode?) {
        addSelectedButton?.visibility = View.VISIBLE
    }

    /**
     * The add-selected button stays hidden for as long as the list's action mode is active.
     */
    override fun onActionModeCreated(actionMode: ActionMode?) {
        addSelectedButton?.visibility = View.GONE
    }

    /**
     * Reports every action item as handled without doing anything with it.
     */
    override fun onActionItemSelected(fragment: SnippetListFragment?, actionMode: ActionMode?, menuItem: MenuItem?): Boolean {
        return true
    }

    /**
     * A plain click selects just that snippet and reports its id at once.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        listener?.onItemsSelected(this, CollectionUtils2.singletonList(snippet.id))
    }
}
