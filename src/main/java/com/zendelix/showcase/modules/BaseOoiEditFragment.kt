/*
 * Provides the shared screen logic for editing one detailed object of type T through an
 * EditOoiViewModel paired with a builder V, while subclasses supply the view model, a custom
 * layout and the data and geometry hooks. onCreate creates the view model and initializes it from
 * the "ooi_id" argument. onCreateView inflates the common layout with toolbar, optional static
 * map, title field, buttons and an images child fragment. onActivityCreated observes the view
 * model's object, navigation events and busy flag. Each save, preview or geometry path flushes the
 * registered text watchers, then asks the view model to save and emit a navigation event, which
 * handleNavigationEvent turns into closing, preview or geometry editing, while dialog answers come
 * back through onClick, matched by tag.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.ui.binding.LayoutHolder
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.animation.TranslateBottomBehavior
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapBoxFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.dialog.AlertDialogFragment
import app.edit2.ImagesFragment
import app.extensions.canExecuteTransaction
import app.extensions.observeOnce
import app.extensions.toApiLocation
import app.extensions.toMetaBuilder
import app.gallery.ImageViewerFragment
import app.weather.SubScreenHost
import app.menu.OoiNavigator
import mymap.tiles.TrackTemplates
import formatting.TextFormatter
import app.snippet.Logger2
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.EditOoiViewModel
import app.viewmodel.SharedUserViewModel

/**
 * A base class for OOI edit fragments. Meant to be used together with [EditOoiViewModel].
 *
 * Some reminders about typical mistakes when creating concrete subclasses:
 *
 * - Call `registerTextWatcher()` for any text fields that use a `TextWatcher` or the updates will get lost
 * - Call `registerCheckedListener()` for any checkboxes that use an `OnCheckedChangeListener` or the updates will get lost
 * - When invoking `viewModel.bindEditAction()`, use the `builder` when applying the changes
 *
 */
