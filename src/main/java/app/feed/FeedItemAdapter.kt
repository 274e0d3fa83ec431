/*
 * Adapts a paged list of feed items into RecyclerView rows, choosing one of three view holders by
 * the item's type. Each bind passes the shared SDK objects, the fragment's child fragment manager,
 * one image request manager and a text formatter into the holder's view, and generic and "for you"
 * rows also get click callbacks. Those callbacks go through private helper functions, which check
 * the item and forward to the single action listener held by the adapter. Clicks arriving before a
 * listener is set are ignored.
 */
package app.feed

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.comment.view.ContributionItemView
import app.extensions.findFeedContent
import app.feed.views.FeedItemView
import app.feed.views.ForYouFeedItemView
import app.feed.views.WhoToFollowItemView
import formatting.TextFormatter
import app.quadelia.SelectableAdapter
import app.paging.PagingRecyclerViewAdapter
import app.snippets.SnippetAction
import app.snippets.SnippetActionListener
import strings.StringUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.feed.ChronicleActor
import com.zendelix.sdk.objects.feed.CommentFeedItem
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.FeedItemHeader
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment

/**
 * An adapter for [FeedItems][FeedItem] that uses a dedicated view holder per feed item type.
 */
class FeedItemAdapter(
    private val fragment: BaseFragment,
    private val useDifferentBackgroundColorForNotificationFeedItems: Boolean,
) :
    SelectableAdapter<FeedItem>(fragment, null) {

    /**
     * Registers the comparator used to decide whether a row's item changed; it is set once at
     * construction, before any items are bound.
     */
    init {
        setItemComparator(FeedItemComparator())
    }

    /**
     * Treats two feed items as equal when their action time and the last modification time of their content match.
     */
    private class FeedItemComparator<T : FeedItem> : PagingRecyclerViewAdapter.ItemComparator<T> {
        /**
         * Two items count as equal only if both header action times match and both content
         * modification times match. For example, the same action time with a newer lastModifiedAt
         * gives false. A missing header or content yields null for that side before the
         * comparison.
         */
        override fun areItemsEqual(first: T, second: T): Boolean {
            val oldHeader: FeedItemHeader? = first?.header
            val newHeader: FeedItemHeader? = second?.header
            val actionTime1 = oldHeader?.actionTime
            val actionTime2 = newHeader?.actionTime
            val lastModifiedAt1 = first?.findFeedContent()?.meta?.timestamp?.lastModifiedAt
            val lastModifiedAt2 = second?.findFeedContent()?.meta?.timestamp?.lastModifiedAt
            return StringUtils.areEqual(actionTime1, actionTime2) && StringUtils.areEqual(lastModifiedAt1, lastModifiedAt2)
        }
    }

    /**
     * One request manager tied to the fragment is created per adapter and handed to every holder,
     * so image loads follow that fragment's lifecycle.
     */
    private val glideRequests: GlideRequests = OAGlide.with(fragment)
    /**
     * Stays null until setItemClickListener is called; every helper calls it with ?., so earlier
     * clicks do nothing.
     */
    private var itemClickListener: OnFeedItemActionListener? = null
    /**
     * The key is the item's type ordinal, the same values that createItemViewHolder matches on.
     */
    override fun getItemKey(item: FeedItem): Int {
        return item.type.ordinal
    }

    /**
     * Only the "who to follow" and "for you" ordinals get dedicated holders; every other type,
     * including comment items, falls through to the generic holder.
     */
    override fun createItemViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        return when (itemViewType) {
            FeedItem.Type.WHO_TO_FOLLOW_FEED_ITEM.ordinal -> WhoToFollowViewHolder(WhoToFollowItemView(parent.context))
            FeedItem.Type.FOR_YOU_FEED_ITEM.ordinal -> ForYouViewHolder(ForYouFeedItemView(parent.context))
            else -> GenericViewHolder(FeedItemView(parent.context))
        }
    }

    /**
     * Listeners are set again on every bind because holders are recycled, and each lambda captures
     * the item being bound now. A listener left from an earlier bind would report the wrong item.
     */
    override fun bindItem(item: FeedItem, viewHolder: RecyclerView.ViewHolder) {
        when (viewHolder) {
            is GenericViewHolder ->
                viewHolder
                    .apply {
                        setUseDifferentColorForNotificationFeedItems(useDifferentBackgroundColorForNotificationFeedItems)
                        // Item ids are shown only while the adapter is in selection mode, so this
                        // call follows the mode on each bind.
                        setDebugShowIds(isSelectionMode)
                        setOnAuthorClickListener { handleHeaderClick(item, this@FeedItemAdapter, it) }
                        setOnCommentClickListener { handleCommentClick(item, this@FeedItemAdapter, it) }
                        setOnImageClickListener { index -> handleImageClick(item, this@FeedItemAdapter, index) }
                        setOnFeedItemClickListener { view -> onGenericFeedItemClick(this@FeedItemAdapter, item, view) }
                        setOnSnippetActionListener { snippet, action -> onSnippetAction(this@FeedItemAdapter, item, snippet, action) }
                    }
                    .bind(
                        oaxSdk,
                        fragment.childFragmentManager,
                        glideRequests,
                        ooiHelper,
                        item,
                    )
            is WhoToFollowViewHolder -> viewHolder
                .bind(
                    oaxSdk,
                    fragment.childFragmentManager,
                    glideRequests,
                    ooiHelper,
                    item,
                )
            is ForYouViewHolder -> {
                viewHolder.bind(
                    oaxSdk,
                    fragment.childFragmentManager,
                    glideRequests,
                    ooiHelper,
                    item,
                )
                // Only the whole-row click is wired for "for you" rows; they get no author,
                // comment, image or snippet callbacks.
                viewHolder.setOnFeedItemClickListener { view -> onForYouFeedItemClick(this@FeedItemAdapter, item, view) }
            }
        }
    }

    /**
     * Replaces any earlier listener; there is no way to clear it back to null.
     */
    fun setItemClickListener(itemClickListener: OnFeedItemActionListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Receives every user action forwarded from the rows. A header click calls
     * onOrganizationClicked or onAuthorClicked, but never both.
     */
    interface OnFeedItemActionListener {
        fun onCommentClicked(comment: Comment)

        fun onAuthorClicked(author: ChronicleActor)

        fun onOrganizationClicked(organization: OrganizationSnippet)

        fun onImagesClicked(images: List<Image>, index: Int)

        fun onSnippetAction(item: FeedItem, snippet: OoiSnippet, action: SnippetAction)

        fun onFeedItemClicked(item: FeedItem)
    }

    /**
     * Thin wrapper that forwards binding and listener setup to the generic feed item view, so
     * bindItem can call these through the holder.
     */
    private class GenericViewHolder(private val view: FeedItemView) : RecyclerView.ViewHolder(view) {
        fun bind(oa: OAX, fragmentManager: FragmentManager, glideRequests: GlideRequests, formatter: TextFormatter, feedItem: FeedItem) {
            view.bind(oa, fragmentManager, glideRequests, formatter, feedItem)
        }

        fun setOnAuthorClickListener(onAuthorClickListener: View.OnClickListener?) {
            view.setOnAuthorClickListener(onAuthorClickListener)
        }

        fun setOnCommentClickListener(onCommentClickListener: View.OnClickListener?) {
            view.setOnCommentClickListener(onCommentClickListener)
        }

        fun setOnFeedItemClickListener(onFeedItemClickListener: View.OnClickListener) {
            view.setOnFeedItemClickListener(onFeedItemClickListener)
        }

        fun setOnImageClickListener(onImageClickListener: ContributionItemView.ImageClickListener?) {
            view.setOnImageClickListener(onImageClickListener)
        }

        fun setOnSnippetActionListener(snippetActionListener: SnippetActionListener?) {
            view.setOnSnippetActionListener(snippetActionListener)
        }

        fun setUseDifferentColorForNotificationFeedItems(enabled: Boolean) {
            view.useDifferentColorForNotificationFeedItems = enabled
        }

        fun setDebugShowIds(debugShowIds: Boolean) {
            view.setDebugShowIds(debugShowIds)
        }
    }

    /**
     * Exposes only binding and a row click listener for the "for you" view.
     */
    private class ForYouViewHolder(private val view: ForYouFeedItemView) : RecyclerView.ViewHolder(view) {
        fun bind(oa: OAX, fragmentManager: FragmentManager, glideRequests: GlideRequests, formatter: TextFormatter, feedItem: FeedItem) {
            view.bindFeedItem(oa, fragmentManager, glideRequests, formatter, feedItem)
        }

        fun setOnFeedItemClickListener(onFeedItemClickListener: View.OnClickListener) {
            view.onFeedItemClickListener = onFeedItemClickListener
        }
    }

    /**
     * Binding only; these rows register no click callbacks through the adapter.
     */
    private class WhoToFollowViewHolder(private val view: WhoToFollowItemView) : RecyclerView.ViewHolder(view) {
        fun bind(oa: OAX, fragmentManager: FragmentManager, glideRequests: GlideRequests, formatter: TextFormatter, feedItem: FeedItem) {
            view.bindFeedItem(oa, fragmentManager, glideRequests, formatter, feedItem)
        }
    }

    /**
     * Kept static, with the adapter passed in explicitly, so each lambda in bindItem reads the
     * adapter's current listener when the click happens.
     */
    private companion object {
        /**
         * Organization takes precedence: if a header has both an organization and an actor, only
         * onOrganizationClicked fires. If neither is present, nothing is reported.
         */
        fun handleHeaderClick(item: FeedItem, adapter: FeedItemAdapter, view: View) {
            val organization = item.header?.chronicleOrganization
            val author = item.header?.chronicleActor
            if (organization != null) {
                adapter.itemClickListener?.onOrganizationClicked(organization)
            } else if (author != null) {
                adapter.itemClickListener?.onAuthorClicked(author)
            }
        }

        /**
         * Both the type check and the safe cast must pass, and the comment must be non-null.
         * Otherwise the click is dropped.
         */
        fun handleCommentClick(item: FeedItem, adapter: FeedItemAdapter, view: View) {
            if (item.type != FeedItem.Type.COMMENT_FEED_ITEM) {
                return
            }
            val comment = (item as? CommentFeedItem)?.comment ?: return
            adapter.itemClickListener?.onCommentClicked(comment)
        }

        fun handleImageClick(item: FeedItem, adapter: FeedItemAdapter, index: Int) {
            if (item.type != FeedItem.Type.COMMENT_FEED_ITEM) {
                return
            }
            val comment = (item as? CommentFeedItem)?.comment ?: return
            val images = comment.images
            // Out-of-range indices are dropped. With 3 images, indices 0 to 2 are forwarded, and 3
            // or -1 are ignored.
            if (index in 0 until comment.images.size) {
                adapter.itemClickListener?.onImagesClicked(images, index)
            }
        }

        /**
         * The clicked view is not used; only the item goes to the listener.
         */
        fun onGenericFeedItemClick(adapter: FeedItemAdapter, item: FeedItem, clickedView: View) {
            adapter.itemClickListener?.onFeedItemClicked(item = item)
        }

        fun onSnippetAction(adapter: FeedItemAdapter, item: FeedItem, snippet: OoiSnippet, action: SnippetAction) {
            adapter.itemClickListener?.onSnippetAction(item, snippet, action)
        }

        /**
         * "For you" row clicks reach the same onFeedItemClicked callback as generic rows, so the
         * listener cannot tell the two kinds of row apart.
         */
        fun onForYouFeedItemClick(adapter: FeedItemAdapter, item: FeedItem, clickedView: View) {
            adapter.itemClickListener?.onFeedItemClicked(item = item)
        }
    }
}
