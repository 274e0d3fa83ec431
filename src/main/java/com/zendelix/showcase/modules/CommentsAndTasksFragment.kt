/*
 * Shows one kind of contribution (reviews, questions, tasks, comments or posts) for a related
 * object by embedding a RelatedFragment list, plus an add button and, for reviews, a rating bar.
 * The companion factories write the arguments, and onCreate reads and validates them. onCreateView
 * inflates the layout and adds the child list once. onActivityCreated observes the user and the
 * assessment to toggle the add button and the rating bar. The currentUser and assessment fields
 * keep the latest emissions and decide whether a click opens an editor or the login screen, while
 * onStart and onStop bracket the speed-dial receiver used to create tasks.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.SpeedDialFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.RatingView
import app.related.RelatedFragment
import app.viewmodel.AssessmentViewModel
import app.viewmodel.SharedUserViewModel
import app.ui.binding.LayoutHolder
import app.quadelia.EmptyStateModel
import app.content.RelatedDataSource
import app.extensions.canExecuteTransaction
import app.extensions.toRelatedOoi
import app.menu.OoiNavigator
import comments.SharedElementTransitions
import de.alpstein.alpregio.HistorischesWeserbergland.R
import com.zendelix.navigation.R as NavigationR

/**
 * Acts as the item action listener of the embedded list and supplies the shared elements used for
 * transitions into contribution editors.
 */
class CommentsAndTasksFragment : ToolbarFragment(), RelatedFragment.ItemActionListener, SharedElementTransitions.SharedElementProvider {

    /**
     * Chosen by the caller through the factories; POSTS has its own title and empty state but is
     * queried as COMMENTS in buildRelatedQuery.
     */
    enum class ContributionType {
        REVIEWS,
        QUESTIONS,
        TASKS,
        COMMENTS,
        POSTS
    }

    /**
     * Assigned only in onCreate, so every later lifecycle method and buildRelatedQuery rely on
     * onCreate having run first.
     */
    private lateinit var type: ContributionType

    private lateinit var relatedOoi: RelatedOoi

    /**
     * When false, the rating bar is hidden, nothing is observed so the add button stays GONE, and
     * the list and answers screen are told not to offer answer buttons.
     */
    private var showCreateButton = true

    private lateinit var viewModel: SharedUserViewModel

    private lateinit var ooiAssessmentViewModel: AssessmentViewModel

    /**
     * Latest value from the user observer; null sends clicks to the login screen, and it stays
     * null when showCreateButton is false because nothing is observed.
     */
    private var currentUser: User? = null

    /**
     * Latest review assessment; a non-null id hides the add button, and while it is null
     * onRatingChanged ignores taps.
     */
    private var assessment: AssessmentViewModel.Assessment? = null

    private var addButton: View? = null

    private var ratingView: RatingView? = null

    /**
     * Built in onCreate and registered only between onStart and onStop, so speed-dial selections
     * are handled only while the fragment is started.
     */
    private var menuListener: SpeedDialFragment.SpeedDialItemReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Turns the speed-dial choice into a task editor; the boolean is true for an inspection
        // and false for a plain task, and an unknown item id is ignored.
        menuListener = object : SpeedDialFragment.SpeedDialItemReceiver() {
            override fun onItemSelected(selectedItemId: Int) {
                when (selectedItemId) {
                    R.id.new_inspection -> delegate.showFragment(
                        TaskEditFragment.fromRelatedOoi(null, true, relatedOoi),
                        null
                    )
                    R.id.new_task -> delegate.showFragment(
                        TaskEditFragment.fromRelatedOoi(null, false, relatedOoi),
                        null
                    )
                }
            }
        }

        // Both view models are scoped to this fragment rather than its activity.
        viewModel = ViewModelProvider(this).get(SharedUserViewModel::class.java)
        ooiAssessmentViewModel = ViewModelProvider(this).get(AssessmentViewModel::class.java)

        // Missing arguments, a missing related object or an invalid one all fail fast, before any
        // view is built.
        val relatedOoi = arguments?.let {
            BundleUtils.getRelatedOoi(it, ARG_RELATED_OOI)
        } ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        if (!relatedOoi.isValid) {
            throw IllegalArgumentException("Must not be started with invalid relatedOoi argument")
        }
        this.relatedOoi = relatedOoi

