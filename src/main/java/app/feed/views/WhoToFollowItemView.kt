/*
 * Builds the "Who to follow" card, whose layout is inflated and whose pager is set to keep its
 * position at construction. bindFeedItem only acts on a WhoToFollowFeedItem with contentIds. For
 * such an item it gives the pager an id and lazily installs a WhoToFollowPagerAdapter. That
 * adapter holds all the ids on a single page of one titled snippet gallery with a footer action.
 */
package app.feed.views

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.WhoToFollowFeedItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.feed.views.LazyViewPager
import com.zendelix.showcase.framework.DisplayOptions
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import formatting.TextFormatter
import display.DensityUtils
import comments.SharedElementTransitions
import strings.StringUtils

/**
 * View for the 'Who to follow' feed item.
 */
class WhoToFollowItemView(context: Context) : ConstraintLayout(context), SharedElementTransitions.SharedElementProvider {

    private val pager: LazyViewPager?

    init {
        // The lookup runs after inflation and against this view, so the read-only pager field is
        // assigned once here.
        initViews(context).apply {
            pager = findViewById<LazyViewPager?>(R.id.view_pager)?.apply {
                // The keep-position setting is applied once at construction, not on each bind.
                setKeepPosition(true)
            }
        }
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.list_item_feed_follow, this)
    }

    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        return mutableListOf()
    }

    fun bindFeedItem(oa: OAX, fragmentManager: FragmentManager, glideRequests: GlideRequests,
                     formatter: TextFormatter, feedItem: FeedItem) {
        // Other feed item types are ignored, and the view keeps its earlier state.
        if (feedItem !is WhoToFollowFeedItem) {
            return
        }

        // With null contentIds nothing is reset, so a reused view keeps the previous item's pager
        // id and adapter.
        if (feedItem.contentIds != null) {
            // Uses the item's id when it parses as an int, otherwise a freshly generated view id.
            pager?.id = StringUtils.parseIntOrNull(feedItem.id) ?: View.generateViewId()
            pager?.setAdapterLazy(WhoToFollowPagerAdapter(fragmentManager, CollectionUtils.asIdList(feedItem.contentIds)))
        }
    }

    /**
     * Unlike the For You adapter, this one never splits the ids; its single page receives the
     * whole list.
     */
    inner class WhoToFollowPagerAdapter(fragmentManager: FragmentManager, val ids: List<String>) : FragmentStatePagerAdapter(fragmentManager) {

        private val padding: Int = DensityUtils.dpToPx(context, 16f)

        /**
         * The list gets every id but shows at most 10 items, has the footer action turned on, and
         * uses the suggested-following heading as the gallery title.
         */
        override fun getItem(position: Int): Fragment {
            return SnippetGalleryFragment.createBuilder()
                    .setOptions(
                            SnippetListFragment.newBuilder()
                                    .setMode(5)
                                    .setDataSourceIds(ids)
                                    .setEnableFooterAction(true)
                                    .setItemsClickableAndLongClickable(true, false)
                                    .setItemBackgroundRes(R.color.oa_white)
                                    .setItemPadding(padding, padding, padding, padding)
                                    .setMaxVisibleItems(10)
                                    .setRecyclerViewPadding(padding, padding, padding, padding)
                                    .setAutoHideIfEmpty(true)
                                    .setBackgroundColor(R.color.oa_gray_background)
                                    .setOrientation(0)
                                    .putExtra("snippet_click_origin", FeedItem.Type.WHO_TO_FOLLOW_FEED_ITEM.mRawValue)
                                    .setDividerConfiguration(DisplayOptions.newBuilder()
                                            .setTextSize(16)
                                            .setIconRes(0)
                                            .setBold(false)
                                            .setCompact(true)
                                            .setVerified(false)
                                            .build())
                    )
                    .setTitle(context.getString(R.string.feedfollow_suggested_following_heading))
                    .setUseLargeHeaderPadding(true)
                    .build()
        }

        /**
         * Always one page, even when ids is empty; the list is set to hide itself when empty.
         */
        override fun getCount(): Int = 1

        /**
         * POSITION_NONE makes the pager rebuild its page whenever the adapter reports a data
         * change.
         */
        override fun getItemPosition(item: Any): Int = POSITION_NONE

    }

}
