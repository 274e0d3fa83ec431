/*
 * Builds the "For You" feed card. The layout is inflated once at construction, and bindFeedItem
 * then fills it from a ForYouFeedItem each time the card is bound. Whether contentIds is null
 * chooses the mode. With no ids, the collection button shows the uppercase button text above a
 * lowercase item count, and the image is clickable. With ids, a paged gallery and its dot
 * indicator appear, and the image click is cleared. Image and button clicks first record a sidebar
 * state with Analytics, then pass the click on to onFeedItemClickListener, which the host sets.
 */
package app.feed.views

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.bumptech.glide.Priority
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.ForYouFeedItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.content.feed.views.LazyViewPager
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.HistorischesWeserbergland.R
import math.MathUtils
import formatting.TextFormatter
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import display.DensityUtils
import collections.CollectionUtils2
import comments.SharedElementTransitions
import strings.StringUtils
import java.util.Locale

/**
 * View for the 'For You' feed item.
 */
class ForYouFeedItemView(context: Context): ConstraintLayout(context), SharedElementTransitions.SharedElementProvider {

    /**
     * The child views are nullable because findViewById returns null when the layout lacks that
     * id, so every later use goes through a safe call.
     */
    private val imageView: ImageView?
    private val viewCollectionButton: StandardButton?
    private val pager: LazyViewPager?
    private val tabDots: TabLayout?

    var onFeedItemClickListener: View.OnClickListener? = null

    /**
     * Inflation must run before the lookups, or findViewById would find no children; the lookups
     * run against this view, so the read-only fields are assigned once here.
     */
    init {
        initViews(context).apply {
            imageView = findViewById(R.id.image)

            viewCollectionButton = findViewById(R.id.view_collection_button)

            pager = findViewById<LazyViewPager?>(R.id.view_pager)?.apply {
                // The pager height is a fixed 300 dp, converted to pixels for the device density.
                viewPagerHeight = DensityUtils.dpToPx(context, 300f)
            }
            tabDots = findViewById(R.id.tabDots)
        }
    }

    /**
     * The image listener is only installed when contentIds is null, so this path always reports
     * false to Analytics.
     */
    private fun onImageClick(view: View) {
        Analytics.trackSidebarState(false)
        onFeedItemClickListener?.onClick(view)
    }

    private fun handleButtonClick(feedItem: FeedItem, clickedView: View) {
        val forYouFeedItem = feedItem as ForYouFeedItem

        // Reports true when the item carries contentIds (pager mode) and false otherwise, before
        // the click is passed on.
        Analytics.trackSidebarState(forYouFeedItem.contentIds != null)
        onFeedItemClickListener?.onClick(clickedView)
    }

