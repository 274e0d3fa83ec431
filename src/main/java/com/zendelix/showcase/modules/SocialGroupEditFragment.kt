/*
 * Edits a social group: each form field, switch, radio button and picker result is turned into a
 * closure passed to viewModel.bindEditAction, which changes the group's builder, and onDataLoaded
 * writes each loaded group back into the same views. onCreateView must run first, because it looks
 * up the views and attaches their listeners. onActivityCreated then registers the member-picker
 * result listener and starts observing the user and the activity category tree. The input
 * container is made visible only once a non-null user arrives. The activity, region and member
 * pickers and the image picker report back through the listener interfaces this class implements,
 * plus one fragment-result key.
 */
package com.zendelix.showcase.modules

import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.annotation.IdRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.annotation.Keep
import app.ui.binding.LayoutHolder
import app.picker.CategoryPickerFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.dialog.AlertDialogFragment
import app.edit.EditFavoriteRegionFragment
import app.extensions.canExecuteTransaction
import app.extensions.toApiLocation
import app.extensions.toTextsBuilder
import app.gallery.ImageViewerFragment
import editing.ImagePickerFragment
import app.livedata.CategoryTreeLiveData
import app.pelvanix.ui.UserPickerFragment
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.setFullScreenHeight
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.EditOoiViewModel
import app.viewmodel.SocialGroupViewModel
import app.viewmodel.CategoryTreeViewModel
import com.zendelix.sdk.utils.extensions.findCategory

/**
 * Implements Observer<User?> itself, so the user LiveData watched in observeViewModel calls
 * onChanged on this fragment directly.
 */
