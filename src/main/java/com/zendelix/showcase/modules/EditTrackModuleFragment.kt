/*
 * Edits a recorded, imported or planned track. It adds an elevation profile, an undo-crop button
 * and publishing controls to the layout of the base edit fragment. Text and category edits go
 * through viewModel.bindEditAction into a Track.Builder. onDataLoaded refreshes the views on each
 * load and can start the gallery-image and Health Connect prompts. Dialog results come back
 * through onClick, onDialogDismissed and onButtonClicked and are routed by dialog tag. onCreate
 * must read the arguments before onCreateView uses origin and showEndTrackingVersion. The last
 * loaded track is kept in track for the later callbacks.
 */
package com.zendelix.showcase.modules

import app.avalanche.OoiAction
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.picker.CategoryPickerFragment
import app.livedata.CategoryTreeLiveData
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.MapOverlayType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.settings.DialogSettingsStore
import com.zendelix.showcase.trackrecorder.RecordingPreferences
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import app.settings.CopyFileDialogFragment
import app.menu.MainMenuType
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.ui.screens.BaseDialogConfig
import app.dialog.AlertDialogFragment
import app.dialog.BaseDialogFragment2
import display.DensityUtils
import healthconnect.HealthConnectManager
import healthconnect.HealthConnectPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.binding.LayoutHolder
import media.MediaStoreUtils
import app.gallery.PhotoPermissionPrompt
import permission.PermissionHelper
import inappreview.ReviewDialogs
import app.extensions.buildMetrics
import app.extensions.getConsentSetting
import app.extensions.toTextsBuilder
import app.extensions.routeTourPath
import app.snippet.ColorUtils
import app.snippet.LayoutHelper
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TrackDescriptionViewModel
import app.viewmodel.TrackImportViewModel
import java.util.HashSet
import java.util.concurrent.TimeUnit
import com.zendelix.navigation.R as NavR