    private fun initViews(context: Context) {

        // Attaches the inflated layout to this view; the params make the card fill the parent's
        // width and wrap its content's height.
        inflate(context, R.layout.list_item_feed_for_you, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Takes no part in shared element transitions and returns a fresh empty list each time.
     */
    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        return mutableListOf()
    }

    /**
     * Because a view can be bound again to another item, each branch below resets the text,
     * listeners and visibility that the other branch may have set.
     */
    fun bindFeedItem(oa: OAX, fragmentManager: FragmentManager, glideRequests: GlideRequests,
                     formatter: TextFormatter, feedItem: FeedItem) {
        // Other feed item types return at once and leave whatever the view showed before.
        if (feedItem !is ForYouFeedItem) {
            return
        }

        // Loads the item's image at low Glide priority into the image view, if the layout has one.
        imageView?.let { imageView ->
            glideRequests
                    .load(OAImage.builder(feedItem.image.id)
                            .max()
                            .alpha(true)
                            .build())
                    .priority(Priority.LOW)
                    .into(imageView)
        }

        // Setup collection button

        if (feedItem.contentIds == null) {
            // The trailing line separator puts the count that follows on a second line of the
            // button.
            val header = SpannableString("${feedItem.buttonText.uppercase()}${System.lineSeparator()}")

            // The item count is put into the string resource and then lowercased using the default
            // locale.
            var numbers = formatting.TextFormatter.fromResource(context, R.string.snippet_list_entries).withValue("${feedItem.itemCount}").format().lowercase(Locale.getDefault())
            val subheader = SpannableString(numbers)
            // Both spans cover the whole count; a relative size of 1f keeps the text size, and
            // NORMAL sets plain style on this part.
            subheader.setSpan(RelativeSizeSpan(1f), 0, subheader.length, 0)
            subheader.setSpan(StyleSpan(Typeface.NORMAL), 0, subheader.length, 0)

            viewCollectionButton?.text = SpannableStringBuilder.valueOf(header)
                    .append(subheader)

            // The image is clickable only in this no-ids mode.
            imageView?.setOnClickListener { onImageClick(it) }
        }
        else {
            viewCollectionButton?.text = feedItem.buttonText.uppercase()
            // Clears any image listener left from an earlier bind in the no-ids mode.
            imageView?.setOnClickListener(null)
        }


        // Setup picture pager

        pager?.visibility = View.GONE

        // Both views are hidden first and shown again only when ids exist, so binding a no-ids
        // item after a pager item hides them.
        tabDots?.visibility = View.GONE

        // The pager takes the item's id when it parses as an int, else a generated id; a fresh
        // adapter is set lazily, and three pages on each side of the current one stay alive.
        if (feedItem.contentIds != null) {
            // Update existing pager

            pager?.also { pager ->
                pager.id = StringUtils.parseIntOrNull(feedItem.id) ?: View.generateViewId()
                pager.visibility = View.VISIBLE
                pager.setAdapterLazy(ForYouPagerAdapter(fragmentManager, CollectionUtils.asIdList(feedItem.contentIds)))
                pager.offscreenPageLimit = 3
            }

            tabDots?.visibility = View.VISIBLE
            // With true, the dot tabs rebuild when the pager's adapter data changes.
            tabDots?.setupWithViewPager(pager, true)
        }


        // Set on every bind so the lambda captures the item bound now, not an earlier one.
        viewCollectionButton?.setOnClickListener { handleButtonClick(feedItem, it) }
    }

    /**
     * Serves one snippet gallery fragment per group of three ids.
     */
    inner class ForYouPagerAdapter(fragmentManager: FragmentManager, val ids: List<String>) : FragmentStatePagerAdapter(fragmentManager) {

        /**
         * The 16 dp padding is converted once per adapter and used on all four sides of each item.
         */
        private val padding: Int = DensityUtils.dpToPx(context, 16f)

        /**
         * Splits ids into chunks of three and uses the chunk at position; for 7 ids the chunks
         * hold 3, 3 and 1 ids, so position 2 gets one id. The position must stay below getCount.
         */
        override fun getItem(position: Int): Fragment {
            return SnippetGalleryFragment.createBuilder()
                    .setOptions(
                            SnippetListFragment.newBuilder()
                                    .setMode(17)
                                    .setDataSourceIds(CollectionUtils2.chunked(ids, 3)[position])
                                    .setItemsClickableAndLongClickable(true, false)
                                    .setItemSnapping(true)
                                    .setItemPadding(padding, padding, padding, padding)
                                    .setAutoHideIfEmpty(true)
                                    .setBackgroundColor(R.color.oa_white)
                                    .setOrientation(1)
                                    .putExtra("snippet_click_origin", FeedItem.Type.FOR_YOU_FEED_ITEM.mRawValue)
                                    .setDividerConfiguration(DisplayOptions.newBuilder()
                                            .setTextSize(8)
                                            .setIconRes(0)
                                            .setBold(false)
                                            .setCompact(false)
                                            .setVerified(true)
                                            .build())
                    )
                    .build()
        }

        /**
         * The page count is ids divided by three, rounded up. 7 ids give 3 pages. 8 ids give 3
         * pages. 0 ids give 0 pages.
         */
        override fun getCount(): Int = (ids.size + 2) / 3

        /**
         * POSITION_NONE makes the pager drop and rebuild every page whenever the adapter reports a
         * data change.
         */
        override fun getItemPosition(item: Any): Int = POSITION_NONE
    }

}
