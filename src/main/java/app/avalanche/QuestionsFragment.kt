/*
 * Shows a preview of the questions asked about one related item, with a button that opens every
 * question and a button that opens an editor for a new question. The arguments written by
 * newInstance are read in onCreate, and onCreateView embeds a child RelatedFragment under a fixed
 * tag. That child holds at most one question and also receives the item's id through setOoiIdOnly.
 * Taps on items are forwarded to OoiNavigator, and onResult shows the "further questions" button
 * only when more than one question exists. reloadComments locates the child by tag and asks it to
 * reload.
 */
package app.avalanche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.modules.ContributionFragment
import com.zendelix.showcase.modules.CommentsAndTasksFragment

import app.content.RelatedDataSource
import app.extensions.canExecuteTransaction
import app.menu.OoiNavigator
import app.overlay.PagerData
import app.quadelia.EmptyStateModel
import app.related.RelatedFragment
import app.ui.MembershipGates
import app.ui.binding.LayoutHolder

import androidx.annotation.Keep

import de.alpstein.alpregio.HistorischesWeserbergland.R

class QuestionsFragment : BaseFragment(), RelatedFragment.ItemActionListener, RelatedFragment.ResultListener2 {

    /**
     * Set in onCreate; the query, the listeners and onShowAnswersClick all read it, so they depend
     * on onCreate having run.
     */
    private lateinit var relatedOoi: RelatedOoi

    /**
     * Also forwarded to the full-list and answers screens.
     */
    private var showCreateButton: Boolean = true

    /**
     * Held so onResult can toggle it later; it is null when the layout lacks the view.
     */
    private var showFurtherButton: Button? = null
    private var createButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when there are no arguments or no relatedOoi entry, so construction must go
        // through newInstance.
        val relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        this.relatedOoi = relatedOoi
        // An absent key reads as false from getBoolean; newInstance always sets it.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_questions_and_answers_preview, inflater, container)

        // The tag check keeps a rebuilt view from adding a second question list next to a restored
        // one; nothing is added in this pass when canExecuteTransaction() is false.
        if (canExecuteTransaction() && childFragmentManager.findFragmentByTag(COMMENTS_FRAGMENT_TAG) == null) {
            val emptyStateModel = EmptyStateModel.newBuilder()
                .setText(requireContext().getString(com.zendelix.navigation.R.string.contribution_firstQuestion_text))
                .setShowAd(false)
                .build()

            // Questions on this item sorted by creation time, with only 1 visible, matching
            // PREVIEW_COUNT, and no swipe refresh or nested scrolling.
            val commentsFragment = RelatedFragment.newBuilder()
                .setOoiIdOnly(relatedOoi.id)
                .setDataSource(
                    RelatedDataSource(
                        RelatedQuery.builder()
                            .id(relatedOoi.getId())
                            .type(RelatedQuery.Type.QUESTIONS)
                            .sortBy(RelatedQuery.SortBy.CREATED_AT)
                            .build()
                    ).apply {
                        // Defaults to false when the argument is missing.
                        isForceRefreshOnInitialLoad = arguments?.getBoolean(FORCE_REFRESH_ON_INITIAL_LOAD_ARG, false) ?: false
                    }
                )
                .setEmptyViewConfig(emptyStateModel)
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setMaxVisibleItems(1)
                .build()

            // The add is only scheduled by commit(), so a tag lookup right after may still miss
            // the child.
            childFragmentManager.beginTransaction()
                .add(R.id.comments_fragment_container, commentsFragment, COMMENTS_FRAGMENT_TAG)
                .commit()
        }

        // Show further questions button
        showFurtherButton = layoutHolder.findView(R.id.button_show_further_questions) as Button?
        showFurtherButton?.apply {
            // Hidden until onResult reports a total above PREVIEW_COUNT.
            visibility = View.GONE
            setOnClickListener {
                delegate.navigateTo(
                    CommentsAndTasksFragment
                        .createFragment(CommentsAndTasksFragment.ContributionType.QUESTIONS, relatedOoi, showCreateButton),
                    null
                )
            }
        }

        // Create question button
        createButton = layoutHolder.findView(R.id.button_create_question) as Button?
        if (!showCreateButton && createButton != null) {
            // Only the visibility changes; the listener below is attached regardless.
            createButton?.visibility = View.GONE
        }
        createButton?.setOnClickListener {
            // Each tap checks login state: a logged-in user gets a new QUESTION editor for this
            // item, otherwise the login dialog is shown.
            MembershipGates.observeUserPresence(this) { isLoggedIn ->
                if (isLoggedIn) {
                    delegate.navigateTo(
                        ContributionFragment.createEditor(
                            null,
                            ContributionFragment.ContributionType.QUESTION,
                            relatedOoi
                        ),
                        null
                    )
                } else {
                    OoiNavigator.showLoginDialog(this)
                }
            }
        }

        return layoutHolder.view
    }

    override fun onAuthorClick(commentsFragment: RelatedFragment, item: OoiDetailed, author: Author) {
        OoiNavigator.showAuthor(this, author)
    }

    override fun onAnswerClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.createAnswer(this, item)
    }

    override fun onImageClick(commentsFragment: RelatedFragment, item: OoiDetailed, index: Int) {
        OoiNavigator.openImageGallery(this, item, index, commentsFragment.getSharedElements(item))
    }

    override fun onEditClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.openCommentOrTask(this, item)
    }

    override fun onShowAnswersClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.showAnswers(this, item, showCreateButton)
    }

    /**
     * Reloads comments fragment
     */
    fun reloadComments() {
        // Returns without reloading once the fragment is detached or its state has been saved.
        if (isDetached || isStateSaved) {
            return
        }

        // Yields null, and so no reload, when the tag is absent or holds another fragment type.
        val commentsFragment: RelatedFragment? = childFragmentManager.findFragmentByTag(COMMENTS_FRAGMENT_TAG) as? RelatedFragment
        commentsFragment?.reload()
    }

    override fun onResult(fragment: RelatedFragment, pagerData: PagerData<OoiDetailed>?) {
        showFurtherButton?.apply {
            // A missing count becomes 0: a totalCount of 2 is above 1, so the button shows, while
            // 1 or null keeps it hidden.
            visibility = if (pagerData?.pager?.totalCount ?: 0 > PREVIEW_COUNT) View.VISIBLE else View.GONE
        }
    }

    companion object {
        @Keep
        @JvmStatic
        fun newInstance(relatedOoi: RelatedOoi, showCreateButton: Boolean, forceRefreshOnInitialLoad: Boolean): QuestionsFragment {
            // Writes the keys that onCreate and onCreateView read back.
            val bundle = Bundle()
            BundleUtils.put(bundle, "relatedOoi", relatedOoi)
            bundle.putBoolean("show_create_button", showCreateButton)
            bundle.putBoolean(FORCE_REFRESH_ON_INITIAL_LOAD_ARG, forceRefreshOnInitialLoad)
            return QuestionsFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Same as the child's max visible items, so the button means there are questions beyond
         * the shown one.
         */
        private const val PREVIEW_COUNT: Int = 1

        /**
         * Used both to add the child and to find it again in reloadComments.
         */
        private const val COMMENTS_FRAGMENT_TAG: String = "comments_fragment"
        private const val FORCE_REFRESH_ON_INITIAL_LOAD_ARG: String = "force_refresh_on_initial_load"
    }
}
