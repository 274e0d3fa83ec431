package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.annotation.Keep
import app.banner.ButtonUrlListener
import app.foryou.ForYouFragment
import app.menu.OoiNavigator
import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem
import app.quadelia.EmptyStateModel
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import app.usergroup.UserGroupFragment
import app.viewmodel.HomeViewModel
import app.weather.MyListsFragment
import app.weather.TeamActivitiesFragment
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.community.incentives.ProfileBanner
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.incentive.ProfileBannersViewPager
import com.zendelix.showcase.community.mypage.views.MyAccountAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyActivityAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyBookmarksAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyCommunityAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyContentAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyPageHeaderView
import com.zendelix.showcase.community.mypage.views.MyPageUserGroupView
import com.zendelix.showcase.community.mypage.views.MyPageUserInfoView
import com.zendelix.showcase.community.mypage.views.ProMembershipUpgradeView
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.settings.MembershipFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import loader.LoaderLauncher
import mypage.MyPageFactory

/**
 * The signed-in user's own page: profile header, banners, the Pro upgrade teaser, the user group
 * row, the content, bookmark, activity, community and account sections and the account info with
 * sign-out. Every view binds itself from the user and the sync status; their clicks come back here
 * as MainMenuItem actions and open the matching screen.
 */
class MyPageFragment : ToolbarFragment(), ActionListener, ButtonUrlListener {

    private lateinit var viewModel: HomeViewModel
    private lateinit var formatter: TextFormatter

    private var itemBinders: List<ItemBinder> = emptyList()
    private var bannersView: ProfileBannersViewPager? = null

