/*
 * Shows a challenges screen from the ProjectPage that ChallengesViewModel emits: a
 * featured-snippet gallery on top (when the page has featured items) and a full challenge list
 * below, both as child fragments. Each emitted page goes through updateChallengePage, which strips
 * and rebuilds the children unless the page's hash code equals the one last loaded; that hash
 * survives instance-state saves. When the list reports its items, a filter panel is added once and
 * bound to the list's data source. Filter changes and suggestion picks are then written into the
 * list fragment's arguments, followed by a reload.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import app.content.FilterQuerySource
import app.content.OoiDataSource
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.extensions.canExecuteTransaction
import filterpanel.BackendFilterItem
import filterpanel.FilterItem
import filterpanel.FilterPanelFragment
import formatting.TextFormatter
import app.gallery.ImageSliderFragment
import app.livedata.UserDataSource
import app.ui.MembershipGates
import app.menu.OoiNavigator
import app.ui.pageactions.ActionListener
import app.ui.pageactions.PageAction
import app.overlay.PagerData
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import display.DensityUtils
import app.viewmodel.ChallengesViewModel

/**
 * Implements the listener interfaces of its child fragments and panels, so list, gallery, filter
 * panel and filter module all call back into this one fragment.
 */
class ChallengesModuleFragment :
    ToolbarFragment(),
    SnippetListFragment.ItemsLoadedListener,
    SnippetListFragment.ItemClickListener,
    ImageSliderFragment.OnImageClickListener,
    ActionListener,
    FilterPanelFragment.FilterPanelListener,
    FilterModuleFragment.FilterModuleListener {

    /**
     * Created in onCreate and scoped to this fragment; its page LiveData drives every rebuild of
     * the child fragments.
     */
    private lateinit var viewModel: ChallengesViewModel

    private lateinit var imageLoader: TextFormatter

    /**
     * Last page received, null until one arrives or after a failed load; featured-click tracking
     * and page actions do nothing while it is null.
     */
    private var projectPage: ProjectPage? = null
    /**
     * Zero means nothing loaded yet, or that the last page was null; any non-null page's hash is
     * compared against it in updateChallengePage.
     */
    private var lastLoadedHashCode: Int = 0

    /**
     * These view references stay null until onCreateView runs, so every access to them is
     * null-safe.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var filterPanelContainer: View? = null

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProvider(this) keeps the same model across configuration changes, so a
        // recreated fragment sees the page already loaded.
        viewModel = ViewModelProvider(this).get(ChallengesViewModel::class.java)

        imageLoader = requireContext().let {
            TextFormatter.create(it)
        }

        if (arguments == null) {
            arguments = Bundle()
        }

        // Restoring the hash means a recreated fragment that receives the same page again keeps
        // the child fragments the FragmentManager restored, instead of rebuilding them.
        lastLoadedHashCode =
            savedInstanceState?.getInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, 0) ?: 0

        // Counted only on first creation; recreation after a configuration change passes a
        // non-null bundle and is not tracked again.
        if (savedInstanceState == null) {
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.ALL_CHALLENGES)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every emission, including null, is handled by updateChallengePage, which decides between
        // rebuild, idle and error.
        viewModel
            .getChallengesPage()
            .observe(lifecycleOwner) { page -> updateChallengePage(page) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(
            R.layout.fragment_challenges_recommended_module,
            inflater,
            container
        )
        // The layout may lack a toolbar, so menu inflation and listeners below are all null-safe.
        val toolbar = layout.findView(R.id.toolbar) as Toolbar?
        setupToolbar(toolbar)

        toolbar?.inflateMenu(R.menu.challenges_menu)

        val checkAllChallengepageItem =
            toolbar?.menu?.findItem(R.id.all_challenge_menu)
        // This menu entry is hidden here; only my_challenge_menu is handled by onMenuItemClick.
        checkAllChallengepageItem?.isVisible = false

        toolbar?.setOnMenuItemClickListener { menuItem ->
            onMenuItemClick(menuItem)
        }

        swipeRefreshLayout = layout.findView(R.id.swipe_refresh_layout) as SwipeRefreshLayout?
        swipeRefreshLayout?.setDistanceToTriggerSync(DensityUtils.dpToPx(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener(this::onRefresh)

        loadingStateView = layout.findView(R.id.loading_state) as LoadingStateView?
        loadingStateView?.setOnReloadClickListener(this::onReloadClick)

        // Stays busy until the first page's transaction commits and runs showIdleState or
        // showErrorState.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        filterPanelContainer = layout.findView(R.id.filter_panel_container)

        markInsetsHandled(layout.view)

        return layout.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, lastLoadedHashCode)
        super.onSaveInstanceState(outState)
    }

    /////////////////////
    //     Listeners
    /////////////////////

    private fun onRefresh() {
        // The spinner is not stopped here; it stops when the next page's transaction commits and
        // runs the idle or error callback.
        viewModel.refresh()
    }

    private fun onReloadClick(view: View) {
        viewModel.reload()
        loadingStateView?.setState(LoadingStateView.State.BUSY)
    }

    /**
     * Returns true for my_challenge_menu at once, even though the login check answers later in a
     * callback; any other id returns false so it falls through to default handling.
     */
    private fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.my_challenge_menu) {
            // Logged-in users get MyChallengesFragment pushed through the delegate; everyone else
            // is sent to the login screen.
            MembershipGates.observeUserPresence(this) { loggedIn ->
                if (loggedIn) {
                    Analytics.trackRetry()
                    delegate.showFragment(MyChallengesFragment.newInstance(), null)
                } else {
                    OoiNavigator.showLogin(this)
                }
            }
            return true
        }

        return false
    }

    override fun onItemClick(fragment: SnippetListFragment, item: OoiSnippet) {
        projectPage?.let { page ->
            if (page.featured?.mapNotNull { it.id }?.contains(item.id) == true) {
                Analytics.trackFeatureUsed()
            }
        }

        OoiNavigator.openSnippet(fragment, item)
    }

    override fun onItemsLoaded(fragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>) {
        // Found by tag after the first call, so the panel is created only once per set of
        // children; a rebuild that removes all children makes the next call create it again.
        var filterPanel = filterPanelFragment

        if (filterPanel == null) {
            filterPanel = FilterPanelFragment.newInstance(false, "", true)
            filterPanel?.let { filterPanelFragment ->
                if (canExecuteTransaction(this)) {
                    // Added under FILTER_PANEL_FRAGMENT_TAG so the filterPanelFragment getter can
                    // find it on later calls.
                    filterPanelFragment.enterTransition = Fade()
                    childFragmentManager.beginTransaction()
                        .add(R.id.filter_panel_container, filterPanelFragment, FILTER_PANEL_FRAGMENT_TAG)
                        .commit()
                }
            }
        }

        // The data source is read back from the reporting list's own arguments, so the panel
        // reflects the query the list actually loaded.
        filterPanel?.bindDataSource(
            SnippetListFragment.newBuilder(fragment.arguments).dataSource,
            pagerData
        )

        getPaddingProvider()?.update()
        notifyContentLoaded()
    }

    override fun showFilterModule() {
        // The filter module is only added for FILTER or REPOSITORY_QUERY data sources. It goes on
        // the back stack under its tag, so Back removes it again.
        if (!canExecuteTransaction(this)) return

        val allChallengePageFragment = allChallengesFragment
        val dataSource = allChallengePageFragment?.let {
            SnippetListFragment.newBuilder(it.arguments).dataSource
        }
        dataSource?.let { dataSource ->
            if (dataSource.type == OoiDataSource.DataSourceType.FILTER || dataSource.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY) {
                val fragment =
                    FilterModuleFragment.newInstance(dataSource)
                childFragmentManager.beginTransaction()
                    .add(R.id.filter_module_container, fragment, FILTER_MODULE_FRAGMENT_TAG)
                    .addToBackStack(FILTER_MODULE_FRAGMENT_TAG)
                    .commit()
            }
        }
    }

    override fun onImageClick(fragment: ImageSliderFragment, images: List<Image>, currentImage: Image) {
        ImageSliderFragment.openImageViewer(this, fragment, images, currentImage)
    }

    override fun onActionSelected(pageAction: PageAction) {
        // Actions are ignored until a page has been received.
        projectPage?.let { pageAction.perform(this, it) }
    }

    ////////////////////////////////
    //     Filter Panel Listener
    ////////////////////////////////

    override fun onFilterUpdated(fragment: FilterModuleFragment, updatedDataSource: OoiDataSource) {
        showFragment(fragment, FILTER_MODULE_FRAGMENT_TAG)

        // Nothing happens unless the list fragment exists and has arguments to rebuild its builder
        // from.
        val allChallengePageFragment = allChallengesFragment ?: return
        val builder = allChallengePageFragment.arguments?.let {
            SnippetListFragment.newBuilder(it)
        } ?: return

        // The panel's model is reset before the list gets the new data source; the panel is then
        // bound again when the reloaded list reports its items.
        filterPanelFragment?.getModel()?.reset()

        // putAll merges into the existing arguments: keys from the builder bundle overwrite old
        // ones, and other keys stay as they were.
        allChallengePageFragment.arguments?.putAll(
            builder.setDataSource(updatedDataSource).toBundle()
        )

        allChallengePageFragment.reload()

        getPaddingProvider()?.update()
    }

    override fun onSuggestionSelected(suggestionItem: FilterItem) {
        val allChallengePageFragment = allChallengesFragment ?: return
        val builder = allChallengePageFragment.arguments?.let {
            SnippetListFragment.newBuilder(it)
        } ?: return

        // The suggestion turns the list's current data source into a new one; a null at either
        // step leaves the list unchanged.
        val dataSource = suggestionItem.apply(builder.dataSource ?: return) ?: return
        if (dataSource.type == OoiDataSource.DataSourceType.FILTER && dataSource is FilterQuerySource) {
            // Special case: activating an inactive backend suggestion whose only parameter is
            // REGIONS. The query is then bounded to the map's visible box and applied inside the
            // map callback. The return skips the general path, so the list is only reloaded from
            // that callback.
            if (!suggestionItem.isActive && suggestionItem is BackendFilterItem) {
                dataSource.filterQuery?.let { filterQuery ->
                    val backendFilterSuggestion = suggestionItem.suggestion

                    if (backendFilterSuggestion != null && backendFilterSuggestion.isActive && backendFilterSuggestion.parameters.size == 1) {
                        val parameter = backendFilterSuggestion.parameters.first()

                        if (parameter.name == FilterQuery.ParameterName.REGIONS.rawValue) {
                            withMapInteraction { mapInteraction ->
                                val boundedQueryBuilder =
                                    filterQuery.newBuilder().boundingBox(mapInteraction.visibleBox)
                                allChallengePageFragment.arguments?.putAll(
                                    builder.setFilterQuery(boundedQueryBuilder.build()).toBundle()
                                )

                                allChallengePageFragment.reload()
                                getPaddingProvider()?.update()
                            }
                            return
                        }
                    }
                }
            }
        }

        // General path: the suggestion's data source replaces the list's, followed by a reload and
        // padding update as in onFilterUpdated.
        allChallengePageFragment.arguments?.putAll(
            builder.setDataSource(dataSource).toBundle()
        )

        allChallengePageFragment.reload()
        getPaddingProvider()?.update()
    }

    /////////////////////
    //     Helpers
    /////////////////////

    /** Tells the system the screen shows its content now (start-up timing). */
    private fun notifyContentLoaded() {
        // activity may be null when detached, in which case nothing is reported.
        activity?.reportFullyDrawn()
    }

    private fun showIdleState() {
        loadingStateView?.setState(LoadingStateView.State.IDLE)
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun showErrorState() {
        loadingStateView?.setState(LoadingStateView.State.ERRONEOUS_ICON)
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Example: lastLoadedHashCode 42 and a page hashing to 42 means children are kept and only
     * showIdleState runs on commit. A page hashing to 17 means all children are removed and
     * rebuilt. A null page also removes them, resets the hash to 0 and shows the error state.
     */
    fun updateChallengePage(challengePage: ProjectPage?) {
        if (!canExecuteTransaction(this)) return

        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        // Content is only rebuilt when the page differs from the last loaded one
        val shouldDisplay = challengePage == null || challengePage.hashCode() != lastLoadedHashCode

        // Updated before building the transaction, so the next emission is compared with this page
        // even if the commit below is skipped.
        lastLoadedHashCode = challengePage?.hashCode() ?: 0
        projectPage = challengePage

        if (shouldDisplay) {
            // Removes every child, including the filter panel and any filter module; the panel
            // comes back through onItemsLoaded once the new list loads.
            fragmentManager.fragments.filterNotNull().forEach { fragmentTransaction.remove(it) }
        }

        if (challengePage != null) {
            // The gallery is built whenever there are featured items, but only placed when
            // shouldDisplay is true; otherwise the existing gallery stays.
            if (challengePage.featured.isNotEmpty()) {
                val featuredChallengesFragment = SnippetGalleryFragment.createBuilder()
                    .setOptions(
                        SnippetListFragment.newBuilder()
                            .setMode(12)
                            .setDataSourceIds(CollectionUtils.asIdList(challengePage.featured))
                            .setItemSnapping(true)
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(0)
                    )
                    .build()

                if (shouldDisplay) {
                    fragmentTransaction.replace(
                        R.id.featured_content_header_container,
                        featuredChallengesFragment,
                        FEATURED_CHALLENGES_FRAGMENT_TAG
                    )
                }
            }

            // The idle state and the error state below both stop the swipe-refresh spinner.
            fragmentTransaction.runOnCommit { showIdleState() }
        } else {
            fragmentTransaction.runOnCommit { showErrorState() }
        }

        if (shouldDisplay) {
            // The old list is read before the transaction commits, so it is still attached. Its
            // filter query carries over into the rebuilt list, and user filters survive a refresh.
            val oldFragment = childFragmentManager.findFragmentById(R.id.all_challenges_content_container)
            val oldListFragment = oldFragment as? SnippetListFragment
            val bundle = oldListFragment?.arguments
            val dataSource: OoiDataSource? = oldListFragment?.let {
                if (bundle != null) {
                    SnippetListFragment.newBuilder(bundle).dataSource
                } else {
                    null
                }
            }

            // Without a previous list (first load or a non-filter source), a plain challenge-type
            // query is used.
            val internalFilterQuery = (dataSource as? FilterQuerySource)?.filterQuery
                ?: FilterQueryX.builder().type(SearchType.CHALLENGE).build()

            val currentUser = UserDataSource.getInstance(requireActivity().application).value
            val translationPreference = currentUser?.accountSettings?.translationPreference
            val filterQuery =
                if (translationPreference == TranslationPreference.HIDE_UNTRANSLATED) {
                    val languageCode = requireContext().resources
                        .getString(com.zendelix.wearcommunication.R.string.app__system_language_code)
                    internalFilterQuery.newBuilder().fullyTranslatedLanguage(languageCode).build()
                } else {
                    internalFilterQuery.newBuilder().fullyTranslatedLanguage("").build()
                }

            // Pull-to-refresh and nested scrolling are off in the list, and pull-to-refresh stays
            // with this fragment's own SwipeRefreshLayout.
            val allChallengesFragment = SnippetListFragment.newBuilder()
                .setFilterQuery(filterQuery)
                .setMode(1)
                .setSwipeToRefresh(false)
                .setNestedScrolling(false)
                .setItemsClickableAndLongClickable(true, false)
                .setEnableAds(false)
                .setOrientation(1)
                .build()

            fragmentTransaction.replace(
                R.id.all_challenges_content_container,
                allChallengesFragment,
                ALL_CHALLENGES_FRAGMENT_TAG
            )
        }

        // Checked again before committing. If it fails, nothing is committed and neither
        // runOnCommit callback runs, so the loading view keeps its current state.
        if (canExecuteTransaction(this)) {
            fragmentTransaction.commitNow()
        }
    }

    /**
     * Returns null whenever fragment transactions cannot run, so callers treat the panel as absent
     * instead of touching a fragment manager in a bad state.
     */
    private val filterPanelFragment: FilterPanelFragment?
        get() = if (canExecuteTransaction(this))
            childFragmentManager.findFragmentByTag(FILTER_PANEL_FRAGMENT_TAG) as FilterPanelFragment?
        else
            null

    /**
     * Public lookup by tag of the list placed by updateChallengePage; null before the first
     * rebuild or when transactions cannot run.
     */
    val allChallengesFragment: SnippetListFragment?
        get() = if (canExecuteTransaction(this))
            childFragmentManager.findFragmentByTag(ALL_CHALLENGES_FRAGMENT_TAG) as SnippetListFragment?
        else
            null

    companion object {
        private const val FEATURED_CHALLENGES_FRAGMENT_TAG = "featured_challenges_fragment"
        private const val ALL_CHALLENGES_FRAGMENT_TAG = "all_challenges_fragment"
        private const val FILTER_PANEL_FRAGMENT_TAG = "filter_panel_fragment"
        private const val FILTER_MODULE_FRAGMENT_TAG = "filter_module_fragment"

        /**
         * Bundle key for lastLoadedHashCode, written in onSaveInstanceState and read in onCreate.
         */
        private const val STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE = "state_last_loaded-project_page_hash_code"

        @JvmStatic
        fun newInstance(): ChallengesModuleFragment {
            val bundle = Bundle()
            // The title string id is stored under "module_title_id" in the arguments.
            bundle.putInt("module_title_id", com.zendelix.navigation.R.string.challenges_allChallenges)

            val fragment = ChallengesModuleFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
