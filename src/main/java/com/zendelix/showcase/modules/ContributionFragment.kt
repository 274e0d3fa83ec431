/*
 * Edits or creates a comment-like object in one of five contribution kinds, using a fragment whose
 * arguments are always packed by the companion factories. Those arguments carry the type, the
 * related object, an optional existing id, a starting rating and the text and label of a related
 * comment. onCreate reads and checks them, and onCreateView shows or hides the rating, question
 * text, text field and experienced-at controls by type. User input reaches the view model through
 * bindEditAction. Loaded data or an observed assessment can redirect to a fresh editor for a
 * question or for another review, and saving a rating of 3 or more shows the review dialogs.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.views.RatingView
import app.dialog.DatePickerFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.extensions.canExecuteTransaction
import app.extensions.toTextsBuilder
import formatting.DateFormatter
import formatting.TextFormatter
import inappreview.ReviewDialogs
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.AssessmentViewModel
import app.viewmodel.CommentEditViewModel
import app.viewmodel.EditOoiViewModel
import views.ViewFinder

/**
 * Edit a review, question, answer, image comment or post.
 */
class ContributionFragment() : BaseOoiEditFragment<Comment, Comment.Builder>(), DatePickerFragment.DatePickerListener {

    // region Types

    enum class ContributionType {
        REVIEW,
        QUESTION,
        ANSWER,
        IMAGES,
        POST,
    }

    // endregion Types

    // region Private instance fields

    private lateinit var type: ContributionType
    /**
     * Set in onCreate from the arguments, so it must not be read before onCreate has run; onCreate
     * throws if it is missing or invalid.
     */
    private lateinit var relatedOoi: RelatedOoi
    /**
     * Only matters for ANSWER: a QUESTION label picks the answer header and hint, and any other
     * label or null picks the generic comment strings.
     */
    private var relatedCommentLabel: Label? = null
    private var relatedCommentText: String? = null

    /**
     * Built in onCreate from the context; it formats the loaded experienced-at date and turns a
     * picked timestamp into text.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * These view references stay null until onCreateView runs, which is why every use goes through
     * a safe call.
     */
    private var ratingView: RatingView? = null
    private var commentEditText: EditText? = null
    private var experiencedAtButton: SelectionButton? = null

    /**
     * Created for every type, but its assessment stream is only observed for REVIEW.
     */
    private lateinit var ooiAssessmentViewModel: AssessmentViewModel

    // endregion Private instance fields

    // region Overrides

    override fun createViewModel(): EditOoiViewModel<Comment, Comment.Builder> {
        // Passing the fragment as owner scopes the edit view model to this fragment instance.
        return ViewModelProvider(this).get(CommentEditViewModel::class.java)
    }

    override fun getCustomLayoutRes(): Int {
        return R.layout.layout_edit_comment
    }

    override val deleteLabelRes: Int get() {
        return NavigationR.string.alert_delete_text
    }

    override val resetAlertRes: Int get() {
        return NavigationR.string.alert_discard_comment
    }

    override val isMapEnabled: Boolean get() {
        return false
    }

    override val isRecentTrackingEnabled: Boolean get() {
        return false
    }

    override val isTitleEditable: Boolean get() {
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only reviews watch the user's assessment of the related object; each update can redirect
        // to another review editor or refresh the stars.
        if (type == ContributionType.REVIEW) {
            ooiAssessmentViewModel.observeAssessment(relatedOoi.id)
                .observe(
                    getObserverLifecycleOwner(),
                    Observer { assessment: AssessmentViewModel.Assessment -> onAssessmentChanged(assessment) }
                )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null arguments bundle and a missing related object both end in the same
        // IllegalArgumentException.
        val initial: RelatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, KEY_RELATED_OOI) }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        relatedOoi = initial
        require(relatedOoi.isValid) { "Must not be started with invalid relatedOoi argument" }

        // The safe cast treats a value of the wrong type the same as a missing one, so both throw.
        type = arguments?.getSerializable(KEY_TYPE) as? ContributionType
            ?: throw IllegalArgumentException("Must not be started without type argument")

        relatedCommentLabel = arguments?.getSerializable(KEY_RELATED_COMMENT_LABEL) as? Label
        relatedCommentText = arguments?.getString(KEY_RELATED_COMMENT_TEXT)

        // Checks the nested initial-args bundle on its own and throws IllegalArgumentException if
        // its related object is missing or invalid.
        validateInitialArgs()

        ooiAssessmentViewModel = ViewModelProvider(this).get(AssessmentViewModel::class.java)

        dateFormatter = TextFormatter.withContext(requireContext()).build().dateFormatter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If the base class builds no view, nothing below can be looked up, so null is passed on.
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val viewFinder = ViewFinder(rootView)

