/*
 * Shows one or two snippet lists next to a map, either swapped by a card switch or side by side in
 * split screen, with an optional filter panel, a filter sub-module, a date-header tab row and a
 * two-tab contents row. Loaded pages arrive through onItemsLoaded and go to updatePagerData, which
 * passes the snippets and their bounding box to snippetViewModel, sets the subtitle, caches data
 * for tab switches, creates or binds the filter panel and then calls updateLayout. Child fragments
 * are looked up by fixed tags in childFragmentManager, and each lookup returns null whenever
 * canExecuteTransaction(this) is false. Filter changes write a new data source into the list
 * fragment's arguments Bundle and then call reload, so that Bundle is the state that filter, list
 * and empty-state code share. The companion factories build the module arguments, storing
 * navigation items as enum ordinals.
 */
package com.zendelix.showcase.modules

import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.transition.Fade
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MenuRes
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.zendelix.navigation.R
import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.FilterSettingGenerator
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.animation.ScaleBehavior
import com.zendelix.showcase.framework.views.CardTextView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapConfig
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import app.paging.PagingRecyclerViewAdapter.SectionProvider
import app.ui.binding.LayoutHolder
import app.content.FilterQuerySource
import app.content.OoiDataSource
import app.content.QuerySource
import display.DensityUtils
import app.extensions.canExecuteTransaction
import androidx.core.view.children
import extensions.visibleItemCount
import filterpanel.BackendFilterItem
import filterpanel.FilterItem
import filterpanel.FilterPanelFragment
import formatting.TextFormatter
import geo.boundingBoxOf
import utils.BackStackListener
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.getGoldenWidth
import app.snippet.LayoutHelper.isLandscape
import app.avalanche.KnowledgePageFragment
import app.quadelia.EmptyStateModel
import app.navigation.MainMenuItem
import mypage.MyPageFactory
import app.menu.OoiNavigator
import app.ui.MembershipGates
import app.overlay.PagerData
import purchase.PurchaseSettings
import app.snippets.SnippetListFragment

/**
 * Receives list callbacks (page loaded, action mode, item click) and filter panel and filter
 * module callbacks; it is open, and subclasses can override layout, margins, bounding box,
 * navigation items and page size.
 */
