/*
 * Builds a community screen from two child fragments that share one container: a swipe-to-refresh
 * social activity feed and a user recommendations gallery. In onCreateView, each child is first
 * looked up by its tag and is only created and added when it is not found, so a recreated view
 * reuses the children the fragment manager restored. The gallery is always added hidden. As the
 * feed's listener, onPagerDataLoaded shows the gallery only when the feed loaded a page with no
 * items, and hides it in every other case. Each transaction first checks canExecuteTransaction.
 */
package app.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.content.UserRecommendationsDataSource
import app.extensions.canExecuteTransaction
import app.feed.FeedFragment
import app.overlay.PagerData
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import feed.SocialFeedSource

/**
 * Shows the community social feed together with user recommendations.
 */
class CommunityFragment :
    BaseFragment(),
    FeedFragment.FeedListener {

    private var feedFragment: FeedFragment? = null
    private var recommendationsFragment: BaseFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_discover_community, inflater, container)

        // After recreation the child fragment manager already holds the restored feed, so the tag
        // lookup keeps a second feed from being added.
        feedFragment = childFragmentManager.findFragmentByTag(TAG_FEED_FRAGMENT) as? FeedFragment

        // If transactions are not allowed here, feedFragment stays null and no feed is added
        // during this call.
        if (feedFragment == null && canExecuteTransaction(this@CommunityFragment)) {
            // Create social feed
            val feedSource = SocialFeedSource(
                    SocialFeedQuery.builder()
                            .type(SocialFeedQuery.Type.ACTIVITY)
                            .build()
            )

            val newFeedFragment = FeedFragment.newBuilder()
                    .setDataSource(feedSource)
                    .setSwipeToRefresh(true)
                    .setEmptyViewConfiguration(
                            FeedFragment.createEmptyView(
                                    requireContext(),
                                    feedSource
                            )
                    )
                    .build()

            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, newFeedFragment, TAG_FEED_FRAGMENT)
                    .commit()

            feedFragment = newFeedFragment
        }

        // The result is cast to SnippetGalleryFragment, so a fragment of any other type under this
        // tag counts as missing and a new gallery is added.
        recommendationsFragment =
                childFragmentManager.findFragmentByTag(TAG_RECOMMENDATIONS_FRAGMENT) as? SnippetGalleryFragment

        if (recommendationsFragment == null && canExecuteTransaction(this@CommunityFragment)) {
            val gallery = SnippetGalleryFragment.createBuilder()
                    .setShowHeaderButton(false)
                    .setUseLargeHeaderPadding(true)
                    .setTitle(getString(com.zendelix.navigation.R.string.userRecommendations))
                    .setAutoHideIfEmpty(true)
                    .setOptions(SnippetListFragment
                            .newBuilder()
                            .setMode(1)
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setMaxVisibleItems(10)
                            .setNestedScrolling(false)
                            .setOrientation(1)
                            .clearActionMenus()
                            .setItemsClickableAndLongClickable(true, false)
                            .setSwipeToRefresh(false)
                            .setEnableAds(false)
                            .setDataSource(
                                    UserRecommendationsDataSource(
                                            UserRecommendationsQuery.builder()
                                                    .type(UserRecommendationsQuery.Type.SOCIAL)
                                                    .build()
                                    )
                                            .apply { setLoadOnStart(true) }
                            )
                    )
                    .build()

            // Stays hidden until the feed reports its loaded data
            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, gallery, TAG_RECOMMENDATIONS_FRAGMENT)
                    .hide(gallery)
                    .commit()

            recommendationsFragment = gallery
        }

        return layoutHolder.view
    }

    override fun onPagerDataLoaded(fragment: FeedFragment, pagerData: PagerData<FeedItem>?) {
        // When no transaction is possible, the gallery keeps whatever visibility it already had.
        if (!canExecuteTransaction(this@CommunityFragment)) return

        // If the gallery has not been created yet (for example, because transactions were blocked
        // in onCreateView), there is nothing to show or hide.
        val recommendationsFragment = this@CommunityFragment.recommendationsFragment ?: return
        // Worked cases: an empty allElements list with a non-null currentPage shows the gallery. A
        // null pagerData, an empty list with a null currentPage, or any loaded item hides it.
        if (pagerData != null && pagerData.allElements.isEmpty() && pagerData.currentPage != null) {
            childFragmentManager.beginTransaction()
                    .show(recommendationsFragment)
                    .commit()
        } else {
            childFragmentManager.beginTransaction()
                    .hide(recommendationsFragment)
                    .commit()
        }
    }

    companion object {

        /**
         * These tags are used both for adding and for looking up the children, so both uses must
         * keep the same strings or restored fragments will not be found.
         */
        private const val TAG_FEED_FRAGMENT = "feed_fragment"
        private const val TAG_RECOMMENDATIONS_FRAGMENT = "recommendations_fragment"

    }

}