        rightButton?.visibility = View.GONE

        val ratingLayout: View? = viewFinder.find(R.id.rating_layout)
        ratingView = viewFinder.find(R.id.rating_view) as RatingView?

        if (type == ContributionType.REVIEW) {
            ratingLayout?.visibility = View.VISIBLE
            // The starting rating comes from ARG_ASSESSMENT, which createEditor sets to 0.0 unless
            // a review was created with a rating.
            ratingView?.setRating(arguments?.getDouble(ARG_ASSESSMENT, 0.0) ?: 0.0, false)
            ratingView?.setOnRatingChangedListener { ratingValue -> onRatingChanged(ratingValue) }
        } else {
            ratingLayout?.visibility = View.GONE
        }

        val relatedCommentText: String? = arguments?.getString(KEY_RELATED_COMMENT_TEXT)
        // The related text is shown only for an ANSWER with non-blank text whose related object is
        // a comment; for example, an ANSWER with blank text keeps the view hidden.
        val relatedCommentTextView: TextView? = viewFinder.find(R.id.question_text) as TextView?
        if (type == ContributionType.ANSWER && relatedCommentText != null && !relatedCommentText.isBlank()
            && relatedOoi.getType() === OoiType.COMMENT
        ) {
            relatedCommentTextView?.visibility = View.VISIBLE
            relatedCommentTextView?.text = relatedCommentText
        } else {
            relatedCommentTextView?.visibility = View.GONE
        }

        val headerEditText: TextView? = viewFinder.find(R.id.header_edit_text_comment) as TextView?
        commentEditText = viewFinder.find(R.id.edit_text_comment) as EditText?

        if (type == ContributionType.IMAGES) {
            headerEditText?.visibility = View.GONE
            commentEditText?.visibility = View.GONE
        } else {
            headerEditText?.visibility = View.VISIBLE
            headerEditText?.setText(
                when (type) {
                    ContributionType.QUESTION -> NavigationR.string.question_edit_header
                    ContributionType.REVIEW -> NavigationR.string.comment_optional
                    ContributionType.POST -> NavigationR.string.socialgroups_Comment_field
                    ContributionType.ANSWER -> if (relatedCommentLabel === Label.QUESTION) NavigationR.string.answer_edit_header else NavigationR.string.comment
                    ContributionType.IMAGES -> 0
                }
            )

            commentEditText?.setHint(
                when (type) {
                    ContributionType.QUESTION -> NavigationR.string.question_text_required
                    ContributionType.REVIEW -> NavigationR.string.comment_hint
                    ContributionType.POST -> NavigationR.string.socialgroups_post_hint_text
                    ContributionType.ANSWER -> if (relatedCommentLabel === Label.QUESTION) NavigationR.string.answer_text_required else NavigationR.string.comment_text_required
                    ContributionType.IMAGES -> 0
                }
            )

            commentEditText?.visibility = View.VISIBLE
            // Each edit starts from the current texts, so other text fields are kept, then writes
            // the same string as both long text and teaser text.
            registerTextWatcher(commentEditText, object : SimpleTextWatcher() {
                override fun afterTextEdited(editable: Editable) {
                    viewModel.bindEditAction { builder, currentData ->
                        val texts = currentData.texts.toTextsBuilder()
                            .longText(editable.toString())
                            .build()
                        builder.texts(texts)
                        builder.teaserText(editable.toString())
                    }
                }
            })
        }

        experiencedAtButton = viewFinder.find(R.id.btn_experienced_at) as SelectionButton?
        val experiencedAtLayout: ViewGroup = viewFinder.find(R.id.new_comment_details_layout) as ViewGroup
        // The experienced-at date applies only to reviews of a TOUR; every other combination hides
        // the layout.
        if (type == ContributionType.REVIEW) {
            if (relatedOoi.getType() === OoiType.TOUR) {
                experiencedAtLayout.visibility = View.VISIBLE

                experiencedAtButton?.setStartImage(R.drawable.ic_date_range_24dp)
                experiencedAtButton?.setOnClickListener { view -> onExperiencedAtClicked(view) }
            } else {
                experiencedAtLayout.visibility = View.GONE
            }
        } else {
            experiencedAtLayout.visibility = View.GONE
        }

        setBottomBehaviorEnabled(false)