open class MapListModuleFragment : SplitScreenFragment(),
    SnippetListFragment.ItemsLoadedListener, SnippetListFragment.ActionModeListener,
    FilterPanelFragment.FilterPanelListener, FilterModuleFragment.FilterModuleListener {
    /**
     * App bar found in onCreateView; setupTimestampTabLayout adds the date tab row into it, and
     * setToolbarScrollEnabled sets scroll flags on each of its children.
     */
    private var appBarLayout: AppBarLayout? = null
    // The map's interaction once the map has delivered it; null until then.
    private var mapInteraction: MapBoxFragment.MapInteraction? = null
    /**
     * Card switch handed to CardNavigationManager; updateLayout animates whether it is shown, and
     * createMapConfig lifts it by the map's bottom padding.
     */
    private var mapListSwitch: CardTextView? = null
    /**
     * Container that holds both list fragments; it starts INVISIBLE in onCreateView,
     * setListVisible shows or fades it in, and createMapConfig gives it bottom padding.
     */
    private var listContainer: View? = null
    /**
     * Container for the filter module fragment; createMapConfig gives it the same bottom padding
     * as the list container.
     */
    private var subModuleContainer: View? = null
    /**
     * Container of the filter panel; it is kept GONE while the second list is active and made
     * INVISIBLE during action mode on the first list.
     */
    private var filterPanelContainer: View? = null
    /**
     * Date tab row created by setupTimestampTabLayout; its selected position is written to saved
     * state and restored on recreation.
     */
    private var timestampTabLayout: TabLayout? = null
    /**
     * Whether date headers are shown; it starts true for image repository queries or from saved
     * state, the menu item toggles it, and the tab listener builds sections only while it is true.
     */
    private var showDateHeaders: Boolean = false
    /**
     * Set by updatePagerData; while true the navigation switch is hidden and a selected map is
     * replaced by the list.
     */
    private var hasNoPoints: Boolean = false
    /**
     * Row with two tabs that swaps the first and second list; it is only used when showTabLayout
     * is true.
     */
    private var contentsTabLayout: TabLayout? = null
    /**
     * Read from ARGUMENT_SHOW_TAB_LAYOUT; besides showing the contents tabs it also doubles the
     * filter panel's top margin in updateMarginsForMenu.
     */
    private var showTabLayout: Boolean = false
    /**
     * Menu item found from the ordinal stored under "my_page_action"; showFragmentForTag does
     * nothing while this is null.
     */
    private var myPageAction: MainMenuItem? = null
    /**
     * Created in onCreateView; it supplies the second list's builder, the tab titles, the toolbar
     * menu ids and the initial network status.
     */
    private var myPageActions: MyPageFactory? = null
    /**
     * Index of the selected contents tab: showFragmentForTag sets it to 0 or 1, onCreateView seeds
     * it from saved state or network status, and onSaveInstanceState stores it (0 when null).
     */
    private var selectedTabIndex: Int? = null
    /**
     * Last page data of the first list, kept only for REPOSITORY_QUERY and OFFLINE_MAPS sources,
     * and replayed without animation when that tab is shown again.
     */
    private var pendingListData: PagerData<OoiSnippet>? = null
    /**
     * The same cache for the second list, replayed when its tab is shown again.
     */
    private var pendingSecondListData: PagerData<OoiSnippet>? = null


    /**
     * Always returns false, so an action-mode item is never reported as handled here.
     */
    override fun onActionItemSelected(
        snippetListFragment: SnippetListFragment?,
        mode: ActionMode?,
        item: MenuItem?
    ): Boolean {
        return false
    }

    /**
     * While action mode runs on the first list the panel becomes INVISIBLE and keeps its space; on
     * the second list it stays GONE, as showFragmentForTag leaves it.
     */
    override fun onActionModeCreated(actionModeImpl: ActionMode?) {
        val tag = getActiveFragment()?.tag
        if (tag == FRAGMENT_TAG_LIST_SECOND) {
            filterPanelContainer?.visibility = View.GONE
            return
        } else {
            filterPanelContainer?.visibility = View.INVISIBLE
        }
    }

    /**
     * Makes the panel visible again once action mode ends on the first list; on the second list it
     * stays GONE.
     */
    override fun onActionModeDestroyed(actionModeImpl: ActionMode?) {
        val tag = getActiveFragment()?.tag
        if (tag == FRAGMENT_TAG_LIST_SECOND) {
            filterPanelContainer?.visibility = View.GONE
            return
        } else {
            filterPanelContainer?.visibility = View.VISIBLE
        }

    }

    /**
     * Every loaded page goes through updatePagerData with animation turned on.
     */
    override fun onItemsLoaded(
        snippetListFragment: SnippetListFragment,
        dataSource: PagerData<OoiSnippet>
    ) {

        updatePagerData(pagerData = dataSource, shouldAnimate = true, listFragment = snippetListFragment)
    }

    /**
     * Turns a tab's DateUtils flags into a section provider, so the list asks buildDateHeaders for
     * its headers each time it pages.
     */
    private fun getTabDateFormatter(dateUtilFlags: Int): SectionProvider<OoiSnippet> {
        return SectionProvider { snippetItems -> buildDateHeaders(dateUtilFlags, snippetItems) }
    }

    /**
     * Only the first list fragment is affected; updateLayout turns its filter on in split screen
     * and off otherwise.
     */
    private fun setListFilterEnabled(enabled: Boolean) {
        getListFragment()?.setFilterEnabled(enabled)
    }

    /**
     * Runs for each loaded page and for replayed cached data: it updates snippetViewModel, the
     * subtitle, the tab caches and the filter panel, then sets hasNoPoints, refreshes padding and
     * layout, and finally calls disableMapInteraction so map controls follow whether a filter
     * module is open.
     */
    private fun updatePagerData(
        listFragment: SnippetListFragment,
        pagerData: PagerData<OoiSnippet>,
        shouldAnimate: Boolean
    ) {
        // The bounding box is null when the page has no elements, as computeBoundingBox shows.
        snippetViewModel.setSnippets(pagerData.allElements, computeBoundingBox(pagerData))

        // The source is read back from the list's arguments, so it already contains any filter
        // that onSuggestionSelected or onFilterUpdated wrote there.
        val listDataSource = SnippetListFragment.newBuilder(listFragment.arguments).dataSource

        if (listDataSource != null && listDataSource.type == OoiDataSource.DataSourceType.FILTER) {

            // FILTER sources show the best-results subtitle and OFFLINE_MAPS show none; for other
            // sources only the first list with elements shows a count, which is the pager's
            // totalCount and not the number loaded, so 12 total with 5 loaded gives the plural for
            // 12.
            setSubtitle(getString(R.string.best_results))
        } else if (listDataSource != null && listDataSource.type == OoiDataSource.DataSourceType.OFFLINE_MAPS) {
            setSubtitle("")
        } else if (listDataSource != null && pagerData.allElements.isNotEmpty()) {
            if (listFragment.tag == FRAGMENT_TAG_LIST) {
                setSubtitle(
                    TextFormatter.TextBuilderFactory.plural(
                        requireContext(),
                        R.plurals.results_quantity,
                        pagerData.pager.totalCount
                    ).build()
                )
            } else {
                setSubtitle("")
            }
        } else {
            setSubtitle("")
        }

        // FILTER data is not cached, so switching tabs replays only repository-query or
        // offline-map pages.
        if (listDataSource != null && (listDataSource.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY || listDataSource.type == OoiDataSource.DataSourceType.OFFLINE_MAPS)) {
            when (listFragment.tag) {
                FRAGMENT_TAG_LIST -> {
                    pendingListData = pagerData
                }
                FRAGMENT_TAG_LIST_SECOND -> {
                    pendingSecondListData = pagerData
                }
            }
        }
        val args = arguments
        if (args != null) {
            // The panel is only handled when the module arguments enable it; the default is off.
            if (args.getBoolean(ARGUMENT_ENABLE_FILTER_PANEL, false)) {
                var fragment = getFilterPanelFragment()

                // The panel is created once. FILTER and REPOSITORY_QUERY sources get
                // newInstance(false, ...), other sources get newInstance(true, ...) only when the
                // page has elements, so an empty first page of another type adds no panel and a
                // later non-empty page can still add one.
                if (fragment == null) {
                    if (listDataSource != null && (listDataSource.type == OoiDataSource.DataSourceType.FILTER || listDataSource.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY)) {
                        fragment = FilterPanelFragment.newInstance(false, "", false)
                    } else if (listDataSource != null && pagerData.allElements.isNotEmpty()) {
                        fragment = FilterPanelFragment.newInstance(true, "", false)
                    }
                    // commit runs later, so getFilterPanelFragment may not find the panel yet; the
                    // bind below therefore uses the local reference.
                    if (fragment != null && canExecuteTransaction(this)) {
                        fragment.enterTransition = Fade()
                        childFragmentManager.beginTransaction()
                            .add(AppR.id.fragment_container_app_bar_start_filter_panel, fragment, FRAGMENT_TAG_FILTER)
                            .commit()
                    }
                }
                // Only data from the first list is bound into the panel; pages from the second
                // list never reach it.
                if (listFragment.tag == FRAGMENT_TAG_LIST && fragment != null) {
                    fragment.bindDataSource(
                        SnippetListFragment.newBuilder(listFragment.arguments).dataSource,
                        pagerData
                    )
                }
            }
        }

        // true when there are items but none of them has a point to show on the map
        hasNoPoints = pagerData.allElements.isNotEmpty() && pagerData.allElements.none { it.point != null }
        // With elements but no points the map has nothing to show, so a selected map is switched
        // to the list.
        if (hasNoPoints && navigationManager?.isSelected("navigation_item_map") == true) {
            navigationManager?.selectItem("item_list", true)

        }

        // Padding is refreshed before updateLayout so that layout uses the new values;
        // disableMapInteraction runs last because it also sets filter panel accessibility.
        getPaddingProvider()?.update()
        updateLayout(shouldAnimate = shouldAnimate)
        disableMapInteraction()
    }


    /**
     * The tags must match NavigationViewItem.LIST and MAP, because navigation selection and
     * isSelected checks compare these strings.
     */
    override fun createNavigationManager(): SplitScreenFragment.NavigationManager {
        val list = SplitScreenFragment.NavigationItem(
            R.string.list,
            AppR.drawable.ic_menu_list_white_24dp,
            "item_list"
        )
        val map = SplitScreenFragment.NavigationItem(
            R.string.map,
            AppR.drawable.ic_map_white_24dp,
            "navigation_item_map"
        )
        return CardNavigationManager(mapListSwitch, list, map)
    }

    /**
     * When the list's query has parameters, sets a no-results empty state with an
     * adapt-your-search hint and merges it into the list's own arguments; with no arguments, an
     * unknown source type or empty parameters nothing changes.
     */
    fun showFilterEmptyState(snippetListFragment: SnippetListFragment) {
        val args = snippetListFragment.arguments
        var builder: SnippetListFragment.Builder? = null
        if (args != null) {
            builder = SnippetListFragment.newBuilder(args)
        }
        if (builder == null) {
            return
        }
        val dataSource = builder.dataSource
        if (dataSource != null) {
            // QuerySource supplies the repository query's mFilterQuery, FilterQuerySource supplies
            // its filterQuery, and any other source has no query.
            val filterQuery: GetQuery? = when (dataSource) {
                is QuerySource -> dataSource.repositoryQuery.mFilterQuery
                is FilterQuerySource -> dataSource.filterQuery
                else -> null
            }
            val parameters = filterQuery?.parameters
            if (parameters != null && parameters.isNotEmpty()) {
                builder.setEmptyViewConfiguration(
                    EmptyStateModel.newBuilder()
                        .setText(getString(R.string.filter_noResults))
                        .setHint(getString(R.string.filter_noResults_adaptSearchWorld))
                        .setImageRes(AppR.drawable.search_empty)
                        .build()
                )
                // putAll merges into the Bundle the fragment reads its builder from, so the empty
                // state applies the next time the fragment reads its arguments, such as after
                // reload.
                val args2 = snippetListFragment.arguments
                if (args2 != null) {
                    args2.putAll(builder.toBundle())
                }
            }
        }
    }

    /**
     * Margins are pixels; nothing happens when the container has not been found yet.
     */
    fun setFilterPanelMargins(start: Int, top: Int, end: Int, bottom: Int) {
        val fragmentContainer = filterPanelContainer ?: return
        val params =
            fragmentContainer.layoutParams as? ViewGroup.MarginLayoutParams
        params?.setMargins(start, top, end, bottom)
        filterPanelContainer?.layoutParams = params
    }

    /**
     * Opens the filter module only for FILTER or REPOSITORY_QUERY sources on the active list,
     * after closing the snippet sheet; it goes on the back stack under its tag so back removes it
     * and the tag-filtered back-stack listener lays the screen out again.
     */
    override fun showFilterModule() {
        if (!canExecuteTransaction(this)) {
            return
        }
        closeSnippetSheet()
        val dataSource = getCurrentDataSource() ?: return

        if (dataSource.type == OoiDataSource.DataSourceType.FILTER || dataSource.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            val fragment = FilterModuleFragment.newInstance(dataSource)
            childFragmentManager.beginTransaction()
                .add(
                    AppR.id.fragment_container_sub_module_start,
                    fragment,
                    FRAGMENT_TAG_FILTER_MODULE
                )
                .addToBackStack(FRAGMENT_TAG_FILTER_MODULE)
                .commit()
        }
    }

    /**
     * In landscape without split screen the panel sits between start and end: the start margin is
     * the golden width plus 16dp and the end margin is calculateMenuWidth. Otherwise it sits below
     * the action bar, at twice its height when the contents tab row is also shown.
     */
    open fun updateMarginsForMenu(menu: Menu?) {
        if (!isSplitScreenEnabled() && requireContext().isLandscape) {
            val menuWidth = calculateMenuWidth(menu)
            val margin = requireContext().getGoldenWidth()
            setFilterPanelMargins(
                margin + DensityUtils.dpToPx(
                    requireContext(), 16.0f
                ), 0, menuWidth, 0
            )
            return
        }
        val topMargin = DensityUtils.getActionBarSize(requireContext())

        val margin = if (showTabLayout) topMargin * 2 else topMargin
        setFilterPanelMargins(0, margin, 0, 0)
    }

    /**
     * With no stored items navigationViewItems is LIST then MAP, so the default is the list.
     */
    override fun getDefaultNavigationItemTag(): String {
        return navigationViewItems[0].tag
    }


    /**
     * Split screen always shows the list with its filter and a fixed toolbar and may offset the
     * snippet sheet. In single pane the navigation selection decides between list and map, and the
     * date tabs, toolbar scrolling, switch and snippet sheet follow it. Without a list fragment
     * the switch is hidden.
     */
    open fun updateLayout(shouldAnimate: Boolean) {
        if (isSplitScreenEnabled()) {
            setListFilterEnabled(true)
            setListVisible(visible = true, animate = shouldAnimate)
            setToolbarScrollEnabled(false)
            val snippetContainer = getSnippetContainer() ?: return
            var y = 0.0f
            val mapHandler = getMapHandler()
            // The snippet container is pushed down by the peek height only while no ready map is
            // present, a list exists and the map interaction does not report being within the
            // region.
            if ((mapHandler == null || !mapHandler.isMapReady()) && hasListFragment() && getMapInteraction()?.isWithinRegionValue != true) {
                y = MapSnippetFragment.getPeekHeight(context).toFloat()
            }
            snippetContainer.translationY = y
            return
        }
        // Single pane keeps the list filter off; the list's own filter is only used in split
        // screen.
        setListFilterEnabled(false)
        if (hasListFragment()) {
            resetSwitchScale()
            if (navigationManager?.isSelected("item_list") == true) {
                setListVisible(visible = true, animate = shouldAnimate)
                setMapControlsEnabled(false)
                // The date tabs follow the list's visibility only while date headers are enabled;
                // otherwise they stay GONE.
                if (this.showDateHeaders) {
                    timestampTabLayout?.visibility = View.VISIBLE
                }
                val fragment = getListFragment()
                // Toolbar scrolling is turned on only when the list fragment reports its own
                // toolbar.
                setToolbarScrollEnabled(fragment != null && fragment.hasToolbar())
                mapListSwitch?.setShownAnimated(
                    if (shouldAnimate) 2 else 0,
                    isNavigationSwitchVisible
                )
                // Opening the list closes any map snippet sheet, because the sheet belongs to the
                // map.
                if (isMapSnippetShown) {
                    closeSnippetSheet()
                }
            } else {
                setListVisible(visible = false, animate = shouldAnimate)
                setMapControlsEnabled(true)
                if (this.showDateHeaders) {
                    timestampTabLayout?.visibility = View.GONE
                }
                setToolbarScrollEnabled(false)
                mapListSwitch?.setShownAnimated(
                    if (shouldAnimate) 2 else 0,
                    isNavigationSwitchVisible
                )
            }


        } else {

            // With no list fragment there is nothing to switch to, so the switch is hidden.
            mapListSwitch?.setShownAnimated(
                if (shouldAnimate) 2 else 0,
                false
            )

        }
        // Single pane always clears the snippet offset that split screen may have set.
        getSnippetContainer()?.translationY = 0.0f
    }

    /**
     * Margins of the contents tab row, in pixels; ignored unless the row exists and showTabLayout
     * is true.
     */
    fun setFilterPanelMarginsContents(
        start: Int,
        top: Int,
        end: Int,
        bottom: Int
    ) {
        if (contentsTabLayout != null && showTabLayout) {
            val params = contentsTabLayout?.layoutParams as? ViewGroup.MarginLayoutParams
            params?.setMargins(start, top, end, bottom)
            contentsTabLayout?.layoutParams = params
        }
    }

    override fun onBackPressed(): Boolean {
        val items = navigationViewItems
        // When the switch is visible and a non-default item such as the map is selected, back
        // returns to the first item and is consumed; otherwise the parent handles it.
        if (isNavigationSwitchVisible && items.size >= 2 && navigationManager?.selectedTag != items[0].tag) {
            navigationManager?.selectItem(items[0].tag, true)
            return true
        }
        return super.onBackPressed()
    }

    override fun onSnippetShown(snippetFragment: MapSnippetFragment, ooiSnippet: OoiSnippet) {
        super.onSnippetShown(snippetFragment, ooiSnippet)

        // Layout runs on every snippet shown, because the switch is hidden while a snippet is
        // shown.
        updateLayout(true)

        if (isSplitScreenEnabled()) {
            getListFragment()?.setSelectedSnippet(ooiSnippet)
        }
    }

    /**
     * Split screen also needs at least two navigation items; a list-only or map-only module never
     * splits.
     */
    override fun isSplitScreenEnabled(): Boolean {
        return super.isSplitScreenEnabled() && navigationViewItems.size > 1
    }

    /**
     * Starts from the parent config as full screen with no padding and no animation. In split
     * screen the top padding is dropped while a snippet is shown and the left padding once the map
     * is ready. The bottom padding is the top padding, with -1 counted as 0, plus 56dp when
     * shouldSkipPadding; -1 with skip gives 56dp, which lifts the switch and pads both containers.
     */
    override fun createMapConfig(): MapConfig {
        val builder = super.createMapConfig().newBuilder().setPadding(0).setAnimated(false)
            .setFullScreen(true)
        if (isSplitScreenEnabled()) {
            val mapHandler = getMapHandler()
            val mapReady = mapHandler?.isMapReady() ?: false
            builder.setTopPadding(if (isMapSnippetShown) 0 else builder.topPadding)
                .setShowMapControls(!isMapSnippetShown || mapReady)
                .setLeftPadding(if (mapReady) 0 else builder.leftPadding)
        }
        var padding = if (builder.topPadding != -1) builder.topPadding else 0

        val context = context

        if (shouldSkipPadding && context != null) {
            padding += DensityUtils.dpToPx(context, 56.0f)
        }

        mapListSwitch?.animate()?.translationY(-padding.toFloat())?.start()
        listContainer?.setPaddingRelative(0, 0, 0, padding)
        subModuleContainer?.setPaddingRelative(0, 0, 0, padding)

        return builder.build()
    }

    /**
     * While a filter module fragment is present, map controls and the filter panel are both
     * disabled; otherwise the parent behaviour runs and the panel is enabled again.
     */
    override fun disableMapInteraction() {

        if (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_FILTER_MODULE) == null) {
            super.disableMapInteraction()
            setFilterPanelEnabled(true)
        } else {
            setMapControlsEnabled(false)
            setFilterPanelEnabled(false)
        }
    }

    /**
     * Toggling the date headers selects the current tab again; selecting the already selected tab
     * makes TabLayout report a reselection, which rebuilds the sections with the new
     * showDateHeaders.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == AppR.id.item_toggle_date_headers) {
            if (timestampTabLayout?.visibility == View.GONE) {
                showDateHeaders = true
                timestampTabLayout?.visibility = View.VISIBLE
                val timestampTabLayout = timestampTabLayout
                timestampTabLayout?.getTabAt(timestampTabLayout.selectedTabPosition)?.select()
            } else {
                showDateHeaders = false
                timestampTabLayout?.visibility = View.GONE
                val timestampTabLayout = timestampTabLayout
                timestampTabLayout?.getTabAt(timestampTabLayout.selectedTabPosition)?.select()
            }
            return true
        }
        return super.onMenuItemSelected(item)
    }

    /**
     * putViewItems stores these constants by ordinal, so reordering them changes how arguments
     * that were already built are read.
     */
    enum class NavigationViewItem(val tag: String) {

        MAP("navigation_item_map"), LIST("item_list");
    }

    /**
     * Returns null for an empty page; otherwise boundingBoxOf covers every element.
     */
    open fun computeBoundingBox(data: PagerData<OoiSnippet>): BoundingBox? {
        val items = data.allElements

        return if (items.isEmpty()) {
            null
        } else boundingBoxOf(items)

    }

    /**
     * Returns a map from list position to header text, with an entry only where the formatted date
     * differs from the previous dated item; items without a matching timestamp are skipped. Items
     * 0 and 1 in one month and item 2 in the next give keys 0 and 2 under the month flags.
     */
    private fun buildDateHeaders(
        flags: Int,
        snippetItems: List<OoiSnippet>?
    ): MutableMap<Int, String>? {
        if (snippetItems == null) {
            return null
        }
        val dataSource = getListDataSource()

        // The timestamp picked for each snippet depends on the current query, so the FILTER or
        // REPOSITORY_QUERY query is passed on; other sources pass null.
        val filterQueryX = when (dataSource?.type) {
            OoiDataSource.DataSourceType.FILTER -> (dataSource as FilterQuerySource).filterQuery

            OoiDataSource.DataSourceType.REPOSITORY_QUERY -> (dataSource as QuerySource).repositoryQuery.mFilterQuery
            else -> null
        }
        var previousTimestamp: String? = null
        val headers = LinkedHashMap<Int, String>()
        val count = snippetItems.size
        for (i in 0 until count) {
            val snippet = snippetItems[i]
            val timestamp = FilterSettingGenerator.extractTimestampMatchingSortedByValue(
                snippet,
                filterQueryX
            )
                ?: continue
            val formatted =
                DateUtils.formatDateTime(requireContext(), TimestampUtils.millisFromIso8601Timestamp(timestamp), flags)
            // Comparing the formatted text means the flags set the grouping: the day tab splits
            // wherever the month tab would not.
            if (previousTimestamp == null || previousTimestamp != formatted) {
                headers[i] = formatted
                previousTimestamp = formatted
            }
        }
        return headers
    }

    /**
     * Builds the date tab row (months, days, all), adds it to the app bar and restores the saved
     * tab; it needs the list fragment to exist already, because it reads the list's data source.
     */
    fun setupTimestampTabLayout(
        appBarLayout: AppBarLayout?,
        savedInstanceState: Bundle?
    ) {
        if (appBarLayout == null) {
            return
        }
        val previouslySelectedTabIndex =
            savedInstanceState?.getInt(STATE_TIMESTAMP_HIGHLIGHT_SELECTED_TAB_INDEX, 0) ?: 0
        val listDataSource = getListDataSource()
        val dataSourceType = listDataSource?.type
        val isImagesDataSource = if (dataSourceType == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
            val query = (listDataSource as? QuerySource)?.repositoryQuery
            query?.type == Repository.Type.IMAGES
        } else false
        // Headers start on for image repository queries, or when saved state recorded them as
        // shown.
        showDateHeaders =
            (isImagesDataSource || savedInstanceState != null && savedInstanceState.getBoolean(STATE_SHOW_TIMESTAMP_TAB_LAYOUT))
        val tabLayout = TabLayout(requireContext())
        tabLayout.visibility = if (showDateHeaders) View.VISIBLE else View.GONE

        val monthTab = tabLayout.newTab()
        monthTab.text = requireContext().getString(R.string.myImages_months)
        // Each tab's tag holds the DateUtils flags its headers are formatted with; the last tab
        // has a null tag and so shows no sections.
        monthTab.tag = DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NO_MONTH_DAY
        tabLayout.addTab(monthTab)

        val dayTab = tabLayout.newTab()
        dayTab.text = requireContext().getString(R.string.myImages_days)
        dayTab.tag = DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE
        tabLayout.addTab(dayTab)

        val emptyTab = tabLayout.newTab()
        emptyTab.text = requireContext().getString(
            if (isImagesDataSource) R.string.myImages_all else R.string.all
        )
        emptyTab.tag = null
        tabLayout.addTab(emptyTab)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                val listFragment = getListFragment() ?: return

                // Paging is only changed once the list fragment is resumed, so a selection made
                // during setup waits for the list to be ready.
                listFragment.lifecycleScope.launchWhenResumed {
                    // the tag holds the DateUtils flags used for the section headers
                    val flags = tab.tag as? Int
                    if (flags != null && showDateHeaders) {
                        listFragment.setItemsPaged(getTabDateFormatter(flags))
                    } else {
                        listFragment.setItemsPaged(null)
                    }
                }
            }

            // Reselecting applies the sections again, which is how the menu toggle refreshes
            // headers.
            override fun onTabReselected(tab: TabLayout.Tab) {
                onTabSelected(tab)
            }
        })


        // The listener is attached before the restored tab is selected, so the restored selection
        // also applies its sections.
        appBarLayout.addView(tabLayout)
        tabLayout.getTabAt(previouslySelectedTabIndex)?.select()
        timestampTabLayout = tabLayout
    }

    /**
     * Mirrors onSnippetShown: the layout is recomputed and split screen clears the list selection.
     */
    override fun onSnippetClosed(
        snippetFragment: MapSnippetFragment,
        ooiSnippet: OoiSnippet,
        userClosed: Boolean
    ) {
        super.onSnippetClosed(snippetFragment, ooiSnippet, userClosed)

        updateLayout(true)

        if (isSplitScreenEnabled()) {
            getListFragment()?.setSelectedSnippet(null)
        }
    }

    /**
     * Shows the first list or the second list (created on demand) for a contents tab and hides the
     * other. It replays cached data, sets filter panel visibility and the downloads toolbar, and
     * records the tab index. It needs myPageAction, the first list and a builder from the factory.
     */
    private fun showFragmentForTag(tag: Any?) {


        if (!canExecuteTransaction(this)) {
            return
        }
        val pageAction = myPageAction ?: return
        val originalFragment = getListFragment() ?: return
        val factory = myPageActions
        val builder: SnippetListFragment.Builder = factory?.buildPage(pageAction) ?: return
        // The main transaction only shows and hides; it is committed at the end, after the cached
        // data has been replayed.
        val transaction = childFragmentManager.beginTransaction()
        if (tag == FRAGMENT_TAG_LIST) {
            transaction.show(originalFragment)
            val secondFragment = getSecondListFragment()
            if (secondFragment != null) {
                transaction.hide(secondFragment)
            }
            // Cached data replaces the shared snippets: the view model is cleared first and the
            // update runs without animation.
            pendingListData?.let {
                snippetViewModel.clearSnippetData()
                updatePagerData(originalFragment, it, false)
            }
            filterPanelContainer?.visibility = View.VISIBLE

            // Only the downloads page changes the toolbar, using the menu id from the factory.
            if (pageAction == MainMenuItem.OPEN_DOWNLOADS) {
                myPageActions?.getMenuId(pageAction)?.let {
                    val toolbar = appBarLayout?.findViewById<Toolbar>(AppR.id.toolbar)
                    setToolbarNavigation(
                        toolbar,
                        it
                    )
                }
            }
            selectedTabIndex = 0

        } else {

            var secondListFragment = getSecondListFragment()
            if (secondListFragment == null) {
                // The second list is built from the page builder of the factory and committed in
                // its own transaction before the main one shows it.
                secondListFragment = SnippetListFragment.newBuilder(builder.toBundle()).build()
                childFragmentManager.beginTransaction()
                    .add(AppR.id.fragment_container_list, secondListFragment, FRAGMENT_TAG_LIST_SECOND)
                    .commit()
            }
            transaction.show(secondListFragment)
            transaction.hide(originalFragment)
            pendingSecondListData?.let {
                snippetViewModel.clearSnippetData()
                updatePagerData(secondListFragment, it, false)
            }
            filterPanelContainer?.visibility = View.GONE
            if (pageAction == MainMenuItem.OPEN_DOWNLOADS) {
                myPageActions?.getMenuId(pageAction)?.let {
                    val toolbar = appBarLayout?.findViewById<Toolbar>(AppR.id.toolbar)
                    applyToolbarMenu(
                        toolbar,
                        it
                    )
                }
            }

            selectedTabIndex = 1
        }
        transaction.commit()
    }

    /**
     * Stores the date header flag and both selected tab indices; missing layouts or indices are
     * stored as 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_SHOW_TIMESTAMP_TAB_LAYOUT, showDateHeaders)
        outState.putInt(STATE_TIMESTAMP_HIGHLIGHT_SELECTED_TAB_INDEX, timestampTabLayout?.selectedTabPosition ?: 0)
        outState.putInt(STATE_CONTENTS_TAB_HIGHLIGHT_SELECTED_TAB_INDEX, selectedTabIndex ?: 0)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Margins are first set for no extra menu; the map interaction is kept once the map
        // delivers it.
        updateMarginsForMenu(null)
        withMapInteraction { mapInteraction = it }
    }

    /**
     * The map interaction last delivered by the map, or null while the map has not delivered one.
     */
    fun getMapInteraction(): MapBoxFragment.MapInteraction? = mapInteraction

    override fun onItemClick(listFragment: SnippetListFragment, snippetItem: OoiSnippet) {
        // In selection mode, tapping an item that is not selected selects it and opens its map
        // snippet; any other tap goes to the parent.
        if (listFragment.isSelectionActive && !listFragment.isSelected(snippetItem)) {
            listFragment.setSelectedSnippet(snippetItem)
            showMapSnippet(snippetItem, true)
        } else {
            super.onItemClick(listFragment, snippetItem)
        }
    }

    /**
     * Always true for this module.
     */
    fun isMapModule(): Boolean {
        return true
    }

    fun hasListFragment(): Boolean {
        return getListFragment() != null
    }

    fun hasSubModuleFragment(): Boolean {
        // False when transactions cannot run, even if a sub-module fragment is attached.
        return canExecuteTransaction(this) && childFragmentManager.findFragmentById(AppR.id.fragment_container_sub_module_start) != null
    }

    override fun onMapEvent(mapFragment: MapFragment, action: MapFragment.MapEvent) {
        super.onMapEvent(mapFragment, action)

        when (action) {
            // These map events change the space the list and switch have, so the layout is
            // computed again with animation.
            MapFragment.MapEvent.DOWNLOAD_SHOW,
            MapFragment.MapEvent.FULLSCREEN_ENABLED,
            MapFragment.MapEvent.DOWNLOAD_HIDE,
            MapFragment.MapEvent.FULLSCREEN_DISABLED -> updateLayout(true)
            else -> {}
        }
    }

    /**
     * Resets the switch's ScaleBehavior scale; nothing happens when the switch uses another
     * behavior.
     */
    fun resetSwitchScale() {
        val params = mapListSwitch?.layoutParams as? CoordinatorLayout.LayoutParams
        val behavior = params?.behavior as? ScaleBehavior
        behavior?.resetScale(mapListSwitch)
    }

    /**
     * Shown only with a list fragment, no ready map, no snippet sheet, at least two navigation
     * items and at least one item with a point.
     */
    open val isNavigationSwitchVisible: Boolean
        get() {
            return if (hasListFragment()) {
                val mapHandler = getMapHandler()
                ((mapHandler == null || !mapHandler.isMapReady()) && !isMapSnippetShown && navigationViewItems.size > 1 && !hasNoPoints)
            } else false
        }

    /**
     * Order matters: views first, then listeners, tab settings, the list fragment through
     * commitNow, and only then the date tabs, which read the list's data source.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(AppR.layout.fragment_map_list_module, inflater, container)
        appBarLayout = layoutHolder.findView(AppR.id.app_bar_start)
        setupToolbar(appBarLayout?.findViewById<Toolbar>(AppR.id.toolbar))
        mapListSwitch = layoutHolder.findView(AppR.id.map_list_switch)
        mapListSwitch?.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        listContainer = layoutHolder.findView(AppR.id.fragment_container_list)
        // The list container starts invisible; setListVisible shows it and fades it in.
        listContainer?.visibility = View.INVISIBLE
        subModuleContainer = layoutHolder.findView(AppR.id.fragment_container_sub_module_start)
        filterPanelContainer = layoutHolder.findView(AppR.id.fragment_container_app_bar_start_filter_panel)

        setNavigationListener { oldTag, newTag, userAction -> onViewItemChanged(this, oldTag, newTag, userAction) }
        // Listens only to back-stack changes for the filter module tag; each change lays out
        // again, refreshes padding and ends with disableMapInteraction, which turns map controls
        // back on once the module is gone.
        childFragmentManager.addOnBackStackChangedListener(object : BackStackListener(this) {
            override fun onBackStackChanged(
                name: String?, previousName: String?,
                backStackEntryCount: Int, previousBackStackEntryCount: Int
            ) {
                updateLayout(true)
                getPaddingProvider()?.update()

                // When the back stack is empty and there is no list, the camera is reset, toolbar
                // scroll is turned off and the filter panel is removed with a fade.
                if (backStackEntryCount == 0 && !hasListFragment()) {
                    withMapInteraction { it.resetCamera() }
                    setToolbarScrollEnabled(false)
                    val fragment = getFilterPanelFragment()
                    if (fragment != null && canExecuteTransaction(this@MapListModuleFragment)) {
                        fragment.exitTransition = Fade()
                        childFragmentManager.beginTransaction()
                            .remove(fragment).commit()
                        setSubtitle("")
                    }

                }
                disableMapInteraction()
            }
        }.forTag(FRAGMENT_TAG_FILTER_MODULE))
        val args = arguments
        args?.let {
            // Bundle.getInt returns 0 for a missing key, so arguments without "my_page_action"
            // select the first MainMenuItem.
            myPageAction = MainMenuItem.values().get(args.getInt("my_page_action"))
        }

        myPageActions = MyPageFactory(requireContext())
        showTabLayout = arguments?.getBoolean(ARGUMENT_SHOW_TAB_LAYOUT) ?: false
        contentsTabLayout = layoutHolder.findView(AppR.id.contents_tab_layout)

        // Contents tabs need both the argument and the offline feature resource to be enabled.
        if (showTabLayout && resources.getBoolean(R.bool.offline__enabled)) {
            val networkStatus = myPageActions?.getNetworkStatus(myPageAction) ?: 0
            // An index already set is kept; otherwise saved state is used, falling back to the
            // factory's network status, which is 0 when unavailable.
            if (selectedTabIndex == null) {
                selectedTabIndex = savedInstanceState?.getInt(
                    STATE_CONTENTS_TAB_HIGHLIGHT_SELECTED_TAB_INDEX,
                    networkStatus
                ) ?: networkStatus
            }
            contentsTabLayout?.visibility = View.VISIBLE
            val topMargin = DensityUtils.getActionBarSize(requireContext())
            setFilterPanelMarginsContents(0, topMargin, 0, 0)

            setupContentsTabs()
        }

        // The list is added only when none is attached, so a recreated fragment keeps its list,
        // and only when the arguments carry a data source; commitNow makes it findable right away.
        if (!hasListFragment() && canExecuteTransaction(this)) {
            val builder = SnippetListFragment.newBuilder(arguments)
            if (builder.dataSource != null) {
                childFragmentManager.beginTransaction().replace(
                    AppR.id.fragment_container_list,
                    builder.build(),
                    FRAGMENT_TAG_LIST
                ).commitNow()
            }
        }

        setupTimestampTabLayout(appBarLayout, savedInstanceState)
        setListContainer(layoutHolder.findView<View>(AppR.id.fragment_container_list))
        return layoutHolder.view

    }

    /**
     * Adds the two contents tabs titled by the factory and tagged with the list tags, then selects
     * selectedTabIndex; it needs arguments and the tab row, and it stops when the factory gives no
     * titles.
     */
    fun setupContentsTabs() {
        if (appBarLayout == null) {
            return
        }
        val args = arguments
        args?.let {
            val index = args.getInt("my_page_action")

            val tabLayout = contentsTabLayout ?: return

            if (showTabLayout) {
                tabLayout.visibility = View.VISIBLE
            } else {
                tabLayout.visibility = View.GONE
            }

            val titles = myPageActions?.getTabTitles(MainMenuItem.values().get(index)) ?: return@let

            // Add tabs
            val firstTab = tabLayout.newTab()
            firstTab.text = titles.get(0)
            firstTab.tag = FRAGMENT_TAG_LIST
            tabLayout.addTab(firstTab)

            val secondTab = tabLayout.newTab()
            secondTab.text = titles.get(1)
            secondTab.tag = FRAGMENT_TAG_LIST_SECOND
            tabLayout.addTab(secondTab)

            // Set a listener to handle tab selection
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // The second tab needs offline access. When access is missing and pro upgrades
                    // are on, the selection goes back to the first tab and the knowledge page
                    // about saving offline opens.
                    if (tab.tag == FRAGMENT_TAG_LIST_SECOND) {
                        MembershipGates.observeOfflineAccess(this@MapListModuleFragment) { hasOfflineAccess ->
                            if (hasOfflineAccess) {
                                showFragmentForTag(tab.tag)
                            } else {
                                if (PurchaseSettings.isProUpgradesEnabled(requireContext())) {
                                    // go back to the first tab without triggering this listener
                                    contentsTabLayout?.removeOnTabSelectedListener(this)
                                    contentsTabLayout?.getTabAt(0)?.select()
                                    contentsTabLayout?.addOnTabSelectedListener(this)
                                    OoiNavigator.showKnowledgePage(
                                        this@MapListModuleFragment,
                                        KnowledgePageFragment.Config(OoiNavigator.HelpPage.SAVE_OFFLINE)
                                    )
                                }
                            }
                        }
                    } else {
                        showFragmentForTag(tab.tag)
                    }
                }

                // Leaving a tab whose list is in selection mode refreshes that list's items.
                override fun onTabUnselected(tab: TabLayout.Tab) {
                    val unselectedFragment =
                        findListFragmentByTag(tab.tag)

                    if (unselectedFragment != null && unselectedFragment.isSelectionActive) {
                        unselectedFragment.refreshItems()
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    onTabSelected(tab)
                }

            })

            // Selecting the index triggers the listener; choosing the tab that is already selected
            // counts as a reselection, which still runs onTabSelected.
            val tabIndex = selectedTabIndex
            if (tabIndex != null) {
                tabLayout.getTabAt(tabIndex)?.select()
            }
        }
    }

    fun getContentsTabs(): TabLayout? {
        return contentsTabLayout
    }

    /**
     * The three lookups return null whenever canExecuteTransaction(this) is false, so callers
     * treat "not allowed now" the same as "absent".
     */
    protected fun getListFragment(): SnippetListFragment? {
        return if (canExecuteTransaction(this)) {
            childFragmentManager.findFragmentByTag(
                FRAGMENT_TAG_LIST
            ) as SnippetListFragment?
        } else null
    }

    private fun getSecondListFragment(): SnippetListFragment? {
        return if (canExecuteTransaction(this)) {
            childFragmentManager.findFragmentByTag(
                FRAGMENT_TAG_LIST_SECOND
            ) as SnippetListFragment?
        } else null
    }

    private fun getFilterPanelFragment(): FilterPanelFragment? {
        return if (canExecuteTransaction(this)) {
            childFragmentManager.findFragmentByTag(FRAGMENT_TAG_FILTER) as FilterPanelFragment?
        } else null
    }

    /**
     * The layout is animated only for user actions; the map is refreshed when the map is selected
     * and the tag actually changed.
     */
    private fun onViewItemChanged(fragment: MapListModuleFragment, oldTag: String?, newTag: String?, userAction: Boolean) {
        fragment.updateLayout(userAction)
        if (fragment.navigationManager?.isSelected("navigation_item_map") == true && oldTag != newTag) {
            fragment.getMapHandler()?.refresh()
        }
    }

    private fun setToolbarScrollEnabled(enabled: Boolean) {
        val appBarLayout = appBarLayout ?: return
        // Enabled means scroll, enter-always and snap; disabled clears the flags on every child of
        // the app bar, the tab rows included.
        val scrollFlags = if (enabled)
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        else
            0

        for (view in appBarLayout.children) {
            LayoutHelper.setScrollFlags(view, scrollFlags)
        }
    }

    /**
     * Shows or hides the active list fragment and its container. It returns early when the
     * fragment is already visible in a visible container; an animated show fades alpha from 0 to 1
     * after cancelling any running fade.
     */
    fun setListVisible(visible: Boolean, animate: Boolean) {
        if (!canExecuteTransaction(this)) {
            return
        }
        val fragment = getActiveFragment() ?: return

        if (!canExecuteTransaction(fragment)) {
            return
        }

        if (visible && fragment.isVisible) {
            if (listContainer?.visibility == View.VISIBLE) {
                return
            }
        }
        if (visible) {
            childFragmentManager.beginTransaction().show(fragment).commit()
            listContainer?.visibility = View.VISIBLE
            if (animate) {
                listContainer?.alpha = 0.0f
                listContainer?.animate()?.cancel()
                listContainer?.animate()?.alpha(1.0f)?.start()
            } else {
                listContainer?.alpha = 1.0f
            }
        } else {
            // Hiding resets alpha to 1, so a later show without animation is not left transparent
            // by a cancelled fade.
            childFragmentManager.beginTransaction().hide(fragment).commit()
            listContainer?.visibility = View.INVISIBLE
            listContainer?.alpha = 1.0f
        }
    }

    /**
     * Always reads the first list's source, even when the second tab is active;
     * getCurrentDataSource follows the active tab instead.
     */
    protected fun getListDataSource(): OoiDataSource? {
        val fragment = getListFragment()
        if (fragment != null) {
            val builder = SnippetListFragment.newBuilder(fragment.arguments)
            if (builder != null) {
                return builder.dataSource
            }
        }
        return null
    }

    /**
     * With the contents tabs in use, tab 0 means the first list and any other valid position means
     * the second; with no tab row or no selection, it is the first list.
     */
    protected fun getActiveFragment(): SnippetListFragment? {
        val tabLayout = contentsTabLayout
        if (tabLayout != null && showTabLayout) {
            val selectedTabPosition = tabLayout.selectedTabPosition
            if (selectedTabPosition != TabLayout.Tab.INVALID_POSITION) {
                if (selectedTabPosition == 0) {
                    return getListFragment()
                }
                return getSecondListFragment()

            }

        }
        return getListFragment()
    }

    private fun getCurrentDataSource(): OoiDataSource? {
        val builder =
            getActiveFragment()?.let { SnippetListFragment.newBuilder(it.arguments) }

        return builder?.dataSource
    }

    /**
     * Maps a contents tab tag to its list fragment; any other tag gives null.
     */
    private fun findListFragmentByTag(tag: Any?): SnippetListFragment? {
        return if (tag == FRAGMENT_TAG_LIST) {
            getListFragment()
        } else if (tag == FRAGMENT_TAG_LIST_SECOND) {
            getSecondListFragment()
        } else {
            null
        }
    }

    /**
     * Counts visible items in the visible start and end toolbars plus the given menu, at least 1,
     * at 48dp each: 2 + 1 + 0 items give 144dp, and no items give 48dp.
     */
    protected fun calculateMenuWidth(menu: Menu?): Int {
        val appBarStart = appBarStart
        var toolbarStart: Toolbar? = null
        if (appBarStart != null) {
            toolbarStart = appBarStart.findViewById(AppR.id.toolbar)
        }
        val appBarEnd = appBarEnd
        var toolbarEnd: Toolbar? = null
        if (appBarEnd != null) {
            toolbarEnd = appBarEnd.findViewById(AppR.id.toolbar)
        }
        var menuStart: Menu? = null
        if (toolbarStart != null && toolbarStart.visibility == View.VISIBLE) {
            menuStart = toolbarStart.menu
        }
        var menuEnd: Menu? = null
        if (toolbarEnd != null && toolbarEnd.visibility == View.VISIBLE) {
            menuEnd = toolbarEnd.menu
        }

        var count = if (menuStart != null) visibleItemCount(menuStart) else 0

        if (menuEnd != null) {
            count += visibleItemCount(menuEnd)
        }
        if (menu != null) {
            count += visibleItemCount(menu)
        }
        return DensityUtils.dpToPx(requireContext(), (count.coerceAtLeast(1) * 48).toFloat())
    }

    /**
     * Applies a filter suggestion to the active list's data source and reloads it; it stops when
     * any step yields nothing.
     */
    override fun onSuggestionSelected(filterItem: FilterItem) {
        val listFragment = getActiveFragment() ?: return
        val listArguments = listFragment.arguments ?: return
        val builder = SnippetListFragment.newBuilder(listArguments)
        val dataSource = builder.dataSource ?: return
        val updatedDataSource = filterItem.apply(dataSource) ?: return

        // A newly selected, active backend suggestion with only the regions parameter on a FILTER
        // source does not keep the region; the query is bounded by the map's visible box instead,
        // once the map interaction is available.
        if (updatedDataSource.type == OoiDataSource.DataSourceType.FILTER && updatedDataSource is FilterQuerySource && !filterItem.isActive && filterItem is BackendFilterItem) {
            val filterQueryX = updatedDataSource.filterQuery
            val filterSuggestion = filterItem.suggestion
            if (filterQueryX != null && filterSuggestion != null && filterSuggestion.isActive
                && filterSuggestion.parameters.size == 1
                && filterSuggestion.parameters.first().name == FilterQuery.ParameterName.REGIONS.rawValue) {
                // a region suggestion is applied as the bounding box of the next map interaction
                closeSnippetSheet()
                withMapInteraction {
                    applyMapBoundsFilter(listFragment, builder, filterQueryX, this@MapListModuleFragment, it)
                }
                return
            }
        }

        // Any other suggestion rewrites the list's arguments with the updated source, sets the
        // empty state, reloads and lays out again.
        val newBundle = builder.setDataSource(updatedDataSource).toBundle()
        val arguments = listFragment.arguments
        arguments?.putAll(newBundle)
        showFilterEmptyState(listFragment)

        listFragment.reload()

        updateLayout(true)
        getPaddingProvider()?.update()
    }

    /**
     * Puts the filter module's data source on the active list and reloads it. In single pane the
     * module fragment is shown again and the panel and map controls are turned back on, and the
     * panel's model is reset.
     */
    override fun onFilterUpdated(fragment: FilterModuleFragment, updatedDataSource: OoiDataSource) {
        if (!isSplitScreenEnabled()) {
            showFragment(fragment, FRAGMENT_TAG_FILTER_MODULE)
            setFilterPanelEnabled(true)
            setMapControlsEnabled(true)
        }
        val listFragment = getActiveFragment() ?: return
        val args = listFragment.arguments ?: return

        val builder = SnippetListFragment.newBuilder(args)

        val filterPanelFragment = getFilterPanelFragment()
        filterPanelFragment?.let {
            val model = it.getModel()
            model?.reset()
        }
        val newBundle = builder.setDataSource(updatedDataSource).toBundle()
        val arguments = listFragment.arguments
        arguments?.putAll(newBundle)
        showFilterEmptyState(listFragment)

        listFragment.reload()
        updateLayout(true)
        getPaddingProvider()?.update()
    }

    /**
     * Only changes accessibility importance: when disabled, the panel, the first list and the
     * switch with their descendants are hidden from accessibility services.
     */
    open fun setFilterPanelEnabled(enabled: Boolean) {
        val importance = if (enabled)
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        else
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        getFilterPanelFragment()?.view?.importantForAccessibility = importance
        childFragmentManager.findFragmentByTag(FRAGMENT_TAG_LIST)?.view?.importantForAccessibility = importance
        mapListSwitch?.importantForAccessibility = importance
    }

    /**
     * Items come from the arguments; when none are stored the default is LIST then MAP, which also
     * makes split screen possible.
     */
    open val navigationViewItems: Array<NavigationViewItem>
        get() {
            val args = arguments
            val items = getViewItems(args, ARGUMENT_NAVIGATION_VIEW_ITEMS)
            if (items == null || items.isEmpty()) {
                return arrayOf(NavigationViewItem.LIST, NavigationViewItem.MAP)
            }
            return items.toTypedArray()
        }

    /**
     * Searching on the map is possible only when the module offers the map among its navigation
     * items.
     */
    open val isMapSearchEnabled: Boolean
        get() = navigationViewItems.contains(NavigationViewItem.MAP)

    /**
     * Items loaded per page: the page size of the list builder the module's arguments were built
     * from.
     */
    open fun getPageSize(): Int {
        return SnippetListFragment.newBuilder(arguments).pageSize
    }

    /**
     * Argument and state keys plus factories; every factory goes through buildArguments.
     */
    companion object {

        const val ARGUMENT_ENABLE_FILTER_PANEL = "argument_enable_filter_panel"

        const val ARGUMENT_NAVIGATION_VIEW_ITEMS = "navigation_view_items"

        const val ARGUMENT_SHOW_TAB_LAYOUT = "argument_show_tab_layout"
        private const val FRAGMENT_TAG_LIST = "ooi_list_fragment"
        private const val FRAGMENT_TAG_LIST_SECOND = "ooi_list_second_fragment"
        private const val FRAGMENT_TAG_FILTER = "filter_panel_fragment"
        private const val FRAGMENT_TAG_FILTER_MODULE = "filter_module_fragment"
        private const val STATE_TIMESTAMP_HIGHLIGHT_SELECTED_TAB_INDEX = "timestamp_tab_layout_selected_index"
        private const val STATE_SHOW_TIMESTAMP_TAB_LAYOUT = "show_timestamp_tab_layout"
        private const val STATE_CONTENTS_TAB_HIGHLIGHT_SELECTED_TAB_INDEX = "contents_tab_layout_selected_index"

        /**
         * Starts from the list builder's Bundle, so the list fragment can later be rebuilt from
         * the module arguments with newBuilder(arguments). The menu is stored as an ordinal only
         * when myPage is given.
         */
        @JvmStatic
        fun buildArguments(title: String?, enableFilterPanel: Boolean, @MenuRes toolbarMenuItem: Int, viewItems: Array<NavigationViewItem>?, listBuilder: SnippetListFragment.Builder?, showTabLayout: Boolean = false, myPage: MainMenuItem? = null): Bundle {
            val args = if (listBuilder != null) listBuilder.toBundle() else Bundle()
            args.putString("module_title", title)
            args.putBoolean(ARGUMENT_ENABLE_FILTER_PANEL, enableFilterPanel)
            args.putInt("module_toolbar_menu_id", toolbarMenuItem)
            putViewItems(args, ARGUMENT_NAVIGATION_VIEW_ITEMS, viewItems)
            args.putBoolean(ARGUMENT_SHOW_TAB_LAYOUT, showTabLayout)
            if (myPage != null) {
                args.putInt("my_page_action", myPage.ordinal)
            }
            return args
        }


        /**
         * Same as buildArguments with no tab row and no menu item.
         */
        @JvmStatic
        fun createArguments(title: String?, enableFilterPanel: Boolean, @MenuRes toolbarMenu: Int,
                            viewItems: Array<NavigationViewItem>?, listBuilder: SnippetListFragment.Builder?): Bundle {
            return buildArguments(title, enableFilterPanel, toolbarMenu, viewItems, listBuilder)
        }

        /**
         * Filter panel off, toolbar menu 0 and default navigation items.
         */
        fun newInstanceSimple(title: String?, listBuilder: SnippetListFragment.Builder?): MapListModuleFragment {
            return newInstanceWithTitle(title, false, listBuilder)
        }

        fun newInstanceWithFilter(title: String?, enableFilterPanel: Boolean,
                                  @MenuRes toolbarMenuItem: Int, viewItems: Array<NavigationViewItem>?, listBuilder: SnippetListFragment.Builder?): MapListModuleFragment {
            return createFragment(
                title, enableFilterPanel, toolbarMenuItem,
                viewItems, listBuilder)
        }

        fun createFragment(title: String?, enableFilterPanel: Boolean, @MenuRes toolbarMenuItem: Int,
                           viewItems: Array<NavigationViewItem>?, listBuilder: SnippetListFragment.Builder?,
                           showTabLayout: Boolean = false, myPage: MainMenuItem? = null): MapListModuleFragment {
            val fragment = MapListModuleFragment()
            fragment.arguments = buildArguments(
                title, enableFilterPanel, toolbarMenuItem,
                viewItems, listBuilder, showTabLayout, myPage)
            return fragment
        }

        /**
         * Toolbar menu 0 and default navigation items.
         */
        fun newInstanceWithTitle(title: String?, enableFilterPanel: Boolean, listBuilder: SnippetListFragment.Builder?): MapListModuleFragment {
            return newInstanceWithViews(title, enableFilterPanel, null, listBuilder)
        }

        fun newInstanceWithViews(title: String?, enableFilterPanel: Boolean,
                                 viewItems: Array<NavigationViewItem>?, listBuilder: SnippetListFragment.Builder?): MapListModuleFragment {
            return createFragment(
                title,
                enableFilterPanel,
                0,
                viewItems,
                listBuilder)
        }

        @JvmStatic
        fun storeViewItems(arguments: Bundle, key: String?, viewItems: Collection<NavigationViewItem>?): Bundle {
            // Converts the collection and stores it through putViewItems.
            return putViewItems(
                arguments, key,
                viewItems?.toTypedArray())
        }

        @JvmStatic
        fun putViewItems(arguments: Bundle, key: String?, viewItems: Array<NavigationViewItem>?): Bundle {
            // Null or empty items write nothing, so getViewItems returns null and the default
            // items are used; LIST, MAP are stored as intArrayOf(1, 0).
            if (viewItems != null && viewItems.isNotEmpty()) {
                val viewIds = IntArray(viewItems.size)
                for (i in viewItems.indices) {
                    viewIds[i] = viewItems[i].ordinal
                }
                arguments.putIntArray(key, viewIds)
            }
            return arguments
        }

        @JvmStatic
        fun getViewItems(arguments: Bundle?, key: String?): List<NavigationViewItem>? {
            // Turns the stored ordinals back into items in the same order; a missing or empty
            // array gives null.
            val viewIds = arguments?.getIntArray(key)
            if (viewIds != null && viewIds.isNotEmpty()) {
                val values = Array(viewIds.size) { NavigationViewItem.values()[viewIds[it]] }
                return listOf(*values)
            }

            return null
        }

        /**
         * Replaces the query's bounding box with the map's visible box, writes it into the list's
         * arguments, reloads the list and refreshes the module's layout and padding.
         */
        private fun applyMapBoundsFilter(listFragment: SnippetListFragment,
                                         builder: SnippetListFragment.Builder, filterQueryX: FilterQueryX,
                                         mapListModuleFragment: MapListModuleFragment, mapInteraction: MapBoxFragment.MapInteraction) {


            val newBundle = builder.setFilterQuery(filterQueryX.newBuilder().boundingBox(mapInteraction.visibleBox).build()).toBundle()

            val arguments = listFragment.arguments

            arguments?.putAll(newBundle)
            listFragment.reload()
            mapListModuleFragment.updateLayout(true)
            mapListModuleFragment.getPaddingProvider()?.update()
        }

    }

}