class SocialGroupEditFragment : BaseOoiEditFragment<SocialGroup, SocialGroup.Builder>(),
    EditFavoriteRegionFragment.OnFavoriteRegionsChangedListener, CategoryPickerFragment.CategoryPickerListener, Observer<User?>, ImagePickerFragment.Listener {

    /**
     * Every view reference here is assigned in onCreateView and used only through safe calls, so
     * code that runs before the view exists does nothing to the UI.
     */
    private var groupImage: ImageView? = null

    private var editImageButton: FloatingActionButton? = null

    private var titleEdit: EditText? = null

    private var descriptionEdit: EditText? = null

    /**
     * Wraps the visibility switch; onDataLoaded and onVisibilityChecked hide it for public groups
     * and show it for private and hidden ones.
     */
    private var visibilityContainer: LinearLayout? = null

    /**
     * On means PRIVATE and off means HIDDEN, but only while the public radio is not checked (see
     * onVisibilityChanged).
     */
    private var visibilitySwitch: SwitchCompat? = null

    private var publicRadio: RadioButton? = null

    private var privateRadio: RadioButton? = null

    private var activitiesButton: SelectionButton? = null

    private var placesButton: SelectionButton? = null

    private var membersButton: SelectionButton? = null

    private var inputContainer: LinearLayout? = null

    private var loadingState: LoadingStateView? = null

    /**
     * Last non-null user delivered to onChanged; onImageSelected reads its meta for the image and
     * returns false while it is still null.
     */
    private var user: User? = null

    /**
     * Favored-sports tree from observeViewModel, used by categoryTitle to turn activity ids into
     * titles; stays null until the tree first arrives.
     */
    private var activityTree: CategoryTree? = null
    override val isTitleEditable: Boolean get() {
        return false
    }

    override fun getCustomLayoutRes(): Int {
        return AppR.layout.layout_edit_social_group
    }

    override val isMapEnabled: Boolean get() {
        return false
    }

    override fun onEditGeometry() {
        // Do nothing
    }

    /**
     * The ids arrive under "selected_user_ids"; a missing array is treated as empty and binds
     * nothing. Each id becomes a participant holding only its id.
     */
    private fun onUserPickerResult(requestKey: String, result: Bundle) {
        val selectedUserIds = result.getStringArray("selected_user_ids")
            ?: emptyArray<String>()
        if (selectedUserIds.isEmpty()) {
            return
        }
        viewModel.bindEditAction { builder, _ ->
            with(builder) {
                participants(
                    selectedUserIds.map { userId ->
                        SocialGroupParticipant.builder()
                            .id(userId)
                            .build()
                    }
                )
            }
        }

        // An invitation is sent only for a group the repository does not report as unsynced. The
        // call runs async with a null callback, so its outcome is not checked here.
        viewModel.ooi.value?.let { socialGroup ->
            if (!RepositoryManager.instance(context).utils().isUnsyncedContent(socialGroup)) {
                // Using the manager to send an invitation call
                RepositoryManager.instance(context)
                    .socialGroups
                    .invite(socialGroup.id, selectedUserIds.toList())
                    .async(null)
            }
        }
    }

    /**
     * Tagged "image_picker"; the picked images come back through onAddedImages or onImageSelected.
     */
    private fun pickImage() {
        showDialogIfAbsent(ImagePickerFragment.newInstance(), "image_picker")
    }

    override fun createViewModel(): EditOoiViewModel<SocialGroup, SocialGroup.Builder> {
        // Scoped to this fragment through ViewModelProvider(this).
        return ViewModelProvider(this).get(SocialGroupViewModel::class.java)
    }

    /**
     * Used by checkVisibilityRadio to detach the click listeners while it checks radios in code,
     * and setRadioListeners reattaches them afterwards.
     */
    private fun clearRadioListeners() {
        publicRadio?.setOnClickListener(null)
        privateRadio?.setOnClickListener(null)
    }

    /**
     * Reload action of the error state set in onChanged; a refresh lets the user observer fire
     * again.
     */
    fun onReloadClick(view: View) {
        viewModel.refresh()
    }

    private fun setRadioListeners() {
        publicRadio?.setOnClickListener(clickListener)
        privateRadio?.setOnClickListener(clickListener)
    }

    /**
     * Listener of the visibility switch. When switched on, the state follows the checked radio:
     * public gives PUBLIC, while private or no radio at all gives PRIVATE. Switched off always
     * gives HIDDEN. For example, private radio checked and switch off binds HIDDEN.
     */
    private fun onVisibilityChanged(button: CompoundButton, checked: Boolean) {
        if (checked) {
            when (getCheckedVisibilityId()) {
                AppR.id.public_radio_button -> viewModel.bindEditAction { builder, _ -> builder.groupState(GroupState.PUBLIC) }
                else -> viewModel.bindEditAction { builder, _ -> builder.groupState(GroupState.PRIVATE) }
            }
        } else {
            viewModel.bindEditAction { builder, _ -> builder.groupState(GroupState.HIDDEN) }
        }
    }

    /**
     * Public is tested first and null means neither radio is checked, which onVisibilityChanged
     * treats like private.
     */
    private fun getCheckedVisibilityId(): Int? {
        if (publicRadio?.isChecked == true) {
            return publicRadio?.id
        }
        if (privateRadio?.isChecked == true) {
            return privateRadio?.id
        }
        return null
    }

    private fun observeViewModel() {
        // BUSY stays until onChanged replaces it with IDLE or ERRONEOUS.
        loadingState?.setState(LoadingState.BUSY)
        if (viewModel is SocialGroupViewModel) {
            (viewModel as SocialGroupViewModel).getUser().observe(lifecycleOwner, this)
        }
        // The activity titles come from the tree the activities are picked from.
        ViewModelProvider(this).get(CategoryTreeViewModel::class.java)
            .loadCategoryTree(CategoryTreeLiveData.TreeSource.FAVORED_SPORTS, true)
            .observe(lifecycleOwner) { tree ->
                activityTree = tree
                // The tree can arrive after the group, so the activity titles are rebuilt on each
                // tree emission from the activities currently loaded.
                updateActivitiesText(viewModel.ooi.value?.activities)
            }
    }

    /**
     * A null user leaves the input container as it was and shows a reload prompt that calls
     * onReloadClick.
     */
    override fun onChanged(userProfile: User?) {
        if (userProfile != null) {
            loadingState?.setState(LoadingState.IDLE)
            inputContainer?.visibility = View.VISIBLE
            user = userProfile
        } else {
            loadingState?.setState(LoadingState.ERRONEOUS)
            loadingState?.setMessage(getString(R.string.action_try_reload))
            loadingState?.setOnReloadClickListener { onReloadClick(it) }
        }
    }

    /**
     * Called by the region picker opened in showRegionsPicker.
     */
    override fun onRegionsChanged(fragment: EditFavoriteRegionFragment?, regions: List<OoiDetailed>) {
        regions ?: return
        val regionIds = CollectionUtils.asIdSet(regions)
        // When the picked ids match the group's current region ids, nothing is bound.
        if (regionIds == CollectionUtils.asIdSet(viewModel.ooi.value?.regions)) {
            // Do nothing the ids have not changed
            return
        }

        // Only Region objects are kept, each reduced to its id and title; other OoiDetailed types
        // are dropped. For example, a Region plus one other object yields a list of one.
        val regionSnippets = regions.mapNotNull { region ->
            (region as? Region)?.let { reg ->
                RelatedRegion.builder()
                    .title(reg.title)
                    .id(reg.id)
                    .build()
            }
        }.toMutableList()

        // Binding edit action
        viewModel.bindEditAction { builder, _ ->
            builder.regions(regionSnippets)
        }
    }

    /**
     * Runs for each loaded group. It returns early without data or once the fragment has no
     * context, because the button tint and the member strings need a context.
     */
    override fun onDataLoaded(data: SocialGroup?) {
        if (data == null) {
            return
        }
        val context = context ?: return

        // Title
        data.title?.let { title ->
            TextViewHelper.setTextIfUnfocused(titleEdit, title)
        }

        // Texts
        data.texts?.long?.let { text ->
            TextViewHelper.setTextIfUnfocused(descriptionEdit, text)
        }

        // Image
        setLoadingState(LoadingState.IDLE)
        // The edit button gets its camera icon, white tint and click handler only here, so before
        // the first load it opens nothing.
        editImageButton?.setImageResource(AppR.drawable.ic_camera)
        editImageButton?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
        editImageButton?.setOnClickListener { onImageClick(it) }
        // The image is loaded only when the group has a primary image id, and the view's height is
        // then set through setFullScreenHeight.
        data.primaryImage?.id?.let { primaryImageId ->
            groupImage?.let {
                OAGlide.with(this)
                    .load(OAImage.builder(primaryImageId).build())
                    .placeholder(AppR.drawable.user_profile_background_default)
                    .into(it)

                it.setFullScreenHeight()
            }
        }

        // PUBLIC checks the public radio and hides the switch. PRIVATE and HIDDEN both check the
        // private radio and differ only in the switch. Setting the switch here calls
        // onVisibilityChanged when its value changes, which binds the same state again, because
        // the private radio is already checked by then. Any other state leaves the views as they
        // were.
        when (data.groupState) {
            GroupState.PUBLIC -> {
                checkVisibilityRadio(AppR.id.public_radio_button)
                visibilityContainer?.visibility = View.GONE
            }
            GroupState.PRIVATE -> {
                checkVisibilityRadio(AppR.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = true
            }
            GroupState.HIDDEN -> {
                checkVisibilityRadio(AppR.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = false
            }
            else -> {
                // do nothing
            }
        }

        updateActivitiesText(data.activities)
        // Region titles come from the titles stored on each RelatedRegion, joined with ", ".
        placesButton?.setSubText(UriBuilder.joinTokens(", ", data.regions) { region: RelatedRegion -> regionTitle(region) })
        // The string is chosen by the participant count, and "{0}" is replaced with that count.
        // For example, 3 participants use socialGroup_membersN with "{0}" turned into "3", and 1
        // participant uses socialGroup_members1.
        membersButton?.setSubText(
            when {
                data.participants.size == 0 -> context.getString(R.string.socialGroup_members0).replace("{0}", data.participants.size.toString())
                data.participants.size == 1 -> context.getString(R.string.socialGroup_members1).replace("{0}", data.participants.size.toString())
                else                        -> context.getString(R.string.socialGroup_membersN).replace("{0}", data.participants.size.toString())
            }
        )
    }

    /**
     * Sets both radios so that exactly one is checked; an id other than the two radio ids changes
     * neither.
     */
    private fun checkVisibilityRadio(@IdRes id: Int) {
        clearRadioListeners()
        if (id == AppR.id.private_radio_button) {
            publicRadio?.isChecked = false
            privateRadio?.isChecked = true
        } else if (id == AppR.id.public_radio_button) {
            publicRadio?.isChecked = true
            privateRadio?.isChecked = false
        }
        setRadioListeners()
    }

    /**
     * Built once per fragment instance and shared by both radios through setRadioListeners.
     */
    private val clickListener = View.OnClickListener { view: View -> onVisibilityRadioClick(view) }

    private fun onVisibilityRadioClick(view: View) {
        @IdRes val id = view.id
        onVisibilityChecked(id)
    }

    /**
     * Every current image is queued for removal, and the primary image too when it is found among
     * them. Only the first new image is kept, marked IS_PRIMARY and stored; any further images are
     * ignored.
     */
    override fun onAddedImages(fragment: ImagePickerFragment, images: List<Image>) {
        if (images.isEmpty()) {
            return
        }

        // Remove the old images from the edit builder
        viewModel.ooi.value?.images?.forEach { viewModel.removeImageAsync(it) }

        // Look for the primary image in old existing images
        viewModel.ooi.value?.primaryImage?.let { primaryImage ->
            viewModel.ooi.value?.images?.let { RepositoryManager.instance(context).utils().getObjectByIdIfContained(primaryImage, it) }?.let { storedPrimaryImage ->
                with(viewModel) {
                    removeImageAsync(storedPrimaryImage)
                }
            }
        }

        // Adding the image to the builder
        val image = images[0]
            .newBuilder()
            .addRelation(ImageSnippet.Relation.IS_PRIMARY)
            .build()

        // Storing image
        viewModel.storeImage(image)
    }

    /**
     * Returns false only when no user is known yet; otherwise it returns true even if no image
     * matches the uri.
     */
    override fun onImageSelected(fragment: ImagePickerFragment, uri: Uri, location: Location?): Boolean {
        // Need a user for the image meta
        val user = user ?: return false

        // Remove the old images from the edit builder
        viewModel.ooi.value?.images?.forEach { viewModel.removeImageAsync(it) }

        // Look for the primary image in old existing images
        viewModel.ooi.value?.primaryImage?.let { primaryImage ->
            viewModel.ooi.value?.images?.let { RepositoryManager.instance(context).utils().getObjectByIdIfContained(primaryImage, it) }?.let { storedPrimaryImage ->
                with(viewModel) {
                    removeImageAsync(storedPrimaryImage)
                }
            }
        }

        // Look in the builder for the image with the same uri, then update its values
        viewModel.findImageByUri(uri.toString()) { image ->
            image ?: return@findImageByUri
            image
                .newBuilder()
                .point(location?.toApiLocation())
                .meta(
                    Meta.builder()
                        .author(user.meta?.author)
                        .source(user.meta?.source)
                        .build()
                )
                .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                .build()
                .also { viewModel.storeImage(it) }
        }
        return true
    }

    /**
     * Handles radio clicks. It binds the state, then checks the radios in code, then shows or
     * hides the switch container. A null or unknown id changes nothing.
     */
    private fun onVisibilityChecked(@IdRes checkedId: Int?) {
        when (checkedId) {
            AppR.id.public_radio_button  -> {
                viewModel.bindEditAction { builder, _ -> builder.groupState(GroupState.PUBLIC) }
                checkVisibilityRadio(AppR.id.public_radio_button)
                visibilityContainer?.visibility = View.GONE
            }
            AppR.id.private_radio_button -> {
                viewModel.bindEditAction { builder, _ -> builder.groupState(GroupState.PRIVATE) }
                checkVisibilityRadio(AppR.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only the image-options dialog with a non-negative index is handled here; anything else goes
     * to the base class. The indices follow the option list in showImageOptions: 0 view, 1 change,
     * 2 edit, 3 remove. The dialog is dismissed after any handled index.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        if ("change_picture_dialog" == fragment.tag && which > -1) {
            when (which) {
                0    -> try {
                    // The viewer gets a one-item list holding an image built from the primary
                    // image id, and starts at position 0.
                    val image = Image.builder().id(viewModel.ooi.value?.primaryImage?.id).build()
                    delegate.showFragment(ImageViewerFragment.newInstanceWithOptions(CollectionUtils.wrap(image), 0, true, true), null)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
                1    -> try {
                    pickImage()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
                3    -> try {
                    val image = Image.builder().id(viewModel.ooi.value?.primaryImage?.id).build()
                    // Removal uses an image built from only the primary image id.
                    viewModel.removeImageAsync(image)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
                2    -> try {
                    // Opens the image editor in the sub-module container on the back stack, but
                    // only when a group is loaded and a transaction can run.
                    viewModel.ooi.value?.let {
                        val image = Image.builder()
                            .id(it.primaryImage!!.id)
                            .build()
                        val editImageFragment = EditImageFragment.createWithOptions(image, false, true)
                        if (canExecuteTransaction(this)) {
                            childFragmentManager.beginTransaction()
                                .replace(AppR.id.fragment_container_sub_module, editImageFragment)
                                .addToBackStack(null)
                                .commit()
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
            fragment.dismiss()
        } else {
            super.onClick(fragment, which)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // onCreateView has already run by this point, so the views that the observers below update
        // are assigned.
        super.onActivityCreated(savedInstanceState)

        // Receives the member picker's result under this key on the parent fragment manager, bound
        // to lifecycleOwner.
        parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", lifecycleOwner) { requestKey: String, result: Bundle ->
            onUserPickerResult(requestKey, result)
        }
        observeViewModel()
    }

    /**
     * Returns null when the base class gives no view; otherwise the views are looked up and wired
     * before the layout is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        val layoutHolder = LayoutHolder(rootView)
        setupToolbar(layoutHolder.findView(AppR.id.toolbar))
        groupImage = layoutHolder.findView(AppR.id.social_group_image)
        editImageButton = layoutHolder.findView(AppR.id.edit_social_group_image_button)
        markInsetsHandled(layoutHolder.view)
        titleEdit = layoutHolder.findView(AppR.id.social_group_title_edit_text)
        descriptionEdit = layoutHolder.findView(AppR.id.social_group_description_edit_text)
        privateRadio = layoutHolder.findView(AppR.id.private_radio_button)
        publicRadio = layoutHolder.findView(AppR.id.public_radio_button)
        visibilityContainer = layoutHolder.findView(AppR.id.visibility_container)
        visibilitySwitch = layoutHolder.findView(AppR.id.visibility_switch)
        loadingState = layoutHolder.findView(AppR.id.loading_state)
        inputContainer = layoutHolder.findView(AppR.id.input_content_container)

        // TITLE
        registerTextWatcher(
            titleEdit,
            object : SimpleTextWatcher() {
                // Each edit binds the whole current title text.
                override fun onTextEdited(editable: Editable) {
                    viewModel.bindEditAction { builder, _ -> builder.title(editable.toString()) }
                }
            }
        )

        // DESCRIPTION
        registerTextWatcher(
            descriptionEdit,
            object : SimpleTextWatcher() {
                override fun onTextEdited(editable: Editable) {
                    // Starts from the current data's texts and replaces only the long text with
                    // the edited description.
                    viewModel.bindEditAction { builder, currentData ->
                        builder.texts(
                            currentData.texts.toTextsBuilder().longText(editable.toString()).build()
                        )
                    }
                }
            }
        )

        // SELECTION BUTTONS
        activitiesButton = layoutHolder.findView(AppR.id.favorite_activities)
        // Results come back through onRegionsChanged and, for members, through the fragment-result
        // key registered in onActivityCreated.
        placesButton = layoutHolder.findView(AppR.id.favorite_places)
        membersButton = layoutHolder.findView(AppR.id.group_members)

        // VISIBILITY
        visibilitySwitch?.setOnCheckedChangeListener { button, checked ->
            onVisibilityChanged(button, checked)
        }

        // REGIONS CATEGORIES MEMBERS
        activitiesButton?.setOnClickListener { showActivitiesPicker(it) }
        placesButton?.setOnClickListener { showRegionsPicker(it) }
        membersButton?.setOnClickListener { showParticipantsPicker(it) }
        // Attached last, after the radio views are assigned.
        setRadioListeners()
        return layoutHolder.view
    }

    private fun showActivitiesPicker(view: View?) {
        // Uses the same tree source as observeViewModel, so the picked ids can be resolved to
        // titles. The current activities are preselected, and the selection returns through
        // onCategoriesSelected.
        val picker = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeSource.FAVORED_SPORTS)
            .setTitle(getString(R.string.socialGroup_activities))
            .setPreselectedItems(CollectionUtils.safe(viewModel.ooi.value?.activities))
            .build()

        // canExecuteTransaction guards the commit; when it is false, the tap does nothing.
        if (canExecuteTransaction(this)) {
            childFragmentManager.beginTransaction()
                .replace(AppR.id.fragment_container_sub_module, picker)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun showRegionsPicker(view: View?) {
        // Passes the ids of the current regions; the result returns through onRegionsChanged.
        val picker = EditFavoriteRegionFragment.newInstance(CollectionUtils.asIdList(CollectionUtils.safe(viewModel.ooi.value?.regions)))
        if (canExecuteTransaction(this)) {
            childFragmentManager.beginTransaction()
                .replace(AppR.id.fragment_container_sub_module, picker)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun showParticipantsPicker(view: View?) {
        // The current participant ids are passed with a string resource, so the picker can mark
        // users already in the group; with no group loaded, the list is empty.
        val alreadyInvited = viewModel.ooi.value?.participants?.map { sgp ->
            sgp.id
        } ?: emptyList()
        val picker = UserPickerFragment.newInstance(
            alreadyInvited,
            R.string.socialgroups_already_invited_user
        )
        if (canExecuteTransaction(this)) {
            delegate.showFragment(picker, null)
        }
    }

    /** The activities are category ids; ids not (yet) found in the activity tree are left out. */
    private fun updateActivitiesText(activities: List<String>?) {
        activitiesButton?.setSubText(UriBuilder.joinTokens(", ", activities) { id: String -> categoryTitle(id) })
    }

    private fun categoryTitle(id: String): String? {
        return activityTree?.findCategory(id)?.title
    }

    /**
     * The title was copied onto the RelatedRegion when it was bound in onRegionsChanged, so no
     * lookup is needed.
     */
    private fun regionTitle(region: RelatedRegion): String? {
        return region.title
    }

    /**
     * Wired only in onDataLoaded.
     */
    private fun onImageClick(view: View) {
        showImageOptions()
    }

    /** Opens a dialog with options like removing, replacing or editing an image depending on the existence of an image. */

    private fun showImageOptions() {
        // With a primary image, the option list is shown. Its order must stay in step with the
        // indices handled in onClick. Without one, the image picker opens directly.
        if (viewModel.ooi.value?.primaryImage != null) {
            val imageOptions = listOf(
                getString(R.string.view),
                getString(R.string.profile_changeProfileImage),
                getString(R.string.edit_image),
                getString(R.string.remove_image)
            )
            // The tag must stay equal to the one onClick compares against; the dialog can also be
            // dismissed by back or by touching outside it.
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.edit_image))
                    .setNegativeButton(getString(R.string.cancel))
                    .setItems(imageOptions)
                    .setCancelable(true)
                    .setCancelableOnTouchOutside(true)
                    .build(),
                "change_picture_dialog"
            )
        } else {
            pickImage()
        }
    }

    companion object {

        @Keep
        @JvmStatic
        fun newInstance(ooiId: String? = null): SocialGroupEditFragment {
            return Bundle().apply {
                putInt(
                    "module_title_id",
                    if (ooiId != null) R.string.socialgroup else R.string.socialGroup_create
                )
                if (ooiId != null) {
                    putString("ooi_id", ooiId)
                }
            }.let {
                SocialGroupEditFragment().apply { arguments = it }
            }
        }
    }

    /**
     * Only the category ids are bound, copied into a new ArrayList; the subtext is updated only
     * later, by onDataLoaded or a tree emission.
     */
    override fun onCategoriesSelected(selectedCategories: MutableList<CategoryTree>) {
        // Binding edit action
        viewModel.bindEditAction { builder, _ ->
            builder.activities(ArrayList(selectedCategories.map { it.id }))
        }
    }

}
