/*
 * Shows team activities in four child galleries: recommended, created, joined and invited.
 * TeamActivitiesViewModel is obtained in onCreate, and its two LiveData streams are observed in
 * onActivityCreated. Each emission rebuilds the matching galleries by adding or replacing tagged
 * child fragments. Both result handlers stop the refresh spinner and hide the loading view, which
 * onCreateView sets to BUSY. Pull-to-refresh calls refreshAll, and the reload button calls
 * reloadAll and shows BUSY again.
 */
package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import app.extensions.isAcceptedMember
import app.extensions.isAuthoredByCurrentUser
import app.extensions.isInvitedMember
import app.menu.OoiNavigator
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import display.DensityUtils
import app.viewmodel.TeamActivitiesViewModel
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Receives item clicks from the child lists and opens the tapped snippet.
 */
class TeamActivitiesFragment : ToolbarFragment(), SnippetListFragment.ItemClickListener {
    
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    /**
     * Assigned in onCreate. The observers in onActivityCreated and the listeners set in
     * onCreateView rely on that having run first.
     */
    lateinit var viewModel: TeamActivitiesViewModel

    /**
     * Both views are kept as nullable fields so the result handlers can update them later. They
     * stay null until onCreateView runs.
     */
    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * The two streams are observed independently, so the recommended section and the team sections
     * can arrive in either order. Each emission rebuilds only its own sections.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // recommended content
        viewModel.recommendationsFor().observe(lifecycleOwner) { result ->
            run { showRecommendedActivities(result) }
        }

