/*
 * Edits one tour or plan draft on top of the shared edit framework. onCreateView builds the views
 * and wires each one so it writes through viewModel.bindEditAction, which hands over a builder and
 * the current tour. onDataLoaded refreshes the screen on every loaded tour and switches between a
 * plan layout and a route layout based on Label.PLAN. The listener interfaces receive results from
 * the sub-fragments opened with showSubFragment and turn each one into a builder edit. Saving runs
 * through saveAndNavigate, and the result is handled in handleNavigationEvent and onSavedClosed.
 * In both places the launch Origin decides syncing, navigation and offline saving. currentTour
 * keeps the previously loaded tour so that a plan turning into a route can be detected.
 */
package com.zendelix.showcase.modules

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.offline.OfflineMapsManager
import com.zendelix.showcase.offline.SaveOfflineService

import app.avalanche.OoiAction
import app.midalor.WayPointListFragment
import androidx.annotation.Keep
import app.ui.MembershipGates
import app.ui.binding.LayoutHolder
import display.DensityUtils
import app.dialog.AlertDialogFragment
import app.edit2.ExpositionEditFragment
import app.edit2.GettingThereFragment
import app.edit2.Section
import app.edit2.TextEditFragment
import app.edit2.TourEditDetailsFragment
import app.extensions.buildMetrics
import app.extensions.canExecuteTransaction
import app.extensions.requestSyncForType
import app.extensions.routeTourPath
import app.extensions.toRatingInfoBuilder
import app.extensions.toTextsBuilder
import app.extensions.toTourClientEditBuilder
import app.livedata.CategoryTreeLiveData
import app.livedata.OfflineMapsLiveData
import app.livedata.UserDataSource
import app.menu.MainMenuType
import app.menu.OoiNavigator
import app.picker.CategoryPickerFragment
import purchase.PurchaseSettings
import inappreview.ReviewDialogs
import app.midalor.MidaLorViewModel
import app.snippet.ColorUtils
import app.snippet.SimpleTextWatcher
import app.snippet.LayoutHelper
import app.snippet.TextViewHelper
import app.viewmodel.CategoryContentViewModel
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TourViewModel

import com.zendelix.navigation.R as NavigationR
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Each implemented listener is a callback from a sub-fragment opened with showSubFragment, and
 * every callback below ends in a single viewModel.bindEditAction call.
 */
