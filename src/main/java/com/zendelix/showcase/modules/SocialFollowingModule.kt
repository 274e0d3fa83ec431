/*
 * Builds a screen that lists who follows a given user or organization and whom it follows, with a
 * third gallery of suggested accounts shown only when the id belongs to the local user.
 * onCreateView adds the followers and following galleries as child fragments in one container, and
 * the tab listener's showTab calls then show one and hide the other. The selected tab index is
 * taken from the field, then saved state, then arguments, and is written back on save.
 * Pull-to-refresh requests a sync of both social repositories and refreshes every gallery when it
 * finishes, while an observer on the sync status drives the refresh spinner. The factory methods
 * build the argument bundle that onCreate and onCreateView require.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.LayoutHolder
import com.google.android.material.tabs.TabLayout
import com.zendelix.navigation.R
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.framework.ToolbarFragment
import app.content.RelatedDataSource
import app.content.UserRecommendationsDataSource
import app.extensions.canExecuteTransaction
import app.extensions.requestSyncForTypes
import app.menu.OoiNavigator
import app.quadelia.EmptyStateModel
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment

/**
 * Show a list of user/organization follower and followed user/organizations.
 */
class SocialFollowingModule : ToolbarFragment(), SnippetGalleryFragment.HeaderListener, SnippetListFragment.ItemClickListener {

    /**
     * Assigned in onCreateView; read both by the refresh listener and by the sync-status observer
     * set up in onActivityCreated.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Holds either the instance the child fragment manager restored under its tag or a newly added
     * one; it stays null if no transaction was allowed, and showTab then does nothing.
     */
    private var followersFragment: SnippetGalleryFragment? = null
    private var followingFragment: SnippetGalleryFragment? = null
    /**
     * Stays null for anyone but the local user, and showTab then leaves the recommendations
     * container's visibility alone.
     */
    private var recommendationsFragment: SnippetGalleryFragment? = null
    private var recommendationsContainer: View? = null