        // all the actual team content
        viewModel.teamActivitiesFor().observe(lifecycleOwner) { result ->
            run { showTeamActivities(result) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A ViewModelProvider scoped to this fragment returns the same view model across
        // configuration changes, so loaded data survives, for example, a rotation.
        viewModel = ViewModelProvider(this).get(TeamActivitiesViewModel::class.java)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewHolder = LayoutHolder.inflate(R.layout.fragment_team_activities_list_module, inflater, container)

        setupToolbar(viewHolder.findView(R.id.toolbar))
        // The title is set on the toolbar property after setupToolbar has been given the inflated
        // toolbar.
        toolbar?.title = getString(NavigationR.string.teamactivity)

        swipeRefreshLayout = viewHolder.findView(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.let {
            // 180 dp is converted to pixels for the current density, so the pull needed to refresh
            // is the same physical distance on every screen.
            it.setDistanceToTriggerSync(DensityUtils.dpToPx(requireContext(), 180f))
        }
        swipeRefreshLayout?.setOnRefreshListener {
            viewModel.refreshAll()
        }
        loadingStateView = viewHolder.findView(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener {
            viewModel.reloadAll()
            // BUSY is set by hand here, because the result handlers only hide loadingStateView.
            loadingStateView?.state = LoadingStateView.LoadingState.BUSY
        }
        // Stays BUSY until the first result arrives. A null result returns early and leaves it
        // showing.
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY

        markInsetsHandled(viewHolder.view)

        return viewHolder.view
    }

    /**
     * Sorts the activities into three groups and swaps all three galleries in one transaction. A
     * null list returns before anything changes. An empty list still rebuilds the galleries, which
     * are built with autoHideIfEmpty set to true.
     */
    private fun showTeamActivities(teamActivities: List<TeamActivity>?) {
        teamActivities ?: return

        val createdActivities: MutableList<TeamActivity> = ArrayList()
        val joinedActivities: MutableList<TeamActivity> = ArrayList()
        val invitedActivities: MutableList<TeamActivity> = ArrayList()
        // The branch order puts each activity in at most one group. Authorship wins over
        // membership, and an invitation counts only while it is not yet accepted. An activity that
        // matches no branch is shown nowhere. For example, an activity the user authored and also
        // accepted lands only in created.
        for (teamActivity in teamActivities) {
            if (teamActivity.asSnippet().isAuthoredByCurrentUser(requireContext())) {
                createdActivities.add(teamActivity)
            } else if (teamActivity.asSnippet().isInvitedMember(requireContext())
                    && !teamActivity.asSnippet().isAcceptedMember(requireContext())) {
                invitedActivities.add(teamActivity)
            } else if (teamActivity.asSnippet().isAcceptedMember(requireContext())) {
                joinedActivities.add(teamActivity)
            }
        }
        // display
        val fragmentTransaction = childFragmentManager.beginTransaction()

        // created
        val createdFragment = SnippetGalleryFragment.createBuilder()
                .setTitle(getString(NavigationR.string.teamActivityCreatedSection))
                .setAutoHideIfEmpty(true)
                .setOptions(SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(NavigationR.color.oa_white)
                        .setMaxVisibleItems(1)
                        .clearActionMenus()
                        .setItemsClickableAndLongClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setDataSourceIds(createdActivities.map { it.id })
                )
                .build()
        // The gallery is added on first display and replaced afterwards, so each container holds
        // exactly one gallery under its tag.
        if (childFragmentManager.findFragmentByTag(CREATED_LIST_CONTAINER) == null) {
            fragmentTransaction.add(R.id.created_list_container, createdFragment, CREATED_LIST_CONTAINER)
        } else {
            fragmentTransaction.replace(R.id.created_list_container, createdFragment, CREATED_LIST_CONTAINER)
        }

        // joined
        val joinedFragment = SnippetGalleryFragment.createBuilder()
                .setTitle(getString(NavigationR.string.teamActivityJoined))
                .setAutoHideIfEmpty(true)
                .setOptions(SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(NavigationR.color.oa_white)
                        .setMaxVisibleItems(1)
                        .clearActionMenus()
                        .setItemsClickableAndLongClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setDataSourceIds(joinedActivities.map { it.id })
                )
                .build()
        if (childFragmentManager.findFragmentByTag(JOINED_LIST_CONTAINER) == null) {
            fragmentTransaction.add(R.id.joined_list_container, joinedFragment, JOINED_LIST_CONTAINER)
        } else {
            fragmentTransaction.replace(R.id.joined_list_container, joinedFragment, JOINED_LIST_CONTAINER)
        }

        // invited
        val invitedFragment = SnippetGalleryFragment.createBuilder()
                .setTitle(getString(NavigationR.string.teamActivityInvited))
                .setAutoHideIfEmpty(true)
                .setOptions(SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(NavigationR.color.oa_white)
                        .setMaxVisibleItems(1)
                        .clearActionMenus()
                        .setItemsClickableAndLongClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setDataSourceIds(invitedActivities.map { it.id })
                )
                .build()
        if (childFragmentManager.findFragmentByTag(INVITED_LIST_CONTAINER) == null) {
            fragmentTransaction.add(R.id.invited_list_container, invitedFragment, INVITED_LIST_CONTAINER)
        } else {
            fragmentTransaction.replace(R.id.invited_list_container, invitedFragment, INVITED_LIST_CONTAINER)
        }

        // commitNow applies all three changes synchronously, before the refresh spinner and
        // loading view are updated.
        fragmentTransaction.commitNow()

        swipeRefreshLayout?.isRefreshing = false
        loadingStateView?.visibility = View.GONE
    }

    /**
     * Uses the same add-or-replace scheme for a single gallery. autoHideIfEmpty is false here, so
     * the recommended section stays visible even with no items.
     */
    private fun showRecommendedActivities(teamActivities: List<OoiSnippet>?) {
        teamActivities ?: return

        val recommendedFragment = SnippetGalleryFragment.createBuilder()
                .setTitle(getString(NavigationR.string.teamActivity_recommended_title))
                .setAutoHideIfEmpty(false)
                .setOptions(SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(NavigationR.color.oa_white)
                        .setMaxVisibleItems(1)
                        .clearActionMenus()
                        .setItemsClickableAndLongClickable(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setDataSourceIds(teamActivities.map { it.id })
                )
                .build()
        // Each branch commits its own transaction immediately, separate from the transaction for
        // the team sections.
        var child = childFragmentManager.findFragmentByTag(RECOMMENDED_LIST_CONTAINER)
        if (child ==  null) {
            childFragmentManager.beginTransaction().apply {
                add(R.id.recommended_list_container, recommendedFragment, RECOMMENDED_LIST_CONTAINER)
            }.commitNow()
        } else {
            childFragmentManager.beginTransaction().apply {
                replace(R.id.recommended_list_container, recommendedFragment, RECOMMENDED_LIST_CONTAINER)
            }.commitNow()
        }
        swipeRefreshLayout?.isRefreshing = false
        loadingStateView?.visibility = View.GONE
    }

    companion object {
        private const val CREATED_LIST_CONTAINER = "created_fragment"
        private const val JOINED_LIST_CONTAINER = "joined_fragment"
        private const val INVITED_LIST_CONTAINER = "invited_fragment"
        private const val RECOMMENDED_LIST_CONTAINER = "recommended_fragment"

        /**
         * Gives the fragment an empty arguments Bundle.
         */
        fun create() = TeamActivitiesFragment().apply {
            arguments = Bundle()
        }
    }
}
