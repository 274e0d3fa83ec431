/*
 * Shows the participants of one team activity in four stacked sections: organizer, accepted,
 * pending requests and invited. onCreate reads the arguments and gets the view model. onCreateView
 * builds the toolbar, the invite search button and pull-to-refresh. onActivityCreated then
 * subscribes to the user picker's result and to the participant LiveData. Each emission rebuilds
 * the section child fragments in one transaction, and picking users sends an invite followed by a
 * refreshAll, which leads to a new emission.
 */
package app.teams

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.pelvanix.ui.UserPickerFragment
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import app.viewmodel.TeamActivitiesViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.StandardButton
import androidx.annotation.Keep
import de.alpstein.alpregio.HistorischesWeserbergland.R as AppR
import display.DensityUtils

/**
 * Shows all participants of a [TeamActivity] in sub sections.
 */
class TeamActivityParticipantsFragment : ToolbarFragment() {

    /**
     * Required id, set in onCreate before any view code runs; a missing argument throws there
     * instead of leaving this lateinit unset.
     */
    private lateinit var teamActivityId: String

    /**
     * May be null; it becomes the only data source id of the organizer section, as
     * listOf(organizerId).
     */
    private var organizerId: String? = null

    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment and shared by the
     * observer, refresh and invite paths.
     */
    private lateinit var viewModel: TeamActivitiesViewModel

    /**
     * The section fields below hold the fragment built most recently for each container and are
     * overwritten each time showParticipants rebuilds that section.
     */
    private var organizerFragment: SnippetGalleryFragment? = null

    private var acceptedFragment: SnippetGalleryFragment? = null

    private var pendingRequestFragment: SnippetGalleryFragment? = null

    private var invitedFragment: SnippetGalleryFragment? = null

    /**
     * Null until onCreateView; it is only visible when the caller marked the current user as
     * organizer.
     */
    private var searchButton: StandardButton? = null