        // The safe cast means a value of another type under this key throws just like a missing
        // one.
        this.type = arguments?.getSerializable(ARG_TYPE) as? ContributionType
            ?: throw IllegalArgumentException("Must not be started without type argument")
        // The true default applies only when arguments is null; Bundle.getBoolean yields false for
        // an absent key.
        this.showCreateButton = arguments?.getBoolean(ARG_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_ooi_comments_and_tasks_module,
            inflater,
            container,
        )

        val toolbar = holder.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        // Starts GONE; only the user observer in onActivityCreated can show it, so it stays hidden
        // when creation is disabled.
        addButton = holder.findView(R.id.fab_add)
        addButton?.apply {
            visibility = View.GONE
            setOnClickListener { onAddButtonClicked(it) }
        }

        val ratingLayout = holder.findView<View>(R.id.rating_layout)
        // The rating bar exists only for reviews that may be created; it stays INVISIBLE until the
        // first assessment arrives, so no placeholder rating is shown.
        if (type == ContributionType.REVIEWS && showCreateButton) {
            ratingLayout?.visibility = View.VISIBLE

            ratingView = holder.findView(R.id.rating_view) as RatingView?
            ratingView?.apply {
                visibility = View.INVISIBLE
                setOnRatingChangedListener { rating ->
                    onRatingChanged(rating)
                }
            }
        } else {
            ratingLayout?.visibility = View.GONE
        }

        // After recreation the child manager restores the list into the container, so adding again
        // only when the container is empty avoids a duplicate list.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null && canExecuteTransaction(this)) {
            val emptyState = buildEmptyState(requireContext(), type)
            val relatedQuery = buildRelatedQuery(type)

