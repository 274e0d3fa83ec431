/*
 * Shows a capped preview of a feed inside a host screen. The Factory writes options into the
 * arguments bundle, and onCreate reads them back. onCreateView then adds a FeedFragment child
 * limited to maxVisibleItemCount items, styles the headline and background, and wires the see-all
 * button, which hands the same dataSource and titleId to FeedScreenFragment. As FeedListener it
 * can hide its whole view once loaded data is empty, and refreshFeed reaches the child through the
 * shared "feed_fragment" tag.
 */
package app.feed

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import app.extensions.applyHeadlineStyle
import app.extensions.canExecuteTransaction
import app.overlay.PagerData
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import feed.FeedSource

/**
 * A wrapper for [FeedFragment] that only shows the first x items and a "See all" button that opens
 * the feed in full.
 */
class FeedPreviewFragment : BaseFragment(), FeedFragment.FeedListener {

  private var showSeeAllButton: Boolean = true
  private var maxVisibleItemCount: Int = DEFAULT_MAX_VISIBLE_ITEM_COUNT
  private lateinit var dataSource: FeedSource
  private var whiteBackground: Boolean = true
  private var hideIfEmpty = false

  @StringRes
  private var titleId: Int = -1

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Bundle.getBoolean without a default yields false for a missing key, so the true fallback
    // applies only when there is no arguments bundle at all; the Factory always writes this key.
    showSeeAllButton =
        arguments?.getBoolean("show_see_all_button") ?: true
    maxVisibleItemCount =
        arguments?.getInt("max_visible_item_count", DEFAULT_MAX_VISIBLE_ITEM_COUNT) ?: DEFAULT_MAX_VISIBLE_ITEM_COUNT
    // requireNotNull throws IllegalArgumentException with this message when the parcelable is
    // absent, so a fragment created without the Factory fails here in onCreate rather than on
    // first use of the lateinit field.
    dataSource = requireNotNull(arguments?.getParcelable("feed_item_data_source")) {
      "Must not be started without dataSource argument"
    }
    whiteBackground = arguments?.getBoolean("white_background", whiteBackground) ?: whiteBackground
    hideIfEmpty = arguments?.getBoolean("hide_if_empty", false) ?: false
    // -1 means no title; onCreateView replaces the headline text only when titleId > 0.
    titleId = arguments?.getInt("module_title_id", -1) ?: -1
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val layoutHolder = LayoutHolder.inflate(R.layout.fragment_feed_preview, inflater, container)

    // The tag lookup keeps a second FeedFragment from being added when the child fragment manager
    // has restored one after recreation; in that case only the views are rebuilt.
    if (canExecuteTransaction(this)
      && childFragmentManager.findFragmentByTag("feed_fragment") == null
    ) {
      // createEmptyView may return null, and the safe calls pass that null through; otherwise the
      // configuration is copied with ads turned off for the compact preview.
      val emptyViewConfiguration = FeedFragment.createEmptyView(requireContext(), dataSource)
        ?.toBuilder()
        ?.setShowAd(false)
        ?.build()

      // Swipe-to-refresh and nested scrolling are off for this embedded list; refreshing goes
      // through refreshFeed instead.
      val feedFragment = FeedFragment.newBuilder()
        .setDataSource(dataSource)
        .setEmptyViewConfiguration(emptyViewConfiguration)
          .setSwipeToRefresh(false)
          .setNestedScrollingEnabled(false)
          .setMaxVisibleItems(maxVisibleItemCount)
        .setWhiteBackground(whiteBackground)
        .build()

      childFragmentManager.beginTransaction()
        .add(R.id.feed_fragment_container, feedFragment, "feed_fragment")
        .commit()
    }

    // Headline
    layoutHolder.findView<TextView>(R.id.news_headline)?.let {
      it.applyHeadlineStyle()

      if (titleId > 0) {
        it.text = getString(titleId)
      }
    }

    // See all button
    val seeAllButton = layoutHolder.findView<Button>(R.id.button_see_all_events)
    seeAllButton?.apply {
      visibility = if (showSeeAllButton) {
        View.VISIBLE
      } else {
        View.GONE
      }
      setOnClickListener { buttonView ->
        onSeeAllClicked(buttonView)
      }
    }

    // Background color
    val typedValue = TypedValue()
    // Resolved even when whiteBackground is true, but its resourceId is used only in the non-white
    // case.
    requireContext().theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
    layoutHolder.view.setBackgroundResource(if (whiteBackground) com.zendelix.navigation.R.color.oa_white else typedValue.resourceId)
    return layoutHolder.view
  }

  /**
   * Opens the full feed with the same source, and the title id is passed on unchanged.
   */
  private fun onSeeAllClicked(view: View) {
    delegate.showFragment(
      FeedScreenFragment.newInstance(dataSource, titleId),
      null
    )
  }

  /**
   * Returns without effect when canExecuteTransaction(this) is false or no FeedFragment is tagged
   * yet, for example before onCreateView has run.
   */
  fun refreshFeed() {
    if (!canExecuteTransaction(this)) {
      return
    }
    val feedFragment = childFragmentManager.findFragmentByTag("feed_fragment") as? FeedFragment

    feedFragment?.refreshIfAttached()
  }

  override fun onPagerDataLoaded(fragment: FeedFragment, pagerData: PagerData<FeedItem>?) {
    if (hideIfEmpty) {
      // Null pagerData gives null == true, which is false, so the view stays visible; only a
      // non-null empty list hides it, and a later non-empty load shows it again.
      this.view?.visibility = if (pagerData?.allElements?.isEmpty() == true) View.GONE else View.VISIBLE
    }
  }

  companion object Factory {

    private const val DEFAULT_MAX_VISIBLE_ITEM_COUNT = 3

    @JvmStatic
    fun newInstance(
      dataSource: FeedSource,
      showSeeAllButton: Boolean,
      maxVisibleItemCount: Int,
      whiteBackground: Boolean
    ): FeedPreviewFragment {
      return newInstanceWithOptions(
        dataSource = dataSource,
        showSeeAllButton = showSeeAllButton,
        maxVisibleItemCount = maxVisibleItemCount,
        whiteBackground = whiteBackground
      )
    }

    @JvmStatic
    fun getDefaultMaxItems(): Int {
      return DEFAULT_MAX_VISIBLE_ITEM_COUNT
    }

    /**
     * Defaults give a shown see-all button, 3 items, a white background, no hiding and the profile
     * feed title; each option is stored under the key onCreate reads.
     */
    fun newInstanceWithOptions(
      dataSource: FeedSource,
      showSeeAllButton: Boolean = true,
      maxVisibleItemCount: Int = getDefaultMaxItems(),
      whiteBackground: Boolean = true,
      hideIfEmpty: Boolean = false,
      @StringRes titleId: Int = com.zendelix.navigation.R.string.profile_feed_title
    ): FeedPreviewFragment {
      return FeedPreviewFragment().apply {
        arguments = Bundle().apply {
          putParcelable("feed_item_data_source", dataSource)
          putBoolean("show_see_all_button", showSeeAllButton)
          putInt("max_visible_item_count", maxVisibleItemCount)
          putBoolean("white_background", whiteBackground)
          putBoolean("hide_if_empty", hideIfEmpty)
          putInt("module_title_id", titleId)
        }
      }
    }
  }
}