class EditTrackModuleFragment : BaseOoiEditFragment<Track, Track.Builder>(),
    CategoryPickerFragment.CategoryPickerListener,
    BaseDialogFragment2.DialogDismissListener,
    CopyFileDialogFragment.CopyFileListener,
    BaseDialogConfig.Listener {

    /**
     * Read from the arguments in onCreate. When true, the short description is hidden, the publish
     * switch is replaced by the auto-publish consent toggle, and the gallery image offer in
     * onDataLoaded is enabled.
     */
    private var showEndTrackingVersion = false

    /**
     * Falls back to EDIT_TRACK in onCreate when the argument is missing. TRACK_RECORDER changes
     * the left button, the save alert and the navigation after saving.
     */
    private var origin: EditTrackOrigin? = null

    /**
     * Does nothing while a recording is running, so in that case the resume button keeps its
     * layout visibility and gets no click listener.
     */
    override fun setupExtras() {
        arguments?.getString("ooi_id")?.let { ooiId ->
            if (RecordingPreferences(requireContext()).isRecording()) {
                return
            }
            // the resume button depends on the current state of the track
            RepositoryManager.instance(requireContext()).tracks.load(ooiId)
                .async { track ->
                    if (track == null) {
                        // A track that cannot be loaded never offers resuming.
                        resumeButton?.visibility = View.GONE
                        return@async
                    }
                    if (OoiAction.RESUME_RECORDING.isAvailable(context, track)) {
                        resumeButton?.visibility = View.VISIBLE
                    } else {
                        resumeButton?.visibility = View.GONE
                    }
                }

            // The listener is attached at once, independent of the async load; visibility alone
            // decides whether the user can reach it.
            resumeButton?.setOnClickListener {
                val intent = TrackRecorderService.createResumeIntent(requireContext(), ooiId)
                requireContext().startService(intent)
                Toast.makeText(
                    requireContext(),
                    NavR.string.track_resume_notification,
                    Toast.LENGTH_SHORT
                ).show()
                // The screen is closed after the service is started, so the user does not keep
                // editing a track that is being recorded again.
                delegate.popBackStack()
            }
        }
    }

    enum class EditTrackOrigin {
        TRACK_RECORDER,
        EDIT_TRACK
    }

    companion object {
        private const val ARG_ORIGIN = "arg_origin"

        @JvmStatic
        fun newInstance(trackId: String, origin: EditTrackOrigin): EditTrackModuleFragment {
            // Shorthand that sets showEndTrackingVersion to false.
            return newInstance(trackId, origin, false)
        }

        @JvmStatic
        fun newInstance(
            trackId: String, origin: EditTrackOrigin, showEndTrackingVersion: Boolean
        ): EditTrackModuleFragment {
            // These keys are read back in onCreate and setupExtras. A bundle without "ooi_id"
            // makes onCreate throw.
            val args = Bundle()
            args.putString("ooi_id", trackId)
            args.putBoolean("show_end_tracking_version", showEndTrackingVersion)
            args.putSerializable(ARG_ORIGIN, origin)

            return EditTrackModuleFragment().apply { arguments = args }
        }
    }

    /**
     * View references are null until onCreateView assigns them, which is why every access is
     * null-safe.
     */
    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null

    private var shortDescriptionField: EditText? = null
    private var descriptionField: EditText? = null
    private var shortDescriptionLayout: FloatingLabelLayout? = null

    private var categoryButton: SelectionButton? = null
    private var undoCropButton: StandardButton? = null

    private var createDescriptionButton: AppCompatButton? = null

    private var communityHeader: TextView? = null
    private var publishSwitch: Switch? = null
    private var autoPublishSwitch: Switch? = null
    /**
     * Created in onCreate only on devices where Health Connect is supported. Otherwise it stays
     * null and the dialog's positive button does nothing.
     */
    private var healthConnectPermissions: HealthConnectPermissions? = null

    /**
     * Assigned in onCreate; onSavedClosed writes isRacingBike into it.
     */
    private lateinit var trackingSettings: RecordingPreferences

    /**
     * Also stores the instance in editTrackViewModel, so the base class's viewModel and the
     * description-specific calls share one TrackDescriptionViewModel. editTrackViewModel is
     * assigned only here.
     */
    override fun createViewModel(): EditOoiViewModel<Track, Track.Builder> {
        editTrackViewModel = ViewModelProvider(this).get(TrackDescriptionViewModel::class.java)
        return editTrackViewModel
    }

    override fun getCustomLayoutRes(): Int =
        R.layout.layout_edit_track

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // If the base class yields no view, all of the setup below is skipped.
        val baseView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(baseView)

        baseView.findViewById<View>(R.id.selection_button_details)?.visibility = View.GONE

        (layoutHolder.view as? CoordinatorLayout)?.run {
            scrollContainer = findViewById(R.id.scroll_container)
            (scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                scrollContainer?.let { view ->
                    params.topMargin = DensityUtils.dpToPx(requireContext(), 22f)
                    view.layoutParams = params
                }
            }

            // The profile view is created in code and inserted into the coordinator layout instead
            // of the inflated layout.
            elevationProfileView = OoiElevationProfileView(requireContext())

            LayoutHelper.addDividerView(
                requireActivity(),
                elevationProfileView
            )

            // the elevation profile goes right before the sub module container
            val subModuleContainerIndex = indexOfChild(
                findViewById(R.id.fragment_container_sub_module)
            )

            // ScrollingViewBehavior makes the coordinator place the profile relative to the app
            // bar, the way it places a scrolling view.
            val params = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                behavior = AppBarLayout.ScrollingViewBehavior()
            }

            // Inserting at the container's index moves the sub module container one position
            // later. If the container is missing, indexOfChild returns -1 and addView appends at
            // the end.
            addView(elevationProfileView, subModuleContainerIndex, params)
        }

        shortDescriptionField = layoutHolder.findEditText(R.id.edit_track_short_description)
        // Each edit copies the current texts into a builder and replaces only the short text, so
        // the long text is kept.
        registerTextWatcher(shortDescriptionField, object : SimpleTextWatcher() {
            override fun onTextEdited(s: Editable) {
                viewModel.bindEditAction { copy, currentData ->
                    copy.texts(
                        currentData.texts.toTextsBuilder()
                            .shortText(s.toString()).build()
                    )
                }
            }
        })

        descriptionField = layoutHolder.findEditText(R.id.edit_track_description)
        registerTextWatcher(descriptionField, object : SimpleTextWatcher() {
            override fun onTextEdited(s: Editable) {
                // Same as the short text, but replaces only the long text.
                viewModel.bindEditAction { copy, currentData ->
                    copy.texts(
                        currentData.texts.toTextsBuilder()
                            .longText(s.toString()).build()
                    )
                }
            }
        })

        shortDescriptionLayout = layoutHolder.findView(R.id.edit_track_short_description)
        shortDescriptionLayout?.visibility =
            if (showEndTrackingVersion) View.GONE else View.VISIBLE

        createDescriptionButton = layoutHolder.findView(R.id.button_create_description)
        createDescriptionButton?.apply {
            // Without the feature flag the button stays hidden.
            visibility = if (resources.getBoolean(R.bool.track_description__enabled)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        createDescriptionButton?.setOnClickListener {
            editTrackViewModel.createDescription()
        }

        categoryButton = layoutHolder.findView(R.id.selection_button_category)
        categoryButton?.setOnClickListener {
            // Holds at most one id, the current category, so the picker opens with it preselected.
            val selectedCategories = HashSet<String>()

            viewModel.ooi.value?.let { track ->
                track.category?.id?.let {
                    selectedCategories.add(it)
                }
            }

            val treePickerFragment =
                CategoryPickerFragment.builder()
                    .setTreeSource(CategoryTreeLiveData.TreeSource.ROUTING_TRACK_TREE)
                    .setTitle(resources.getString(NavR.string.category))
                    .setPreselectedItems(selectedCategories)
                    .setSelectionOptions(true, true)
                    .build()

            // The picker's result comes back through onCategoriesSelected.
            showSubFragment(treePickerFragment)
        }

        // Built in code with a themed context wrapper and inserted at index 1 of the content
        // container. It is shown or hidden in onDataLoaded.
        undoCropButton =
            StandardButton(
                ContextThemeWrapper(context, R.style.AppTheme_Base_LinkTextButton),
                null,
                com.huawei.wearengine.R.style.Widget_AppCompat_Button_Borderless
            ).apply {
                text = getString(NavR.string.undo_crop)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.gravity = Gravity.CENTER }
                setOnClickListener {
                    // The tag "undo_cropping_dialog" is matched in onClick, where only the
                    // positive button reverts the path.
                    showDialogIfAbsent(
                        AlertDialogFragment.builder()
                            .setTitle(getString(NavR.string.undo_crop))
                            .setMessage(getString(NavR.string.undo_crop_alert))
                            .setPositiveButton(getString(NavR.string.button_yes))
                            .setNegativeButton(getString(NavR.string.button_no))
                            .build(),
                        "undo_cropping_dialog"
                    )
                }
            }
        (layoutHolder.findView(R.id.content_container) as LinearLayout?)?.addView(
            undoCropButton,
            1
        )

        communityHeader = layoutHolder.findView(R.id.header_community)
        publishSwitch = layoutHolder.findView(R.id.switch_publish)
        autoPublishSwitch = layoutHolder.findView(R.id.switch_auto_publish)

        if (showEndTrackingVersion) {
            // The user is read once from the LiveData's current value; it is not observed.
            val user = editTrackViewModel.getUserData().value
            var consentSetting =
                user.getConsentSetting("privacy", "consent.privacy.autoPublishTracks")

            // the toggle is only offered while auto publishing is switched off
            if (consentSetting != null && consentSetting?.value == false) {
                autoPublishSwitch?.text = getString(NavR.string.tracks_auto_publish)
                // Each toggle rebuilds the consent setting and the user and saves the user at
                // once, independent of saving the track.
                autoPublishSwitch?.setOnCheckedChangeListener { _, isChecked ->
                    consentSetting = consentSetting?.newBuilder()?.value(isChecked)?.build()
                    user?.newBuilder()?.updateConsentSetting(consentSetting)?.build()?.let {
                        editTrackViewModel.updateUser(it)
                        editTrackViewModel.saveUser()
                    }
                }

                // show auto-upload switch
                autoPublishSwitch?.visibility = View.VISIBLE
                publishSwitch?.visibility = View.GONE

            } else {
                // hide the community section
                autoPublishSwitch?.visibility = View.GONE
                publishSwitch?.visibility = View.GONE
                communityHeader?.visibility = View.GONE
            }

        } else {
            // Outside the end-tracking version, the publish switch uses the listener from
            // createPublishSwitchListener.
            registerCheckedListener(publishSwitch, createPublishSwitchListener())
        }

        // Pending text edits are flushed first so they reach the builder. For TRACK_RECORDER the
        // track is inserted into Health Connect and the review dialog is shown; saving only
        // happens when that dialog is dismissed (see onDialogDismissed). For other origins it
        // saves and closes directly.
        leftButton?.setOnClickListener {
            flushTextWatchers()
            if (origin == EditTrackOrigin.TRACK_RECORDER) {
                track?.let { track ->
                    context?.let { context ->
                        HealthConnectManager.getInstance(context).insertTrack(track, context)
                    }
                }
                ReviewDialogs.showDialogForFragment(this, "app_review_request_dialog")
            } else {
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
            }
        }

        return layoutHolder.view
    }

    override val editButtonLabel: Int
        get() = NavR.string.crop_track

    override val deleteLabelRes: Int
        get() = NavR.string.delete_track_alert

    override val deleteAlertRes: Int
        get() = NavR.string.delete_track

    override val resetAlertRes: Int
        get() = NavR.string.alert_reset_generic

    /**
     * Only EDIT_TRACK gets a save alert text; every other origin gets -1.
     */
    override val saveAlertRes: Int
        get() = if (origin == EditTrackOrigin.EDIT_TRACK) NavR.string.alert_save_text else -1

    /**
     * Runs on each load of the track and then records the result in track at the end, unless the
     * gallery permission branch returns early.
     */
    override fun onDataLoaded(ooi: Track?) {
        if (ooi != null) {
            TextViewHelper.setTextIfUnfocused(shortDescriptionField, ooi.texts?.short)
            TextViewHelper.setTextIfUnfocused(descriptionField, ooi.texts?.long)
            // Shows the category title as the button's sub text.
            categoryButton?.subText = ooi.category?.title

            // generate a description once for tracks that have no backend id yet
            if (!autoConvertPrompted) {
                if (resources.getBoolean(R.bool.track_description__enabled) &&
                    RepositoryManager.instance(requireContext()).mapLocalIdsToBackendIds(
                        CollectionUtils.wrap(ooi.id)
                    )?.get(ooi.id) == null
                ) {
                    // The flag keeps the automatic createDescription call to at most once per
                    // fragment instance, even though this method runs again on each reload.
                    autoConvertPrompted = true
                    editTrackViewModel.createDescription()
                }
            }

            ooi.category?.let { category ->
                category.icon?.let {
                    // An icon without an id leaves the category button without an icon.
                    val iconId = it.id ?: return@let

                    OAGlide.with(this)
                        .load(OAImage.builder(iconId).build())
                        .into(object : SimpleTarget<Drawable>() {
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable>?
                            ) {
                                // The loaded drawable is tinted with the icon color parsed from
                                // the category.
                                categoryButton?.setTintedIcon(
                                    resource,
                                    ColorUtils.parseColor(ooi.category?.icon?.color)
                                )
                            }
                        })
                }
            }

            elevationProfileView?.bind(viewModel.oax, OAGlide.with(this), formatter, ooi)

            // Checked only when the workflow state is PUBLISHED; any other or missing state leaves
            // it unchecked.
            publishSwitch?.isChecked =
                ooi.meta?.workflow === Meta.WorkflowState.PUBLISHED

            ooi.path?.meta?.summary?.let {
                // undo is only possible for a valid crop range with the original path still present
                val undoCropButtonVisibility = it.cutStartTime != null && it.cutEndTime != null
                    && it.cutStartTime.toLong() >= 0L && it.cutEndTime.toLong() >= 0L
                    && it.cutStartTime.toLong() < it.cutEndTime.toLong()
                    && ooi.path?.original != null

                // If the path has no summary, the button keeps its previous visibility.
                undoCropButton?.visibility =
                    if (undoCropButtonVisibility) View.VISIBLE else View.GONE
            }

            if (resources.getBoolean(NavR.bool.dms__enabled) &&
                !RepositoryManager.instance(requireContext()).utils().isOwnedContent(ooi)
            ) {
                // For content the user does not own, the publish switch is enabled only with
                // PUBLISH permission; missing permissions disable it.
                publishSwitch?.isEnabled = ooi.meta?.permissions?.contains(Permission.PUBLISH)
                    ?: false
            }

            // track is still null only on the first load in this fragment instance, so the gallery
            // check runs once. Both dialog keys must also still be shown.
            if (showEndTrackingVersion
                && DialogSettingsStore(requireContext()).shouldShowDialog("end_track_found_images_in_gallery_knowledge_page")
                && DialogSettingsStore(requireContext()).shouldShowDialog("end_track_found_images_in_gallery_dialog  ")
                && track == null
            ) {
                // Without storage permission, the prompt is shown and track is stored before the
                // early return, because this return skips the assignment at the end. The flow
                // continues through onButtonClicked, the permission request and
                // onRequestPermissionsResult, which calls offerGalleryImages with this stored
                // track.
                if (!PermissionHelper.hasStoragePermission(requireContext())) {
                    showDialogIfAbsent(
                        PhotoPermissionPrompt.factory(),
                        "add_images_request_permission_dialog"
                    )
                    track = ooi
                    return
                }
                offerGalleryImages(ooi)
            }
            // Checked on every load, so the prompt can appear again on later loads while
            // permissions are still missing.
            if (context != null && HealthConnectManager.isSupported(requireContext()) && HealthConnectManager.getInstance(
                    requireContext()
                ).isEnabled()
            ) {
                lifecycleScope.launch {
                    // Context is checked again inside the coroutine because the fragment may have
                    // been detached meanwhile. The permission check runs on Dispatchers.Default.
                    context?.let { ctx ->
                        val hasPermissions = withContext(Dispatchers.Default) {
                            HealthConnectPermissions.hasAllPermissions(ctx)
                        }

                        // skip showing this dialog if its not needed
                        if (!hasPermissions) {
                            val dlg = AlertDialogFragment.builder()
                                .setTitle("Health Connect")
                                .setMessage(getString(NavR.string.healthConnect_prompt))
                                .setPositiveButton(getString(NavR.string.connectedAccounts_connect))
                                .setNegativeButton(getString(NavR.string.no))
                                .setCancelable(true)
                                .setCancelableOnTouchOutside(true)
                                .build()
                            showDialogIfAbsent(dlg, "health_connect_dialog")
                        }
                    }
                }
            }
        }
        // Also stores null when the load yields no track.
        track = ooi
    }


    /**
     * Last loaded track; null until the first onDataLoaded. It is used by cropping, the Health
     * Connect insert, image metadata and the gallery search.
     */
    private var track: Track? = null

    override fun onSavedClosed() {
        super.onSavedClosed()

        // isRacingBike becomes true for a category with a CYCLING or MTB overlay, or with routing
        // category name "racingBike". For example, a hiking category without these overlays sets
        // it to false.
        val mapOverlays = viewModel.ooi.value?.category?.mapOverlays ?: emptyList()
        trackingSettings.isRacingBike = mapOverlays.contains(MapOverlayType.CYCLING) ||
            mapOverlays.contains(MapOverlayType.MTB) ||
            (viewModel.ooi.value?.category as? CategoryTree)?.routing?.categoryName == "racingBike"

        // For recorded tracks, an intent with action "new_track_saved" and the track id is handed
        // to the community menu. If selecting that menu returns false, MyPageFragment is launched
        // with the same intent.
        if (origin == EditTrackOrigin.TRACK_RECORDER) {
            val result = Intent()
            result.putExtra("ooi_id", viewModel.ooi.value?.id)
            result.action = "new_track_saved"

            if (!delegate.selectMainMenuType(MainMenuType.COMMUNITY, result)) {
                delegate.launch(MyPageFragment.newInstance(), result, null)
            }
        }
    }

    override fun onEditGeometry() {
        // Cropping opens only once a track has been loaded.
        track?.id?.let {
            delegate.showModule(TrackCropFragment.newInstance(it), null)
        }
    }

    override fun handleNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
        // CUSTOM_ACTION follows the positive button of "convert_to_route_dialog", which saves
        // first. Then the track is imported as a route, and the import status observer set in
        // onActivityCreated takes over.
        if (navigationEvent == EditOoiViewModel.NavigationEvent.CUSTOM_ACTION) {
            viewModel.ooi.value?.id?.let {
                convertTrackToRouteViewModel.importTrack(it)
            }
        } else {
            super.handleNavigationEvent(navigationEvent)
        }
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)

        // Permission updates overwrite the enabled state that onDataLoaded set.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    /**
     * Routes results by dialog tag. The dialogs are dismissed here explicitly, except the Health
     * Connect dialog.
     */
    override fun onClick(dialogFragment: AlertDialogFragment, buttonId: Int) {
        super.onClick(dialogFragment, buttonId)

        when (dialogFragment.tag) {
            "undo_cropping_dialog" -> {
                dialogFragment.dismiss()
                when (buttonId) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        editTrackViewModel.revertToOriginalPath()
                    }
                }
            }

            "convert_to_route_dialog" -> {
                dialogFragment.dismiss()
                when (buttonId) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CUSTOM_ACTION)
                    }
                }
            }

            "found_images_in_gallery" -> {
                dialogFragment.dismiss()
                when (buttonId) {
                    DialogInterface.BUTTON_NEUTRAL -> {
                        // Neutral suppresses the gallery dialog for good; negative raises its
                        // shown count, which offerGalleryImages compares against 2.
                        DialogSettingsStore(requireContext())
                            .suppressDialog("end_track_found_images_in_gallery_dialog  ")
                    }

                    DialogInterface.BUTTON_NEGATIVE -> {
                        DialogSettingsStore(requireContext())
                            .incrementShownCount("end_track_found_images_in_gallery_dialog  ")
                    }

                    DialogInterface.BUTTON_POSITIVE -> {
                        // Each tag is the string of a found image URI. A target URI is created
                        // under the text after the last "/", for example "42" for ".../media/42",
                        // and images without a target are dropped. Results arrive through
                        // onFileCopied.
                        val requests = mutableMapOf<Uri, Uri>()

                        dialogFragment.getTags()?.let {
                            it.forEach {
                                val outUri =
                                    MediaStoreUtils.createImageUri(this, it.substringAfterLast("/"))
                                if (outUri != null) {
                                    val newUri = Uri.parse(it)
                                    requests.put(newUri, outUri)
                                }
                            }
                        }
                        showDialogIfAbsent(
                            CopyFileDialogFragment.newInstance(requests),
                            "copy_file_dialog"
                        )
                    }
                }
            }
            "health_connect_dialog" -> {

                when (buttonId) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        context?.let {
                            // Declining records the rejection in the Health Connect manager.
                            HealthConnectManager.getInstance(it).markUserRejected()
                        }
                    }
                    DialogInterface.BUTTON_POSITIVE -> {
                        healthConnectPermissions?.requestPermissions { }
                    }
                }

            }
        }
    }

    private lateinit var convertTrackToRouteViewModel: TrackImportViewModel

    private lateinit var editTrackViewModel: TrackDescriptionViewModel

    /**
     * Only the first selected category is used; an empty list changes nothing.
     */
    override fun onCategoriesSelected(categories: List<CategoryTree>) {
        categories.firstOrNull()?.let { category ->
            viewModel.bindEditAction { copy, currentData ->
                // set new category
                copy.category(category)

                // regenerate path and metrics for planned tracks
                if (currentData.path.meta.inputType != InputType.GPX && currentData.path.meta.inputType != InputType.RECORDED
                ) {
                    val newPath = currentData.path.routeTourPath(category)
                    copy.path(newPath)
                    copy.metrics(newPath.buildMetrics())
                }
            }
        }
    }

    private var autoConvertPrompted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "ooi_id" fails fast here, before any view is built.
        arguments?.getString("ooi_id")
            ?: throw RuntimeException("Cant be started without id argument")

        // Defaults to EDIT_TRACK when the argument is missing or not of this type.
        origin = arguments?.getSerializable(ARG_ORIGIN) as EditTrackOrigin? ?: EditTrackOrigin.EDIT_TRACK
        showEndTrackingVersion = arguments?.getBoolean("show_end_tracking_version") ?: false

        convertTrackToRouteViewModel =
            ViewModelProvider(this).get(TrackImportViewModel::class.java)
        trackingSettings = RecordingPreferences(requireContext())
        // On unsupported devices no permission helper is created and no launcher is registered.
        if (HealthConnectManager.isSupported(requireContext())) {
            healthConnectPermissions = HealthConnectPermissions()
            healthConnectPermissions?.registerLauncher(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null status is ignored. BUSY shows the loading state. DONE resets it, and if a tour
        // was produced it clears the back stack and opens EditTourFragment with IMPORT origin.
        // Other phases are ignored.
        convertTrackToRouteViewModel.getImportStatus().observe(lifecycleOwner, Observer { status ->
            if (status == null) {
                return@Observer
            }
            when (status.state) {
                TrackImportViewModel.ImportPhase.BUSY -> {
                    setLoadingState(LoadingStateView.LoadingState.BUSY)
                }

                TrackImportViewModel.ImportPhase.DONE -> {
                    setLoadingState(LoadingStateView.LoadingState.IDLE)

                    status.tour?.let { importedRoute ->
                        delegate.clearBackStack()
                        delegate.showModule(
                            EditTourFragment.newInstance(
                                importedRoute,
                                EditTourFragment.Origin.IMPORT
                            ),
                            null
                        )
                    }
                }

                else -> {
                }
            }
        })
    }

    /**
     * Called for each copy result. A null URI shows an error toast. For a copied image, the author
     * and source are taken from the track's meta before the async lookup, and the image is stored
     * with the gallery relation. An image that cannot be found is skipped.
     */
    override fun onFileCopied(fragment: CopyFileDialogFragment, resultUri: Uri?) {
        if (resultUri != null) {
            val author = track?.meta?.author
            val source = track?.meta?.source
            editTrackViewModel.findImageByUri(resultUri.toString()) { image ->
                if (image == null) {
                    return@findImageByUri
                }
                val newImage = image.newBuilder()
                    .meta(
                        Meta.builder()
                            .author(author)
                            .source(source)
                            .build()
                    )
                    .addRelation(ImageSnippet.Relation.IS_GALLERY).build()

                viewModel.storeImage(newImage)
            }
        } else {
            Toast.makeText(requireContext(), NavR.string.error_unknown, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDialogDismissed(dialogFragment: BaseDialogFragment2?) {
        when (dialogFragment?.tag) {
            "app_review_request_dialog" -> {
                // Dismissing the review dialog performs the save and close that the left button
                // deferred for recorded tracks.
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
            }
            "add_images_request_permission_dialog" -> {
                // Suppressing this key makes later loads skip the gallery check in onDataLoaded.
                DialogSettingsStore(
                    requireContext()
                ).suppressDialog("end_track_found_images_in_gallery_knowledge_page")
                dialogFragment?.dismiss()
            }
        }
    }

    /**
     * The default argument lets the permission callback reuse the track stored in onDataLoaded.
     */
    fun offerGalleryImages(track: Track? = this.track) {
        if (!DialogSettingsStore(requireContext()).shouldShowDialog("end_track_found_images_in_gallery_dialog  ")) return

        // recording start: first recorded time, else the creation time of the track
        val start =
            track?.path?.segments?.firstOrNull()?.main?.features?.firstOrNull()?.properties
                ?.path("times")?.firstOrNull()?.longValue()
                ?: formatter.dateFormatter().parse(
                    track?.meta?.timestamp?.createdAt
                        ?: formatter.dateFormatter().fromMillis(System.currentTimeMillis()).toApiString()
                ).millis ?: System.currentTimeMillis()

        // recording end: last recorded time, else start plus the minimal duration
        val end =
            track?.path?.segments?.lastOrNull()?.main?.features?.lastOrNull()?.properties
                ?.path("times")?.lastOrNull()?.longValue()
                ?: ((track?.metrics?.duration?.minimal?.toLong() ?: 0L) + start)

        // The search starts 30 minutes before the start. For a start at 10:00, images from 09:30
        // to the end are considered.
        val foundImages = MediaStoreUtils.findImages(
            requireContext(),
            start - TimeUnit.MINUTES.toMillis(30),
            end
        )
        // Nothing is shown when no images are found, and the shown count stays as it was.
        if (foundImages.isNotEmpty()) {
            val dlg = AlertDialogFragment.builder()
                .setMessage(getString(NavR.string.photos_auto_alert_title))
                .setPositiveButton(getString(NavR.string.addPhotos))
                .setNegativeButton(getString(NavR.string.cancel))
                .setTags(foundImages.map { it.toString() })

            // The "don't show again" button is added only once the shown count has reached 2.
            if (DialogSettingsStore(requireContext()).hasReachedMaxShownCount("end_track_found_images_in_gallery_dialog  ", 2)) {
                dlg.setNeutralButton(getString(NavR.string.notShowAnymore))
            }
            showDialogIfAbsent(
                dlg.build(),
                "found_images_in_gallery"
            )
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 13 is handled. A result of 0 is PackageManager.PERMISSION_GRANTED. If
        // the permission is absent from the array, indexOf gives -1, getOrNull gives null and
        // nothing happens.
        if (requestCode == 13) {
            if (grantResults.getOrNull(
                    permissions.indexOf("android.permission.READ_EXTERNAL_STORAGE")
                ) == 0
            ) {
                offerGalleryImages()
            }
        }
    }

    override fun onButtonClicked(
        dialogFragment: BaseDialogConfig, button: BaseDialogConfig.Button
    ) {
        // Only the FREE button reacts. It dismisses the dialog and requests storage permission,
        // whose result arrives in onRequestPermissionsResult.
        if (button == BaseDialogConfig.Button.FREE) {
            dialogFragment.dismiss()
            PermissionHelper.requestStoragePermission(this)
        }
    }
}
