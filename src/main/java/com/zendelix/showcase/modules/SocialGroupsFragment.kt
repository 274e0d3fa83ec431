/*
 * Shows a social-groups screen made of four snippet galleries: groups the user manages, groups
 * they joined, recommended groups and all groups. Each gallery is a child fragment fed by one of
 * three SocialGroupsViewModel live data sources observed in onCreate. Each emission rebuilds the
 * matching gallery or galleries and stops the swipe-refresh spinner. A pull-to-refresh asks the
 * view model to reload all sources. Item clicks open the snippet through OoiNavigator, and a
 * gallery's header button opens a list view.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.extensions.isUserAdmin
import app.menu.OoiNavigator
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.MembershipGates
import display.DensityUtils
import app.viewmodel.SocialGroupsViewModel

class SocialGroupsFragment : ToolbarFragment(), SnippetListFragment.ItemClickListener,
    SnippetGalleryFragment.HeaderListener {

    companion object {
        @JvmStatic
        fun newInstance() = SocialGroupsFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.socialgroups)
            }
        }
    }

    /**
     * Null when the layout lacks the view, so every use goes through a safe call; the show methods
     * use it to end a refresh.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Set in onCreate, before onCreateView installs the refresh listener that calls it.
     */
    private lateinit var viewModel: SocialGroupsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(SocialGroupsViewModel::class.java)
        // Observed for the fragment's life: the view's owner ends with the view (a page opened on top), and onCreate
        // does not run again when the view comes back.
        viewModel.getSocialGroups().observe(this) { showManagedAndJoinedGroups(it) }
        viewModel.getRecommendedSnippets().observe(this) { showRecommendedGroups(it) }
        viewModel.getSocialGroupSnippets().observe(this) { showAllGroups(it) }

        if (!getStateChangedConfiguration()) {
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.GROUPS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_social_groups, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        // The create-group menu is added only on a logged-in value; nothing here removes it on a
        // later false value.
        MembershipGates.observeUserPresence(this) { isLoggedIn ->
            if (isLoggedIn) {
                toolbar.inflateMenu(R.menu.create_social_group_menu)
            }
        }

        swipeRefreshLayout = layoutHolder.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.apply {
            // The pull distance is given in dp and converted to pixels, e.g. 180 dp is 540 px at
            // density 3.0.
            setDistanceToTriggerSync(DensityUtils.dpToPx(requireContext(), 180f))
        }
        // The spinner started here is stopped by whichever show method receives the reloaded data.
        swipeRefreshLayout?.setOnRefreshListener { viewModel.refreshAll() }

        markInsetsHandled(layoutHolder.view)
        return layoutHolder.view
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment) {
        OoiNavigator.openOoiList(this, fragment, arrayOf(MapListModuleFragment.NavigationViewItem.LIST), 2, null)
    }

    /**
     * Large-button clicks are ignored on this screen.
     */
    override fun onLargeButtonClick(fragment: SnippetGalleryFragment) {
    }

    /**
     * Splits the user's groups by admin status into two galleries. Example: 5 groups with 4
     * administered gives "manage" a header button (4 > 3) showing 3 items, and "joined" 1 item
     * with no header button.
     */
    private fun showManagedAndJoinedGroups(oois: List<SocialGroup>?) {
        oois ?: return

        val managed = mutableListOf<SocialGroup>()
        val joined = mutableListOf<SocialGroup>()
        for (ooi in oois) {
            if (ooi.isUserAdmin(context)) {
                managed += ooi
            } else {
                joined += ooi
            }
        }

        // Galleries hide when their list is empty; more than 3 entries adds a header button, since
        // only 3 are shown.
        val galleryFragmentBuilder =
            SnippetGalleryFragment.createBuilder().setTitle(getString(R.string.groups_groupsImanage_title)).setAutoHideIfEmpty(true)
                .setShowHeaderButton(managed.size > 3).setMaxVisibleCount(3).setOptions(
                    SnippetListFragment.newBuilder().setMode(1)
                        .setBackgroundColor(R.color.oa_white).setItemPadding(1, 1, 1, 1).clearActionMenus()
                        .setItemsClickableAndLongClickable(true, false).setSwipeToRefresh(false).setEnableAds(false).setMaxVisibleItems(3)
                        .setDataSourceIds(managed.map { it.id }))

        val managedFragment = galleryFragmentBuilder.build()

        // The first emission adds the gallery under a tag; later emissions find that tag and
        // replace it, so the container holds one gallery.
        if (childFragmentManager.findFragmentByTag("managed_fragment") == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.managed_groups_list_container, managedFragment, "managed_fragment")
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.managed_groups_list_container, managedFragment, "managed_fragment")
                .commit()
        }

        // Same build and add-or-replace as above, with its own container and tag for joined
        // groups.
        SnippetGalleryFragment.createBuilder().setTitle(getString(R.string.groups_groupsIjoined_title)).setAutoHideIfEmpty(true)
            .setShowHeaderButton(joined.size > 3).setMaxVisibleCount(3).setOptions(
                SnippetListFragment.newBuilder().setMode(1)
                    .setBackgroundColor(R.color.oa_white).setItemPadding(1, 1, 1, 1).clearActionMenus()
                    .setItemsClickableAndLongClickable(true, false).setSwipeToRefresh(false).setEnableAds(false).setMaxVisibleItems(3)
                    .setDataSourceIds(joined.map { it.id })).build()
            .also {
                if (childFragmentManager.findFragmentByTag("my_groups_fragment") == null) {
                    childFragmentManager.beginTransaction()
                        .add(R.id.my_groups_list_container, it, "my_groups_fragment")
                        .commit()
                } else {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.my_groups_list_container, it, "my_groups_fragment")
                        .commit()
                }
            }

        // Ends a pull-to-refresh once the group lists are rebuilt.
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun showRecommendedGroups(oois: List<OoiSnippet>?) {
        oois ?: return

        // Unlike the other galleries, auto-hide is off here, so the recommended section stays on
        // screen even with no entries.
        SnippetGalleryFragment.createBuilder().setTitle(getString(R.string.groups_recommended_title)).setAutoHideIfEmpty(false)
            .setShowHeaderButton(oois.size > 3).setMaxVisibleCount(3).setOptions(
                SnippetListFragment.newBuilder().setMode(1)
                    .setBackgroundColor(R.color.oa_white).setItemPadding(1, 1, 1, 1).clearActionMenus()
                    .setItemsClickableAndLongClickable(true, false).setSwipeToRefresh(false).setEnableAds(false).setMaxVisibleItems(3)
                    .setDataSourceIds(oois.map { it.id })).build()
            .also {
                if (childFragmentManager.findFragmentByTag("recommended_groups_fragment") == null) {
                    childFragmentManager.beginTransaction()
                        .add(R.id.recommended_groups_list_container, it, "recommended_groups_fragment")
                        .commit()
                } else {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.recommended_groups_list_container, it, "recommended_groups_fragment")
                        .commit()
                }
            }

        swipeRefreshLayout?.isRefreshing = false
    }

    private fun showAllGroups(oois: List<OoiSnippet>?) {
        oois ?: return

        // Shows up to 25 groups, adding the header button only when there are more than 25.
        SnippetGalleryFragment.createBuilder().setTitle(getString(R.string.groups_allgroups_title)).setAutoHideIfEmpty(true)
            .setShowHeaderButton(oois.size > 25).setMaxVisibleCount(25)
            .setOptions(SnippetListFragment.newBuilder().setMode(1).setBackgroundColor(R.color.oa_white)
                .setItemPadding(1, 1, 1, 1).clearActionMenus().setItemsClickableAndLongClickable(true, false)
                .setSwipeToRefresh(false).setEnableAds(false).setMaxVisibleItems(25).setDataSourceIds(oois.map { it.id })).build()
            .also {
                // Always replaces; on an empty container replace acts as an add, so no tag lookup
                // is needed.
                childFragmentManager.beginTransaction().replace(R.id.all_groups_list_container, it, "all_groups_fragment").commit()
            }

        swipeRefreshLayout?.isRefreshing = false
    }

}
