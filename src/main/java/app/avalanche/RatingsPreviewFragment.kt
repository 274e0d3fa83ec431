/*
 * Shows a rating summary for a related item (average, count and a five-level star distribution)
 * above an embedded list of its newest reviews. `newInstance` stores the item, the rating figures
 * and the flags as arguments. `onCreate` reads them, and `onCreateView` adds the child review list
 * once and fills the summary from those stored figures instead of loading them. Callbacks from the
 * child list arrive through the two listener interfaces and are passed on to navigation, except
 * for `onResult`, which decides whether the "show more" button appears. The create flag is shared
 * by this fragment's button, the child list's answer buttons and the screens opened from here.
 */
package app.avalanche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.ContributionFragment
import com.zendelix.showcase.modules.CommentsAndTasksFragment
import app.related.RelatedFragment
import app.overlay.PagerData
import app.content.OoiDataSource
import app.content.RelatedDataSource
import app.menu.OoiNavigator
import app.ui.MembershipGates
import app.extensions.canExecuteTransaction
import math.MathUtils
import app.quadelia.EmptyStateModel
import formatting.TextFormatter
import app.ui.binding.LayoutHolder
import androidx.annotation.Keep
import de.alpstein.alpregio.HistorischesWeserbergland.R
import java.text.DecimalFormat

/**
 * Implements the result and item-action callbacks of `RelatedFragment` for the embedded reviews
 * list.
 */