    private var user: User? = null
    private var syncStatus: SyncStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[HomeViewModel::class.java]
        formatter = TextFormatter.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_my_page, inflater, container)

        val toolbar = layout.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        // Opened from a deep link or a login result there is no menu title, so the page names
        // itself.
        if (getTitle().isNullOrEmpty()) {
            toolbar?.title = getString(R.string.mypage_title)
        }

        // Order follows the layout; each view stays hidden until its bindUser decides otherwise.
        itemBinders = listOfNotNull(
            layout.findView<MyPageHeaderView>(R.id.my_page_header),
            layout.findView<ProMembershipUpgradeView>(R.id.my_page_pro_upgrade),
            layout.findView<MyPageUserGroupView>(R.id.my_page_user_group),
            layout.findView<MyContentAdditionalButtonsCardSection>(R.id.my_page_content_section),
            layout.findView<MyBookmarksAdditionalButtonsCardSection>(R.id.my_page_bookmarks_section),
            layout.findView<MyActivityAdditionalButtonsCardSection>(R.id.my_page_activity_section),
            layout.findView<MyCommunityAdditionalButtonsCardSection>(R.id.my_page_community_section),
            layout.findView<MyAccountAdditionalButtonsCardSection>(R.id.my_page_account_section),
            layout.findView<MyPageUserInfoView>(R.id.my_page_user_info)
        )
        itemBinders.forEach { it.setListener(this) }

        bannersView = layout.findView(R.id.my_page_profile_banners)
        bannersView?.setButtonListener(this)

        val view = layout.view
        markInsetsHandled(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The page belongs to the signed-in user. Without one (never logged in, or just signed
        // out) the login dialog is offered; the tag keeps a second emission from stacking another.
        viewModel.user.observe(lifecycleOwner) { user: User? ->
            this.user = user
            if (user == null) {
                OoiNavigator.showLogin(this, tag = LOGIN_DIALOG_TAG)
            }
            bindUser()
        }

        // The header shows placeholders until a complete sync exists, so every status change
        // rebinds the views.
        viewModel.syncStatus.observe(lifecycleOwner) { status: SyncStatus? ->
            syncStatus = status
            bindUser()
        }

        viewModel.loadProfileBanners().observe(lifecycleOwner) { banners: List<ProfileBanner>? ->
            bannersView?.showBanners(oax, OAGlide.with(this), formatter, banners ?: emptyList())
        }

        viewModel.loadForYou().observe(lifecycleOwner) { answer ->
            val glideRequests = OAGlide.with(this)
            itemBinders.forEach { it.bindForYou(oax, glideRequests, formatter, answer) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        itemBinders = emptyList()
        bannersView = null
    }

    /**
     * Binds every section once the sync status is known; the user may be null, which hides the
     * sections that need one.
     */
    private fun bindUser() {
        val status = syncStatus ?: return
        val glideRequests = OAGlide.with(this)
        itemBinders.forEach { it.bindUser(oax, glideRequests, formatter, user, status) }
    }

    override fun onUrlSelected(url: String) {
        open(WebViewModuleFragment.newInstanceWithTitle(url, null))
    }

    override fun onAction(action: MainMenuItem) {
        when (action) {
            MainMenuItem.OPEN_DOWNLOADS -> openMyPageSection(action, R.string.my_downloads, false)
            MainMenuItem.OPEN_ROUTES -> openMyPageSection(action, R.string.myTours, true)
            MainMenuItem.OPEN_PLANS -> openMyPageSection(action, R.string.myPlans, true)
            MainMenuItem.OPEN_TRACKS -> openMyPageSection(action, R.string.community_myTracks, true)
            MainMenuItem.OPEN_POIS -> openMyPageSection(action, R.string.community_myPois, true)

            // The own lists open in the lists screen, whose menu creates a list, as a gallery of lists does.
            MainMenuItem.OPEN_BASKETS -> open(MyListsFragment.builder().setTitleRes(R.string.collections).setShowMyLists(true).build())
            MainMenuItem.OPEN_IMAGES -> openRepositoryList(R.string.community_myImages, ImagesRepositoryQuery.builder().build())
            MainMenuItem.OPEN_COMMENTS -> openRepositoryList(R.string.contributions, CommentsRepositoryQuery.builder().build())
            MainMenuItem.OPEN_CONDITIONS ->
                openRepositoryList(R.string.community_myCurrentConditions, ConditionsRepositoryQuery.builder().build())
            MainMenuItem.OPEN_FACILITY_LOCATIONS ->
                openRepositoryList(R.string.facilityLocations, FacilitiesRepositoryQuery.builder().build())
            MainMenuItem.OPEN_FACILITY_TASKS ->
                openRepositoryList(R.string.filter_facilityTasks, TasksRepositoryQuery.builder().build())

            // My map is a basket of its own, listed through its repository query with the map
            // switch, as when it is opened from a list.
            MainMenuItem.OPEN_BASKET_MY_MAP -> open(
                SearchModuleFragment.newInstance(
                    getString(R.string.myMap),
                    true,
                    SnippetListFragment.newBuilder()
                        .setRepositoryQuery(MyMapRepositoryQuery.builder().build())
                        .setEmptyViewConfiguration(emptyState())
                        .setActionMenus(R.menu.select_all_menu, R.menu.delete_menu)
                )
            )

            // A basket's items are listed with the basket id as the search query.
            MainMenuItem.OPEN_BASKET_RECENTLY_VIEWED -> open(
                MapListModuleFragment.newInstanceSimple(
                    getString(R.string.basket_recently_viewed),
                    SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(emptyState())
                        .setSearchQuery(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                )
            )

            MainMenuItem.OPEN_PROFILE ->
                open(UserProfileModule.createForUserId(requireContext(), UserProfileRepository.userProfileDefaultLocalId()))
            MainMenuItem.OPEN_FOLLOWERS ->
                user?.let { open(SocialFollowingModule.createForUser(it, "followers_fragment")) }
            MainMenuItem.OPEN_FOLLOWING ->
                user?.let { open(SocialFollowingModule.createForUser(it, "following_fragment")) }

            MainMenuItem.OPEN_FOR_YOU -> open(ForYouFragment.newInstance())
            MainMenuItem.OPEN_CHALLENGES -> open(MyChallengesFragment.newInstance())
            MainMenuItem.OPEN_USER_GROUPS -> open(UserGroupFragment.newInstance())
            MainMenuItem.OPEN_SOCIAL_GROUPS -> open(SocialGroupsFragment.newInstance())
            MainMenuItem.OPEN_TEAM_ACTIVITIES -> open(TeamActivitiesFragment.create())

            MainMenuItem.OPEN_MEMBERSHIP_PAGE -> open(MembershipFragment.create())
            MainMenuItem.OPEN_PRO_LANDING -> OoiNavigator.showPurchase(this)
            MainMenuItem.OPEN_PRO_BENEFITS -> openProBenefits()

            // The account section shows this button only when purchases exist, but no screen
            // lists them yet.
            MainMenuItem.OPEN_PURCHASES -> {}

            // The local logout runs at once; the user source then reports no user and the page
            // offers the login again.
            MainMenuItem.SIGN_OUT -> LoaderLauncher.startLogout(this) { onToolbarUpdate() }
        }
    }

    /**
     * Opens one of the sections MyPageFactory builds (downloads, routes, plans, tracks, POIs), with
     * its tabs; the factory's stored filter applies to all but downloads.
     */
    private fun openMyPageSection(action: MainMenuItem, @StringRes titleRes: Int, enableFilterPanel: Boolean) {
        val builder = MyPageFactory(requireContext()).buildPage(action) ?: return
        open(
            MapListModuleFragment.createFragment(
                getString(titleRes), enableFilterPanel, 0, null, builder,
                showTabLayout = true, myPage = action
            )
        )
    }

    private fun openRepositoryList(@StringRes titleRes: Int, query: RepositoryQuery) {
        open(
            MapListModuleFragment.newInstanceSimple(
                getString(titleRes),
                SnippetListFragment.newBuilder()
                    .setRepositoryQuery(query)
                    .setEmptyViewConfiguration(emptyState())
            )
        )
    }

    private fun emptyState(): EmptyStateModel =
        EmptyStateModel.newBuilder()
            .setImageRes(R.drawable.planned_empty)
            .setText(getString(R.string.empty_list))
            .build()

    /**
     * The benefits page is a portal page; with an active session its token goes along, so the
     * page knows the user.
     */
    private fun openProBenefits() {
        var url = oax.projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO_BENEFITS)
        oax.communityX().user().getActiveSession()?.token?.let { token ->
            url = Uri.parse(url).buildUpon().appendQueryParameter("token", token).build().toString()
        }
        open(WebViewModuleFragment.newInstanceWithTitle(url, getString(R.string.pro_benefits)))
    }

    private fun open(fragment: ToolbarFragment) {
        delegate.openFragment(fragment, null)
    }

    companion object {

        private const val LOGIN_DIALOG_TAG = "my_page_login_dialog"

        /**
         * Creates the page with an empty argument bundle, so callers can add the menu entry's
         * arguments.
         */
        @Keep
        @JvmStatic
        fun newInstance(): MyPageFragment {
            val fragment = MyPageFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