abstract class BaseOoiEditFragment<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> : ToolbarFragment(),
    ImagesFragment.Listener,
    AlertDialogFragment.ButtonClickListener, SubScreenHost {

    /**
     * Shows the busy, idle or error state; setLoadingState switches the content and the bottom
     * buttons in step with it.
     */
    private var loadingStateView: LoadingStateView? = null

    /**
     * Main content area, kept INVISIBLE until setLoadingState reaches an idle state; subclasses
     * can read it, but only onCreateView assigns it.
     */
    var contentContainer: ViewGroup? = null
        private set

    /**
     * Bottom button bar; its visibility follows the loading state, and setBottomBehaviorEnabled
     * switches its CoordinatorLayout behavior.
     */
    private var buttonLayoutBottom: ViewGroup? = null

    /**
     * Only looked up when the map layout is enabled; it starts geometry editing and is enabled by
     * the UPDATE permission.
     */
    private var editButton: Button? = null

    /**
     * Toast text shown after a save closes the screen; a subclass can return -1 to skip the toast,
     * which onSavedClosed checks.
     */
    protected open val saveAlertRes: Int = NavigationR.string.alert_save_text

    protected open val deleteAlertRes: Int = NavigationR.string.alert_delete_text

    /**
     * Message of the delete dialog in create mode, where the dialog acts as a reset prompt.
     */
    protected open val resetAlertRes: Int = NavigationR.string.alert_reset_generic

    /**
     * Title of the delete dialog, set only in edit mode.
     */
    open val deleteLabelRes: Int = NavigationR.string.delete

    /**
     * When false, or when no fragment transaction may run, onCreateView hides the static map
     * layout and creates neither the map nor the edit button.
     */
    protected open val isMapEnabled: Boolean = true

    /**
     * When false, setupTitleField hides the title view and registers no title watcher.
     */
    protected open val isTitleEditable: Boolean = true

    /**
     * Only used in edit mode; in create mode the delete button is always shown, labelled as
     * discard.
     */
    protected open val isDeleteVisible: Boolean = true

    /**
     * When false, onCreate does not add the opened id to the recently viewed basket.
     */
    protected open val isRecentTrackingEnabled: Boolean = true

    /**
     * String resource for the map edit button label, read once in onCreateView.
     */
    protected open val editButtonLabel: Int
        get() = NavigationR.string.edit_btn

    private var editToolbar: Toolbar? = null

    /**
     * Title input, limited to TITLE_MAX_LENGTH characters on top of any filters from the layout.
     */
    private var titleEdit: EditText? = null

    /**
     * Looked up with the same id as titleEdit; setupTitleField changes its visibility and top
     * margin.
     */
    private var titleView: View? = null

    /**
     * Deletes in edit mode and discards in create mode; enabled by the DELETE permission.
     */
    private var deleteButton: Button? = null

    /**
     * Save button; enabled when the view model reports changes or a valid object, and by the
     * UPDATE permission.
     */
    var leftButton: Button? = null
        private set

    /**
     * Preview button; saves first, then the PREVIEW event opens the preview.
     */
    var rightButton: Button? = null
        private set

    /**
     * Looked up before setupExtras runs so subclasses can configure it there; the base class
     * attaches no listener to it.
     */
    var resumeButton: Button? = null
        private set

    /**
     * Child fragment listing the images; after recreation it is found again by tag instead of
     * being added twice.
     */
    private var imagesFragment: ImagesFragment? = null

    /**
     * Dynamic text watchers that should be detached, if necessary
     */
    private lateinit var textWatchers: MutableMap<EditText, SimpleTextWatcher>

    /**
     * Dynamic checked listeners that should be detached, if necessary
     */
    private lateinit var compoundButtonListeners: MutableMap<CompoundButton, CompoundButton.OnCheckedChangeListener>

    /**
     * A [TextFormatter] for string resources
     */
    lateinit var formatter: TextFormatter

    /**
     * A fragment that shows an optional static map
     */
    var mapFragment: MapBoxFragment? = null
        /**
         * Assigned only in onCreateView, and only when the map is enabled; null otherwise.
         */
        private set

    /**
     * The view model to use for this fragment
     */
    lateinit var viewModel: EditOoiViewModel<T, V>

    /**
     * Hook run from onCreateView after the delete and resume buttons are found and before the save
     * and preview buttons and the custom layout are set up.
     */
    protected open fun setupExtras() {}

    /**
     * Calls cancel on every registered watcher; detachListeners and attachListeners both run this
     * first.
     */
    protected fun resetTextWatchers() {
        for (textWatcher in textWatchers.values) {
            textWatcher.cancel()
        }
    }

    /**
     * Called once from onCreate before initialize; the result is kept in viewModel.
     */
    protected abstract fun createViewModel(): EditOoiViewModel<T, V>

    /**
     * Layout inflated into the custom content container in onCreateView after the common views are
     * wired.
     */
    protected abstract fun getCustomLayoutRes(): Int

    /**
     * Hides the keyboard for every event, then maps the close, preview and geometry events to
     * their hooks; any other event is only logged.
     */
    open fun handleNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
        hideKeyboard()
        when (navigationEvent) {
            EditOoiViewModel.NavigationEvent.CLOSE_SAVED -> onSavedClosed()
            EditOoiViewModel.NavigationEvent.CLOSE_DELETED -> onDeleteClosed()
            EditOoiViewModel.NavigationEvent.PREVIEW -> openPreview()
            EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY -> onEditGeometry()
            else -> Logger2.log(this.javaClass.name, "Skip navigation event: $navigationEvent")
        }
    }

    /**
     * Default after a delete: pop the screen without a toast.
     */
    protected open fun onDeleteClosed() {
        delegate.popBackStack()
    }

    /**
     * Shows the save toast unless saveAlertRes is -1, then pops the screen; a subclass returning
     * -1 closes silently.
     */
    protected open fun onSavedClosed() {
        if (saveAlertRes != -1) {
            Toast.makeText(context, saveAlertRes, Toast.LENGTH_SHORT).show()
        }

        delegate.popBackStack()
    }

    /**
     * Used by back presses and the toolbar up button when there is nothing to confirm.
     */
    protected open fun closeOnBack() {
        delegate.popBackStack()
    }

    /**
     * Used when the user answers no to saving, and when an unchanged new object is discarded.
     */
    protected open fun closeAfterDiscard() {
        delegate.popBackStack()
    }

    /**
     * Updates the permissions of the edited OOI.
     *
     * The default implementation applies all permissions to all relevant ui controls. Override, if necessary.
     */
    protected open fun updatePermissions(permissions: Set<Permission>) {
        deleteButton?.isEnabled = permissions.contains(Permission.DELETE)
        // The save button and the map edit button both need UPDATE; the preview button is not
        // touched here.
        leftButton?.isEnabled = permissions.contains(Permission.UPDATE)
        editButton?.isEnabled = permissions.contains(Permission.UPDATE)
    }

    /**
     * Called for EDIT_GEOMETRY navigation events, which the map edit button requests after
     * flushing and saving.
     */
    protected abstract fun onEditGeometry()

    /**
     * A null id is ignored; a null image means removal of the matching image of the current
     * object, and a non-null image is stored.
     */
    override fun onImageChanged(imageId: String?, image: Image?) {
        if (imageId == null) {
            return
        }

        if( image == null) {
            // Find the Image with the given id and remove it
            viewModel.ooi.value?.images?.firstOrNull { it.id == imageId }?.let {
                viewModel.removeImageAsync(it)
            }
        } else {
            viewModel.storeImage(image)
        }

    }

    /**
     * Looks up the image by id in the current object and returns silently if either the object or
     * the image is missing.
     */
    override fun onImageAction(fragment: ImagesFragment, imageId: String, action: ImagesFragment.ImageAction) {
        val detailed = viewModel.ooi.value ?: return
        val image = detailed.images?.find { it.id == imageId } ?: return

        when (action) {
            // Opens the image editor in the sub-module container on the child back stack.
            ImagesFragment.ImageAction.EDIT -> showSubFragment(EditImageFragment.createWithOptions(image, false, true))
            ImagesFragment.ImageAction.REMOVE -> viewModel.removeImageAsync(image)
            ImagesFragment.ImageAction.SET_PRIMARY -> {
                // Making an unpublished image primary first asks to publish it; the image id
                // travels in the dialog tags, and onClick finishes the work on a positive answer.
                if (image.meta?.workflow != Meta.WorkflowState.PUBLISHED) {
                    // Image is not yet published, ask if user wants to publish the thumbnail
                    showDialogIfAbsent(
                        AlertDialogFragment.builder()
                            .setTitle(getString(NavigationR.string.publish_image_thumbnail_title))
                            .setMessage(getString(NavigationR.string.publish_image_thumbnail_text))
                            .setPositiveButton(getString(NavigationR.string.ok))
                            .setTags(listOf(imageId))
                            .setNegativeButton(getString(NavigationR.string.cancel)).build(),
                        PUBLISH_IMAGE_THUMBNAIL_DIALOG_TAG
                    )
                    return
                }

                // Already published: only the primary relation is added and the updated image
                // stored.
                viewModel.storeImage(
                    image.newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY).build())
            }
            ImagesFragment.ImageAction.VIEW -> {
                // The image's index in the list becomes the viewer's start position; the images
                // fragment's shared elements are passed along with the viewer.
                val images = detailed.images ?: return

                // Show a full screen image gallery fragment
                delegate.showFragment(
                    ImageViewerFragment.newInstanceWithOptions(images, images.indexOf(image), true, true),
                    imagesFragment?.getSharedElements()
                )
            }
            else -> {}
        }
    }

    override fun onSeeAllRequested(fragment: ImagesFragment) {
        // Not implemented in the default implementation
    }

    /**
     * Each image is forwarded to the view model one at a time.
     */
    override fun onImagesUpdated(fragment: ImagesFragment, images: List<Image>) {
        for (image in images) {
            viewModel.updateImage(image)
        }
    }

    /**
     * Pops the child back stack, closing a sub-screen opened by showSubFragment; skipped when no
     * transaction may run.
     */
    override fun onDismissRequested(fragment: BaseFragment) {
        if (!canExecuteTransaction()) {
            return
        }
        childFragmentManager.popBackStack()
    }

    protected fun setupDeleteButton() {
        // Edit mode means an "ooi_id" argument was passed; without it the screen creates a new
        // object.
        val isEditMode = arguments?.getString("ooi_id") != null

        deleteButton?.setOnClickListener {
            if (!isEditMode && !viewModel.canDelete) {
                // If there's no valid id and no modifications, simply go back
                closeAfterDiscard()
                return@setOnClickListener
            }

            // Edit mode asks to delete with deleteAlertRes and a title, create mode asks to reset
            // with resetAlertRes and no title; in both, yes reaches onClick and calls deleteOoi.
            val builder = AlertDialogFragment.builder()
                .setMessage(getString(if (isEditMode) deleteAlertRes else resetAlertRes))
                .setPositiveButton(getString(NavigationR.string.yes))
                .setNegativeButton(getString(NavigationR.string.no))

            if (isEditMode) {
                builder.setTitle(getString(deleteLabelRes))
            }
            showDialogIfAbsent(builder.build(), DELETE_DIALOG_TAG)
        }

        if (isEditMode) {
            deleteButton?.visibility = if (isDeleteVisible) View.VISIBLE else View.GONE
        } else {
            // Create mode, the button is just a sort of "discard"
            deleteButton?.visibility = View.VISIBLE
            deleteButton?.setText(NavigationR.string.discard)
        }
    }

    /**
     * Called from onCreateView once titleEdit and titleView are found.
     */
    protected fun setupTitleField() {
        if (isTitleEditable) {
            titleView?.visibility = View.VISIBLE

            // Registering only stores the watcher; attachListeners adds it to the field when data
            // arrives, and each delayed change writes the title through the view model's builder.
            registerTextWatcher(titleEdit, object : SimpleTextWatcher() {
                override fun onTextChangedDelayed(text: Editable) {
                    viewModel.bindEditAction { builder, _ ->
                        builder.title(text.toString())
                    }
                }
            })
        } else {
            // Remove top margin from the title view, and hide it
            val currentLayoutParams = titleView?.layoutParams
            if (currentLayoutParams is ViewGroup.MarginLayoutParams) {
                currentLayoutParams.topMargin = 0
                titleView?.layoutParams = currentLayoutParams
            }
            titleView?.visibility = View.GONE
        }
    }

    /**
     * Builds a listener for a publish switch. The optional block returns a message and whether to
     * show it as a dialog when publishing is refused, or null to go on. For example, a block
     * returning ("Missing text", false) reverts the switch and shows a long toast. Without a user,
     * the switch is reverted and login is shown.
     */
    fun createPublishSwitchListener(block: (() -> Pair<String, Boolean>?)? = null): CompoundButton.OnCheckedChangeListener {
        return object : CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(button: CompoundButton?, published: Boolean) {
                // The user is read once per toggle from the shared user view model, bound to the
                // view lifecycle.
                SharedUserViewModel.userFor(this@BaseOoiEditFragment).observeOnce(safeViewLifecycleOwner) { user ->
                    if (user != null) {
                        block?.invoke()?.let { (message, showDialog) ->
                            // Reset and return early on error
                            button?.setOnCheckedChangeListener(null)
                            // The listener is removed while reverting so setting isChecked does
                            // not call onCheckedChanged again, then put back.
                            button?.isChecked = !published
                            button?.setOnCheckedChangeListener(this)

                            if (showDialog) {
                                showDialogIfAbsent(
                                    AlertDialogFragment.builder().setMessage(message)
                                        .setNeutralButton(getString(NavigationR.string.ok)).build(),
                                    "publish_not_possible"
                                )
                            } else {
                                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                            }
                            return@observeOnce
                        }

                        // Unpublishing maps to INCOMPLETE for baskets and NEW for any other
                        // object; publishing always means PUBLISHED.
                        viewModel.bindEditAction { builder, ooi ->
                            val workflowState = when {
                                published -> Meta.WorkflowState.PUBLISHED
                                ooi is Basket -> Meta.WorkflowState.INCOMPLETE
                                else -> Meta.WorkflowState.NEW
                            }
                            builder.meta(ooi.meta.toMetaBuilder().workflow(workflowState).build())
                        }
                    } else {
                        // Reset and show login
                        button?.setOnCheckedChangeListener(null)
                        button?.isChecked = !published
                        button?.setOnCheckedChangeListener(this)

                        OoiNavigator.showLogin(this@BaseOoiEditFragment, tag = "login_dialog")
                    }
                }
            }
        }
    }

    /**
     * Asks whether unsaved changes should be discarded before closing on back presses
     */
    override fun onBackPressed(): Boolean {
        // If the base class handles back, nothing else happens here.
        if (super.onBackPressed()) {
            return true
        }

        // With unsaved changes a dialog is shown instead of closing; otherwise the screen closes,
        // and back is always reported as handled.
        if (confirmDiscardIfDirty()) {
            return true
        }

        closeOnBack()
        return true
    }

    /**
     * Uses canDelete as the unsaved-changes flag. Returns true when it showed the discard dialog,
     * whose answer arrives in onClick: yes saves and closes, no discards, cancel only dismisses.
     */
    protected fun confirmDiscardIfDirty(): Boolean {
        if (viewModel.canDelete) {
            showDialogIfAbsent(
                AlertDialogFragment.builder().setMessage(context?.getString(NavigationR.string.alert_discard_changes))
                    .setPositiveButton(
                        getString(NavigationR.string.yes)
                    ).setNeutralButton(getString(NavigationR.string.cancel)).setNegativeButton(
                        getString(NavigationR.string.no)
                    ).build(), "discard_dialog"
            )
            return true
        }

        return false
    }

    /**
     * Called for PREVIEW events; does nothing while the view model holds no object.
     */
    open fun openPreview() {
        val detailed = viewModel.ooi.value ?: return
        hideKeyboard()
        delegate.showFragment(
            OoiDetailsFragment.newInstance(detailed, OoiDetailsFragment.DetailsMode.PREVIEW),
            null
        )
    }

    /**
     * Each known dialog is matched by tag and dismissed before its button is acted on; other tags
     * are left untouched.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag == "publish_not_possible") {
            fragment.dismiss()
        }

        if (fragment.tag == DELETE_DIALOG_TAG) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.deleteOoi()
            }
        }

        if (fragment.tag == "discard_dialog") {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                closeAfterDiscard()
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                // Pending title text is flushed so that it takes part in the save.
                flushTextWatchers()
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
            }
        }

        if (fragment.tag == PUBLISH_IMAGE_THUMBNAIL_DIALOG_TAG) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Missing id or image returns after the dismiss above.
                val imageId = fragment.getTags()?.firstOrNull() ?: return
                val image = viewModel.ooi.value?.images?.firstOrNull { it.id == imageId } ?: return
                // "Publish" the image and add thumbnail relation
                viewModel.storeImage(
                    image.newBuilder()
                        .meta(image.meta.toMetaBuilder().workflow(Meta.WorkflowState.PUBLISHED).build())
                        .addRelation(ImageSnippet.Relation.IS_PRIMARY).build())
            }
        }
    }

    /**
     * Once a picked image file is handled, the image found by its uri gets the picked location,
     * the current user's author and source, and the gallery relation, and goes to the view model.
     * No match means no change; without a user, author and source are null.
     */
    override fun onImageFileHandled(fragment: ImagesFragment, uri: Uri, location: Location?) {
        SharedUserViewModel.userFor(this).observeOnce(safeViewLifecycleOwner) { user ->
            viewModel.findImageByUri(uri.toString()) { image ->
                image ?: return@findImageByUri
                val newImage = image.newBuilder()
                    .point(location?.toApiLocation())
                    .meta(
                        Meta.builder()
                            .author(user?.meta?.author)
                            .source(user?.meta?.source)
                            .build())
                    .addRelation(ImageSnippet.Relation.IS_GALLERY).build()

                viewModel.updateImage(newImage)
            }
        }
    }

    /**
     * Only records the listener, and attachListeners sets it on the button; a null button is
     * ignored, and registering the same button again replaces the listener.
     */
    protected fun registerCheckedListener(compoundButton: CompoundButton?, listener: CompoundButton.OnCheckedChangeListener) {
        if (compoundButton != null) {
            compoundButtonListeners[compoundButton] = listener
        }
    }

    /**
     * Starts busy, so content and buttons stay hidden until the first non-null object arrives.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoadingState(LoadingStateView.LoadingState.BUSY)

        // Listeners are detached before the views are refreshed and reattached at the end, so text
        // and check changes made here are not taken as user edits.
        viewModel.ooi.observe(safeViewLifecycleOwner) { detailed: T? ->
            detachListeners()

            if (detailed != null) {
                setLoadingState(LoadingStateView.LoadingState.IDLE)

                // Set toolbar title
                setTitle(detailed.title?.takeIf { !it.isBlank() } ?: getTitle())
                // Update view states
                TextViewHelper.setTextIfUnfocused(titleEdit, detailed.title)

                // Try to update static map view
                mapFragment?.runWhenReady { interaction ->
                    val snippetCache = interaction.getSnippetCache()

                    // The object is added to the map's snippet cache only when detailed features
                    // can be built for it; otherwise the unchanged cache is applied, and the
                    // camera still moves to the object.
                    if (TrackTemplates.createDetailedFeatures(requireContext(), detailed, true) != null) {
                        interaction.applySnippetChange(snippetCache.withDetailed(detailed))
                    } else {
                        interaction.applySnippetChange(snippetCache)
                    }
                    interaction.moveToDetailed(detailed, false)
                }

                // Update the Custom Medias Fragment
                imagesFragment?.setImages(detailed.images)

                // Save is enabled while there are changes or the object is valid.
                if (leftButton != null) {
                    leftButton?.isEnabled = viewModel.canDelete || viewModel.isValidOoi
                }

            } else if (!viewModel.isEditable) {
                // A null object ends in an error state with reload only when the view model is not
                // editable; otherwise the busy state stays.
                setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
            }

            // Subclasses get every emission, null included.
            onDataLoaded(detailed)

            // Update permissions if the OOI is not owned
            if (detailed != null && resources.getBoolean(NavigationR.bool.dms__enabled)) {
                // Permissions are applied only to content not owned by the current user, and only
                // when the dms__enabled flag is set.
                if (!RepositoryManager.instance(requireContext()).utils().isOwnedContent(detailed)) {
                    updatePermissions(detailed.meta?.permissions?.toSet() ?: emptySet())
                }
            }

            attachListeners()
        }

        // Non-null navigation events are handed to handleNavigationEvent.
        viewModel.getNavigationEvents().observe(safeViewLifecycleOwner) { navigationEvent ->
            if (navigationEvent != null) {
                handleNavigationEvent(navigationEvent)
            }
        }

        // While busy, a non-cancelable progress dialog is shown once under its tag, and dismissed
        // when busy turns false.
        viewModel.busy.observe(safeViewLifecycleOwner) { busy ->
            if (busy) {
                showDialogIfAbsent(
                    AlertDialogFragment.builder().setProgress(true)
                        .setMessage(getString(com.zendelix.wearcommunication.R.string.pleaseWait))
                        .setCancelable(false)
                        .setCancelableOnTouchOutside(false).build(),
                    "please_wait_dialog"
                )
            } else {
                dismissDialog("please_wait_dialog")
            }
        }
    }

    protected abstract fun onDataLoaded(data: T?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ooiId = arguments?.getString("ooi_id")
        // Recent tracking runs only for an existing id, on first creation rather than after a
        // state restore; the update is started with async.
        if (ooiId != null && savedInstanceState == null && isRecentTrackingEnabled) {
            // Track as recently viewed if the caller hasn't disabled this explicitly
            RepositoryManager.instance(context).baskets.updateItems(
                BasketsRepository.BasketId.RECENTLY_VIEWED.localId,
                BasketsRepository.Utils.BasketOp.ADD, ooiId
            ).async(null)
        }

        // The view model and both listener maps must exist before onCreateView, which registers
        // watchers into the maps.
        viewModel = createViewModel()
        viewModel.initialize(ooiId, arguments)
        textWatchers = HashMap()
        compoundButtonListeners = HashMap()
        formatter = TextFormatter.create(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = LayoutHolder.inflate(R.layout.fragment_edit_ooi_module, inflater, container)

        // Setup toolbar
        editToolbar = root.findView(R.id.toolbar) as Toolbar?
        setupToolbar(editToolbar)
        // The up button follows the same rule as back: confirm when there are changes, otherwise
        // close.
        editToolbar?.setNavigationOnClickListener {
            if (!confirmDiscardIfDirty()) {
                closeOnBack()
            }
        }

        // Setup the map layout, if enabled
        if (isMapEnabled && canExecuteTransaction()) {
            // The map is added with a plain commit; the object observer reaches it through
            // runWhenReady.
            mapFragment = MapBoxFragment.newInstance(false)
            mapFragment?.let {
                childFragmentManager.beginTransaction()
                    .replace(R.id.static_map_fragment_container, it, "map_box_fragment")
                    .commit()
            }

            editButton = root.findView(R.id.static_map_button_edit) as Button?
            editButton?.text = requireContext().getString(editButtonLabel)
            // Flushes pending text and asks the view model to save with EDIT_GEOMETRY as the
            // follow-up event.
            editButton?.setOnClickListener {
                flushTextWatchers()
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY)
            }
        } else {
            root.findView<View>(R.id.static_map_layout)?.visibility = View.GONE
        }

        // Prepare the two container layouts
        loadingStateView = root.findView(R.id.loading_state) as LoadingStateView?
        contentContainer = root.findView(R.id.content_container) as ViewGroup?
        contentContainer?.visibility = View.INVISIBLE
        buttonLayoutBottom = root.findView(R.id.button_layout_bottom) as ViewGroup?
        buttonLayoutBottom?.visibility = View.INVISIBLE

        // Setup the title view
        titleEdit = root.findEditText(R.id.edit_title)
        // Appends the length filter to the layout's filters instead of replacing them.
        titleEdit?.filters = titleEdit?.filters?.plus(InputFilter.LengthFilter(TITLE_MAX_LENGTH))
        titleView = root.findView(R.id.edit_title)
        setupTitleField()

        // Setup default buttons
        deleteButton = root.findView(R.id.button_delete) as Button?
        setupDeleteButton()
        // Looked up before setupExtras so a subclass can set it up there.
        resumeButton = root.findView(R.id.button_resume) as Button?
        setupExtras()

        // Save button
        leftButton = root.findView(R.id.button_left) as Button?
        leftButton?.setOnClickListener {
            flushTextWatchers()
            viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
        }

        // Preview button
        rightButton = root.findView(R.id.button_right) as Button?
        rightButton?.setOnClickListener {
            flushTextWatchers()
            viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
        }

        // Inflate custom layouts (if any)
        inflater.inflate(getCustomLayoutRes(), root.findView(R.id.custom_content_container) as ViewGroup?)

        // Try to find an already attached ImagesFragment
        imagesFragment = childFragmentManager.findFragmentByTag("edit_images_fragment") as? ImagesFragment
        // After recreation the images fragment is found by its tag, so a new one is added only
        // when none exists and the layout has a container for it.
        if (canExecuteTransaction() && imagesFragment == null) {
            if (root.findView<View>(R.id.edit_images_fragment_container) != null) {
                imagesFragment = ImagesFragment.newInstance(getString(NavigationR.string.media))
                imagesFragment?.let {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.edit_images_fragment_container, it, "edit_images_fragment")
                        .commit()
                }
            }
        }

        markInsetsHandled(root.findView(R.id.custom_content_container))

        return root.view
    }

    /**
     * Removes the listeners from the views and forgets them along with the views; onCreateView
     * registers fresh ones.
     */
    override fun onDestroyView() {
        detachListeners()
        textWatchers.clear()
        compoundButtonListeners.clear()
        super.onDestroyView()
    }

    /**
     * Replaces any watcher already registered for the same field; attachListeners later adds it to
     * the field.
     */
    protected fun registerTextWatcher(editText: EditText?, delayedTextWatcher: SimpleTextWatcher) {
        if (editText != null) {
            textWatchers[editText] = delayedTextWatcher
        }
    }

    protected fun detachListeners() {
        resetTextWatchers()
        for ((editText, value) in textWatchers) {
            editText.removeTextChangedListener(value)
        }
        for (compoundButton in compoundButtonListeners.keys) {
            compoundButton.setOnCheckedChangeListener(null)
        }
    }

    /**
     * Resets every watcher first, then adds each one back to its field and sets each checked
     * listener on its button.
     */
    protected fun attachListeners() {
        resetTextWatchers()
        for ((editText, value) in textWatchers) {
            editText.addTextChangedListener(value)
        }
        for ((checkBox, value) in compoundButtonListeners) {
            checkBox.setOnCheckedChangeListener(value)
        }
    }

    /**
     * Gives the bottom bar a TranslateBottomBehavior or removes it; does nothing when the bar does
     * not have CoordinatorLayout parameters.
     */
    protected fun setBottomBehaviorEnabled(enabled: Boolean) {
        (buttonLayoutBottom?.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
            it.behavior = if (enabled) TranslateBottomBehavior() else null
        }
    }

    /**
     * Calls flush on each watcher; every save path runs this before saveAndNavigate.
     */
    fun flushTextWatchers() {
        for (textWatcher in textWatchers.values) {
            textWatcher.flush()
        }
    }

    /**
     * Sub-screens replace the sub-module container and go on the child back stack, so
     * onDismissRequested can pop them.
     */
    protected fun showSubFragment(fragment: BaseFragment) {
        if (!canExecuteTransaction()) {
            return
        }
        hideKeyboard()

        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, fragment, "submodule_fragment")
            .addToBackStack("submodule_fragment").commit()
    }

    /**
     * Keeps the content and the bottom bar hidden in busy and error states and shows them in idle
     * states; error states also show a reload message whose click asks the view model to refresh.
     */
    protected fun setLoadingState(state: LoadingStateView.LoadingState) {
        loadingStateView?.setState(state)
        when (state) {
            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE
            }
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                contentContainer?.visibility = View.VISIBLE
                buttonLayoutBottom?.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_ICON,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                contentContainer?.visibility = View.INVISIBLE
                buttonLayoutBottom?.visibility = View.INVISIBLE

                loadingStateView?.setMessage(context?.getString(NavigationR.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener { viewModel.refresh() }
            }
            else -> {}
        }
    }

    companion object {

        /**
         * Maximum title length, enforced by the input filter added to titleEdit.
         */
        const val TITLE_MAX_LENGTH = 250

        private const val PUBLISH_IMAGE_THUMBNAIL_DIALOG_TAG =
            "publish_image_thumbnail_dialog"

        private const val DELETE_DIALOG_TAG =
            "delete_dialog"
    }
}
