/*
 * Shows one comment above its list of answers by adding two child RelatedFragment lists: one holds
 * only the item with the given id, the other is built from the same id with an empty state for no
 * comments. This fragment listens to both lists, forwarding author, image, answer, edit and
 * show-answers clicks to OoiNavigator. When the single-item list reports a result, the
 * create-answer button is labelled, shown or hidden per the show_create_button argument and wired
 * to answer or log in. When the second list reports more elements than last time, the scroll view
 * jumps to the bottom. Instances should come from newInstance, because onCreate requires the
 * ooi_id argument.
 */
package app.avalanche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import app.ui.MembershipGates
import app.menu.OoiNavigator
import app.ui.binding.LayoutHolder
import app.related.RelatedFragment
import app.quadelia.EmptyStateModel
import app.overlay.PagerData
import app.extensions.canExecuteTransaction
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class CommentAnswersFragment : ToolbarFragment(), RelatedFragment.ItemActionListener, RelatedFragment.ResultListener2 {

    /**
     * Set in onCreate; lateinit, so reading it before onCreate throws.
     */
    private lateinit var ooiId: String
    private var scrollContainer: NestedScrollView? = null
    private var createAnswerButton: Button? = null
    /**
     * Defaults to true but is overwritten from the arguments in onCreate; it decides the button's
     * visibility and is also passed on when answers are opened.
     */
    private var showCreateButton = true
    /**
     * Stays null until the second list first reports a size; afterwards it holds the last seen
     * size so onResult can detect growth.
     */
    private var lastCommentCount: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireNotNull throws IllegalArgumentException with this message when the argument
        // bundle or the id is missing.
        ooiId = requireNotNull(arguments?.getString("ooi_id")) { "Must not be started without ooiId argument" }
        // Bundle.getBoolean returns false for an absent key, so the true fallback applies only
        // when there is no argument bundle at all.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_comment_answers_module, inflater, container)

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // The child fragment manager restores its children after recreation, so checking the tag
        // keeps a recreated view from adding a second pair of lists.
        if (canExecuteTransaction() && childFragmentManager.findFragmentByTag("comment_fragment") == null) {
            // The first list contains exactly the one item with this id, without refresh or answer
            // buttons.
            val commentFragment = RelatedFragment.newBuilder()
                .setIdList(listOf(
                    ooiId
                ))
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setShowAnswerButtons(false)
                .build()

            val emptyView = EmptyStateModel.newBuilder()
                .setImageRes(R.drawable.comments_empty)
                .setText(requireContext().getString(com.zendelix.navigation.R.string.notice_no_comments))
                .build()
            // Both lists disable nested scrolling and swipe refresh; they sit in the same layout
            // as scroll_container, which onResult scrolls itself.
            val commentsFragment = RelatedFragment.newBuilder()
                .setOoiId(ooiId, 2500)
                .setEmptyViewConfig(emptyView)
                .setSwipeToRefresh(false)
                .setInsertLocalItemsAtTop(false)
                .setNestedScrollingEnabled(false)
                .setShowAnswerButtons(false)
                .build()

            // These two tags must stay identical to the ones onResult compares against, or results
            // from either list are ignored.
            childFragmentManager.beginTransaction()
                .add(R.id.comment_fragment_container, commentFragment, "comment_fragment")
                .add(R.id.comments_fragment_container, commentsFragment, "comments_fragment")
                .commit()
        }

        scrollContainer = layoutHolder.findView(R.id.scroll_container)

        // Kept hidden until onResult knows which comment it belongs to and whether it is a
        // question.
        createAnswerButton = layoutHolder.findView<Button>(R.id.button_create_answer)?.apply {
            visibility = View.GONE
        }

        markInsetsHandled(layoutHolder.view)

        return layoutHolder.view
    }

    override fun onAuthorClick(commentsFragment: RelatedFragment, item: OoiDetailed, author: Author) {
        OoiNavigator.showAuthor(this, author)
    }

    override fun onImageClick(commentsFragment: RelatedFragment, item: OoiDetailed, index: Int) {
        OoiNavigator.openImageGallery(this, item, index, commentsFragment.getSharedElements(item))
    }

    override fun onAnswerClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.createAnswer(this, item)
    }

    override fun onEditClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.openCommentOrTask(this, item)
    }

    override fun onShowAnswersClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.showAnswers(this, item, showCreateButton)
    }

    /**
     * Routes each result by the tag the child was added under.
     */
    override fun onResult(fragment: RelatedFragment, pagerData: PagerData<OoiDetailed>?) {
        val tag = fragment.tag
        if ("comment_fragment" == tag) {
            var comment: Comment? = null
            if (pagerData != null) {
                // Only the first element counts, and only if it is a Comment; otherwise the method
                // returns and the button stays hidden.
                pagerData.allElements?.let {
                    val first = it.firstOrNull()
                    comment = if (first is Comment) {
                        first
                    } else {
                        null
                    }
                }
            }
            // Copied into a val so it can be smart-cast and captured by the click listener below.
            val currentComment = comment
            if (currentComment == null) {
                return
            }
            val labelButton: Button? = createAnswerButton
            if (labelButton != null) {
                // A comment carrying the QUESTION label gets the answerOn text; every other
                // comment gets commentOn.
                labelButton.text = getString(if (currentComment.hasLabel(Label.QUESTION)) com.zendelix.navigation.R.string.answerOn else com.zendelix.navigation.R.string.commentOn)
            }
            val visibilityButton: Button? = createAnswerButton
            if (visibilityButton != null) {
                visibilityButton.visibility = if (showCreateButton) View.VISIBLE else View.GONE
            }
            // Each result replaces the listener, so it always refers to the most recently loaded
            // comment.
            createAnswerButton?.setOnClickListener {
                // The callback either opens answer creation for this comment or shows the login,
                // depending on the reported user presence.
                MembershipGates.observeUserPresence(this) { userPresent ->
                    if (userPresent) {
                        OoiNavigator.createAnswer(this, currentComment)
                    } else {
                        OoiNavigator.showLogin(this)
                    }
                }
            }
        } else if ("comments_fragment" == tag) {
            var hasNewComments = false
            if (pagerData != null) {
                val size = pagerData.allElements?.size
                if (size != null) {
                    // The count is stored before any check, so the first result only records a
                    // baseline and a shrink becomes the new baseline. Example: sizes 3 then 4
                    // scroll to the bottom; 4 then 4, or 4 then 3, do not.
                    val previousCount = lastCommentCount
                    lastCommentCount = size
                    if (previousCount == null) {
                        return
                    }
                    if (previousCount < size) {
                        hasNewComments = true
                    }
                    if (hasNewComments) {
                        // 130 is View.FOCUS_DOWN
                        scrollContainer?.fullScroll(130)
                    }
                }
            }
        }
    }

    /**
     * Builds the argument bundle that onCreate reads back; the title keys are not read in this
     * class.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(
            title: String?,
            ooiId: String,
            showCreateButton: Boolean
        ): CommentAnswersFragment {
            val args = Bundle().apply {
                // putString returns Unit, not null, so the elvis branch runs only when title is
                // null and stores the details string resource id instead.
                title?.let { putString("module_title", it) } ?: putInt("module_title_id", com.zendelix.navigation.R.string.details)
                putBoolean("show_create_button", showCreateButton)
                putString("ooi_id", ooiId)
            }
            return CommentAnswersFragment().apply {
                arguments = args
            }
        }
    }
}
