package app.feed

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.get
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import display.DensityUtils
import app.extensions.findFeedContent
import app.foryou.ForYouFragment
import app.gallery.ImageViewerFragment
import app.menu.OoiNavigator
import app.overlay.PagerData
import app.paging.PagingRecyclerViewAdapter
import app.paging.TreeItemAdapter
import app.quadelia.EmptyStateModel
import app.quadelia.ListFragmentBase
import app.snippets.MapIconDecoration
import app.snippets.OoiListActions
import app.snippets.SnippetAction
import app.snippets.SnippetListFragment
import app.viewmodel.FeedItemViewModel
import app.viewmodel.OoiActionViewModel
import app.feed.views.FeedItemView
import comments.SharedElementTransitions
import com.zendelix.navigation.R
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.objects.feed.ChronicleActor
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.SocialFollowingSearchFragment
import feed.FeedSource
import feed.OoiFeedSource
import feed.SocialFeedSource

/**
 * A fragment which shows a list of feed items.
 *
 * The data is loaded via the data source passed in the arguments, for example an [OoiFeedSource]
 * or a [SocialFeedSource].
 */
class FeedFragment() :
    ListFragmentBase<FeedItem, FeedItemAdapter>(),
    SharedElementTransitions.SharedElementProvider,
    SnippetListFragment.ItemClickListener,
    SnippetListFragment.FooterActionListener {

    /**
     * Callback for whoever hosts this fragment; it is told each time a page of feed items finishes
     * loading, including when the result is null.
     */
    interface FeedListener {
        fun onPagerDataLoaded(fragment: FeedFragment, pagerData: PagerData<FeedItem>?)
    }

    /**
     * Set by the host and called from onItemsLoaded after the pull-to-refresh spinner has been
     * stopped.
     */
    @BaseFragment.Delegate
    var listener: FeedListener? = null

    /**
     * Finds the on-screen row for the single FeedItem passed as extra and asks that FeedItemView
     * for its transition views. With no list yet, a different number of extras, a non-FeedItem
     * extra, an item not in the adapter, or a row scrolled off screen, it returns an empty list.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val pairs = mutableListOf<Pair<View, String>>()

        if (recyclerView != null && extras.size == 1) {
            val extra = extras[0]
            if (extra is FeedItem) {
                // -1 means the adapter holds no item with this id, so there is no row to look up.
                val position = listAdapter.positionOfId(extra.id)
                if (position != -1) {
                    val manager = recyclerView.layoutManager
                    // findViewByPosition only returns rows that are currently laid out, so an
                    // off-screen item yields null and fails the FeedItemView check below.
                    val view = manager?.findViewByPosition(position)
                    if (view is FeedItemView) {
                        pairs.addAll(view.getSharedElements(extra))
                    }
                }
            }
        }

        return pairs
    }

    /**
     * Creates the [FeedItemViewModel] for this list.
     */
    override fun createViewModel(): OoiActionViewModel<FeedItem> = ViewModelProvider(this).get(FeedItemViewModel::class.java)

    /**
     * Runs after the view model delivers data; it ends any refresh started by the swipe gesture
     * and then forwards the result to the listener.
     */
    override fun onItemsLoaded(pagerData: PagerData<FeedItem>?) {
        // The parent is a SwipeRefreshLayout only when onCreateView wrapped the list, that is when
        // "swipe_to_refresh" was true or no arguments were set.
        if (recyclerView != null && recyclerView.parent is SwipeRefreshLayout) {
            (recyclerView.parent as SwipeRefreshLayout).isRefreshing = false
        }

        listener?.onPagerDataLoaded(this, pagerData)
    }

    /**
     * super.onCreateView must run first because it creates recyclerView and containerView, which
     * every later step changes.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = super.onCreateView(inflater, container, savedInstanceState)

        val recyclerView = recyclerView
        val arguments = arguments

        // Missing arguments or a missing key both leave nested scrolling on.
        recyclerView.isNestedScrollingEnabled = arguments?.getBoolean("nested_scrolling_enabled", true) ?: true

        val outValue = TypedValue()
        requireContext().theme.resolveAttribute(android.R.attr.colorBackground, outValue, true)
        // Only an explicit false for "white_background" switches to the theme's colorBackground
        // resource; true, a missing key or null arguments all give R.color.oa_white.
        val color = if (arguments?.getBoolean("white_background", true) == false) outValue.resourceId else R.color.oa_white
        recyclerView.background = ColorDrawable(ContextCompat.getColor(requireContext(), color))

        // Wrapping is on by default, so it is skipped only when "swipe_to_refresh" was explicitly
        // set to false.
        if (arguments == null || arguments.getBoolean("swipe_to_refresh", true)) {
            // The list's original layout params are reused for both the list inside the wrapper
            // and the wrapper itself, so the wrapper takes over the list's old size.
            val oldParams = recyclerView.layoutParams

            val swipeToRefresh = SwipeRefreshLayout(requireContext())
            // distance in pixels the user has to swipe to trigger a refresh
            swipeToRefresh.setDistanceToTriggerSync(600)
            // A pull reloads through the view model; onItemsLoaded later clears the spinner.
            swipeToRefresh.setOnRefreshListener { onRefresh(this) }

            // Swap recyclerView out and put into swipeToRefresh
            containerView.removeView(recyclerView)
            // The list is detached from containerView first, because Android refuses to add a view
            // that still has a parent; the wrapper is then inserted at index 0, the list's old
            // slot at the bottom of the stacking order.
            swipeToRefresh.addView(recyclerView, oldParams)

            // Replace the recyclerView by swipeToRefresh
            containerView.addView(swipeToRefresh, 0, oldParams)
        }

        // Both decorations below are added in order, so the MapIconDecoration draws before the
        // TreeItemAdapter decoration.
        val context = requireContext()

        // Add divider
        recyclerView.addItemDecoration(
            MapIconDecoration(
                context,
                R.color.oa_gray_4b
            )
        )

        // These compact, bold display options only configure the TreeItemAdapter decoration added
        // next.
        val options = DisplayOptions
            .newBuilder()
            .setDrawablePadding(1)
            .setBold(true)
            .setCompact(true)
            .build()

        recyclerView.addItemDecoration(TreeItemAdapter(context, options))

        // Add padding at bottom
        recyclerView.setPadding(
            0,
            0,
            0,
            DensityUtils.dpToPx(
                context,
                16f
            )
        )

        // Listen for upward scrolling in the activity and combined feeds
        val dataSource = arguments?.getParcelable<FeedSource>("feed_item_data_source")
        // Same condition as in createAdapter, so the scroll listener is added only for lists that
        // also got the follow button item (activity or combined social feeds).
        if (dataSource != null && dataSource is SocialFeedSource && (dataSource.query.getType() === SocialFeedQuery.Type.ACTIVITY || dataSource.query.getType() === SocialFeedQuery.Type.COMBINED)) {
            recyclerView.addOnScrollListener(ScrollUpListener())
        }

        return result
    }

    /**
     * Feed lists never show ads, whatever the base class would otherwise do.
     */
    override fun shouldShowAds(): Boolean = false

    /**
     * Footer action of a snippet list: logs the start of navigation, then opens the search for
     * people to follow.
     */
    override fun onFooterAction(listFragment: SnippetListFragment) {
        Analytics.trackNavigationStart()
        delegate.openFragment(
            SocialFollowingSearchFragment.newInstance(),
            null
        )
    }

    /**
     * Builds the adapter from the same arguments the Builder writes, with the same defaults when a
     * key is missing.
     */
    override fun createAdapter(): FeedItemAdapter {
        val arguments = arguments
        // Notification items are colored differently unless the flag is explicitly false.
        val useDifferentColorForNotificationFeedItems = arguments?.getBoolean("use_different_color_for_notification_feed_items", true) ?: true
        val adapter = FeedItemAdapter(this, useDifferentColorForNotificationFeedItems)
        val dataSource = arguments?.getParcelable<FeedSource>("feed_item_data_source")
        // Only activity and combined social feeds get the "follow someone new" button item; its
        // click goes to onFollowSomeoneClick in the companion.
        if (dataSource != null && dataSource is SocialFeedSource && (dataSource.query.getType() === SocialFeedQuery.Type.ACTIVITY || dataSource.query.getType() === SocialFeedQuery.Type.COMBINED)) {
            adapter.setButtonItem(
                getString(R.string.feedfollow_follow_someone_new),
                R.drawable.ic_add_to_account_24dp
            ) { onFollowSomeoneClick(this) }
        }

        // One listener turns every kind of click inside a feed row into navigation or an action.
        adapter.setItemClickListener(
            object : FeedItemAdapter.OnFeedItemActionListener {
                override fun onFeedItemClicked(item: FeedItem) {
                    // For-you items open their own fragment and stop here; every other type falls
                    // through to the content lookup.
                    when (item.type) {
                        FeedItem.Type.FOR_YOU_FEED_ITEM -> {
                            this@FeedFragment.delegate.openFragment(ForYouFragment.newInstance(), null)
                            return
                        }
                        else -> {}
                    }
                    // Items without feed content are ignored, so the click does nothing.
                    val ooi = item.findFeedContent() ?: return

                    OoiNavigator.openSnippetDetail(this@FeedFragment, ooi, null)
                }

                override fun onSnippetAction(item: FeedItem, snippet: OoiSnippet, action: SnippetAction) {
                    // Only the social-follow action is logged before the shared dispatch.
                    if (action === SnippetAction.SOCIAL_FOLLOW) {
                        Analytics.trackShare()
                    }
                    // Every snippet action, follow included, goes through OoiListActions with the
                    // fragment's action view model and the feed item's id.
                    OoiListActions.dispatchAction(getPagerViewModel(this@FeedFragment), this@FeedFragment, snippet, item.id, action)
                }

                // Opens the image viewer on the tapped image, given by index within the same list.
                override fun onImagesClicked(images: List<Image>, index: Int) {
                    this@FeedFragment.delegate.openFragment(
                        ImageViewerFragment.newInstanceAt(
                            images, index
                        ),
                        null
                    )
                }

                // Organizations open in the generic details fragment.
                override fun onOrganizationClicked(organization: OrganizationSnippet) {
                    this@FeedFragment.delegate.openFragment(
                        OoiDetailsFragment.newInstance(
                            organization
                        ),
                        null
                    )
                }

                override fun onAuthorClicked(author: ChronicleActor) {
                    // Authors without an id cannot be opened, so the click is dropped.
                    val id = author.id ?: return
                    this@FeedFragment.delegate.openFragment(UserProfileModule.createForUserId(requireContext(), id), null)
                }

                // Comments open through the same details fragment as organizations, via its
                // comment overload.
                override fun onCommentClicked(comment: Comment) {
                    this@FeedFragment.delegate.openFragment(OoiDetailsFragment.newInstance(comment), null)
                }
            })

        // -1 means no limit; any value of 0 or more is applied, so 0 caps the list at zero items.
        var maxVisibleItems = -1

        arguments?.let {
            maxVisibleItems = it.getInt("max_visible_items", -1)
        }

        if (maxVisibleItems >= 0) {
            adapter.setMaxItems(maxVisibleItems)
        }

        return adapter
    }

    /**
     * Click on a snippet inside a nested snippet list; the origin argument of that list picks the
     * analytics event before the snippet opens.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        val origin = fragment.arguments?.getString("snippet_click_origin")
        when (origin) {
            // The origin is compared with the feed type's raw value; any other or missing origin
            // logs nothing.
            FeedItem.Type.FOR_YOU_FEED_ITEM.mRawValue -> Analytics.trackMenuClosed()
            FeedItem.Type.WHO_TO_FOLLOW_FEED_ITEM.mRawValue -> Analytics.trackCheckout()
            else -> {}
        }

        OoiNavigator.openSnippet(fragment, snippet)
    }

    /**
     * Shows the button row again when the user scrolls up while it is the topmost laid-out child.
     */
    class ScrollUpListener: RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // dy < 0 means upward scrolling; recyclerView[0] is the first child currently
            // attached, not adapter position 0, so the button is shown only when its row is the
            // first visible row.
            if (dy < 0 && recyclerView[0].let { recyclerView.getChildViewHolder(it) } is PagingRecyclerViewAdapter.ButtonViewHolder) {
                (recyclerView.getChildViewHolder(recyclerView[0]) as PagingRecyclerViewAdapter.ButtonViewHolder).show()
            }
        }
    }

    /**
     * Holds the Builder, factory helpers and the click and refresh handlers that createAdapter and
     * onCreateView wire in.
     */
    companion object {

        /**
         * The builder for this fragment
         */
        class Builder {
            /**
             * These defaults match the defaults the fragment uses when reading a missing key, so
             * an untouched Builder behaves like an unconfigured fragment.
             */
            private var nestedScrollingEnabled = true
            private var swipeToRefresh = true
            /**
             * -1 keeps the adapter unlimited, because createAdapter only applies values of 0 or
             * more.
             */
            private var maxVisibleItems: Int = -1
            /**
             * Left null unless setDataSource is called; the social-feed checks then fail and the
             * list gets neither the follow button nor the scroll listener.
             */
            private var dataSource: FeedSource? = null
            private var whiteBackground = true
            private var emptyViewConfiguration: EmptyStateModel? = null
            private var useDifferentColorForNotificationFeedItems = true

            fun setDataSource(dataSource: FeedSource): Builder {
                this.dataSource = dataSource
                return this
            }

            fun setNestedScrollingEnabled(enabled: Boolean): Builder {
                nestedScrollingEnabled = enabled
                return this
            }

            fun setSwipeToRefresh(enabled: Boolean): Builder {
                swipeToRefresh = enabled
                return this
            }

            fun setMaxVisibleItems(maxVisibleItems: Int): Builder {
                this.maxVisibleItems = maxVisibleItems
                return this
            }

            fun setEmptyViewConfiguration(emptyViewConfiguration: EmptyStateModel?): Builder {
                this.emptyViewConfiguration = emptyViewConfiguration
                return this
            }

            fun setWhiteBackground(whiteBackground: Boolean): Builder {
                this.whiteBackground = whiteBackground
                return this
            }

            fun setUseDifferentColorForNotificationFeedItems(useDifferentColorForNotificationFeedItems: Boolean): Builder {
                this.useDifferentColorForNotificationFeedItems = useDifferentColorForNotificationFeedItems
                return this
            }

            fun build(): FeedFragment {
                val args = Bundle()
                args.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled)
                args.putBoolean("swipe_to_refresh", swipeToRefresh)
                args.putInt("max_visible_items", maxVisibleItems)
                // The empty-state key is written only when a configuration was set, so an unset
                // configuration leaves the key absent.
                emptyViewConfiguration?.let { args.putParcelable("empty_view_configuration", it) }
                // Written even when null, in which case the fragment reads the source back as
                // null.
                args.putParcelable("feed_item_data_source", dataSource)
                args.putBoolean("white_background", whiteBackground)
                args.putBoolean("use_different_color_for_notification_feed_items", useDifferentColorForNotificationFeedItems)
                val fragment = FeedFragment()
                fragment.arguments = args
                return fragment
            }

            /**
             * Produces exactly the same Bundle as build without creating a fragment, for callers
             * that set arguments on a fragment themselves.
             */
            fun buildArguments(): Bundle {
                val args = Bundle()
                args.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled)
                args.putBoolean("swipe_to_refresh", swipeToRefresh)
                args.putInt("max_visible_items", maxVisibleItems)
                emptyViewConfiguration?.let { args.putParcelable("empty_view_configuration", it) }
                args.putParcelable("feed_item_data_source", dataSource)
                args.putBoolean("white_background", whiteBackground)
                args.putBoolean("use_different_color_for_notification_feed_items", useDifferentColorForNotificationFeedItems)
                return args
            }
        }

        @JvmStatic
        fun newBuilder() = Builder()

        /**
         * Chooses the empty-state text by source type: OoiFeedSource gets only a title; social
         * activity or combined feeds get hint, title, follow button text and image; notification
         * feeds get hint, title and image but no button; any other source gives null.
         */
        @JvmStatic
        fun createEmptyView(context: Context, dataSource: FeedSource): EmptyStateModel? =
            if (dataSource is OoiFeedSource) {
                EmptyStateModel.newBuilder()
                    .setText(context.getString(R.string.list_empty_title))
                    .build()
            } else if (dataSource is SocialFeedSource) {
                when (dataSource.query.getType()) {
                    SocialFeedQuery.Type.ACTIVITY,
                    SocialFeedQuery.Type.COMBINED -> {
                        EmptyStateModel.newBuilder()
                            .setHint(context.getString(R.string.feedfollow_community_feed_empty_message))
                            .setText(context.getString(R.string.feedfollow_community_feed_empty_heading))
                            .setButtonText(context.getString(R.string.feedfollow_follow_someone_new))
                            .setImageRes(R.drawable.default_empty)
                            .build()
                    }
                    SocialFeedQuery.Type.NOTIFICATIONS -> {
                        EmptyStateModel.newBuilder()
                            .setHint(context.getString(R.string.feedfollow_notification_feed_empty_message))
                            .setText(context.getString(R.string.feedfollow_notification_feed_empty_heading))
                            .setImageRes(R.drawable.default_empty)
                            .build()
                    }
                }
            } else null

        /**
         * Gives companion helpers and the adapter listener access to the fragment's action view
         * model.
         */
        private fun getPagerViewModel(fragment: FeedFragment): OoiActionViewModel<FeedItem> = fragment.actionViewModel

        /**
         * Button-item click handler; logs the end of navigation, whereas the footer path logs the
         * start, then opens the same follow search.
         */
        private fun onFollowSomeoneClick(fragment: FeedFragment) {
            Analytics.trackNavigationEnd()
            fragment.delegate.openFragment(
                SocialFollowingSearchFragment.newInstance(),
                null
            )
        }

        /**
         * Pull-to-refresh handler, set on the SwipeRefreshLayout in onCreateView; it asks the view
         * model to reload its data source.
         */
        private fun onRefresh(fragment: FeedFragment) {
            getPagerViewModel(fragment).refreshDataSource()
        }
    }
}