            val relatedFragment = RelatedFragment.newBuilder()
                .setDataSource(
                    RelatedDataSource(relatedQuery)
                        .apply {
                            // Absent key or null arguments both give false, so the first load
                            // refreshes only when a factory asked for it.
                            isForceRefreshOnInitialLoad = arguments?.getBoolean(ARG_FORCE_REFRESH_ON_INITIAL_LOAD, false) ?: false
                        }
                )
                .setEmptyViewConfig(emptyState)
                .setShowAnswerButtons(showCreateButton)
                .build()
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, relatedFragment)
                .commit()
        }

        markInsetsHandled(holder.findView(R.id.fragment_container))

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With creation disabled neither observer is attached, leaving currentUser null, the add
        // button GONE and the rating layout already hidden.
        if (!showCreateButton) {
            return
        }

        // Both observers touch the add button; if an assessment with an id arrives first it hides
        // the button, and a later user emission checks the same id and keeps it GONE.
        viewModel.user.observe(observerLifecycleOwner) {
            currentUser = it
            // Any emission shows the button, including a null user, unless a review already
            // exists; a click then leads to login instead of an editor.
            addButton?.visibility = if (type == ContributionType.REVIEWS && assessment?.id != null) View.GONE else View.VISIBLE
        }

        if (type == ContributionType.REVIEWS) {
            ooiAssessmentViewModel.observeAssessment(relatedOoi.id)
                .observe(observerLifecycleOwner) { assessment ->
                    this.assessment = assessment
                    // A null assessment or a null rating value shows 0.0, and the bar becomes
                    // visible on the first emission whatever its content.
                    ratingView?.setRating(this.assessment?.assessment ?: 0.0, false)
                    ratingView?.visibility = View.VISIBLE
                    if (this.assessment?.id != null) {
                        addButton?.visibility = View.GONE
                    }
                }
        }
    }

    override fun onStart() {
        super.onStart()

        // Paired with the unregister in onStop, so the receiver is added once per start.
        menuListener?.let {
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(it, SpeedDialFragment.SpeedDialItemReceiver.createFilter())
        }
    }

    override fun onStop() {
        menuListener?.let {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(it)
        }

        super.onStop()
    }

    /**
     * Dispatches on type: reviews and questions open an empty editor, tasks open the speed dial
     * whose choice returns through menuListener, and comments and posts do nothing even for a
     * logged-in user.
     */
    private fun onAddButtonClicked(view: View) {
        if (currentUser != null) {
            when (type) {
                ContributionType.REVIEWS -> delegate.showFragment(
                    ContributionFragment.createEditor(
                        id = null,
                        type = ContributionFragment.ContributionType.REVIEW,
                        relatedOoi = relatedOoi,
                    ),
                    getSharedElements()
                )
                ContributionType.QUESTIONS -> delegate.showFragment(
                    ContributionFragment.createEditor(
                        id = null,
                        type = ContributionFragment.ContributionType.QUESTION,
                        relatedOoi = relatedOoi,
                    ),
                    getSharedElements()
                )
                ContributionType.TASKS -> {
                    // The class name is the dialog tag, which lets showDialogIfAbsent skip opening
                    // a second speed dial.
                    showDialogIfAbsent(
                        SpeedDialFragment.newInstance(menuResource = R.menu.new_task_menu),
                        SpeedDialFragment::class.java.name
                    )
                }
                else -> {
                    // other types not supported here
                }
            }
        } else {
            OoiNavigator.showLogin(this)
        }
    }

    /**
     * Taps before the first assessment emission are dropped; afterwards the review editor opens
     * with the existing assessment id (null for a new review) and the tapped value, e.g. tapping
     * 4.0 passes initialRating 4.0.
     */
    private fun onRatingChanged(rating: Double) {
        val assessment = assessment ?: return

        if (currentUser != null) {
            delegate.showFragment(
                ContributionFragment.createEditor(
                    id = assessment.id,
                    type = ContributionFragment.ContributionType.REVIEW,
                    relatedOoi = relatedOoi,
                    initialRating = rating
                ),
                getSharedElements()
            )
        } else {
            OoiNavigator.showLogin(this)
        }

        // The bar is reset to 0.0 after every handled tap, whether the editor or the login screen
        // was opened.
        ratingView?.setRating(0.0, false)
    }

    /**
     * Callbacks from the embedded list; each is forwarded to OoiNavigator with this fragment as
     * the origin.
     */
    override fun onAuthorClick(commentsFragment: RelatedFragment, item: OoiDetailed, author: Author) {
        OoiNavigator.showAuthor(this, author)
    }

    /**
     * The gallery transition uses the list's shared elements for the tapped item, not this
     * fragment's rating bar.
     */
    override fun onImageClick(commentsFragment: RelatedFragment, item: OoiDetailed, index: Int) {
        OoiNavigator.openImageGallery(
            this,
            item,
            index,
            commentsFragment.getSharedElements(item),
        )
    }

    override fun onEditClick(commentsFragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.openCommentOrTask(this, item)
    }

    override fun onShowAnswersClick(commentsFragment: RelatedFragment, item: OoiDetailed) {
        // Passing showCreateButton on keeps the answers screen's create option in line with this
        // screen.
        OoiNavigator.showAnswers(this, item, showCreateButton)
    }

    override fun onAnswerClick(commentsFragment: RelatedFragment, item: OoiDetailed) {
        OoiNavigator.createAnswer(this, item)
    }

    /**
     * Returns at most one pair, the rating bar's parent, so the list is empty for every type
     * except reviews with creation enabled; extras are ignored.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val list = ArrayList<Pair<View, String>>()
        (ratingView?.parent as? View)?.let {
            list.add(Pair<View, String>(it, ViewCompat.getTransitionName(it)))
        }
        return list
    }

    /**
     * Needs relatedOoi, so it may only be called after onCreate; results are sorted by creation
     * time.
     */
    fun buildRelatedQuery(type: ContributionType): RelatedQuery {
        val relatedQueryType = when (type) {
            ContributionType.REVIEWS -> RelatedQuery.Type.REVIEWS
            ContributionType.QUESTIONS -> RelatedQuery.Type.QUESTIONS
            ContributionType.TASKS -> RelatedQuery.Type.TASKS
            ContributionType.COMMENTS -> RelatedQuery.Type.COMMENTS
            // Posts share the comments query; only their title and empty state differ.
            ContributionType.POSTS -> RelatedQuery.Type.COMMENTS
        }

        return RelatedQuery.Companion.builder()
            .id(relatedOoi.id)
            .type(relatedQueryType)
            .sortBy(RelatedQuery.SortBy.CREATED_AT)
            .build()
    }

    companion object {
        /**
         * Argument keys shared by createFragment and onCreate; the title key written in
         * createFragment is a literal without a constant.
         */
        private const val ARG_RELATED_OOI = "relatedOoi"
        private const val ARG_TYPE = "type"
        private const val ARG_SHOW_CREATE_BUTTON = "show_create_button"
        private const val ARG_FORCE_REFRESH_ON_INITIAL_LOAD = "force_refresh_on_initial_load"

        /**
         * Tasks and comments get no hint line, and posts use their own image instead of the
         * comments drawable.
         */
        fun buildEmptyState(context: Context, type: ContributionType): EmptyStateModel {
            return when (type) {
                ContributionType.REVIEWS -> EmptyStateModel.newBuilder()
                    .setImageRes(R.drawable.comments_empty)
                    .setText(context.getString(NavigationR.string.comments_firstReviewTitle))
                    .setHint(context.getString(NavigationR.string.comments_firstReviewText))
                    .build()
                ContributionType.QUESTIONS -> EmptyStateModel.newBuilder()
                    .setImageRes(R.drawable.comments_empty)
                    .setText(context.getString(NavigationR.string.contribution_firstQuestion_title))
                    .setHint(context.getString(NavigationR.string.contribution_firstQuestion_text))
                    .build()
                ContributionType.TASKS -> EmptyStateModel.newBuilder()
                    .setImageRes(R.drawable.tasks_empty)
                    .setText(context.getString(NavigationR.string.task_no_content))
                    .build()
                ContributionType.COMMENTS -> EmptyStateModel.newBuilder()
                    .setImageRes(R.drawable.comments_empty)
                    .setText(context.getString(NavigationR.string.comment_create))
                    .build()
                ContributionType.POSTS -> EmptyStateModel.newBuilder()
                    .setImageRes(R.drawable.ic_comment_200)
                    .setText(context.getString(NavigationR.string.socialgroups_first_post_title))
                    .setHint(context.getString(NavigationR.string.socialgroups_first_post_text))
                    .build()
            }
        }

        /**
         * Title resource stored in the arguments by createFragment for each type.
         */
        fun getTitleResId(type: ContributionType) = when (type) {
            ContributionType.REVIEWS -> NavigationR.string.contribution_reviews
            ContributionType.QUESTIONS -> NavigationR.string.contribution_questions
            ContributionType.TASKS -> NavigationR.string.tasks_and_inspections
            ContributionType.COMMENTS -> NavigationR.string.comments
            ContributionType.POSTS -> NavigationR.string.groups_posts_title
        }

        @JvmStatic
        fun createFromSnippetWithRefresh(
            type: ContributionType,
            ooiSnippet: OoiSnippet,
            forceRefreshOnInitialLoad: Boolean = false,
        ): CommentsAndTasksFragment {
            // A snippet without premium meta, or with a null access flag, allows creation; only an
            // explicit false hides it.
            val showCreateButton = ooiSnippet.meta.premium?.isUserAccess ?: true
            return createFragment(type, ooiSnippet.toRelatedOoi(), showCreateButton, forceRefreshOnInitialLoad)
        }

        /**
         * Same as createFromSnippetWithRefresh with the initial force refresh left off.
         */
        @JvmStatic
        fun createFromSnippet(
            type: ContributionType,
            ooiSnippet: OoiSnippet,
        ): CommentsAndTasksFragment = createFromSnippetWithRefresh(type, ooiSnippet)

        @JvmStatic
        fun createFragment(
            type: ContributionType,
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean,
            forceRefreshOnInitialLoad: Boolean = false,
        ): CommentsAndTasksFragment {

            // Every value that onCreate and onCreateView read is written here, so fragments built
            // through these factories pass the argument checks as long as the related object is
            // valid.
            val args = Bundle().apply {
                putSerializable(ARG_TYPE, type)
                putInt("module_title_id", getTitleResId(type))
                BundleUtils.put(this, ARG_RELATED_OOI, relatedOoi)
                putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
                putBoolean(ARG_FORCE_REFRESH_ON_INITIAL_LOAD, forceRefreshOnInitialLoad)
            }

            return CommentsAndTasksFragment().apply {
                arguments = args
            }
        }
    }
}
