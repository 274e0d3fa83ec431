/*
 * Hosts a map screen where a map tap, a dragged snippet or a snippet's SET_POINT action writes a
 * Point into GeoJsonEditorViewModel, and reports the result to a GeometryPickerListener.
 * onActivityCreated reads the "picker_type" argument and starts the view model's geometry
 * LiveData, which feeds onChanged. onChanged swaps the action bar between help text and save
 * button, toggles the toolbar menu and pushes marker pairs to the map view model. Search and
 * suggest child fragments are created once under fixed tags and linked through a back stack entry
 * named "suggest_fragment". Leaving goes through a dirty check: a valid geometry shows the discard
 * dialog, whose buttons come back through onClick, and the Factory companion builds the Bundle
 * these methods read back.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import mymap.tiles.TrackTemplates
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.navigation.R
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.parcelable.ooi.CategoryWrapper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.settings.DialogSettingsStore
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import strings.StringTemplate
import formatting.TextFormatter as UnitFormatter
import app.search.SearchFragment
import app.search.SuggestFragment
import app.ui.binding.LayoutHolder
import app.snippet.FragmentTagHelper
import app.snippet.LayoutHelper
import app.snippet.VibrationHelper
import app.dialog.AlertDialogFragment
import app.viewmodel.GeoJsonEditorViewModel
import app.viewmodel.MapViewModel
import app.extensions.toApiLocation
import app.extensions.canExecuteTransaction

/**
 * Allows the user to pick a geometry (currently a single point) by tapping the map or by choosing a search
 * suggestion. The picked geometry is passed to the [GeometryPickerListener].
 */
