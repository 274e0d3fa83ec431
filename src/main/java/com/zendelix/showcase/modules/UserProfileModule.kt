/*
 * Shows one user's profile, identified by the required "user_id" argument, and records other
 * users' profiles in the recently viewed basket. onCreateView collects the content binders and
 * child containers, and onActivityCreated then observes the view model. Each non-null user it
 * emits is stored in the user field and passed to bindUser. bindUser sets up the toolbar items,
 * fills the binders and adds or removes the tours, regions and feed child fragments in one
 * transaction. The menu, dialog and action callbacks read the stored user to report, block or
 * unblock, remove a follower or run profile actions, and then ask the repository manager to sync.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.annotation.Keep
import app.ui.binding.LayoutHolder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.framework.DividerFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import comments.SharedElementTransitions
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.dialog.AlertDialogFragment
import app.extensions.canExecuteTransaction
import feed.OoiFeedSource
import formatting.TextFormatter
import app.ui.MembershipGates
import app.menu.OoiNavigator
import app.feed.FeedPreviewFragment
import profileactions.ActionBinder
import profileactions.ActionListener
import profileactions.ContentBinder
import profileactions.ProfileAction
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import strings.StringTemplate
import app.viewmodel.UserProfileViewModel

/**
 * Implements the gallery, list, dialog and action listener interfaces so that child fragments,
 * dialogs and content binders can call back into this fragment.
 */