    /**
     * Its spinner starts on a pull and is stopped by the next participant emission in
     * showParticipants.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        organizerId = arguments?.getString(ARGUMENT_USER_ID)

        // A missing bundle and a missing key both end here with IllegalArgumentException.
        teamActivityId = arguments?.getString(ARGUMENT_TEAMACTIVITY_ID) ?: throw IllegalArgumentException("Must not be started without id argument")

        viewModel = ViewModelProvider(this).get(TeamActivitiesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Runs on every view creation, so the screen is tracked again after each view rebuild.
        Analytics.trackFragmentScreen(null, this)

        val layoutHolder = LayoutHolder.inflate(AppR.layout.fragment_teamactivity_participants_list, inflater, container)

        val toolbar = layoutHolder.findView<Toolbar>(AppR.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.teamActivity_participants)

        searchButton = layoutHolder.findView(AppR.id.search_for_people)
        searchButton?.setOnClickListener { view: View -> onSearchClicked(view) }

        // Comparing with true treats a missing bundle as false, so the search button stays hidden.
        val currentUserIsOrganizer = arguments?.getBoolean(ARGUMENT_CURRENT_USER_IS_ORGANIZER) == true

        if (currentUserIsOrganizer) {
            searchButton?.visibility = View.VISIBLE
        } else {
            searchButton?.visibility = View.GONE
        }

        swipeRefreshLayout = layoutHolder.findView(AppR.id.swipe_refresh_layout)
        // The pull distance is given as 180 dp and converted to pixels for the device density.
        swipeRefreshLayout?.setDistanceToTriggerSync(DensityUtils.dpToPx(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener { onRefresh() }

        markInsetsHandled(layoutHolder.view)

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The listener is registered on the parent fragment manager under a fixed request key, so
        // the picker must publish its result under that same key, with the ids under
        // selected_user_ids.
        parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", lifecycleOwner) { requestKey, result ->
            onUserPickerResult(requestKey, result)
        }

        // If participantsFor returns null, nothing is observed and no section is ever built.
        viewModel.participantsFor(teamActivityId)?.observe(lifecycleOwner) {
            showParticipants(it)
        }
    }

    private fun onUserPickerResult(requestKey: String, result: Bundle) {
        // A missing array counts as an empty selection, and an empty selection returns before any
        // repository call.
        val userIds = result.getStringArray("selected_user_ids") ?: emptyArray()
        if (userIds.isEmpty()) {
            return
        }

        val teamActivities = RepositoryManager.instance(requireContext()).teamActivities

        // The invite is started asynchronously and not awaited; the refresh below runs at once and
        // may not yet include the new invitees.
        teamActivities.invite(teamActivityId, userIds.toList()).async(null)

        viewModel.refreshAll()
    }

    private fun onSearchClicked(view: View) {
        // Every current participant, in any state, is passed as disabled so the picker can mark
        // them as already invited; before the first load the value is null and nothing is
        // disabled.
        val participants = viewModel.participantsFor(teamActivityId)?.value
        val disabledIds = participants?.map { it.id } ?: emptyList()
        val fragment = UserPickerFragment.newInstance(disabledIds, R.string.teamActivity_inviteParticipants_alreadyInvited)
        delegate.showFragment(fragment, null)
    }

    private fun onRefresh() {
        viewModel.refreshAll()
    }

    private fun showParticipants(items: List<TeamActivityParticipant>?) {
        // Any emission stops the refresh spinner, including a null one.
        swipeRefreshLayout?.isRefreshing = false

        // All section replacements share this one transaction, so they are swapped together on
        // commit.
        val transaction = childFragmentManager.beginTransaction()

        // The organizer section is built once, when its container is empty. The participant
        // sections are rebuilt on every non-null emission, so their id lists follow the latest data.
        if (childFragmentManager.findFragmentById(AppR.id.organizer_fragment_container) == null) {
            organizerFragment = SnippetGalleryFragment.createBuilder()
                    .setTitle(getString(R.string.teamActivity_organiser))
                    .setAutoHideIfEmpty(true)
                    .setOptions(SnippetListFragment.newBuilder()
                            .setMode(2)
                            .setBackgroundColor(R.color.oa_white)
                            .setViewType(1)
                            .clearActionMenus()
                            .setItemsClickableAndLongClickable(true, false)
                            .setSwipeToRefresh(false)
                            .setEnableAds(false)
                            .setDataSourceIds(listOf(organizerId)))
                    .build()
            organizerFragment?.let { transaction.replace(AppR.id.organizer_fragment_container, it) }
        }

        // With a non-null list the section is always replaced. With null it is built only while
        // its container is empty, and then with no ids. Example: A accepted, B requestor, C
        // invited only gives accepted [A], pending [B], invited [C].
        if (items != null || childFragmentManager.findFragmentById(AppR.id.invitation_accepted_fragment_container) == null) {
            acceptedFragment = SnippetGalleryFragment.createBuilder()
                    .setTitle(getString(R.string.teamActivity_participationState_accepted_short))
                    .setAutoHideIfEmpty(true)
                    .setOptions(SnippetListFragment.newBuilder()
                            .setMode(2)
                            .setBackgroundColor(R.color.oa_white)
                            .setViewType(1)
                            .clearActionMenus()
                            .setItemsClickableAndLongClickable(true, false)
                            .setSwipeToRefresh(false)
                            .setEnableAds(false)
                            .setDataSourceIds(items?.filter { it.isAccepted }?.map { it.id } ?: emptyList()))
                    .build()
            acceptedFragment?.let { transaction.replace(AppR.id.invitation_accepted_fragment_container, it) }
        }

        // Pending requests are the participants flagged as requestors, whatever their other flags
        // are.
        if (items != null || childFragmentManager.findFragmentById(AppR.id.request_pending_fragment_container) == null) {
            pendingRequestFragment = SnippetGalleryFragment.createBuilder()
                    .setTitle(getString(R.string.teamActivity_participationState_pendingRequest_short))
                    .setAutoHideIfEmpty(true)
                    .setOptions(SnippetListFragment.newBuilder()
                            .setMode(2)
                            .setBackgroundColor(R.color.oa_white)
                            .setViewType(1)
                            .clearActionMenus()
                            .setItemsClickableAndLongClickable(true, false)
                            .setSwipeToRefresh(false)
                            .setEnableAds(false)
                            .setDataSourceIds(items?.filter { it.isRequestor }?.map { it.id } ?: emptyList()))
                    .build()
            pendingRequestFragment?.let { transaction.replace(AppR.id.request_pending_fragment_container, it) }
        }

        // Participants who were invited and have accepted are left out here, so they appear only
        // under accepted.
        if (items != null || childFragmentManager.findFragmentById(AppR.id.invited_fragment_container) == null) {
            invitedFragment = SnippetGalleryFragment.createBuilder()
                    .setTitle(getString(R.string.teamActivityInvited))
                    .setAutoHideIfEmpty(true)
                    .setOptions(SnippetListFragment.newBuilder()
                            .setMode(2)
                            .setBackgroundColor(R.color.oa_white)
                            .setViewType(1)
                            .clearActionMenus()
                            .setItemsClickableAndLongClickable(true, false)
                            .setSwipeToRefresh(false)
                            .setEnableAds(false)
                            .setDataSourceIds(items?.filter { it.isInvited && !it.isAccepted }?.map { it.id } ?: emptyList()))
                    .build()
            invitedFragment?.let { transaction.replace(AppR.id.invited_fragment_container, it) }
        }

        // The transaction is committed even when no section was replaced.
        transaction.commit()
    }

    companion object {

        /**
         * These keys are shared by newInstance, which writes them, and by onCreate and
         * onCreateView, which read them.
         */
        private const val ARGUMENT_TEAMACTIVITY_ID = "ooi_id"

        private const val ARGUMENT_USER_ID = "user_id"

        private const val ARGUMENT_CURRENT_USER_IS_ORGANIZER = "current_user_is_organizer"

        /**
         * Builds the fragment with the argument bundle that onCreate requires; teamActivityId must
         * be present or onCreate throws.
         */
        @JvmStatic
        @Keep
        fun newInstance(
                teamActivityId: String,
                organizerId: String?,
                currentUserIsOrganizer: Boolean
        ): TeamActivityParticipantsFragment = TeamActivityParticipantsFragment().apply {
            arguments = Bundle().apply {
                putString(ARGUMENT_TEAMACTIVITY_ID, teamActivityId)
                putString(ARGUMENT_USER_ID, organizerId)
                // Read in onCreateView to decide whether the invite search button is shown.
                putBoolean(ARGUMENT_CURRENT_USER_IS_ORGANIZER, currentUserIsOrganizer)
            }
        }
    }
}