    private var tabLayout: TabLayout? = null
    /**
     * Null means no tab has been chosen yet; once set, it outlives a recreated view, so it takes
     * precedence over saved state and arguments in onCreateView.
     */
    private var currentTabIndex: Int? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The spinner spins only while a sync is running whose queried repositories include
        // followers or following; a null status or a sync of other types turns it off.
        RepositoryManager.instance(context).syncManager.syncStatusLiveData.observe(lifecycleOwner) { status ->
            swipeRefreshLayout?.isRefreshing = status != null && status.isRunning &&
                    (status.queriedRepositories.contains(Repository.Type.SOCIAL_FOLLOWERS) ||
                    status.queriedRepositories.contains(Repository.Type.SOCIAL_FOLLOWING))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing, null or blank id fails fast here, before any view or child fragment is built.
        val ooiId = arguments?.getString("ooi_id", null)
        if (ooiId == null || ooiId.isBlank()) {
            throw IllegalArgumentException("Must not be started without id argument")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        LayoutHolder.inflate(R.layout.fragment_social_following_module, inflater, container).apply {
            // setupToolbar is called even when no toolbar view is found, so it receives null in
            // that case.
            val toolbar: Toolbar? = findView(R.id.toolbar)
            setupToolbar(toolbar)

            val ooiId = arguments?.getString("ooi_id")
            if (ooiId != null) {
                val userProfile = RepositoryManager.instance(requireContext()).userProfile
                val isLocalUser = userProfile.isLocalUser(ooiId)

                val searchItem = toolbar?.menu?.findItem(R.id.item_social_following_search)
                // The search menu item is shown only when the profile belongs to the local user.
                searchItem?.isVisible = isLocalUser

                // Only organization screens set this flag; user screens fall back to false.
                val hideTabLayout = arguments?.getBoolean(FragmentExtras.HIDE_TAB_LAYOUT, false) ?: false

                // Followers
                followersFragment = childFragmentManager.findFragmentByTag("followers_fragment")
                    as? SnippetGalleryFragment
                // After recreation the restored child fragment is found by tag and reused, so a
                // second copy is never added to the container.
                if (followersFragment == null && canExecuteTransaction(this@SocialFollowingModule)) {
                    // Shows at most 50 snippets; the header button appears only when the argument
                    // count is above that, so 51 followers show it and exactly 50 do not.
                    val followersFragment = SnippetGalleryFragment.createBuilder()
                        .setMaxVisibleCount(50)
                        .setShowHeaderButton((arguments?.getInt(FragmentExtras.FOLLOWERS_COUNT, 0) ?: 0) > 50)
                        .setOptions(
                            SnippetListFragment.newBuilder()
                                .setMode(1)
                                .setNestedScrolling(false)
                                .setItemPadding(1, 1, 1, 1)
                                .clearActionMenus()
                                .setItemsClickableAndLongClickable(true, false)
                                .setSwipeToRefresh(false)
                                .setEmptyViewConfiguration(
                                    EmptyStateModel.newBuilder()
                                        .setText(getString(R.string.followers_none))
                                        .setImageRes(R.drawable.default_empty)
                                        .build()
                                )
                                .setEnableAds(false)
                                .setDataSource(
                                    RelatedDataSource(
                                        RelatedQuery.builder()
                                            .id(ooiId)
                                            .type(RelatedQuery.Type.FOLLOWERS)
                                            .build()
                                    ).apply {
                                        // Leaves the first load without a forced refresh; fresh
                                        // data comes from pull-to-refresh, whose sync ends by
                                        // calling refresh on this gallery.
                                        isForceRefreshOnInitialLoad = false
                                    }
                                )
                        )
                        .build()

                    // Both galleries are added to the same container, and showTab decides which of
                    // them is visible.
                    childFragmentManager
                        .beginTransaction()
                        .add(R.id.fragment_container, followersFragment, "followers_fragment")
                        .commit()

                    // Stores the new instance in the field; the local val shadows the field inside
                    // this block.
                    this@SocialFollowingModule.followersFragment = followersFragment
                }

                // Following
                followingFragment = childFragmentManager.findFragmentByTag("following_fragment")
                    as? SnippetGalleryFragment
                if (followingFragment == null && canExecuteTransaction(this@SocialFollowingModule)) {
                    // Built the same way as the followers gallery, except for its query type, its
                    // empty text and the count argument read for its header button.
                    val followingFragment = SnippetGalleryFragment.createBuilder()
                        .setMaxVisibleCount(50)
                        .setShowHeaderButton((arguments?.getInt(FragmentExtras.FOLLOWING_COUNT, 0) ?: 0) > 50)
                        .setOptions(
                            SnippetListFragment.newBuilder()
                                .setMode(1)
                                .setNestedScrolling(false)
                                .setItemPadding(1, 1, 1, 1)
                                .clearActionMenus()
                                .setItemsClickableAndLongClickable(true, false)
                                .setSwipeToRefresh(false)
                                .setEmptyViewConfiguration(
                                    EmptyStateModel.newBuilder()
                                        .setText(getString(R.string.following_none))
                                        .setImageRes(R.drawable.default_empty)
                                        .build()
                                )
                                .setEnableAds(false)
                                .setDataSource(
                                    RelatedDataSource(
                                        RelatedQuery.builder()
                                            .id(ooiId)
                                            .type(RelatedQuery.Type.FOLLOWING)
                                            .build()
                                    ).apply {
                                        isForceRefreshOnInitialLoad = false
                                    }
                                )
                        )
                        .build()

                    childFragmentManager
                        .beginTransaction()
                        .add(R.id.fragment_container, followingFragment, "following_fragment")
                        .commit()

                    this@SocialFollowingModule.followingFragment = followingFragment
                }

                // Recommendations
                recommendationsContainer = findView(R.id.fragment_container_recommendations)
                recommendationsFragment = childFragmentManager.findFragmentByTag("recommendations_fragment")
                    as? SnippetGalleryFragment
                // Recommendations are added only for the local user's own screen, and only when no
                // restored instance already exists.
                if (recommendationsFragment == null
                    && canExecuteTransaction(this@SocialFollowingModule)
                    && isLocalUser
                ) {
                    // Has no header button, has a title, and hides itself when it has no items.
                    val recommendationsFragment = SnippetGalleryFragment.createBuilder()
                        .setShowHeaderButton(false)
                        .setUseLargeHeaderPadding(true)
                        .setTitle(
                            getString(R.string.feedfollow_suggested_following_heading)
                        )
                        .setAutoHideIfEmpty(true)
                        .setOptions(
                            SnippetListFragment.newBuilder()
                                .setMode(1)
                                .setBackgroundColor(R.color.oa_gray_background)
                                .setMaxVisibleItems(10)
                                .setNestedScrolling(false)
                                .setItemPadding(1, 1, 1, 1)
                                .clearActionMenus()
                                .setItemsClickableAndLongClickable(true, false)
                                .setSwipeToRefresh(false)
                                .setEnableAds(false)
                                .setDataSource(
                                    UserRecommendationsDataSource(
                                        UserRecommendationsQuery.builder()
                                            .type(UserRecommendationsQuery.Type.SOCIAL)
                                            .build()
                                    ).apply {
                                        // Recommendations load on their own and page further,
                                        // while the gallery shows at most 10 items and hides
                                        // itself when empty. The source always loads in pages.
                                        setLoadOnStart(true)
                                    }
                                )
                        )
                        .build()

                    // Goes into its own container, so its visibility is toggled apart from the two
                    // tab galleries.
                    childFragmentManager
                        .beginTransaction()
                        .add(
                            R.id.fragment_container_recommendations,
                            recommendationsFragment,
                            "recommendations_fragment"
                        )
                        .commit()

                    this@SocialFollowingModule.recommendationsFragment = recommendationsFragment
                }

                swipeRefreshLayout = findView(R.id.swipe_refresh_layout)
                // The user must pull 600 pixels before a refresh starts.
                swipeRefreshLayout?.setDistanceToTriggerSync(600)
                swipeRefreshLayout?.isEnabled = true
                swipeRefreshLayout?.setOnRefreshListener {
                    // The spinner is not cleared here; the sync-status observer switches it off
                    // once the sync stops running.
                    syncSocialRepositories()
                }

                // Tabs
                tabLayout = findView(R.id.tab_layout)
                tabLayout?.apply {
                    // Tags match the child fragment tags, so showTab can tell from a tab's tag
                    // which gallery to show; tab 0 is followers and tab 1 is following, as in
                    // tabIndexFor.
                    newTab()
                        ?.setText(R.string.followers)
                        ?.setTag("followers_fragment")
                        ?.let { addTab(it) }

                    newTab()
                        ?.setText(R.string.following)
                        ?.setTag("following_fragment")
                        ?.let { addTab(it) }

                    // Registered after both tabs are added; TabLayout already selects the first
                    // tab it adds, so this listener never hears about that selection.
                    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                        override fun onTabSelected(tab: TabLayout.Tab) {
                            showTab(tab.tag)
                            currentTabIndex = tabLayout?.selectedTabPosition ?: currentTabIndex
                        }

                        override fun onTabUnselected(tab: TabLayout.Tab) {}

                        // Needed because select() on index 0 lands on the tab that is already
                        // selected and reports a reselect, and without this branch the followers
                        // gallery would never be shown and hidden properly.
                        override fun onTabReselected(tab: TabLayout.Tab) {
                            showTab(tab.tag)
                            currentTabIndex = tabLayout?.selectedTabPosition ?: currentTabIndex
                        }
                    })
                }
                // Uses the field first, then a saved index of zero or more, then the argument,
                // then 0; for example, a new fragment with a saved value of -1 and an argument of
                // 1 starts on following.
                currentTabIndex = currentTabIndex ?: savedInstanceState?.getInt("current_tab_index", -1)?.takeIf { it >= 0 }
                    ?: arguments?.getInt(FragmentExtras.CURRENT_TAB_INDEX, 0) ?: 0
                // Selecting here fires the listener, which calls showTab and updates
                // currentTabIndex.
                tabLayout?.getTabAt(currentTabIndex ?: 0)?.select()

                // Hide the tabLayout completely. We still need the showTab() method to work in this case
                // or otherwise the correct fragment is never shown.
                if (hideTabLayout) {
                    // Only the tabs are hidden; the select() above has already driven showTab, so
                    // the chosen gallery still appears.
                    tabLayout?.visibility = View.GONE
                }

                markInsetsHandled(findView(R.id.fragment_container))
            } else {
                // Reached only if the id is null, which onCreate already rules out for null and
                // blank ids.
                throw IllegalArgumentException("Must not be started without id argument")
            }
        }.view

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes 0 when no tab was chosen, so onCreateView never reads back a negative value from
        // this key.
        outState.putInt("current_tab_index", currentTabIndex ?: 0)