class UserProfileModule : ToolbarFragment(),
    SharedElementTransitions.SharedElementProvider,
    SnippetListFragment.ItemClickListener,
    SnippetGalleryFragment.HeaderListener,
    AlertDialogFragment.ButtonClickListener,
    ActionListener {

    /**
     * Views stay null until onCreateView assigns them, and every later use goes through safe
     * calls.
     */
    private var editButton: FloatingActionButton? = null
    private var loadingState: LoadingStateView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var publicMessageView: TextView? = null

    private lateinit var formatter: TextFormatter
    private lateinit var viewModel: UserProfileViewModel

    /**
     * Holds only the direct children of content_container that implement ContentBinder, captured
     * when the view is created; fragments that bindUser later adds to that container are not part
     * of it.
     */
    private var contentViews: List<ContentBinder>? = null

    /**
     * Holds the last non-null user from the view model; while it is null the edit button, the
     * report and block items and the dialog handlers do nothing.
     */
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment through ViewModelProvider, so the same view model is kept across
        // configuration changes.
        viewModel = ViewModelProvider(this)[UserProfileViewModel::class.java]
        formatter = TextFormatter.getInstance(requireContext())

        // The let block returns Unit even when the if is skipped, so the exception is thrown only
        // when the arguments or the "user_id" entry are null.
        arguments?.getString("user_id")?.let { userId ->
            if (savedInstanceState == null && userId != UserProfileRepository.userProfileDefaultLocalId()) {
                // async(null) starts the basket update with no completion callback, so its result
                // is not observed here.
                RepositoryManager.instance(context).baskets.updateItems(
                    BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId(),
                    BasketsRepository.Utils.BasketOp.ADD,
                    userId
                ).async(null)
            }
        } ?: throw RuntimeException("Cant be started without id argument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_user_profile_module, inflater, container)

        setupToolbar(layout.findView<Toolbar>(R.id.toolbar))
        // Report, remove follower and block stay hidden until bindUser has a user and decides
        // which of them apply.
        toolbar?.menu?.findItem(R.id.item_remove_follower)?.isVisible = false
        toolbar?.menu?.findItem(R.id.item_ugc_report)?.isVisible = false
        toolbar?.menu?.findItem(R.id.item_ugc_block)?.isVisible = false

        loadingState = layout.findView(R.id.loading_state)

        swipeRefresh = layout.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.apply {
            // Passes 600 as the pull distance in pixels needed to trigger a refresh.
            setDistanceToTriggerSync(600)
            // Stays disabled until the first non-null user is bound, so a profile that failed to
            // load cannot be pulled to refresh.
            isEnabled = false
            setOnRefreshListener {
                // Pauses the view model and reloads the feed child found in the feed container;
                // the spinner is cleared by the next emission in the loadUser observer.
                viewModel.pause()
                (childFragmentManager.findFragmentById(R.id.user_page_news_feed_container) as? FeedPreviewFragment)?.refreshFeed()
            }
        }

        publicMessageView = layout.findView(R.id.user_profile_public_message)

        editButton = layout.findView(R.id.fab_edit)
        editButton?.setOnClickListener {
            // The button is shown only for the default local id (see bindUser), so this opens the
            // editor just for one's own profile, once a user has loaded.
            user?.let { user ->
                delegate.openFragment(
                    EditUserProfileFragment.newInstanceForUser(
                        getString(R.string.profile_edit),
                        user
                    ),
                    null
                )
            }
        }

        // Non-binder children are dropped by the safe cast, and the whole list is null if the
        // container is missing.
        contentViews = layout.findView<ViewGroup>(R.id.content_container)?.children?.mapNotNull { it as? ContentBinder }?.toList()

        val view = layout.view
        markInsetsHandled(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every emission first stops the refresh spinner. A user shows the content and enables
        // pull to refresh, while null shows the error state with a reload that resumes the view
        // model. bindUser can run several times, once per non-null emission.
        arguments?.getString("user_id")?.let { userId ->
            loadingState?.state = LoadingState.BUSY

            viewModel.loadUser(userId).observe(lifecycleOwner) { user ->
                swipeRefresh?.isRefreshing = false

                if (user != null) {
                    loadingState?.state = LoadingState.IDLE
                    swipeRefresh?.isEnabled = true

                    this.user = user
                    bindUser(user)
                } else {
                    loadingState?.state = LoadingState.ERRONEOUS_ICON
                    loadingState?.setOnReloadClickListener {
                        loadingState?.state = LoadingState.BUSY
                        viewModel.resume()
                    }
                }
            }
        }
    }

    /**
     * Can run repeatedly for the same fragment, so each child fragment is added only when its tag
     * is not yet found, and a blocked state removes the tagged ones again.
     */
    private fun bindUser(user: User) {
        val repositoryManager = RepositoryManager.instance(requireContext())
        // Both block flags are read once here and decide both the block item's title and whether
        // the media fragments are shown.
        val isUserBlockedByMe = repositoryManager.socialBlocking.isBlocking(user)
        val isBlockedByUser = repositoryManager.socialBlockers.isBlocker(user)

        // init toolbar
        toolbar?.menu?.findItem(R.id.item_ugc_report)?.isVisible = true

        // The default local id marks one's own profile: the FAB and public message are shown and
        // the name title is kept from the arguments; any other id shows the user's full name and
        // hides the FAB.
        if (user.id != UserProfileRepository.userProfileDefaultLocalId()) {
            toolbar?.title = user.getFullName()

            // Follower removal and blocking apply only to profiles that are not the local user's,
            // even when opened by a real id instead of the default one.
            if (!repositoryManager.userProfile.isLocalUser(user.id)) {
                val removeFollowerItem = toolbar?.menu?.findItem(R.id.item_remove_follower)
                // Remove follower is shown only when this user follows the signed-in user.
                removeFollowerItem?.isVisible = RepositoryManager.instance(requireContext())
                    .socialFollowers.isFollower(user)

                val blockItem = toolbar?.menu?.findItem(R.id.item_ugc_block)
                blockItem?.isVisible = true

                // One menu item toggles both ways; its title reflects the current state, and
                // onMenuItemSelected reads the state again when it is tapped.
                if (isUserBlockedByMe) {
                    blockItem?.title = getString(R.string.user_unblock)
                } else {
                    blockItem?.title = getString(R.string.user_block)
                }
            }

            editButton?.hide()
            publicMessageView?.visibility = View.GONE
        } else {
            editButton?.show()
            publicMessageView?.visibility = View.VISIBLE
        }

        // bind profile views
        val createGlideRequests = OAGlide.with(this)
        // Every binder receives the same Glide requests, formatter and user; binders that are also
        // ActionBinder report taps to onActionSelected.
        contentViews?.forEach { view ->
            view.bindContent(oax, createGlideRequests, formatter, user)
            (view as? ActionBinder)?.setActionListener(this)
        }

        // init media
        val fragmentManager = childFragmentManager
        // All child fragment changes go into this one transaction, which is committed at the end
        // only if it holds anything.
        val transaction = fragmentManager.beginTransaction()
        // If either side blocks the other, the tagged tours gallery, its closing divider, the
        // regions gallery, the feed and the feed divider are removed where present, and nothing
        // new is added.
        if (isUserBlockedByMe || isBlockedByUser) {
            fragmentManager.findFragmentByTag(SNIPPET_TOURS_GALLERY_TAG)?.apply { transaction.remove(this) }
            fragmentManager.findFragmentByTag(SNIPPET_TOURS_GALLERY_TAG_DIVIDER)?.let { transaction.remove(it) }
            fragmentManager.findFragmentByTag(SNIPPET_REGIONS_GALLERY_TAG)?.let { transaction.remove(it) }
            fragmentManager.findFragmentByTag(USER_FEED_TAG)?.let { transaction.remove(it) }
            fragmentManager.findFragmentByTag(USER_FEED_DIVIDER_TAG)?.let { transaction.remove(it) }
        } else {
            // The gallery appears only when stats exist and at least one tour is published; with
            // publishedToursCount 0 or no stats nothing is added.
            if (user.stats != null && user.stats.publishedToursCount > 0) {
                var tours: Fragment? = fragmentManager.findFragmentByTag(SNIPPET_TOURS_GALLERY_TAG)
                // Once the gallery exists, later binds leave this container untouched, so stat
                // changes do not rebuild it.
                if (tours == null) {
                    // Fragments added to one container show in the order they are added: a plain
                    // divider, the gallery, then the tagged divider.
                    transaction.add(
                        R.id.latest_tours_container,
                        DividerFragment.newInstance(
                            DisplayOptions.newBuilder()
                                .setTextSize(32)
                                .build()
                        )
                    )

                    // Queries tours by this user's id and shows at most 5 of them, with the count
                    // as subtitle; the gallery hides itself when the query is empty.
                    transaction.add(
                        R.id.latest_tours_container,
                        SnippetGalleryFragment.createBuilder()
                            .setTitle(getString(R.string.recentlyEditedPublicProfile))
                            .setAutoHideIfEmpty(true)
                            .setShowCountAsSubtitle(true)
                            .setOptions(
                                SnippetListFragment.newBuilder()
                                    .setContentQuery(
                                        ToursContentQuery.builder()
                                            .userId(user.id)
                                            .build()
                                    )
                                    .setMaxVisibleItems(5)
                                    .setShowSnippetCopyrights(false)
                                    .setItemPadding(0, 0, 0, 0)
                            )
                            .build(),
                        SNIPPET_TOURS_GALLERY_TAG
                    )

                    // This closing divider is tagged so that the blocked branch can remove it.
                    transaction.add(
                        R.id.latest_tours_container,
                        DividerFragment.newInstance(
                            DisplayOptions.newBuilder()
                                .setTextSize(32)
                                .setVerified(true)
                                .setDrawablePadding(16)
                                .setIconRes(0)
                                .setGravity(Gravity.BOTTOM)
                                .build()
                        ),
                        SNIPPET_TOURS_GALLERY_TAG_DIVIDER
                    )
                }
            }

            if (user.regions.isNotEmpty()) {
                // One resource flag controls both the count subtitle and nested scrolling of the
                // regions list.
                val isTravelGuideEnabled = resources.getBoolean(R.bool.travel_guide__enabled)
                var regions: Fragment? = fragmentManager.findFragmentByTag(SNIPPET_REGIONS_GALLERY_TAG)
                // Added once per fragment, like the tours gallery, and placed inside
                // content_container after the views already captured in contentViews.
                if (regions == null) {
                    transaction.add(
                        R.id.content_container,
                        DividerFragment.newInstance(
                            DisplayOptions.newBuilder()
                                .setTextSize(32)
                                .build()
                        )
                    )

                    // A horizontal list built from the user's region ids, showing at most 3 items.
                    transaction.add(
                        R.id.content_container,
                        SnippetGalleryFragment.createBuilder()
                            .setTitle(getString(R.string.regions))
                            .setShowCountAsSubtitle(isTravelGuideEnabled)
                            .setOptions(
                                SnippetListFragment.newBuilder()
                                    .setShowSnippetCopyrights(false)
                                    .setNestedScrolling(isTravelGuideEnabled)
                                    .setOrientation(LinearLayoutManager.HORIZONTAL)
                                    .setMaxVisibleItems(3)
                                    .setItemPadding(0, 0, 0, 0)
                                    .setDataSourceIds(CollectionUtils.asIdList(user.regions))
                            )
                            .build(),
                        SNIPPET_REGIONS_GALLERY_TAG
                    )
                }
            }

            // The feed is added only when absent; replace first clears whatever the feed container
            // holds, and the divider is then added after the feed.
            var userFeed: Fragment? = fragmentManager.findFragmentByTag(USER_FEED_TAG)
            if (userFeed == null) {
                // One's own profile uses the "my page" feed title, while everyone else uses the
                // profile feed title.
                val userFeedTitle =
                    if (user.id == UserProfileRepository.userProfileDefaultLocalId()) R.string.mypage_feed_title
                    else R.string.profile_feed_title

                transaction.replace(
                    R.id.user_page_news_feed_container,
                    FeedPreviewFragment.newInstanceWithOptions(
                        OoiFeedSource(user.id, OoiType.USER),
                        showSeeAllButton = false,
                        titleId = userFeedTitle
                    ),
                    USER_FEED_TAG
                )

                transaction.add(
                    R.id.user_page_news_feed_container,
                    DividerFragment.newInstance(
                        DisplayOptions.newBuilder()
                            .setTextSize(16)
                            .setVerified(true)
                            .setDrawablePadding(16)
                            .setIconRes(0)
                            .setGravity(Gravity.CENTER)
                            .build()
                    ),
                    USER_FEED_DIVIDER_TAG
                )
            }
        }

        // When nothing changed or canExecuteTransaction() is false the transaction is dropped, and
        // a later bindUser rebuilds it because the tags are still missing.
        if (!transaction.isEmpty && canExecuteTransaction()) {
            transaction.commit()
        }
    }

    /**
     * The list is never null. It stays empty when no content view also implements
     * SharedElementProvider.
     */
    override fun getSharedElements(vararg params: Any?): MutableList<Pair<View, String>>? {
        // Gathers the pairs from each content view that is itself a SharedElementProvider, in
        // contentViews order.
        val sharedElements = mutableListOf<Pair<View, String>>()
        contentViews?.forEach { view ->
            (view as? SharedElementTransitions.SharedElementProvider)?.getSharedElements(*params)?.let { sharedElements.addAll(it) }
        }
        return sharedElements
    }

    override fun onActionSelected(action: ProfileAction) {
        // The non-null assertion holds because getSharedElements always returns a list; nothing
        // happens before a user has loaded.
        user?.let { action.performForProfile(this, it, getSharedElements()!!) }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.item_ugc_report -> {
                // The click is consumed even when no user is loaded yet.
                val userId = user?.id ?: return true
                OoiNavigator.reportUgc(this, userId)
                true
            }
            R.id.item_ugc_block -> {
                // The observer can answer after this method has returned. A signed-out user gets
                // the login prompt, and a signed-in user gets a confirmation dialog worded for
                // block or unblock from the blocking state at that moment.
                MembershipGates.observeUserPresence(this) { hasUser ->
                    if (!hasUser) {
                        OoiNavigator.showLoginRequired(this)
                        return@observeUserPresence
                    }

                    val titleRes: Int
                    val subtitleRes: Int

                    // Ends the callback without a dialog if no user has been stored.
                    val isUserBlocked = RepositoryManager.instance(requireContext()).socialBlocking.isBlocking(user ?: return@observeUserPresence)
                    if (isUserBlocked) {
                        titleRes = R.string.user_unblock_dialog_title
                        subtitleRes = R.string.user_unblock_dialog_text
                    } else {
                        titleRes = R.string.user_block_dialog_title
                        subtitleRes = R.string.user_block_dialog_text
                    }

                    // The BLOCK_USER_TAG tag is how onClick recognises this dialog's answer.
                    showDialogIfAbsent(
                        AlertDialogFragment.builder()
                            .setTitle(StringTemplate.from(requireContext(), titleRes).arg(user?.getFullName() ?: "").build())
                            .setMessage(getString(subtitleRes))
                            .setPositiveButton(getString(R.string.yes))
                            .setNegativeButton(getString(R.string.no))
                            .setCancelable(true)
                            .setCancelableOnTouchOutside(true)
                            .build(),
                        BLOCK_USER_TAG
                    )
                }
                // Returns true right away; the dialog, if any, appears later from the callback.
                true
            }
            else -> super.onMenuItemSelected(menuItem)
        }
    }

    override fun onHeaderButtonClick(snippetGalleryFragment: SnippetGalleryFragment) {
        OoiNavigator.openSnippetGallery(this, snippetGalleryFragment)
    }

    /**
     * Large button clicks from galleries are ignored.
     */
    override fun onLargeButtonClick(snippetGalleryFragment: SnippetGalleryFragment) = Unit

    override fun onItemClick(snippetListFragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigator.openSnippet(snippetListFragment, snippet)
    }

    /**
     * Only positive buttons act. Dialogs are told apart by tag, and each repository call's
     * completion requests a sync of the matching repository whatever its result was.
     */
    override fun onClick(dialogFragment: AlertDialogFragment, button: Int) {
        if (dialogFragment.tag == REMOVE_FOLLOWER_TAG && button == DialogInterface.BUTTON_POSITIVE) {
            user?.let { user ->
                RepositoryManager.instance(requireContext()).let { manager ->
                    manager.socialFollowers.delete(user).async { result ->
                        requestFollowersSync(manager, result)
                    }
                }
            }
        }

        if (dialogFragment.tag == BLOCK_USER_TAG && button == DialogInterface.BUTTON_POSITIVE) {
            user?.let { user ->
                RepositoryManager.instance(requireContext()).let { manager ->
                    if (manager.socialBlocking.isBlocking(user)) {
                        manager.socialBlocking.unblock(user).async { success ->
                            requestBlockingSyncAfterUnblock(manager, success)
                        }
                    } else {
                        manager.socialBlocking.block(user).async { success ->
                            requestBlockingSyncAfterBlock(manager, success)
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Creates a new [UserProfileModule] from the given user.
         */
        @Keep
        fun createForUser(context: Context, user: User): UserProfileModule {
            // Only the user's id is used, so the title comes from createForUserId.
            return createForUserId(context, user.id)
        }

        /**
         * Creates a new [UserProfileModule] from the given user id.
         */
        @Keep
        @JvmStatic
        fun createForUserId(context: Context, userId: String): UserProfileModule {
            // The default local id gets the "my profile" title and any other id gets the generic
            // profile title.
            val title = when (userId) {
                UserProfileRepository.userProfileDefaultLocalId() -> context.getString(R.string.community_myProfile)
                else -> context.getString(R.string.profile)
            }
            return createWithTitle(title, userId)
        }

        /**
         * Creates a new [UserProfileModule] from the given author.
         */
        @Keep
        @JvmStatic
        fun createForAuthor(author: Author): UserProfileModule {
            // Uses the author's name as the module title.
            return createWithTitle(author.name, author.id)
        }

        @Keep
        fun createWithTitle(title: String?, userId: String?): UserProfileModule {
            // "user_id" is required by onCreate, so a null userId here makes the fragment throw
            // when it is created.
            val bundle = Bundle()
            bundle.putString("module_title", title)
            bundle.putString("user_id", userId)
            bundle.putInt("module_toolbar_menu_id", R.menu.user_profile_menu)
            val module = UserProfileModule()
            module.arguments = bundle
            return module
        }

        /**
         * The operation's result is ignored, and a followers sync is requested even if the delete
         * failed.
         */
        private fun requestFollowersSync(repositoryManager: RepositoryManager, ignore: Any?) {
            repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWERS)
        }

        /**
         * Unblock and block both request the same SOCIAL_BLOCKING sync, and both ignore the
         * result.
         */
        private fun requestBlockingSyncAfterUnblock(repositoryManager: RepositoryManager, ignore: Any?) {
            repositoryManager.requestSync(Repository.Type.SOCIAL_BLOCKING)
        }

        private fun requestBlockingSyncAfterBlock(repositoryManager: RepositoryManager, ignore: Any?) {
            repositoryManager.requestSync(Repository.Type.SOCIAL_BLOCKING)
        }
    }
}

/**
 * These tags find child fragments and dialogs again across repeated bindUser calls and fragment
 * recreation.
 */
private const val USER_FEED_TAG = "user_feed"
private const val USER_FEED_DIVIDER_TAG = "user_feed_divider"
private const val SNIPPET_TOURS_GALLERY_TAG = "latest_tours"
private const val SNIPPET_TOURS_GALLERY_TAG_DIVIDER = "latest_tours_divider"
private const val SNIPPET_REGIONS_GALLERY_TAG = "favored_regions"
private const val REMOVE_FOLLOWER_TAG = "remove_follower_dialog_tag"
private const val BLOCK_USER_TAG = "block_user_dialog_tag"