        return viewFinder.getRoot()
    }

    /**
     * Null data is ignored until a real object arrives.
     */
    override fun onDataLoaded(data: Comment?) {
        if (data == null) {
            return
        }
        val args: Bundle? = arguments
        // A new contribution gets its id once loaded, so the later redirect checks compare against
        // the real id, not a missing key.
        if (args != null && !args.containsKey(KEY_OOI_ID)) {
            args.putString(KEY_OOI_ID, data.id)
        }

        // A redirect has already replaced this editor, so the rest of the loaded data is not
        // shown.
        if (!redirectIfQuestion(data)) {
            return
        }

        if (data.experiencedAt != null) {
            if (experiencedAtButton != null) {
                // The date is shown numerically and includes the year.
                experiencedAtButton?.setSubText(
                    dateFormatter.from(data.experiencedAt).format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
                )
            }
        } else {
            // With no date, the sub text is cleared.
            experiencedAtButton?.setSubText(null)
        }

        // The stored assessment is an integer, so 4 shows as 4.0 stars.
        ratingView?.setRating(data.assessment.toDouble(), false)

        val texts = data.texts
        TextViewHelper.setTextIfUnfocused(commentEditText, texts?.long)
    }

    /**
     * Comments have no geometry, so the base editing hook is left empty.
     */
    override fun onEditGeometry() {
        // do nothing
    }

    override fun onSavedClosed() {
        // The current object is read at close time, so the rating the user last bound decides the
        // prompt.
        val data: Comment? = this.viewModel.ooi.getValue()
        if (data != null) {
            // For example, a saved rating of 2 skips the dialogs, while 3 shows them if a fragment
            // transaction can run now; super always runs afterwards.
            if (data.assessment >= 3 && canExecuteTransaction(this)) {
                // Only show the review dialogs if the rating is 3 or more
                ReviewDialogs.showDialog(activity)
            }
        }

        super.onSavedClosed()
    }

    // endregion Overrides

    // region Helper methods

    /**
     * Make sure the initial args contain a valid relatedOoi.
     */
    private fun validateInitialArgs() {
        // Reads the nested bundle that createEditor fills beside the main arguments.
        val initialArgs: Bundle? = arguments?.getBundle(ARG_INITIAL_ARGS)
        val relatedOoi: RelatedOoi = initialArgs?.let { BundleUtils.getRelatedOoi(it, KEY_RELATED_OOI) }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi initialArgs argument")
        if (!relatedOoi.isValid) {
            throw IllegalArgumentException("Invalid InitialArgs provided")
        }
    }

    /**
     * Redirect to the question editor if the given data corresponds to a question.
     */
    private fun redirectIfQuestion(data: Comment): Boolean {
        // Returns false after opening a QUESTION editor with the same id and related object; true
        // means the caller goes on filling this editor. The toolbar update runs before navigating.
        if (data.labels.contains(Label.QUESTION) && type != ContributionType.QUESTION) {
            onToolbarUpdate()
            delegate.navigate(
                createEditor(
                    arguments?.getString(KEY_OOI_ID),
                    ContributionType.QUESTION,
                    relatedOoi
                ),
                null
            )
            return false
        }
        return true
    }

    private fun onAssessmentChanged(assessment: AssessmentViewModel.Assessment) {
        // A false return means another editor has been opened, so the stars here are left alone.
        if (!redirectIfForeignAssessment(assessment)) {
            return
        }

        // A null assessment falls back to the rating passed in the arguments, and to 0.0 when that
        // is absent too.
        ratingView?.setRating(assessment.assessment ?: (arguments?.getDouble(ARG_ASSESSMENT, 0.0) ?: 0.0), false)
    }

    /**
     * Redirect to the review editor of the given assessment if it isn't the one being edited here.
     */
    private fun redirectIfForeignAssessment(assessment: AssessmentViewModel.Assessment): Boolean {
        // A null id means the user has no assessment yet, so this editor stays.
        if (assessment.id != null) {
            val ourAssessmentId = arguments?.getString(KEY_OOI_ID)
            // A new review has no stored id, so any existing assessment differs and opens its own
            // editor; a null rating there is passed as 0.0.
            if (assessment.id != ourAssessmentId) {
                val rating = assessment.assessment ?: 0.0
                onToolbarUpdate()
                delegate.navigate(
                    createEditor(
                        assessment.id,
                        ContributionType.REVIEW,
                        relatedOoi,
                        rating
                    ),
                    null
                )
                return false
            }
        }
        return true
    }

    private fun onRatingChanged(rating: Double) {
        // The rating is truncated to an integer, so 3.5 is stored as 3.
        viewModel.bindEditAction { builder, _ ->
            builder.assessment(rating.toInt())
        }
    }

    private fun onExperiencedAtClicked(v: View) {
        // The picker gets the current time for both values, and the class name is the tag
        // showDialogIfAbsent is given.
        showDialogIfAbsent(
            DatePickerFragment.newInstance(
                System.currentTimeMillis(),
                System.currentTimeMillis()
            ), DatePickerFragment::class.java.getName()
        )
    }

    override fun onDateSelected(fragment: DatePickerFragment, timestamp: Long) {
        // The picked timestamp is stored as text made by the date formatter, not as raw
        // milliseconds.
        viewModel.bindEditAction { builder, _ ->
            builder.experiencedAt(dateFormatter.formatMillis(timestamp).toText())
        }
    }

    // endregion Helper methods

    companion object {

        /**
         * Argument keys shared by the factories, which write them, and the lifecycle methods,
         * which read them.
         */
        private const val KEY_TYPE: String = "type"

        private const val KEY_OOI_ID: String = "ooi_id"

        /**
         * Holds the title resource chosen by getTitleRes for the given type.
         */
        private const val KEY_MODULE_TITLE_ID: String = "module_title_id"

        private const val KEY_RELATED_OOI: String = "relatedOoi"

        private const val KEY_LABEL: String = "label"

        /**
         * Names the nested bundle of starting values that validateInitialArgs checks.
         */
        private const val ARG_INITIAL_ARGS: String = "initial_args"

        private const val KEY_RELATED_COMMENT_LABEL: String = "related_comment_label"

        private const val KEY_RELATED_COMMENT_TEXT: String = "related_comment_text"

        private const val ARG_ASSESSMENT: String = "assessment"

        @JvmStatic
        fun fromSnippet(comment: CommentSnippet): ContributionFragment {
            val type: ContributionType
            type = if (comment.labels.contains(Label.QUESTION)) {
                ContributionType.QUESTION
            } else if (comment.labels.contains(Label.POST)) {
                ContributionType.POST
            } else {
                ContributionType.REVIEW
            }
            val rating: Double? = if (type == ContributionType.REVIEW) comment.assessment?.toDouble() else null
            return createEditor(
                comment.id,
                type,
                comment.`for`,
                rating
            )
        }

        @JvmStatic
        fun forType(type: ContributionType, relatedOoi: RelatedOoi): ContributionFragment {
            return createEditor(
                id = null,
                type = type,
                relatedOoi = relatedOoi
            )
        }

        @JvmStatic
        fun createEditor(
            id: String? = null,
            type: ContributionType,
            relatedOoi: RelatedOoi,
            initialRating: Double? = null,
            relatedCommentLabel: Label? = null,
            relatedCommentText: String? = null
        ): ContributionFragment {
            // Image comments can only be created, so an IMAGES editor with an id is rejected here.
            require(!(type == ContributionType.IMAGES && id != null)) { "Images (image-comments) can not be edited" }
            val f = ContributionFragment()
            val args: Bundle = Bundle().apply {
                putSerializable(KEY_TYPE, type)
                if (id != null) {
                    putString(KEY_OOI_ID, id)
                }
                putInt(KEY_MODULE_TITLE_ID, getTitleRes(type))
                BundleUtils.put(this, KEY_RELATED_OOI, relatedOoi)
                // For example, REVIEW with 4.0 stores 4.0, while QUESTION with 4.0 or REVIEW with
                // null stores 0.0.
                putDouble(ARG_ASSESSMENT, if (type == ContributionType.REVIEW && initialRating != null) initialRating else 0.0)
                putSerializable(KEY_RELATED_COMMENT_LABEL, relatedCommentLabel)
                putString(KEY_RELATED_COMMENT_TEXT, relatedCommentText)

                // The nested bundle repeats the related object and rating and adds the type's
                // label; IMAGES has no label, so the key is left out.
                val initialArgs = Bundle().apply {
                    BundleUtils.put(this, KEY_RELATED_OOI, relatedOoi)
                    getLabelFor(type)?.let { putSerializable(KEY_LABEL, it) }
                    putDouble(ARG_ASSESSMENT, if (type == ContributionType.REVIEW && initialRating != null) initialRating else 0.0)
                }
                putBundle(ARG_INITIAL_ARGS, initialArgs)
            }

            f.setArguments(args)
            return f
        }

        /**
         * Maps each type to the title string stored under KEY_MODULE_TITLE_ID.
         */
        private fun getTitleRes(type: ContributionType): Int {
            return when (type) {
                ContributionType.QUESTION -> NavigationR.string.contribution_question
                ContributionType.REVIEW -> NavigationR.string.contribution_review
                ContributionType.POST -> NavigationR.string.socialGroup_post
                ContributionType.ANSWER -> NavigationR.string.answerOn
                ContributionType.IMAGES -> NavigationR.string.contribution_photo
            }
        }

        /**
         * IMAGES is the only type without a label, which is why the caller checks for null.
         */
        private fun getLabelFor(type: ContributionType): Label? {
            return when (type) {
                ContributionType.QUESTION -> Label.QUESTION
                ContributionType.REVIEW -> Label.REVIEW
                ContributionType.POST -> Label.POST
                ContributionType.ANSWER -> Label.ANSWER
                ContributionType.IMAGES -> null
            }
        }
    }
}
