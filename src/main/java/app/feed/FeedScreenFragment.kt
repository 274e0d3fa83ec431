/*
 * Shows one feed full-screen under a toolbar. onCreate requires the dataSource argument, and
 * onCreateView sets up the toolbar, puts a scrollable, swipe-refreshable FeedFragment into the
 * container once, and returns the inflated root. FeedPreviewFragment's see-all button opens it
 * through the Factory, which uses the same "feed_item_data_source" key.
 */
package app.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import app.extensions.canExecuteTransaction
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.api.community.query.SocialFeedQuery
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import feed.FeedSource
import feed.SocialFeedSource

/**
 * Simple wrapper for [FeedFragment].
 */
class FeedScreenFragment : ToolbarFragment() {

  private lateinit var dataSource: FeedSource

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    dataSource = requireNotNull(arguments?.getParcelable("feed_item_data_source")) {
      "Must not be started without dataSource argument"
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container).apply {
      setupToolbar(findView<Toolbar>(R.id.toolbar))

      if (canExecuteTransaction(this@FeedScreenFragment) &&
        childFragmentManager.findFragmentByTag("feed_fragment") == null
      ) {
        // Only a SocialFeedSource carries a query. For any other source feedType is null,
        // isNotificationsFeed is false, and the different-colour flag is true; only a
        // notifications feed gets false.
        val feedSource = dataSource as? SocialFeedSource
        val feedType: SocialFeedQuery.Type? = feedSource?.query?.getType()
        val isNotificationsFeed = feedType == SocialFeedQuery.Type.NOTIFICATIONS

        val feedFragment = FeedFragment.newBuilder()
          .setDataSource(dataSource)
          .setUseDifferentColorForNotificationFeedItems(!isNotificationsFeed)
          .setEmptyViewConfiguration(
            FeedFragment.createEmptyView(requireContext(), dataSource))
          .setNestedScrollingEnabled(true)
          .setSwipeToRefresh(true)
          .build()

        // replace clears whatever already sits in fragment_container, and the tag check above
        // still prevents a second commit after recreation.
        childFragmentManager.beginTransaction()
          .replace(R.id.fragment_container, feedFragment, "feed_fragment")
          .commit()
      }

      markInsetsHandled(view)

      // Inside apply, view is the LayoutHolder's root, not the fragment's own view, which is still
      // null at this point.
      return view
    }
  }

  companion object Factory {
    fun newInstance(
      dataSource: FeedSource,
      @StringRes titleId: Int
    ): FeedScreenFragment {
      return FeedScreenFragment().apply {
        arguments = Bundle().apply {
          putParcelable("feed_item_data_source", dataSource)
          putInt("module_title_id", titleId)
        }
      }
    }
  }
}