        super.onSaveInstanceState(outState)
    }

    override fun onHeaderButtonClick(headerFragment: SnippetGalleryFragment) {
        // Opens the full list for the gallery whose header button was pressed, titled with the
        // text of the selected tab.
        OoiNavigator.openOoiList(
            this,
            headerFragment,
            arrayOf(MapListModuleFragment.NavigationViewItem.LIST),
            1,
            tabLayout
                ?.getTabAt(tabLayout?.selectedTabPosition ?: 0)
                ?.text
                ?.toString()
        )
    }

    /**
     * Large header buttons need no action on this screen.
     */
    override fun onLargeButtonClick(headerFragment: SnippetGalleryFragment) {}

    /**
     * Both galleries and the recommendations gallery route item clicks here.
     */
    override fun onItemClick(listFragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(listFragment, snippet)
    }

    /**
     * A tag other than the followers tag, null included, is treated as the following tab.
     */
    private fun showTab(tab: Any?) {
        // Skips the change when no fragment transaction may run, for example during state saving.
        if (!canExecuteTransaction(this@SocialFollowingModule)) {
            return
        }
        // Returns early unless both galleries exist, so a half-built screen never shows just one
        // of them.
        val followersFragment = followersFragment ?: return
        val followingFragment = followingFragment ?: return
        if (tab == "followers_fragment") {
            childFragmentManager.beginTransaction().show(followersFragment).hide(followingFragment).commit()

            // Recommendations stay hidden on the followers tab and appear only on the following
            // tab.
            if (recommendationsFragment != null) {
                recommendationsContainer?.visibility = View.GONE
            }
        } else {
            childFragmentManager.beginTransaction().show(followingFragment).hide(followersFragment).commit()

            if (recommendationsFragment != null) {
                recommendationsContainer?.visibility = View.VISIBLE
            }
        }
    }

    private fun syncSocialRepositories() {
        // Only the followers and following repositories are synced; the recommendations gallery is
        // refreshed afterwards as well.
        RepositoryManager.instance(requireContext()).requestSyncForTypes(
            types = listOf(
                Repository.Type.SOCIAL_FOLLOWERS,
                Repository.Type.SOCIAL_FOLLOWING
            )
        ) {
            // Runs when the sync request finishes, reloading each gallery that exists.
            followingFragment?.refresh()
            followersFragment?.refresh()
            recommendationsFragment?.refresh()
        }
    }

    /**
     * Both builders store the snippet title and toolbar menu under keys that this class never
     * reads itself.
     */
    companion object Factory {
        /**
         * These functions return a SocialFollowingModule to show followers/following for a snippet.
         */
        @JvmStatic
        fun createForOrganization(
            organizationSnippet: OrganizationSnippet,
            preselectedTabTag: String
        ): SocialFollowingModule {
            // Organization screens hide the tab layout, so only the preselected gallery can be
            // seen.
            return SocialFollowingModule().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", organizationSnippet.id)
                    putString("module_title", organizationSnippet.title)
                    putInt(
                        "module_toolbar_menu_id",
                        R.menu.social_following_search_menu
                    )
                    // A missing stats object gives 0, which keeps the header button hidden.
                    putInt(FragmentExtras.FOLLOWERS_COUNT, organizationSnippet.stats?.followersCount ?: 0)
                    putInt(FragmentExtras.FOLLOWING_COUNT, organizationSnippet.stats?.followingCount ?: 0)
                    // An unknown tag maps to 0, the followers tab.
                    putInt(FragmentExtras.CURRENT_TAB_INDEX, tabIndexFor(preselectedTabTag))
                    putBoolean(FragmentExtras.HIDE_TAB_LAYOUT, true)
                }
            }
        }

        /**
         * These functions return a SocialFollowingModule to show followers/following for a snippet.
         */
        @JvmStatic
        fun createForUser(
            userSnippet: UserSnippet,
            preselectedTabTag: String
        ): SocialFollowingModule {
            return SocialFollowingModule().apply {
                arguments = Bundle().apply {
                    // Uses the id that SyncUtils.getBackendId returns for the user, while the
                    // organization builder uses the snippet id itself.
                    putString("ooi_id", SyncUtils.getBackendId(userSnippet))
                    putString("module_title", userSnippet.title)
                    putInt(
                        "module_toolbar_menu_id",
                        R.menu.social_following_search_menu
                    )
                    putInt(FragmentExtras.FOLLOWERS_COUNT, userSnippet.stats?.followersCount ?: 0)
                    putInt(FragmentExtras.FOLLOWING_COUNT, userSnippet.stats?.followingCount ?: 0)
                    // No hide flag is set here, so user screens keep their tabs.
                    putInt(FragmentExtras.CURRENT_TAB_INDEX, tabIndexFor(preselectedTabTag))
                }
            }
        }

        /**
         * Get tab position for a tab tag.
         */
        fun tabIndexFor(tabTag: String): Int =
            when (tabTag) {
                "following_fragment" -> 1
                "followers_fragment" -> 0
                else -> 0
            }
    }

    /**
     * CURRENT_TAB_INDEX has the same string as the saved-state key, but one goes into the
     * arguments bundle and the other into the saved-state bundle, so they do not collide.
     */
    private object FragmentExtras {
        const val FOLLOWERS_COUNT = "followers_count" // int
        const val FOLLOWING_COUNT = "following_count" // int

        const val CURRENT_TAB_INDEX = "current_tab_index"

        const val HIDE_TAB_LAYOUT = "hide_tab_layout"
    }

}