class GeometryPickerFragment() : SplitScreenFragment(), SearchFragment.Listener,
    SuggestFragment.Listener, ToolsCardView.TagClickListener, Observer<GeoJson?>, AlertDialogFragment.ButtonClickListener {

    /**
     * Only POINT exists, so every when on pickerType ends in an empty else branch, which also
     * catches pickerType being null before onActivityCreated has run.
     */
    enum class PickerType {
        POINT
    }

    /**
     * Receives the geometry from submitSelection, or null when the user leaves without keeping
     * one: back or the menu action with nothing valid, or "No" in the discard dialog.
     */
    interface GeometryPickerListener {
        fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson?)
    }

    /**
     * Last value seen in onChanged; null before the first emission, which onChanged uses to detect
     * a first geometry and pass its bbox to the map once.
     */
    private var geoJson: GeoJson? = null
    /**
     * Assigned in onCreate, so touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: GeoJsonEditorViewModel
    /**
     * Set from the "picker_type" argument in onActivityCreated; while null, map taps and drags
     * create nothing and onChanged builds no markers.
     */
    private var pickerType: PickerType? = null
    /**
     * Created in onCreateView from the application context; it records which dialogs the user
     * suppressed, keyed by tag.
     */
    private var settings: DialogSettingsStore? = null
    /**
     * Read from the "category" argument and passed to createPointSnippets when building markers.
     */
    private var category: Category? = null
    /**
     * The listener is the target fragment, else the parent, injected through the field annotation,
     * not set in this class.
     */
    @field:BaseFragment.Delegate
    private var listener: GeometryPickerListener? = null
    private var searchFragment: SearchFragment? = null
    private var suggestFragment: SuggestFragment? = null
    private var actionLayout: View? = null
    private var actionLayoutHelpContainer: View? = null
    private var actionLayoutButtonContainer: View? = null
    /**
     * Enabled only when the view model holds a valid geometry and the map load state is IDLE,
     * apart from the ERROR and null branch of the load state observer.
     */
    private var saveButton: View? = null
    /**
     * Kept so onDestroyView can unregister it; onCreateView registers a new listener every time it
     * runs.
     */
    private var suggestBackStackListener: FragmentTagHelper? = null

    /**
     * Builds a manager with the list and map items. All four view hooks have empty bodies, so this
     * manager itself changes no item view, enabled state or visibility.
     */
    override fun createNavigationManager(): SplitScreenFragment.NavigationManager {
        val listItem = SplitScreenFragment.NavigationItem(
            R.string.list,
            AppR.drawable.ic_menu_list_group_b_24dp,
            "item_list"
        )
        val mapItem = SplitScreenFragment.NavigationItem(
            R.string.map,
            AppR.drawable.ic_menu_map_group_b,
            "navigation_item_map"
        )

        val navigationItems = ArrayList<SplitScreenFragment.NavigationItem>()
        navigationItems.add(listItem)
        navigationItems.add(mapItem)

        return object : SplitScreenFragment.NavigationManager(navigationItems) {
            override fun updateItemView(navigationItem: SplitScreenFragment.NavigationItem) {
                // Empty
            }

            override fun setItemEnabled(enabled: Boolean) {
                // Empty
            }

            override fun hideView() {
                // Empty
            }

            override fun hideInitially() {
                // Empty
            }
        }
    }

    /**
     * Collapses search, selects the map item by the same tag getDefaultNavigationItemTag returns,
     * then lets the map view model select the location. The coordinate and OOI handlers follow the
     * same three steps.
     */
    override fun onLocationSuggestionSelected(fragment: SuggestFragment?, suggestion: LocationSuggestion) {
        searchFragment?.collapseSearch()
        navigationManager?.selectItem("navigation_item_map", true)
        snippetViewModel.selectLocationSuggestion(suggestion)
    }

    override fun getDefaultNavigationItemTag(): String {
        return "navigation_item_map"
    }

    /**
     * super runs first. Only when it did not handle back does a dirty check either show the
     * discard dialog or report null to the listener. Back counts as handled when super handled it
     * or when the dialog was shown.
     */
    override fun onBackPressed(): Boolean {
        val handled = super.onBackPressed()
        if (handled) return true
        val dirty = showExitDialogIfDirty()
        if (!dirty) {
            listener?.onGeometryPicked(this, null)
        }
        // At this point handled is always false, so the result equals dirty: true when the discard
        // dialog took over, false after the listener got null.
        return if (!handled && dirty) {
            true
        } else handled
    }

    /**
     * Returning false makes createMapConfig reserve the action layout height in the bottom
     * padding.
     */
    override fun isSplitScreenEnabled(): Boolean {
        return false
    }

    override fun onCoordinateSuggestionSelected(
        fragment: SuggestFragment?,
        suggestion: CoordinateSuggestion
    ) {
        searchFragment?.collapseSearch()
        navigationManager?.selectItem("navigation_item_map", true)
        snippetViewModel.selectCoordinateSuggestion(suggestion)
    }

    /**
     * Feeds a query into onQueryTextChanged as if it had been typed, which sets it on the suggest
     * fragment.
     */
    fun forwardSearch(fragment: SearchFragment?, query: String?) {
        onQueryTextChanged(fragment, query)
    }

    /**
     * Builds the callout for a tapped snippet with one entry per available editor action. The
     * SET_POINT entry, run inside withMapInteraction, clears the selection, stores a Point at the
     * snippet's position and closes the sheet. The view model's next emission then reaches
     * onChanged.
     */
    override fun getSnippetActionsView(fragment: MapFragment, snippet: OoiSnippet): View? {
        val actions = viewModel.availableActions
        val context = requireContext()
        val actionsLayout = LayoutHelper.createCalloutLayout(context)
        for (action in actions) {
            // The divider goes before every entry except the first, e.g. two actions give action,
            // divider, action.
            if (actionsLayout.childCount > 0) {
                actionsLayout.addView(LayoutHelper.createDividerView(context))
            }
            when (action) {
                GeoJsonEditorViewModel.EditorAction.SET_POINT -> {
                    val pickAction = LayoutHelper.createTextViewFromResource(context, R.string.assume)
                    pickAction.setOnClickListener {
                        withMapInteraction {
                            snippetViewModel.clearSelectedSnippet()
                            val point = Point.builder()
                                .coordinates(snippet.point)
                                .build()
                            viewModel.setGeoJson(point)
                            closeSnippetSheet()
                        }
                    }
                    actionsLayout.addView(pickAction)
                }
            }
        }
        return actionsLayout
    }

    /**
     * Starts from the base config. Because split screen is disabled here, it adds the action
     * layout height to the bottom padding unless a map snippet is shown, e.g. base 16px and height
     * 56px give 72px without a snippet and 16px with one.
     */
    override fun createMapConfig(): MapConfig {
        val update = super.createMapConfig().newBuilder()
        var actionLayoutHeight = 0
        if (!isSplitScreenEnabled()) {
            context?.resources?.let { resources ->
                actionLayoutHeight = resources
                    .getDimensionPixelSize(AppR.dimen.tour_planner_action_layout_height)
            }
        }
        val showMapSnippet = isMapSnippetShown
        update.setBottomPadding(if (showMapSnippet) update.bottomPadding else update.bottomPadding + actionLayoutHeight)
            .setTopPadding(0)
            .setShowMapControls(false)
            .setShowLocationButton(true)

        // Cancels any running animation so two animations don't fight. The layout fades out and
        // slides down by its measured height when a snippet is shown or the map handler reports
        // ready; otherwise it returns to full alpha at its resting position.
        actionLayout?.let { layout ->
            layout.animate()?.cancel()
            layout.animate()
                .alpha(if (showMapSnippet || getMapHandler()?.isMapReady() == true) 0f else 1f)
                .translationY(if (showMapSnippet || getMapHandler()?.isMapReady() == true) layout.measuredHeight.toFloat() else 0f)
                .start()
        }
        update.setShowToolbar(false)
        val arguments = arguments
        // The menu is removed only when the argument exists and is false; a missing key defaults
        // to true and keeps the menu.
        if (arguments != null && !arguments.getBoolean("show_tree_dot_menu", true)) {
            update.setMenuResId(null)
        }
        return update.build()
    }

    /**
     * A search suggestion selects nothing on the map. Its title goes back into the suggest panel
     * as a new query.
     */
    override fun onSearchSuggestionSelected(fragment: SuggestFragment?, suggestion: SearchSuggestion) {
        // Forward to own search query
        forwardSearch(searchFragment, suggestion.title)
    }

    /**
     * After the base handling, the drop position of a dragged snippet becomes the new point. For a
     * null pickerType the drag changes nothing here.
     */
    override fun onSnippetDragEnd(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        super.onSnippetDragEnd(fragment, snippet, from, to)
        when (pickerType) {
            PickerType.POINT -> {
                val point = Point.builder()
                    .coordinates(to.toApiLocation())
                    .build()
                viewModel.setGeoJson(point)
            }
            else -> {
                // Empty
            }
        }
    }

    override val shouldSkipPadding: Boolean
        get() {
            return true
        }

    override fun onOoiSuggestionSelected(fragment: SuggestFragment?, suggestion: OoiSuggestion) {
        searchFragment?.collapseSearch()
        navigationManager?.selectItem("navigation_item_map", true)
        snippetViewModel.selectOoiSuggestion(suggestion)
    }

    /**
     * Treats a valid geometry as unsaved work: it shows the discard dialog tagged "exit_dialog"
     * and returns true. With nothing valid it returns false and shows nothing. The user's answer
     * arrives in onClick.
     */
    private fun showExitDialogIfDirty(): Boolean {
        if (viewModel.hasValidGeoJson) {
            val alertDialog = AlertDialogFragment.builder()
                .setMessage(
                    resources.getString(R.string.alert_discard_changes)
                )
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .setNeutralButton(getString(R.string.cancel))
                .build()
            showDialogIfAbsent(alertDialog, "exit_dialog")
            return true
        }
        return false
    }

    /**
     * Does nothing while no valid geometry has arrived. Otherwise it reports the current geometry and
     * closes.
     */
    fun submitSelection() {
        if (this.geoJson?.isValid == true) {
            listener?.onGeometryPicked(this, this.geoJson)
            onToolbarUpdate()
        }
    }

    /**
     * Only the "private_zone_first_launch" tag has content. Its message fills the template with
     * the private zone radius, formatted as a distance. The alert is shown unless the store says
     * the user suppressed it through the checkbox, which onClick records.
     */
    fun showIntroductionAlert(tag: String?) {
        if ("private_zone_first_launch" == tag) {
            val template = StringTemplate.from(requireContext(), R.string.alert_privacyZones_firstlaunch_text)
            val message = template.put(
                UnitFormatter.create(requireContext())
                    .distance().format(resources.getInteger(AppR.integer.private_zone_radius))
            ).format()
            val store = settings
            // settings is null before onCreateView; in that case nothing is shown.
            if (store != null && store.shouldShowDialog("private_zone_first_launch")) {
                // Display the alert
                showDialogIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(message)
                        .setTitle(getString(R.string.alert_privacyZones_firstlaunch_title))
                        .setCancelableOnTouchOutside(true)
                        .setPositiveButton(getString(R.string.ok))
                        .setCheckbox(true)
                        .setCheckboxText(getString(R.string.notShowAnymore))
                        .setCancelable(false)
                        .build(),
                    "private_zone_first_launch"
                )
            }
        }
    }

    /**
     * Tool card tags must match HistoryAction names exactly. Unknown tags parse to null and are
     * ignored, e.g. "UNDO" calls undo(), while "undo" does nothing.
     */
    override fun onTagClick(tag: String) {
        HistoryAction.parse(tag)?.let {
            when (it) {
                HistoryAction.UNDO -> viewModel.undo()
                HistoryAction.REDO -> viewModel.redo()
            }
        }
    }

    /**
     * Drives the suggest panel from the search bar. OPEN pushes the panel, MENU either unwinds the
     * child back stack or leaves the picker, and CLOSE hides the panel.
     */
    override fun onSearchAction(fragment: SearchFragment?, action: SearchFragment.SearchAction?) {
        // Fragment transactions are not allowed in the current state
        if (!canExecuteTransaction()) return
        when (action) {
            SearchFragment.SearchAction.OPEN -> {
                suggestFragment?.let { suggestFragment ->
                    if (childFragmentManager.backStackEntryCount == 0) {
                        suggestFragment.clearSuggestions()
                    }
                    // The entry named "suggest_fragment" lets back pop the panel. It also lets the
                    // back stack listener collapse search once the count reaches zero.
                    childFragmentManager.beginTransaction()
                        .show(suggestFragment)
                        .addToBackStack("suggest_fragment")
                        .commit()
                }
            }
            SearchFragment.SearchAction.MENU -> {
                // Order matters. With entries on the stack, the dirty check never runs. With none,
                // showExitDialogIfDirty may show the dialog and the pop then has nothing to
                // remove; only a clean picker reports null and leaves.
                if (childFragmentManager.backStackEntryCount > 0 || showExitDialogIfDirty()) {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                } else {
                    listener?.onGeometryPicked(this, null)
                    onToolbarUpdate()
                }
            }
            SearchFragment.SearchAction.CLOSE -> {
                suggestFragment?.let { setFragmentHidden(it, "suggest_fragment", false) }
            }
            else -> {
                // Empty
            }
        }
    }

    /**
     * Handles each geometry emission in order: store it, switch the action bar, update the save
     * button, rebuild the markers. firstGeoJson is computed before the field is overwritten, so
     * only the first non-null value after a null passes its bbox to setSnippetData. Later values
     * pass null, and a reset to null followed by a new point counts as first again.
     */
    override fun onChanged(newGeoJson: GeoJson?) {
        var jsonBbox: BoundingBox? = null
        val firstGeoJson = geoJson == null && newGeoJson != null
        this.geoJson = newGeoJson
        if (newGeoJson == null || !newGeoJson.isValid) {
            // Each container is switched only when the one about to be shown is GONE. Repeated
            // emissions of the same validity therefore don't clear or re-inflate the toolbar menu
            // each time.
            actionLayoutHelpContainer?.let { container ->
                if (container.visibility == View.GONE) {
                    actionLayoutHelpContainer?.visibility = View.VISIBLE
                    actionLayoutButtonContainer?.visibility = View.GONE
                    searchFragment?.clearMenu()
                }
            }
        } else {
            actionLayoutButtonContainer?.let { container ->
                if (container.visibility == View.GONE) {
                    actionLayoutHelpContainer?.visibility = View.GONE
                    actionLayoutButtonContainer?.visibility = View.VISIBLE
                    searchFragment?.inflateToolbarMenu(AppR.menu.geometry_picker_menu)
                }
            }
        }
        // Saving needs both a valid geometry and an idle map load. The load state observer also
        // updates this button when the state changes.
        saveButton?.let { button -> button.isEnabled = viewModel.hasValidGeoJson && snippetViewModel.getLoadState().value == MapViewModel.LoadState.IDLE }

        val pointSnippets = viewModel.createPointSnippets(category)

        // Create pairs of snippets and their markers
        val markers = pointSnippets.mapNotNull { savedOoi ->
            when (pickerType) {
                PickerType.POINT -> {
                    val hasPin: Boolean = savedOoi.category?.icon?.url != null
                    return@mapNotNull savedOoi to
                        if (hasPin)
                            TrackTemplates.categoryMarker(requireContext(), savedOoi)
                        else
                            TrackTemplates.defaultMarker(requireContext(), null, savedOoi)
                }
                else -> {
                    return@mapNotNull null
                }
            }
        }.toMap()

        val mapViewModel = snippetViewModel
        if (firstGeoJson) {
            jsonBbox = geoJson?.bbox
        }
        mapViewModel.setSnippetData(markers, jsonBbox)
    }

    /**
     * The empty body means choosing the enter-coordinates suggestion has no effect here.
     */
    override fun onEnterCoordinatesSuggestionSelected(
        fragment: SuggestFragment?,
        suggestion: EnterCoordinatesSuggestion?
    ) {
    }

    override fun onSuggestLoadingChanged(fragment: SuggestFragment, busy: Boolean) {
        // The busy indicator shows only while the suggest panel is visible and loading.
        searchFragment?.setBusy(busy && !fragment.isHidden)
    }

    /**
     * Registers observers in this order: load state, the geometry LiveData started from
     * "picker_type" and observed by onChanged, an optional detail object, then camera targets. A
     * missing or wrongly typed "picker_type" throws IllegalArgumentException, so the fragment must
     * be built through Factory.create.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // IDLE re-enables saving only for a valid geometry. BUSY disables saving. ERROR and null
        // clear the busy state, enable the button and show a long toast.
        snippetViewModel.getLoadState().observe(lifecycleOwner) { loadState ->
            when (loadState) {
                MapViewModel.LoadState.IDLE -> {
                    searchFragment?.setBusy(false)
                    saveButton?.let { button -> button.isEnabled = viewModel.hasValidGeoJson }
                }
                MapViewModel.LoadState.BUSY -> {
                    searchFragment?.setBusy(true)
                    saveButton?.let { button -> button.isEnabled = false }
                }
                MapViewModel.LoadState.ERROR, null -> {
                    searchFragment?.setBusy(false)
                    saveButton?.let { button -> button.isEnabled = true }
                    Toast.makeText(context, R.string.no_server_connect, Toast.LENGTH_LONG).show()
                }
                else -> {
                    // Empty
                }
            }
        }
        val categoryWrapper = arguments?.getParcelable<CategoryWrapper?>("category")
        // The safe cast leaves category null when the argument is missing or the wrapper holds
        // another type.
        category = categoryWrapper?.value() as? Category
        val type = arguments?.getSerializable("picker_type") as? PickerType
            ?: throw IllegalArgumentException("Must not be started without pickerType")
        pickerType = type
        viewModel.startPicking(type, arguments)
            .observe(
                lifecycleOwner,
                this
            )

        // Runs only when an "ooi_id" was given. It loads that object's details and adds them to
        // the map as a detailed object; "ooi_type" may be null, and a null result is skipped.
        arguments?.getString("ooi_id")?.let { id ->
            val ooiType = arguments?.getSerializable("ooi_type") as? OoiType
            viewModel.loadDetails(id, ooiType)
                .observe(lifecycleOwner) {
                    it?.run {
                        snippetViewModel.setDetailedObjects(listOf(this))
                    }
                }
        }

        snippetViewModel.getCameraTarget()
            .observe(lifecycleOwner) {
                // A bbox takes precedence over a center. A null target, or one with neither,
                // leaves the camera where it is.
                withMapInteraction { interaction ->
                    // Set location
                    if (it?.bbox != null) {
                        interaction.moveToBoxDefaultZoom(it.bbox, true, null, null)
                    } else if (it?.center != null) {
                        interaction.centerOn(it.center)
                    }
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the picked geometry outlives configuration changes together
        // with the fragment.
        viewModel = ViewModelProvider(this).get(GeoJsonEditorViewModel::class.java)
    }

    override fun onDestroyView() {
        // Removed here because onCreateView adds a fresh listener on each view creation.
        suggestBackStackListener?.let { childFragmentManager.removeOnBackStackChangedListener(it) }
        suggestBackStackListener = null
        super.onDestroyView()
    }

    /**
     * Inflates the layout and caches its views. It creates the search and suggest children once
     * and finds them again by tag after recreation. It then registers the back stack listener and
     * shows the intro alert only on a first creation.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = LayoutHolder.inflate(
            AppR.layout.fragment_geometry_picker_module,
            inflater,
            container
        )
        val context: Context = requireActivity().applicationContext
        settings = DialogSettingsStore(context)
        actionLayout = layout.findView<View>(AppR.id.action_layout)
        actionLayoutHelpContainer =
            layout.findView<View>(AppR.id.action_layout_help_container)
        actionLayoutHelpContainer?.isSelected = true
        actionLayoutButtonContainer =
            layout.findView<View>(AppR.id.action_layout_button_container)
        saveButton = layout.findView<View>(AppR.id.button_save)
        // Save runs submitSelection, which does nothing unless the stored geometry is valid.
        saveButton?.setOnClickListener { submitSelection() }
        searchFragment = childFragmentManager.findFragmentByTag("search_fragment") as? SearchFragment
        if (searchFragment == null) {
            // The suggest panel offers every suggestion type except TOUR and SEARCH.
            val suggestFragmentTypes = Suggestion.Type.values().toMutableSet()
            suggestFragmentTypes.remove(Suggestion.Type.TOUR)
            suggestFragmentTypes.remove(Suggestion.Type.SEARCH)
            val suggestQuery =
                SuggestQuery
                    .builder()
                    .types(suggestFragmentTypes)
                    .build()
            suggestFragment = SuggestFragment.newInstance(
                suggestQuery,
                false,
                true,
                false
            )
            val newSearchFragment = SearchFragment.newInstance(
                getString(R.string.search_placeholder),
                null,
                !isBottomBarItem,
                true,
                false
            )
            searchFragment = newSearchFragment
            val newSuggestFragment = suggestFragment
            // Both children are added in one transaction, and the suggest panel is hidden before
            // commit so it only appears on OPEN.
            if (newSearchFragment != null && newSuggestFragment != null && canExecuteTransaction()) {
                val mainTransaction = childFragmentManager.beginTransaction()
                mainTransaction.add(
                    AppR.id.fragment_container_app_bar_start,
                    newSearchFragment,
                    "search_fragment"
                )
                mainTransaction.add(
                    AppR.id.fragment_container_suggest,
                    newSuggestFragment,
                    "suggest_fragment"
                )
                mainTransaction.hide(newSuggestFragment).commit()
            }
        } else {
            // After recreation the fragment manager has restored both children, so the suggest
            // panel is fetched by the tag it was added under.
            suggestFragment = childFragmentManager.findFragmentByTag("suggest_fragment") as? SuggestFragment
        }
        // Each back stack change recomputes padding. At zero entries, search is collapsed and its
        // text cleared, so closing the panel resets the search bar. The listener is given the
        // "suggest_fragment" tag through withTag and stored for removal.
        childFragmentManager
            .addOnBackStackChangedListener(object : FragmentTagHelper(this) {
                override fun onBackStackEvent(
                    currentEntryName: String?,
                    previousEntryName: String?,
                    entryCount: Int,
                    previousEntryCount: Int
                ) {
                    getPaddingProvider()?.update()
                    when {
                        entryCount == 0 -> {
                            searchFragment?.collapseSearch()
                            searchFragment?.clearSearchText()
                        }
                    }
                }
            }.withTag("suggest_fragment").also { suggestBackStackListener = it })

        // Inset support
        val view = layout.view
        markInsetsHandled(view)
        // A one-shot layout listener: it removes itself on the first pass and updates padding once
        // views have measured sizes.
        view
            .viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    layout.view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    getPaddingProvider()?.update()
                }
            })
        // A null savedInstanceState marks a first creation, so the alert is not requested again
        // after recreation.
        if (savedInstanceState == null) {
            val introductionAlertTag = arguments?.getString("introduction_alert_tag")
            introductionAlertTag?.let {
                showIntroductionAlert(it)
            }
        }
        return view
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Only the reset item is handled. It asks for confirmation under "reset_dialog", and other
        // items return false to the caller.
        if (menuItem.itemId == AppR.id.geometry_picker_reset) {
            val alertDialog = AlertDialogFragment.builder()
                .setMessage(getString(R.string.alert_reset_generic))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .build()
            showDialogIfAbsent(alertDialog, "reset_dialog")
            return true
        }
        return false
    }

    /**
     * Every tap vibrates and is consumed by returning true, even when pickerType is null and
     * nothing is picked. For POINT the tapped LatLng replaces the geometry in the view model.
     */
    override fun onMapTap(fragment: MapFragment, point: LatLng): Boolean {
        VibrationHelper.vibrateLong(requireContext())
        when (pickerType) {
            PickerType.POINT -> {
                val pickedPoint = Point.builder()
                    .coordinates(point.toApiLocation())
                    .build()
                viewModel.setGeoJson(pickedPoint)
            }
            else -> {
                // Empty
            }
        }
        return true
    }

    /**
     * Routes dialog answers by the dialog's tag. Each known tag returns early, so only null or
     * unknown tags reach super.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        val tag = fragment.tag
        if (tag != null) {
            when (tag) {
                "exit_dialog" -> {
                    fragment.dismiss()
                    // Yes keeps the geometry via submitSelection. No discards it by reporting
                    // null. Any other button, such as Cancel, only dismisses and stays in the
                    // picker.
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            submitSelection()
                            return
                        }
                        DialogInterface.BUTTON_NEGATIVE -> {
                            listener?.onGeometryPicked(this, null)
                            onToolbarUpdate()
                            return
                        }
                        else -> {
                            return
                        }
                    }
                }
                "reset_dialog" -> {
                    fragment.dismiss()
                    // Yes clears the geometry in the view model; any other button only dismisses
                    // the dialog.
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            viewModel.clearGeoJson()
                            return
                        }
                        else -> {
                            return
                        }
                    }
                }
                "private_zone_first_launch" -> {
                    // The checkbox choice is saved, so shouldShowDialog returns false for this tag
                    // afterwards and showIntroductionAlert skips the alert.
                    if (fragment.isCheckboxChecked()) {
                        settings?.suppressDialog("private_zone_first_launch")
                    }
                    return
                }
            }
        }
        super.onClick(fragment, which)
    }

    override fun onQueryTextChanged(fragment: SearchFragment?, query: String?) {
        suggestFragment?.setQuery(query)
    }

    /**
     * Names must equal the tool card tags exactly, because parse relies on valueOf.
     */
    enum class HistoryAction {
        UNDO,
        REDO;

        companion object {
            /**
             * Turns the IllegalArgumentException from valueOf into null, so onTagClick can ignore
             * unknown tags.
             */
            fun parse(value: String): HistoryAction? {
                return try {
                    valueOf(value)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    companion object Factory {

        /**
         * Creates a new geometry picker.
         *
         * @param type Default is [PickerType.POINT].
         * @param currentPoint Initial location, only stored for [PickerType.POINT].
         * @param additionalDetailedObjectId Id of an object that is loaded and shown on the map.
         * @param additionalDetailedObjectType Type of the object given by [additionalDetailedObjectId].
         * @param introductionAlertTag Alert to be shown when the fragment is first created.
         * @param shouldShowToolbar Default is TRUE.
         * @param shouldShowTreeDotMenu FALSE when the menu shall be hidden. Default is TRUE.
         * @param category Category used for the point snippets.
         * @return A new [GeometryPickerFragment] instance with its arguments set.
         */
        @JvmStatic
        fun create(
            type: PickerType = PickerType.POINT,
            currentPoint: ApiLocation? = null,
            additionalDetailedObjectId: String? = null,
            additionalDetailedObjectType: OoiType? = null,
            introductionAlertTag: String? = null,
            shouldShowToolbar: Boolean = true,
            shouldShowTreeDotMenu: Boolean = true,
            category: Category? = null
        ): GeometryPickerFragment {
            // This class reads back "picker_type", "ooi_id", "ooi_type", "category",
            // "introduction_alert_tag" and "show_tree_dot_menu", and the whole bundle also goes to
            // startPicking. Optional values are put only when non-null, so readers find those keys
            // absent.
            val arguments = Bundle()
            arguments.putSerializable("picker_type", type)
            // For enums, === and == behave the same. The initial location is stored only for POINT
            // pickers.
            if (type === PickerType.POINT && currentPoint != null) {
                BundleUtils.put(arguments, "location", currentPoint)
            }
            additionalDetailedObjectId?.let {
                arguments.putString("ooi_id", it)
            }
            additionalDetailedObjectType?.let {
                arguments.putSerializable("ooi_type", it)
            }
            category?.let {
                arguments.putParcelable("category", CategoryWrapper(it))
            }
            introductionAlertTag?.let { arguments.putString("introduction_alert_tag", it) }
            // Both flags are always written, so the default of true in createMapConfig never
            // applies to fragments built here.
            arguments.putBoolean("show_toolbar", shouldShowToolbar)
            arguments.putBoolean("show_tree_dot_menu", shouldShowTreeDotMenu)
            val fragment = GeometryPickerFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

}