class EditTourFragment :
        BaseOoiEditFragment<Tour, Tour.Builder>(),
        CategoryPickerFragment.CategoryPickerListener,
        GettingThereFragment.Listener,
        TextEditFragment.TextChangeListener,
        TourEditDetailsFragment.EditDetailsListener,
        ExpositionEditFragment.ExpositionListener {

    /**
     * Says how the editor was opened; it is read from ARG_ORIGIN in onCreate and defaults to
     * EDIT_TOUR. TOUR_PLANNER enables the draft title, the offline switch, the MidaLorViewModel
     * reset and saveOfflineState. CONVERT_TRACK opens the converted details after sync. IMPORT
     * makes the left button close instead of running CUSTOM_ACTION.
     */
    enum class Origin {
        CONVERT_TRACK, EDIT_TOUR, IMPORT, TOUR_PLANNER
    }

    /**
     * This and the other view fields are assigned in onCreateView and stay null if a lookup fails,
     * so every use goes through a safe call.
     */
    private var scrollContainer: NestedScrollView? = null

    /**
     * Created in code rather than inflated, and inserted into the CoordinatorLayout in
     * onCreateView.
     */
    private var elevationProfileView: OoiElevationProfileView? = null

    private var shortDescriptionEdit: EditText? = null

    private var longDescriptionEdit: EditText? = null

    private var descriptionLayout: ViewGroup? = null

    private var categoryButton: SelectionButton? = null

    private var createDescriptionButton: AppCompatButton? = null

    private var routeDataLayout: ViewGroup? = null

    private var gettingThereButton: SelectionButton? = null

    private var detailsButton: SelectionButton? = null

    private var specificDetailsButton: SelectionButton? = null

    private var descriptionButton: SelectionButton? = null

    private var publishSwitch: Switch? = null

    private var showOnMapSwitch: SwitchCompat? = null

    /**
     * The offline-save row is only made visible in onDataLoaded for plans opened from TOUR_PLANNER
     * while SaveOfflineService is not running.
     */
    private var savePlanOfflineLayout: ViewGroup? = null

    /**
     * Its checked state is read later by saveOfflineState to decide whether to download or delete
     * the offline copy.
     */
    private var savePlanOfflineSwitch: Switch? = null

    private var savePlanOfflineText: TextView? = null

    private var origin: Origin? = null

    /**
     * Loads the resolvable views for a category id, which decide whether specificDetailsButton is
     * shown.
     */
    private lateinit var editDetailsViewModel: CategoryContentViewModel

    /**
     * Holds the same instance that createViewModel returns to the base class, typed as
     * TourViewModel so reload can be called on it.
     */
    private lateinit var editTourViewModel: TourViewModel

    /**
     * Makes the developer-mode reload in onDataLoaded fire at most once for this fragment
     * instance.
     */
    private var syncTriggered: Boolean = false
    /**
     * Tour from the previous onDataLoaded call, used to detect the plan-to-route change and to
     * pick the delete texts.
     */
    private var currentTour: Tour? = null

    /**
     * Scoped to this fragment; editTourViewModel is only initialised here, so it cannot be used
     * before this has run.
     */
    override fun createViewModel(): EditOoiViewModel<Tour, Tour.Builder> {
        // Creates or returns the existing TourViewModel in this fragment's ViewModelStore.
        val editTourViewModel = ViewModelProvider(this)[TourViewModel::class.java]
        this.editTourViewModel = editTourViewModel
        return editTourViewModel
    }

    /**
     * Layout resource that supplies the tour-specific views looked up in onCreateView.
     */
    override fun getCustomLayoutRes(): Int {
        return R.layout.layout_edit_tour
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The id is required but not kept; a missing argument throws at creation.
        // handleNavigationEvent reads it again later as a fallback id.
        arguments?.getString("ooi_id")
                ?: throw RuntimeException("Cant be started without id argument")

        // A missing or null origin argument falls back to EDIT_TOUR.
        origin = arguments?.getSerializable(ARG_ORIGIN) as Origin? ?: Origin.EDIT_TOUR
        // Scoped to this fragment, so the resolvable-view queries made on each data load share one
        // instance.
        editDetailsViewModel = ViewModelProvider(this)[CategoryContentViewModel::class.java]
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // If the base view is null, none of the wiring below runs and every view field stays null.
        val baseView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val holder = LayoutHolder(baseView)

        // Kept hidden until onDataLoaded shows it as the preview button for non-plan tours.
        rightButton?.visibility = View.GONE

        (holder.view as? CoordinatorLayout)?.let {
            // This block only runs when the root is a CoordinatorLayout; the 22 dp top margin is
            // converted to pixels for the device density.
            scrollContainer = it.findViewById(R.id.scroll_container)
            (scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                scrollContainer?.layoutParams = layoutParams.also {
                    // The margin is applied to the same params object, which is then set again so
                    // the layout picks it up.
                    it.topMargin = DensityUtils.dpToPx(requireContext(), 22f)
                }
            }

            elevationProfileView = OoiElevationProfileView(requireContext())
            LayoutHelper.applyElevationPadding(activity, elevationProfileView)

            // The profile goes just before the sub-module container, so that container is drawn
            // above it. If the container is missing, indexOfChild gives -1 and addView appends at
            // the end.
            val index = it.indexOfChild(it.findViewById(R.id.fragment_container_sub_module))

            // Width MATCH_PARENT (-1) and height WRAP_CONTENT (-2); ScrollingViewBehavior lays it
            // out below the AppBarLayout.
            it.addView(elevationProfileView, index, CoordinatorLayout.LayoutParams(-1, -2).also { layoutParams ->
                layoutParams.behavior = AppBarLayout.ScrollingViewBehavior()
            })
        }

        shortDescriptionEdit = holder.findEditText(R.id.edit_tour_short_description)
        // Each edit rebuilds the whole texts object from the current tour and changes only the
        // short text, so the other text sections are kept.
        registerTextWatcher(shortDescriptionEdit, object : SimpleTextWatcher() {
            override fun afterTextEdited(editable: Editable) {
                viewModel.bindEditAction { builder, tour ->
                    builder.texts(tour.texts.toTextsBuilder()
                            .shortText(editable.toString())
                            .build())
                }
            }
        })

        descriptionLayout = holder.findView(R.id.layout_description)
        longDescriptionEdit = holder.findEditText(R.id.edit_tour_description)
        // Same pattern as the short text, but for the long text.
        registerTextWatcher(longDescriptionEdit, object : SimpleTextWatcher() {
            override fun afterTextEdited(editable: Editable) {
                viewModel.bindEditAction { builder, tour ->
                    builder.texts(tour.texts.toTextsBuilder()
                            .longText(editable.toString())
                            .build())
                }
            }
        })

        createDescriptionButton = holder.findView(R.id.button_create_description)
        // Visible only when app services exist and developer mode is active; a null services
        // object gives GONE.
        createDescriptionButton?.visibility = OAApplication.getAppServices(requireContext())?.isDeveloperModeActive()?.let {
            if (it) View.VISIBLE else View.GONE
        } ?: View.GONE
        createDescriptionButton?.setOnClickListener {
            // Calls reload with no arguments, unlike the reload in onDataLoaded, which passes a
            // flag.
            editTourViewModel.reload()
        }

        routeDataLayout = holder.findView(R.id.layout_edit_route_data)
        // Hidden until onDataLoaded finds a tour without Label.PLAN.
        routeDataLayout?.setVisibility(View.GONE)

        categoryButton = holder.findView<SelectionButton>(R.id.selection_button_category)
                ?.also {
                    // Preselects at most one id, the current category's, and lists the routing
                    // tour tree; the choice comes back through onCategoriesSelected.
                    it.setOnClickListener { _ ->
                        val currentTour = viewModel.ooi.value
                        val preselectedCategories = HashSet<String>()
                        currentTour?.category?.id?.let { id ->
                            preselectedCategories.add(id)
                        }

                        val categoryPickerFragment = CategoryPickerFragment.builder()
                                .setTreeSource(CategoryTreeLiveData.TreeSource.ROUTING_TOUR_TREE)
                                .setTitle(resources.getString(NavigationR.string.category))
                                .setPreselectedItems(preselectedCategories)
                                .setSelectionOptions(true, true)
                                .build()
                        showSubFragment(categoryPickerFragment)
                    }
                }

        gettingThereButton = holder.findView<SelectionButton>(R.id.selection_button_getting_there)
                ?.also {
                    // Clicks are ignored until a tour is loaded; the same guard is used by the
                    // details and description buttons.
                    it.setOnClickListener { _ ->
                        val ooi = viewModel.ooi.value ?: return@setOnClickListener
                        val sub = GettingThereFragment.forOoi(ooi)
                        showSubFragment(sub)
                    }
                }

        specificDetailsButton = holder.findView<SelectionButton>(R.id.selection_button_specific_details)
                ?.also {
                    // Stays hidden until the resolvable views for the tour's category call for it.
                    it.visibility = View.GONE
                }

        detailsButton = holder.findView<SelectionButton>(R.id.selection_button_details)
                ?.also {
                    it.setOnClickListener { _ ->
                        val ooi = viewModel.ooi.value ?: return@setOnClickListener
                        val sub = TourEditDetailsFragment.newInstance(ooi)
                        showSubFragment(sub)
                    }
                }

        descriptionButton = holder.findView<SelectionButton>(R.id.selection_button_description)
                ?.also {
                    it.setOnClickListener { _ ->
                        val ooi = viewModel.ooi.value ?: return@setOnClickListener
                        val sub = TextEditFragment.newInstanceFromOoi(ooi)
                        showSubFragment(sub)
                    }
                }

        showOnMapSwitch = holder.findView<SwitchCompat>(R.id.switch_show_on_map)
                ?.also {
                    // The state lives in the view model, so the toggle survives the view being
                    // rebuilt.
                    it.isChecked = viewModel.myMapPendingState
                    it.setOnCheckedChangeListener { _, isChecked ->
                        viewModel.myMapPendingState = isChecked
                    }
                }

        // The lambda returns a message with false when the tour is not yet published and its short
        // text is null or blank; otherwise it returns null. For example, a draft whose short text
        // is "  " gets the alert, while an already published tour does not.
        publishSwitch = holder.findView<Switch>(R.id.switch_publish).also { view ->
            registerCheckedListener(view, createPublishSwitchListener {
                if (viewModel.ooi.value?.meta?.getWorkflow() != Meta.WorkflowState.PUBLISHED
                        && viewModel.ooi.value?.texts?.short.isNullOrBlank()) {
                    Pair(getString(NavigationR.string.make_public_alert_text), false)
                } else {
                    null
                }
            })
        }

        // Hidden at first; onDataLoaded decides whether it appears.
        savePlanOfflineLayout = holder.findView<ViewGroup>(R.id.layout_save_plan_offline)?.also {
            it.visibility = View.GONE
        }

        savePlanOfflineText = holder.findView(R.id.save_plan_offline)
        savePlanOfflineSwitch = holder.findView(R.id.switch_save_plan_offline)

        // A tour that is neither imported nor labelled PLAN saves with CUSTOM_ACTION, which
        // triggers the sync in handleNavigationEvent. Plans and imports just close after saving. A
        // tour that is still null counts as not a plan, so EDIT_TOUR with nothing loaded also
        // takes the CUSTOM_ACTION path.
        leftButton?.setOnClickListener {
            hideKeyboard()
            val tour = viewModel.ooi.value
            if (origin != Origin.IMPORT && !(tour?.hasLabel(Label.PLAN) ?: false)) {
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CUSTOM_ACTION, true)
            } else {
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
            }
        }

        return holder.view
    }

    /**
     * Called for each loaded tour. A null tour skips all UI updates but still overwrites
     * currentTour with null.
     */
    override fun onDataLoaded(tour: Tour?) {
        if (tour != null) {
            // Plan layout: no route data and no preview, the description is shown, and the save
            // button reads as saving a draft.
            if (tour.hasLabel(Label.PLAN)) {
                routeDataLayout?.setVisibility(View.GONE)

                if (origin == Origin.TOUR_PLANNER) {
                    setTitle(getString(NavigationR.string.save_draft))
                }
                leftButton?.setText(NavigationR.string.save_draft)
                rightButton?.setVisibility(View.GONE)
                savePlanOfflineLayout?.setVisibility(View.GONE)
                descriptionLayout?.setVisibility(View.VISIBLE)

                if (origin == Origin.TOUR_PLANNER) {
                    // The offline row is only offered while no offline save is already running.
                    if (!SaveOfflineService.isRunning()) {
                        val user: User? = UserDataSource.getInstance(requireContext().applicationContext as Application).value

                        val hasOfflineAccess = MembershipGates.hasOfflineAccess(user)
                        // Basic access requires both the destination-app flag and the offline flag
                        // to be true in resources.
                        val hasAppBasicAccess = resources.getBoolean(NavigationR.bool.destination_app__enabled) && resources.getBoolean(NavigationR.bool.offline__enabled)
                        // With access the row is fully opaque, and pro users also get the pro
                        // check icon.
                        if (hasOfflineAccess || hasAppBasicAccess) {
                            savePlanOfflineLayout?.setVisibility(View.VISIBLE)
                            savePlanOfflineLayout?.setAlpha(1f)
                            if (MembershipGates.isProUser(user)) {
                                savePlanOfflineText?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_checked), null)
                            }
                        } else {
                            // Without access the row is shown dimmed to 0.3 only when pro upgrades
                            // are enabled. Tapping it unchecks the switch again and opens the
                            // paywall; if upgrades are disabled, the row stays GONE.
                            if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
                                savePlanOfflineLayout?.setVisibility(View.VISIBLE)
                                savePlanOfflineLayout?.setAlpha(0.3f)
                                savePlanOfflineText?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_24dp), null)
                                savePlanOfflineSwitch?.setOnClickListener {
                                    savePlanOfflineSwitch?.isChecked = false
                                    OoiNavigator.showPaywall(this@EditTourFragment)
                                }
                            }
                        }
                    }
                }
            } else {
                // Route layout: the offline switch and its label are hidden individually, and the
                // right button becomes a preview that saves and then navigates to PREVIEW.
                descriptionLayout?.setVisibility(View.GONE)

                savePlanOfflineSwitch?.setVisibility(View.GONE)
                savePlanOfflineText?.setVisibility(View.GONE)
                routeDataLayout?.setVisibility(View.VISIBLE)

                leftButton?.setText(NavigationR.string.save)
                rightButton?.setVisibility(View.VISIBLE)
                rightButton?.setText(NavigationR.string.preview)
                rightButton?.setOnClickListener {
                    hideKeyboard()
                    viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
                }
            }

            // In developer mode, a tour whose local id maps to no backend id is reloaded once,
            // with true for non-plan tours and false for plans. syncTriggered stops this from
            // repeating on later loads.
            if (!syncTriggered) {
                OAApplication.getAppServices(requireContext())?.let {
                    if (it.isDeveloperModeActive()) {
                        val serverId = RepositoryManager.instance(requireContext()).mapLocalIdsToBackendIds(CollectionUtils.wrap(tour.id))?.get(tour.id)
                        if (serverId == null) {
                            // Tour has not reached the backend yet
                            syncTriggered = true
                            editTourViewModel.reload(!tour.hasLabel(Label.PLAN))
                        }
                    }
                }
            }

            // Refreshes both description fields from the tour; the texts object may be null, which
            // passes null to the helper.
            TextViewHelper.setTextIfUnfocused(shortDescriptionEdit, tour.getTexts()?.short)
            TextViewHelper.setTextIfUnfocused(longDescriptionEdit, tour.getTexts()?.long)

            categoryButton?.setSubText(tour.category?.title)

            // The icon is loaded asynchronously. If the category has no icon id, nothing is loaded
            // and the button keeps any icon it already had.
            val icon = tour.category?.icon
            val iconColor = ColorUtils.parseColor(icon?.color)
            if (icon?.id != null) {
                OAGlide.with(this).load(OAImage.builder(icon.id!!).build()).into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        categoryButton?.setIcon(resource, iconColor)
                    }
                })
            }

            elevationProfileView?.bind(viewModel.oax, OAGlide.with(this), formatter, tour)

            // Checked means the workflow state is PUBLISHED. With DMS enabled and content not
            // owned by the user, the switch is enabled only when the permissions contain PUBLISH;
            // null permissions disable it.
            publishSwitch?.isChecked = tour.getMeta()?.getWorkflow() == Meta.WorkflowState.PUBLISHED
            if (resources.getBoolean(NavigationR.bool.dms__enabled) && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(tour)) {
                publishSwitch?.isEnabled = tour.getMeta()?.getPermissions()?.contains(Permission.PUBLISH) ?: false
            }

            // A new observer is registered on every data load. The button appears if either the
            // exposition/risk view or the belay block view is resolvable, and the click opens the
            // editor with the tour captured at that moment.
            editDetailsViewModel.loadResolvableViews(tour.getCategory().getId())
                    .observe(lifecycleOwner) { resolvableViews ->
                        if (resolvableViews != null && (resolvableViews.contains(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT) || resolvableViews.contains(ResolvableView.BELAY_BLOCK_EDIT))) {
                            specificDetailsButton?.setVisibility(View.VISIBLE)
                            specificDetailsButton?.setOnClickListener {
                                showSubFragment(ExpositionEditFragment.newInstance(tour, resolvableViews))
                            }
                        } else {
                            specificDetailsButton?.setVisibility(View.GONE)
                        }
                    }

            // True only when the previous tour had PLAN and this one does not. For example, plan →
            // plan gives false, while plan → route after the convert dialog gives true, which
            // scrolls to and blinks routeDataLayout.
            val isChanged = currentTour != null && currentTour!!.hasLabel(Label.PLAN) && !tour.hasLabel(Label.PLAN)
            if (isChanged) {
                // The 200 ms delay lets the layout pass place routeDataLayout, which was made
                // VISIBLE above, so its top is measured before scrolling. The runnable can fire
                // after the fragment is gone, and requireContext() would throw then, hence the
                // isAdded, isDetached and isStateSaved guard.
                getHandler().postDelayed({
                    if (isAdded && !isDetached && !isStateSaved) {
                        scrollContainer?.smoothScrollTo(0, routeDataLayout?.top ?: 0)

                        // Runs a 1000 ms background transition on the route data block to draw
                        // attention to it.
                        val transition = ContextCompat.getDrawable(requireContext(), R.drawable.background_blink_transition) as TransitionDrawable
                        routeDataLayout?.setBackground(transition)
                        transition.startTransition(1000)
                    }
                }, 200)
            }
        }

        // Stored after the comparison above, so the next call compares against this tour.
        currentTour = tour
    }

    /**
     * The base handling runs first. Only CUSTOM_ACTION gets extra work here: a non-cancelable
     * progress dialog and a TOURS sync, whose callback acts only while a fragment transaction can
     * still run.
     */
    override fun handleNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
        super.handleNavigationEvent(navigationEvent)

        if (navigationEvent == EditOoiViewModel.NavigationEvent.CUSTOM_ACTION) {
            if (origin == Origin.TOUR_PLANNER) {
                // For planner launches, the shared planner state at activity scope is cleared
                // before the sync starts.
                ViewModelProvider(requireActivity())[MidaLorViewModel::class.java].resetTour()
            }
            showDialogIfAbsent(AlertDialogFragment.builder()
                    .setProgress(true)
                    .setMessage(getString(if (origin == Origin.TOUR_PLANNER) NavigationR.string.save_draft else com.zendelix.wearcommunication.R.string.pleaseWait))
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .build(), null)

            val repositoryManager = RepositoryManager.instance(requireContext())
            repositoryManager.requestSyncForType(type = Repository.Type.TOURS) { syncError ->
                if (canExecuteTransaction()) {
                    val editingTour = viewModel.ooi.value
                    // Prefers the loaded tour's id and falls back to the required "ooi_id"
                    // argument.
                    val ooiId = editingTour?.id
                            ?: arguments?.getString("ooi_id")

                    // Success needs both no sync error and a known id. A planner save then applies
                    // the offline switch, and a track conversion opens the tour details with
                    // CONVERTED_TRACK_TO_ROUTE.
                    if (syncError == null && ooiId != null) {
                        onToolbarUpdate()

                        if (origin == Origin.TOUR_PLANNER) {
                            saveOfflineState()
                        }

                        if (origin == Origin.CONVERT_TRACK) {
                            onToolbarUpdate()

                            delegate?.showModule(OoiDetailsFragment.newInstanceWithAction(ooiId, null, OoiType.TOUR, null, null, OoiAction.CONVERTED_TRACK_TO_ROUTE), null)
                        }
                    } else {
                        // On failure a toast is shown. Planner and conversion launches go to
                        // MyPageFragment unless the community menu is open, and a planner launch
                        // still applies the offline switch.
                        onToolbarUpdate()

                        Toast.makeText(requireContext(), getString(NavigationR.string.minimap_export_general_error), Toast.LENGTH_SHORT).show()

                        if (origin == Origin.TOUR_PLANNER ||
                                origin == Origin.CONVERT_TRACK) {
                            if (!delegate.isMenuOpen(MainMenuType.COMMUNITY)) {
                                delegate.showModule(MyPageFragment.newInstance(), null)
                            }
                        }

                        if (origin == Origin.TOUR_PLANNER) {
                            saveOfflineState()
                        }
                    }
                }
            }
        }
    }

    override fun onClick(dialog: AlertDialogFragment, whichButton: Int) {
        super.onClick(dialog, whichButton)

        // Only the convert-to-route dialog is handled here; the dialog is dismissed for any
        // button.
        if ("convert_to_route_dialog" == dialog.tag) {
            dialog.dismiss()
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                // The labels come from the tour as it is now, with null labels treated as empty;
                // only PLAN is removed. If the edited tour then reaches onDataLoaded while
                // currentTour still has PLAN, the route data block is scrolled to.
                val labels = viewModel.ooi.value?.labels?.toMutableSet() ?: mutableSetOf()
                labels.remove(Label.PLAN)

                viewModel.bindEditAction { builder, tour ->
                    builder.labels(labels.toList())
                }
            }
        }
    }

    /**
     * Maps each getting-there field to its text setter and rebuilds the texts object with only
     * that one field changed.
     */
    override fun onTextChanged(key: GettingThereFragment.TextField, text: String) {
        viewModel.bindEditAction { builder, tour ->
            when (key) {
                GettingThereFragment.TextField.PUBLIC_TRANSIT -> {
                    builder.texts(tour.texts.toTextsBuilder().publicTransit(text).build())
                }
                GettingThereFragment.TextField.GETTING_THERE -> {
                    builder.texts(tour.texts.toTextsBuilder().gettingThere(text).build())
                }
                GettingThereFragment.TextField.PARKING -> {
                    builder.texts(tour.texts.toTextsBuilder().parking(text).build())
                }
            }
        }
    }

    /**
     * Maps each text section from the text editor to its matching setter on a copy of the tour's
     * texts.
     */
    override fun onTextChanged(key: Section, text: String) {
        viewModel.bindEditAction { builder, tour ->
            when (key) {
                Section.SHORT -> {
                    builder.texts(tour.texts.toTextsBuilder().shortText(text).build())
                }
                Section.LONG -> {
                    builder.texts(tour.texts.toTextsBuilder().longText(text).build())
                }
                Section.DIRECTIONS -> {
                    builder.texts(tour.texts.toTextsBuilder().directions(text).build())
                }
                Section.STARTING_POINT -> {
                    builder.texts(tour.texts.toTextsBuilder().startingPoint(text).build())
                }
                Section.DESTINATION -> {
                    builder.texts(tour.texts.toTextsBuilder().destination(text).build())
                }
                Section.TERMS -> {
                    builder.texts(tour.texts.toTextsBuilder().terms(text).build())
                }
                Section.TIP -> {
                    builder.texts(tour.texts.toTextsBuilder().tip(text).build())
                }
                Section.SAFETY_GUIDELINES -> {
                    builder.texts(tour.texts.toTextsBuilder().safetyGuidelines(text).build())
                }
                Section.EQUIPMENT -> {
                    builder.texts(tour.texts.toTextsBuilder().equipment(text).build())
                }
                Section.ADDITIONAL_INFO -> {
                    builder.texts(tour.texts.toTextsBuilder().additionalInformation(text).build())
                }
                Section.REACHABILITY -> {
                    builder.texts(tour.texts.toTextsBuilder().reachabilityText(text).build())
                }
            }
        }
    }

    /**
     * Only the first selected category is used; an empty selection is ignored.
     */
    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        val preselectedCategory = selectedCategories.firstOrNull() ?: return
        viewModel.bindEditAction { builder, tour ->
            builder.category(preselectedCategory)

            // Recorded and GPX paths keep their geometry. Other paths are re-routed for the new
            // category, and the metrics rebuilt from that path go into both metrics and
            // clientEdit, so the two agree.
            if (tour.path.getMeta().getInputType() != InputType.RECORDED
                    && tour.path.getMeta().getInputType() != InputType.GPX) {
                val path = tour.path.routeTourPath(preselectedCategory)

                builder.path(path)

                val metrics = path.buildMetrics()
                builder.metrics(metrics)
                builder.clientEdit(tour.clientEdit.toTourClientEditBuilder().metrics(metrics).build())
            }
        }
    }

    /**
     * Selecting adds a Tag with the item's tag and title to the list from tour.properties and
     * passes that same list back. Deselecting keeps every property whose name differs from the
     * tag, so all entries with that name are removed.
     */
    override fun onAttributeToggled(item: TreePickerFragment.TreeItem?, selected: Boolean) {
        viewModel.bindEditAction { builder, tour ->
            val properties = tour.properties
            if (selected) {
                properties.add(Tag.builder().name(item?.tag).title(item?.title).build())
                builder.properties(properties)
            } else {
                builder.properties(properties.filter { it.name != item?.tag })
            }
        }
    }

    /**
     * Each rating category replaces only its own value on a copy of the tour's rating info.
     */
    override fun onRatingChanged(key: TourEditDetailsFragment.RatingCategory, value: Int) {
        viewModel.bindEditAction { builder, tour ->
            when (key) {
                TourEditDetailsFragment.RatingCategory.LANDSCAPE -> {
                    builder.ratingInfo(tour.ratingInfo.toRatingInfoBuilder().landscape(value).build())
                }
                TourEditDetailsFragment.RatingCategory.TECHNIQUE -> {
                    builder.ratingInfo(tour.ratingInfo.toRatingInfoBuilder().technique(value).build())
                }
                TourEditDetailsFragment.RatingCategory.STAMINA -> {
                    builder.ratingInfo(tour.ratingInfo.toRatingInfoBuilder().stamina(value).build())
                }
                TourEditDetailsFragment.RatingCategory.EXPERIENCE -> {
                    builder.ratingInfo(tour.ratingInfo.toRatingInfoBuilder().experience(value).build())
                }
            }
        }
    }

    /**
     * Runs after the base handling and overrides whatever enabled state onDataLoaded gave the
     * publish switch.
     */
    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    /**
     * Opens the waypoint list for the loaded tour, telling it whether the launch came from the
     * tour planner; nothing happens before a tour is loaded.
     */
    override fun onEditGeometry() {
        val ooi = viewModel.ooi.value ?: return
        delegate.showModule(WayPointListFragment.newInstance(ooi.id, origin == Origin.TOUR_PLANNER), null)
    }

    /**
     * Adding goes through addLabel. Removing rebuilds the label list without
     * PUBLIC_TRANSPORT_FRIENDLY, treating null labels as empty.
     */
    override fun onPublicTransportFriendlyChanged(publicTransportFriendly: Boolean) {
        viewModel.bindEditAction { builder, tour ->
            if (publicTransportFriendly) {
                builder.addLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            } else {
                builder.labels(tour.labels.orEmpty().filter { it != Label.PUBLIC_TRANSPORT_FRIENDLY })
            }
        }
    }

    /**
     * This and the next three callbacks replace their value wholesale without reading the current
     * tour.
     */
    override fun onWinterInfoChanged(winterInfo: WinterInfo) {
        viewModel.bindEditAction { builder, tour ->
            builder.winterInfo(winterInfo)
        }
    }

    override fun onTourClientEditChanged(clientEdit: TourClientEdit) {
        viewModel.bindEditAction { builder, tour ->
            builder.clientEdit(clientEdit)
        }
    }

    override fun onSeasonChanged(season: Season) {
        viewModel.bindEditAction { builder, tour ->
            builder.season(season)
        }
    }

    /**
     * The set becomes a list, so its order follows the set's iteration order.
     */
    override fun onExpositionsSelected(expositions: Set<Exposition>) {
        viewModel.bindEditAction { builder, tour ->
            builder.exposition(expositions.toList())
        }
    }

    /**
     * For planner and conversion launches, after a saved close: reset the planner (planner only),
     * show MyPageFragment unless the community menu is open, and offer the review dialog. Planner
     * launches then apply the offline switch.
     */
    override fun onSavedClosed() {
        super.onSavedClosed()

        if (origin == Origin.TOUR_PLANNER ||
                origin == Origin.CONVERT_TRACK) {
            if (origin == Origin.TOUR_PLANNER) {
                ViewModelProvider(requireActivity())[MidaLorViewModel::class.java].resetTour()
            }
            if (!delegate.isMenuOpen(MainMenuType.COMMUNITY)) {
                delegate.showModule(MyPageFragment.newInstance(), null)
            }
            ReviewDialogs.showDialogWithTag(activity)
        }

        if (origin == Origin.TOUR_PLANNER) {
            saveOfflineState()
        }
    }

    /**
     * Deleting from the planner also clears the shared planner tour so it is not reused.
     */
    override fun onDeleteClosed() {
        super.onDeleteClosed()
        if (origin == Origin.TOUR_PLANNER) {
            ViewModelProvider(requireActivity())[MidaLorViewModel::class.java].resetTour()
        }
    }

    /**
     * Plan texts are used only when the previously loaded tour has PLAN; null labels or no tour
     * give the tour texts.
     */
    override val deleteAlertRes: Int
        get() {
            return if (currentTour != null && currentTour!!.getLabels()?.contains(Label.PLAN) ?: false) {
                NavigationR.string.alert_delete_plan_head
            } else {
                NavigationR.string.alert_delete_tour_head
            }
        }

    override val deleteLabelRes: Int
        get() {
            // Same plan check as deleteAlertRes, so title and text always match.
            return if (currentTour != null && currentTour!!.getLabels()?.contains(Label.PLAN) ?: false) {
                NavigationR.string.alert_delete_plan_text
            } else {
                NavigationR.string.alert_delete_tour_text
            }
        }

    override val resetAlertRes: Int
        get() {
            return NavigationR.string.alert_reset_tour
        }

    /**
     * Unlike the delete texts, this reads the live view-model tour rather than currentTour.
     */
    override val saveAlertRes: Int
        get() {
            val tour = viewModel.ooi.value
            return if (tour?.hasLabel(Label.PLAN) ?: false) {
                NavigationR.string.midalor_saveDialog_title_plan
            } else {
                NavigationR.string.alert_save_tour_text
            }
        }

    /**
     * Syncs the offline copy with the switch. Checked and not yet offline starts
     * SaveOfflineService with media; unchecked and offline deletes the offline entry. A missing
     * switch or a matching state does nothing.
     */
    fun saveOfflineState() {
        val tour = viewModel.ooi.value ?: return
        // Checked before acting, so a tour that is already offline is not downloaded again.
        val hasOfflineTour = OfflineMapsLiveData.isOffline(requireContext(), tour.id)
        if (savePlanOfflineSwitch?.isChecked == true && !hasOfflineTour) {
            val activityContext = requireActivity()
            val intent = Intent(requireActivity(), SaveOfflineService::class.java)
            intent.putExtra("ooi_id", tour.id)
            intent.putExtra("should_save_media", true)
            activityContext.startService(intent)
        } else if (savePlanOfflineSwitch?.isChecked == false && hasOfflineTour) {
            // Deletion needs the offline id mapped from the tour id; if none is found, nothing is
            // deleted.
            OfflineMapsLiveData.offlineIdFor(requireContext(), tour.id)?.let { nonNullOfflineId ->
                OfflineMapsManager.delete(context, CollectionUtils.wrap(nonNullOfflineId))
            }
        }
    }

    companion object {
        /**
         * Bundle key for the Origin, read back in onCreate.
         */
        private val ARG_ORIGIN = "arg_origin"

        @Keep
        fun newInstance(ooi: Tour, origin: Origin): EditTourFragment {
            return newInstance(ooi.id, origin)
        }

        @JvmStatic
        @Keep
        @JvmOverloads
        fun newInstance(id: String, origin: Origin, title: String? = null): EditTourFragment {
            val args = Bundle()
            args.putString("ooi_id", id)
            args.putSerializable(ARG_ORIGIN, origin)
            args.putString("ooi_title", title)

            val fragment = EditTourFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
