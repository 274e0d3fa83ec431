/*
 * Shows the members of one social group in a joined list, an invited list and an optional
 * requesting list, and lets the user invite more people. The group id and the requestor flag come
 * from the arguments built by create. Participants come from SocialGroupsViewModel as observed
 * live data, and each delivery rebuilds three gallery child fragments in displayMembers. Selected
 * user ids come back through a fragment result listener on the parent manager, which sends an
 * invite and refreshes the view model; swipe-to-refresh also calls refreshAll.
 */
package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.menu.OoiNavigator
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import app.viewmodel.SocialGroupsViewModel
import app.pelvanix.ui.UserPickerFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import com.zendelix.navigation.R as NavigationR

class GroupMembersFragment : ToolbarFragment(), SnippetGalleryFragment.HeaderListener,
    SnippetListFragment.ItemClickListener {

    private lateinit var viewModel: SocialGroupsViewModel

    private var ooiId: String? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * When false, the requesting list is always empty and its gallery hides itself.
     */
    private var showRequestors = false

    private var inviteButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showRequestors = arguments?.getBoolean(ARG_LOAD_REQUESTORS) ?: false
        // A missing bundle or a missing id both throw, so the fragment never runs without a group.
        ooiId = arguments?.getString(ARG_OOI_ID)?.let { it } ?: throw IllegalArgumentException("Fragment must not be started without arguments")

        val viewModelProvider = ViewModelProvider(this)
        viewModel = viewModelProvider[SocialGroupsViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val views = LayoutHolder.inflate(
            R.layout.layout_social_group_members,
            inflater,
            container
        )

        setupToolbar(views.findView(R.id.toolbar))

        inviteButton = views.findView(R.id.invite_participant_button)
        // Ids in the participant list's current value are passed with the already-invited text; no
        // list or no value yet gives an empty list.
        inviteButton?.setOnClickListener { _ ->
            val alreadyInvited = viewModel.getParticipants(null)?.let { live ->
                live.value?.map { it.id }
            } ?: emptyList()

            delegate.showFragment(
                UserPickerFragment.newInstance(alreadyInvited, NavigationR.string.socialgroups_already_invited_user),
                null
            )
        }

        swipeRefreshLayout = views.findView(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.let {
            // 180 dp is converted to pixels for the screen density, so the pull distance has the
            // same physical length on every device.
            it.setDistanceToTriggerSync(DensityUtils.dpToPx(requireContext(), 180f))
        }
        swipeRefreshLayout?.setOnRefreshListener { viewModel.refreshAll() }

        return views.view.apply(::markInsetsHandled)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The listener is bound to the view lifecycle owner, so it is removed when the view is
        // destroyed.
        parentFragmentManager.setFragmentResultListener(
            REQUEST_KEY_SELECTED_USER_IDS,
            viewLifecycleOwner,
        ) { _: String, result: Bundle ->
            val userIds = result.getStringArray(RESULT_KEY_SELECTED_USER_IDS) ?: emptyArray()
            // An empty or missing array means nobody was picked, so no invite is sent.
            if (userIds.isEmpty()) {
                return@setFragmentResultListener
            }

            // The group id is re-read from arguments, and refreshAll is called right after the
            // async invite call returns.
            arguments?.getString(ARG_OOI_ID)?.let { groupId ->
                RepositoryManager.instance(context).socialGroups.invite(
                    groupId,
                    userIds.toList(),
                ).async(null)

                viewModel.refreshAll()
            }
        }

        // Each delivery rebuilds all galleries; observing with the view lifecycle stops updates
        // once the view is gone.
        viewModel.getParticipants(ooiId)?.observe(viewLifecycleOwner, Observer {
            displayMembers(it)
        })
    }

    /**
     * A tapped snippet is opened through OoiNavigator with the list fragment as origin.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(fragment, snippet)
    }

    override fun onLargeButtonClick(fragment: SnippetGalleryFragment?) {
        // not in use
    }

    /**
     * A gallery's header button opens the full list for that gallery.
     */
    override fun onHeaderButtonClick(fragment: SnippetGalleryFragment) {
        OoiNavigator.openOoiList(this, fragment)
    }

    fun displayMembers(members: List<SocialGroupParticipant>?) {
        if (members == null) {
            // no members received
            return
        }

        swipeRefreshLayout?.isRefreshing = false

        // Joined means accepted, or neither invited nor requesting. For example, invited and
        // accepted counts as joined, while invited but not accepted goes to the invited list.
        val joinedMembersIds = members.filter { it.isAccepted || (!it.isInvited && !it.isRequestor)}.map { it.id }
        val invitedMembersIds = members.filter { it.isInvited && !it.isAccepted }.map { it.id }
        val requestingMemberIds = if (showRequestors) {
             members.filter { it.isRequestor && !it.isAccepted }.map { it.id }
        } else {
            emptyList()
        }
        // The invited and requesting galleries show at most 3 items and add a header button only
        // above 3. For example, 5 invited ids show 3 items plus the button; an empty list hides
        // the gallery.
        val invitedMembers = SnippetGalleryFragment.createBuilder()
            .setAutoHideIfEmpty(true)
            .setShowHeaderButton(invitedMembersIds.size > 3)
            .setMaxVisibleCount(3)
            .setTitle(getString(NavigationR.string.socialGroup_invitedParticipants))
            .setOptions(
                SnippetListFragment.newBuilder()
                    .setOrientation(2)
                    .setMode(1)
                    .setSwipeToRefresh(false)
                    .setItemsClickableAndLongClickable(true, false)
                    .setEnableFooterAction(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setDataSourceIds(invitedMembersIds)
            ).build()
        val requestingMembers = SnippetGalleryFragment.createBuilder()
            .setAutoHideIfEmpty(true)
            .setShowHeaderButton(requestingMemberIds.size > 3)
            .setMaxVisibleCount(3)
            .setTitle(getString(NavigationR.string.socialGroup_participationState_pendingRequest_short))
            .setOptions(
                SnippetListFragment.newBuilder()
                    .setOrientation(2)
                    .setMode(1)
                    .setSwipeToRefresh(false)
                    .setItemsClickableAndLongClickable(true, false)
                    .setEnableFooterAction(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setDataSourceIds(requestingMemberIds)
            ).build()
        // The joined gallery stays visible even when empty and has neither an item cap nor a
        // header button.
        val joinedMembers = SnippetGalleryFragment.createBuilder()
            .setAutoHideIfEmpty(false)
            .setShowHeaderButton(false)
            .setTitle(getString(NavigationR.string.socialGroup_joined))
            .setOptions(
                SnippetListFragment.newBuilder()
                    .setOrientation(2)
                    .setMode(1)
                    .setSwipeToRefresh(false)
                    .setItemsClickableAndLongClickable(true, false)
                    .setEnableFooterAction(false)
                    .setEnableAds(false)
                    .setDataSourceIds(joinedMembersIds)
            ).build()

        // replace swaps new gallery instances in under fixed tags on every update, so old
        // galleries are removed rather than stacked.
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.invited_members_list_container, invitedMembers, TAG_INVITED_MEMBERS_GALLERY)
        transaction.replace(R.id.joined_members_list_container, joinedMembers, TAG_JOINED_MEMBERS_GALLERY)
        transaction.replace(R.id.requesting_members_list_container, requestingMembers, TAG_REQUESTING_MEMBERS_GALLERY)
        if (!transaction.isEmpty) {
            transaction.commit()
        }

        swipeRefreshLayout?.isRefreshing = false
    }

    companion object {
        private const val ARG_OVERRIDE_TITLE = "module_title_id"
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_LOAD_REQUESTORS = "show_requestors"
        private const val REQUEST_KEY_SELECTED_USER_IDS = "user_picker_fragment_selected_user_ids"
        private const val RESULT_KEY_SELECTED_USER_IDS = "selected_user_ids"
        private const val TAG_INVITED_MEMBERS_GALLERY = "invited_members_fragment"
        private const val TAG_JOINED_MEMBERS_GALLERY = "joined_members_fragment"
        private const val TAG_REQUESTING_MEMBERS_GALLERY = "requesting_members_fragment"

        /**
         * onCreate reads back the group id and the requestor flag; ARG_OVERRIDE_TITLE carries a
         * string resource id.
         */
        @JvmStatic
        fun create(groupId: String, showRequestors: Boolean): GroupMembersFragment {
            val arguments = Bundle()
            arguments.putInt(ARG_OVERRIDE_TITLE, NavigationR.string.members)
            arguments.putString(ARG_OOI_ID, groupId)
            arguments.putBoolean(ARG_LOAD_REQUESTORS, showRequestors)

            val fragment = GroupMembersFragment()
            fragment.arguments = arguments

            return fragment
        }
    }
}