class RatingsPreviewFragment : BaseFragment(),
    RelatedFragment.ResultListener2, RelatedFragment.ItemActionListener {

    private lateinit var relatedOoi: RelatedOoi
    /**
     * Together with `ratingCount`, a value of 0 or less hides the whole summary in `onCreateView`.
     */
    private var rating = 0.0
    private var ratingCount = 0
    /**
     * Assigned in `onCreate`, which throws if it is missing. It is read only when the summary is
     * shown.
     */
    private lateinit var ratingDetails: RatingDetails
    private var ratingText: TextView? = null
    private var ratingView: RatingView? = null
    private var ratingCountText: TextView? = null
    private var fiveStarView: PercentageView? = null
    private var fourStarView: PercentageView? = null
    private var threeStarView: PercentageView? = null
    private var twoStarView: PercentageView? = null
    private var oneStarView: PercentageView? = null
    private var showMoreReviewsButton: Button? = null
    private var createReviewButton: Button? = null
    private var showCreateButton: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_ratings_preview, inflater, container)

        // The same tag is used in `reloadComments` to find the child list, so the two must stay
        // identical.
        val commentsFragmentTag = "comments_fragment"
        val commentsFragment: RelatedFragment?
        if (canExecuteTransaction(this) && childFragmentManager.findFragmentByTag(commentsFragmentTag) == null) {
            // The empty view invites the user to write the first review, without an ad.
            val emptyViewConfig = EmptyStateModel.newBuilder()
                .setText(requireContext().getString(com.zendelix.navigation.R.string.comments_firstReviewText))
                .setShowAd(false)
                .build()

            // Requests reviews of this item, ordered by creation time.
            val timelineQuery = RelatedQuery.builder()
                .id(relatedOoi.id)
                .type(RelatedQuery.Type.REVIEWS)
                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                .build()
            val dataSource: OoiDataSource = RelatedDataSource(timelineQuery)

            val forceRefreshOnInitialLoad = arguments?.getBoolean("force_refresh_on_initial_load", false) ?: false
            dataSource.isForceRefreshOnInitialLoad = forceRefreshOnInitialLoad

            // At most two reviews are shown, which matches the `> 2` threshold in `onResult`.
            // Answer buttons follow the same create flag as this fragment's own button.
            commentsFragment = RelatedFragment.newBuilder()
                .setDataSource(dataSource)
                .setEmptyViewConfig(emptyViewConfig)
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setMaxVisibleItems(2)
                .setShowAnswerButtons(showCreateButton)
                .build()

            childFragmentManager
                .beginTransaction()
                .add(R.id.comments_fragment_container, commentsFragment, commentsFragmentTag)
                .commit()
        }

        val ratingLayout = layoutHolder.findView<ViewGroup>(R.id.rating_layout)
        ratingText = layoutHolder.findView(R.id.text_rating)
        ratingView = layoutHolder.findView(R.id.rating_view)
        ratingCountText = layoutHolder.findView(R.id.text_rating_count)
        fiveStarView = layoutHolder.findView(R.id.percentage_view_five_star)
        fourStarView = layoutHolder.findView(R.id.percentage_view_four_star)
        threeStarView = layoutHolder.findView(R.id.percentage_view_three_star)
        twoStarView = layoutHolder.findView(R.id.percentage_view_two_star)
        oneStarView = layoutHolder.findView(R.id.percentage_view_one_star)

        // Also guards the divisions below: with a count of zero, the per-star shares would divide
        // by zero.
        if (rating <= 0.0 || ratingCount <= 0) {
            ratingLayout.visibility = View.GONE
        } else {
            ratingLayout.visibility = View.VISIBLE
            ratingLayout.setOnClickListener { view -> onReviewsClick(view) }

            // The "#.#" pattern keeps at most one decimal and drops a trailing zero, so 4.0 shows
            // as "4" and 3.67 as "3.7".
            ratingText?.text = DecimalFormat("#.#").format(rating)
            ratingView?.setRating(rating, false)

            ratingCountText?.text = TextFormatter.TextBuilderFactory.from(requireContext())
                .append(ratingCount.toString())
                .build()

            fiveStarView?.setPercentage(MathUtils.roundPercentage(ratingDetails.fiveStar.toDouble() / ratingCount * 100))
            fourStarView?.setPercentage(MathUtils.roundPercentage(ratingDetails.fourStar.toDouble() / ratingCount * 100))
            threeStarView?.setPercentage(MathUtils.roundPercentage(ratingDetails.threeStar.toDouble() / ratingCount * 100))
            twoStarView?.setPercentage(MathUtils.roundPercentage(ratingDetails.twoStar.toDouble() / ratingCount * 100))
            oneStarView?.setPercentage(MathUtils.roundPercentage(ratingDetails.oneStar.toDouble() / ratingCount * 100))
        }

        showMoreReviewsButton = layoutHolder.findView(R.id.button_show_further_reviews)
        // Starts hidden, and only `onResult` can make it visible.
        showMoreReviewsButton?.visibility = View.GONE
        showMoreReviewsButton?.setOnClickListener { view -> onShowMoreClick(view) }

        createReviewButton = layoutHolder.findView(R.id.button_create_review)
        if (!showCreateButton) {
            createReviewButton?.visibility = View.GONE
        }
        createReviewButton?.setOnClickListener { view -> onCreateReviewClick(view) }

        return layoutHolder.view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Unlike the optional rating numbers, the arguments themselves, the related item and the
        // rating details are required.
        val arguments = arguments ?: throw IllegalArgumentException("Must not be started without arguments")

        relatedOoi = BundleUtils.getRelatedOoi(arguments, "relatedOoi")
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")

        // Missing rating values default to 0, which hides the summary.
        rating = arguments.getDouble("rating", 0.0)
        ratingCount = arguments.getInt("rating_count", 0)

        ratingDetails = BundleUtils.getRatingDetails(arguments, "rating_details")
            ?: throw IllegalArgumentException("Must not be started without ratingDetails argument")

        // `getBoolean` without a default returns false for a missing key, so true is used only
        // when there are no arguments.
        showCreateButton = this.arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onAuthorClick(fragment: RelatedFragment, item: OoiDetailed, author: Author) {
        OoiNavigator.showAuthor(this, author)
    }

    override fun onImageClick(fragment: RelatedFragment, item: OoiDetailed, index: Int) {
        OoiNavigator.openImageGallery(this, item, index, fragment.getSharedElements(item))
    }

    override fun onEditClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.openCommentOrTask(this, item)
    }

    /**
     * The button appears only when more reviews exist than the two shown. A total of 5 makes it
     * visible, while 2, or no pager data at all (counted as 0), hides it.
     */
    override fun onResult(fragment: RelatedFragment, pagerData: PagerData<OoiDetailed>?) {
        showMoreReviewsButton?.also { button ->
            val totalCount = pagerData?.pager?.totalCount ?: 0
            button.visibility = if (totalCount > 2) View.VISIBLE else View.GONE
        }
    }

    override fun onAnswerClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.createAnswer(this, item)
    }

    override fun onShowAnswersClick(fragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.showAnswers(this, item, showCreateButton)
    }

    /**
     * Handles the click on the ratings view by navigating to the [CommentsAndTasksFragment].
     */
    private fun onReviewsClick(view: View) {
        // This opens the same full reviews screen as "show further reviews" and passes the create
        // flag on.
        delegate.openFragment(
            CommentsAndTasksFragment.createFragment(
                CommentsAndTasksFragment.ContributionType.REVIEWS, relatedOoi, showCreateButton
            ), null
        )
    }

    /**
     * Handles the click on the 'write review' button by navigating to the [CommentEditFragment]
     * if the user is logged in or by showing the login if the user isn't logged in.
     */
    private fun onCreateReviewClick(view: View) {
        // The login state is checked on each click: signed-in users get the review editor for this
        // item, and others are sent to login.
        MembershipGates.observeUserPresence(this) { isLoggedIn ->
            if (isLoggedIn) {
                delegate.openFragment(
                    ContributionFragment.createEditor(
                        null,
                        ContributionFragment.ContributionType.REVIEW,
                        relatedOoi
                    ),
                    null
                )
            } else {
                OoiNavigator.showLogin(this)
            }
        }
    }

    /** Handles the click on the 'show further reviews' button by navigating to the [CommentsAndTasksFragment]. */
    private fun onShowMoreClick(view: View) {
        delegate.openFragment(
            CommentsAndTasksFragment.createFragment(
                CommentsAndTasksFragment.ContributionType.REVIEWS, relatedOoi, showCreateButton
            ), null
        )
    }

    /** Reloads the embedded comments list. */
    fun reloadComments() {
        // Does nothing once the fragment is detached or its state is saved. If no child with the
        // tag is found, the safe cast yields null and nothing is reloaded.
        if (!isDetached && !isStateSaved) {
            (childFragmentManager.findFragmentByTag("comments_fragment") as? RelatedFragment)?.reload()
        }
    }

    companion object {
        @Keep
        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi, rating: Double, ratingCount: Int, ratingDetails: RatingDetails,
            showCreateButton: Boolean, forceRefreshOnInitialLoad: Boolean
        ): RatingsPreviewFragment {
            // These keys must match the ones read in `onCreate` and `onCreateView`.
            val bundle = Bundle().also {
                BundleUtils.put(it, "relatedOoi", relatedOoi)
                it.putDouble("rating", rating)
                it.putInt("rating_count", ratingCount)
                it.putBoolean("show_create_button", showCreateButton)
                it.putBoolean("force_refresh_on_initial_load", forceRefreshOnInitialLoad)
                BundleUtils.put(it, "rating_details", ratingDetails)
            }

            return RatingsPreviewFragment().also {
                it.arguments = bundle
            }
        }
    }
}
