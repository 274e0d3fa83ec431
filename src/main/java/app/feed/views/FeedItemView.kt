/*
 * Renders one feed entry as a row: a header naming an organization, an actor or a promoting
 * organization, an action line with a remotely loaded icon and a formatted time, an optional
 * comment body in question/answer or review form with image previews, and an embedded snippet view
 * for the item's content. Because one instance is rebound to many items, bind sets visibility,
 * compound drawables and listeners in both directions for the parts it touches rather than relying
 * on earlier state. Author, comment, feed item and image click listeners are stored by setters and
 * read when a click happens, so they can be set before or after bind. The snippet action listener,
 * by contrast, is only handed to the snippet view that bind creates.
 */
package app.feed.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import com.zendelix.sdk.objects.feed.CommentFeedItem
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.SnippetFeedItem
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.framework.views.RatingView
import comments.SharedElementTransitions
import app.comment.view.ContributionItemView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import display.ScreenDensity
import app.extensions.findFeedContent
import formatting.TextFormatter
import app.gallery.ImageHelper
import java.util.Locale
import kotlin.math.roundToInt
import app.snippets.SnippetActionListener
import text.LocaleHolder
import strings.StringTemplate
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isNightMode
import util.toRgbHexColor

class FeedItemView : ConstraintLayout, SharedElementTransitions.SharedElementProvider {

    /**
     * When true, bind prefixes the author name with the snippet, organization and actor ids in
     * brackets; it only takes effect for items that have snippet content.
     */
    private var debugShowIds: Boolean = false
    /**
     * Only consulted for notification items: when true they get the gray background, when false
     * bind leaves the background as it is.
     */
    var useDifferentColorForNotificationFeedItems: Boolean = true

    // Header
    private var recommendedText: TextView? = null
    private var promotedOrgDetails: LinearLayout? = null
    private var promotedAuthorImage: ImageView? = null
    private var promotedAuthorText: TextView? = null
    private var authorImage: ImageView? = null
    private var authorNameText: TextView? = null
    private var sourceSeparatorText: TextView? = null
    private var sourceText: TextView? = null
    private var actionText: TextView? = null
    private var actionTimeText: TextView? = null

    // QA comment item
    private var qaCommentParentText: TextView? = null
    private var qaCommentText: TextView? = null
    private var qaLineVertical: View? = null
    private var qaLineHorizontal: View? = null

    // Review comment item
    private var reviewText: TextView? = null
    private var ratingView: RatingView? = null
    private var reviewLineVertical: View? = null

    // Image Previews
    private lateinit var imagePreviews: List<ImageView>
    /**
     * The five preview slots are collected into imagePreviews in order; bindImagePreviews fills
     * them by index, so slot order decides which image goes where.
     */
    private var imagePreview1: ImageView? = null
    private var imagePreview2: ImageView? = null
    private var imagePreview3: ImageView? = null
    private var imagePreview4: ImageView? = null
    private var imagePreview5: ImageView? = null
    private var additionalImagesText: TextView? = null

    // Snippet
    private var ooiSnippetView: OoiSnippetView? = null
    private var ooiSnippetContainer: LinearLayout? = null
    private var authorClickArea: FrameLayout? = null
    private var ooiClickArea: FrameLayout? = null

    // Listeners
    private var onAuthorClickListener: View.OnClickListener? = null
    private var onFeedItemClickListener: View.OnClickListener? = null
    private var onCommentClickListener: View.OnClickListener? = null
    private var onImageClickListener: ContributionItemView.ImageClickListener? = null
    private var snippetActionListener: SnippetActionListener? = null

    /**
     * Holds the pending Glide target for the action icon, so bind can cancel it before loading the
     * icon for the next item into the same view.
     */
    private var actionIconTarget: ImagePreviewTarget? = null

    /**
     * Only a Context constructor is declared, so this view is built in code rather than inflated
     * from XML by attribute set.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    /**
     * Inflates the row layout into this view and looks up every child once; each field is
     * nullable, so a child missing from the layout stays null and every later safe call on it does
     * nothing.
     */
    private fun initViews(context: Context) {
        View.inflate(context, R.layout.list_item_feed, this)

        // Gives the row full width and content height before any parent assigns its own params.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        authorImage = findViewById(R.id.image_author)

        // Foreground ripple
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        authorImage?.setForeground(ContextCompat.getDrawable(context, outValue.resourceId))

        authorNameText = findViewById(R.id.text_author)
        sourceText = findViewById(R.id.text_source)
        sourceSeparatorText = findViewById(R.id.text_source_separator)
        actionText = findViewById(R.id.text_action)
        actionTimeText = findViewById(R.id.text_action_time)

        qaCommentParentText = findViewById(R.id.qa_comment_parent_text)
        qaCommentText = findViewById(R.id.qa_comment_text)
        qaLineVertical = findViewById(R.id.qa_comment_line_vertical)
        qaLineHorizontal = findViewById(R.id.qa_comment_line_horizontal)

        ratingView = findViewById(R.id.review_comment_rating_view)
        reviewText = findViewById(R.id.review_comment_text)
        reviewLineVertical = findViewById(R.id.review_comment_line_vertical)

        imagePreview1 = findViewById(R.id.image_preview_1)
        imagePreview2 = findViewById(R.id.image_preview_2)
        imagePreview3 = findViewById(R.id.image_preview_3)
        imagePreview4 = findViewById(R.id.image_preview_4)
        imagePreview5 = findViewById(R.id.image_preview_5)
        // listOfNotNull drops any preview not found in the layout, so the list size, at most five,
        // is the real number of slots and the cutoff used for the "more images" count.
        imagePreviews = listOfNotNull(imagePreview1, imagePreview2, imagePreview3, imagePreview4, imagePreview5)
        additionalImagesText = findViewById(R.id.image_preview_additional_text)

        ooiSnippetView = findViewById(R.id.content)
        ooiSnippetContainer = findViewById(R.id.ooi_snippet_container)
        authorClickArea = findViewById(R.id.layout_clickable_author)
        ooiClickArea = findViewById(R.id.clickable_ooi_layout)

        recommendedText = findViewById(R.id.text_recommended)
        promotedOrgDetails = findViewById(R.id.promoted_org_details)
        promotedAuthorText = findViewById(R.id.text_promoted_author)
        promotedAuthorImage = findViewById(R.id.image_promoted_author)
    }

    // No shared elements for feed items.
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        return mutableListOf()
    }

    /**
     * Fills the whole row for one item in a fixed order: size and margin setup by display type,
     * then header, then action line, then comment body and image previews, then the snippet.
     * mainContentMargin is decided in the first step, may be replaced for question/answer
     * comments, and is finally used both for the first image preview and for the snippet's start
     * margin.
     */
    fun bind(
        oa: OAX,
        fragmentManager: FragmentManager,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        feedItem: FeedItem,
    ) {
        // Notification items get a larger author image, shifted comment margins and, optionally, a
        // gray background; every other display type uses the regular feed sizes.
        val isNotificationFeedItem = feedItem.displayType == FeedItem.DisplayType.NOTIFICATION

        // Used on comment items and on normal feed content items for different margins.
        var mainContentMargin: Int
        // Assigned in both branches below; it is the author image size that the comment lines and
        // texts are aligned against.
        val aspectIconSize: Int

        if (isNotificationFeedItem) {
            // 16dp converted to pixels and rounded, the base start inset for the comment lines.
            val startMargin = DensityUtils.dpToPxFloat(context, 16.0f).roundToInt()

            // The author image is resized on every bind because a reused view may last have shown
            // the other display type.
            aspectIconSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size_notification_feed)
            authorImage?.layoutParams?.apply {
                width = aspectIconSize
                height = aspectIconSize
            }?.also {
                authorImage?.layoutParams = it
            }

            if (useDifferentColorForNotificationFeedItems) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_f3))
            }

            // Centres the vertical question/answer line under the author image: inset + half the
            // icon − half the line width. For example, inset 32px, icon 40px and line width 2px
            // give 32 + 20 − 1 = 51px.
            val qaCommentLineLayoutParams = qaLineVertical?.layoutParams as? ViewGroup.MarginLayoutParams
            qaCommentLineLayoutParams?.apply {
                marginStart = startMargin +
                    ((aspectIconSize / 2.0f).roundToInt() - (width / 2.0f).roundToInt())
            }?.also {
                qaLineVertical?.layoutParams = it
            }

            // Review text, rating and review line all start after the inset plus the full icon
            // width, so they line up to the right of the author image.
            listOf(
                reviewText,
                ratingView,
                reviewLineVertical,
            ).forEach {
                val params = it?.layoutParams as? ViewGroup.MarginLayoutParams
                params?.apply {
                    // Start margin as much as the image size is + the content margin.
                    marginStart = startMargin + aspectIconSize
                }?.also { layoutParams -> it?.layoutParams = layoutParams }
            }

            // Replaces the margin just set in the loop for the review line alone: it starts at the
            // icon size without the 16dp inset.
            val reviewLineParams = reviewLineVertical?.layoutParams as? ViewGroup.MarginLayoutParams
            reviewLineParams?.apply {
                marginStart = aspectIconSize
            }?.also { layoutParams -> reviewLineVertical?.layoutParams = layoutParams }

            // The start margin for the feed items.
            mainContentMargin = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size_notification_feed) + DensityUtils.dpToPx(context, 8.0f)
        } else {
            val startMargin = DensityUtils.dpToPxFloat(context, 16.0f).roundToInt()

            // Same layout adjustments as above, but against the regular feed image size.
            aspectIconSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size_feed)
            authorImage?.layoutParams?.apply {
                width = aspectIconSize
                height = aspectIconSize
            }?.also {
                authorImage?.layoutParams = it
            }

            val qaCommentLineLayoutParams = qaLineVertical?.layoutParams as? ViewGroup.MarginLayoutParams
            qaCommentLineLayoutParams?.apply {
                marginStart = startMargin +
                    ((aspectIconSize / 2.0f).roundToInt() - (width / 2.0f).roundToInt())
            }?.also {
                qaLineVertical?.layoutParams = it
            }

            // Here review text and rating start at the inset plus 24dp, not at the icon width; at
            // 2x density that is 32 + 48 = 80px.
            listOf(
                reviewText,
                ratingView,
            ).forEach {
                val params = it?.layoutParams as? ViewGroup.MarginLayoutParams
                params?.apply {
                    // Start margin is the content margin + 24dp.
                    marginStart = startMargin + DensityUtils.dpToPx(context, 24.0f)
                }?.also { layoutParams -> it?.layoutParams = layoutParams }
            }

            // In regular items the review line sits at the plain 16dp inset.
            val reviewLineParams = reviewLineVertical?.layoutParams as? ViewGroup.MarginLayoutParams
            reviewLineParams?.apply {
                marginStart = startMargin
            }?.also { layoutParams -> reviewLineVertical?.layoutParams = layoutParams }

            // Removes any gray background left from a notification item previously bound to this
            // view.
            setBackground(null)

            // The start margin for the feed items.
            mainContentMargin = 0
        }

        // The "recommended" label appears only for promoted items.
        recommendedText?.visibility = if (feedItem.displayType == FeedItem.DisplayType.PROMOTED) View.VISIBLE else View.GONE

        val chronicleOrganization = feedItem.header?.chronicleOrganization
        val chronicleActor = feedItem.header?.chronicleActor

        // The organization takes precedence over the actor; only when neither is present does the
        // promoting organization of a snippet item get shown.
        if (chronicleOrganization != null) {
            promotedOrgDetails?.visibility = View.GONE
            authorNameText?.visibility = View.VISIBLE
            authorNameText?.text = chronicleOrganization.title
            // Compound drawables are set explicitly in both cases so a badge from a previous item
            // cannot remain on the name.
            if (chronicleOrganization.hasLabel(Label.VERIFIED)) {
                authorNameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_verified,
                    0,
                )
            } else {
                authorNameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            }

            // The lambda reads onAuthorClickListener at click time, so a listener set after bind
            // is still used.
            authorClickArea?.setOnClickListener { view -> onAuthorClickListener?.onClick(view) }

            authorImage?.visibility = View.VISIBLE
            // Night-mode handling applies only from Android Q, where setForceDarkAllowed exists;
            // on older versions the image keeps its default background.
            authorImage?.let { image ->

                // Do not allow force dark conversion by the platform.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // White background behind the image in night mode.
                    if (context.isNightMode) {
                        image.setForceDarkAllowed(false)
                        image.setBackgroundColor(context.getColor(R.color.oa_white))
                    }
                }

                // Organization images are loaded as icons with alpha kept and decoded as ARGB_8888
                // so transparency survives; unlike actor images they are not circle-cropped.
                glideRequests.load(OAImage.builder(chronicleOrganization.primaryImage?.id).icon().alpha(true).build())
                    .priority(Priority.LOW)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .placeholder(R.drawable.ic_user_32dp)
                    .error(R.drawable.ic_user_32dp)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(image)
            }

            sourceText?.visibility = View.GONE
            sourceSeparatorText?.visibility = View.GONE
        } else if (chronicleActor != null) {
            promotedOrgDetails?.visibility = View.GONE
            authorNameText?.visibility = View.VISIBLE
            authorNameText?.text = chronicleActor.name
            // PRO_PLUS is checked before PRO, so an actor with both labels shows only the pro-plus
            // badge.
            if (chronicleActor.hasLabel(Label.PRO_PLUS)) {
                authorNameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_pro_plus_16dp,
                    0,
                )
            } else if (chronicleActor.hasLabel(Label.PRO)) {
                authorNameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_pro_16dp,
                    0,
                )
            } else {
                authorNameText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            }

            // Actors without an id are not clickable; the listener is cleared explicitly so a
            // reused view does not keep the previous actor's click handler.
            if (chronicleActor.id != null) {
                authorClickArea?.setOnClickListener { view -> onAuthorClickListener?.onClick(view) }
            } else {
                authorClickArea?.setOnClickListener(null)
            }

            authorImage?.visibility = View.VISIBLE
            authorImage?.let { image ->
                image.setBackgroundColor(Color.TRANSPARENT)

                glideRequests.load(OAImage.builder(chronicleActor.profileImageId).smallSquare().build())
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.ic_user_32dp)
                    .error(R.drawable.ic_user_32dp)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .circleCrop()
                    .into(image)
            }

            // A source whose id is "1011" is handled like no source: the separator and source text
            // are hidden.
            if (chronicleActor.source != null && chronicleActor.source?.id != "1011") {
                sourceSeparatorText?.visibility = View.VISIBLE
                sourceText?.visibility = View.VISIBLE
                sourceText?.text = chronicleActor.source?.name ?: ""

                // The verified badge is shown only while the source text is not ellipsized; the
                // last line's ellipsis count tells whether the text was cut.
                if (chronicleActor.source?.hasLabel(Label.VERIFIED) == true) {
                    sourceText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_verified,
                        0,
                    )

                    // Only show drawable if text is not ellipsized.
                    // Check for ellipsized text and remove the drawable, if needed.
                    sourceText?.let { txtView ->
                        if (ViewCompat.isLaidOut(txtView) && !txtView.isLayoutRequested) {
                            // When the text is already laid out and no new layout is pending, the
                            // check can run at once on the current Layout.
                            val layout = sourceText?.layout
                            if (layout != null) {
                                // Index of the last line: lineCount − 1, falling back to 0 when
                                // the view is missing. Ellipsis is reported on the line where the
                                // text was cut, which is the last one for a truncated single line.
                                val lines = (sourceText?.lineCount ?: 1) - 1
                                if (layout.getEllipsisCount(lines) > 0) {
                                    sourceText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        0,
                                        0,
                                        0,
                                        0,
                                    )
                                }
                            }
                        } else {
                            // Delay this, if view still needs to be laid out.
                            txtView.addOnLayoutChangeListener(object :
                                View.OnLayoutChangeListener {
                                // Runs after the next layout pass; the listener removes itself
                                // first so the check happens once per registration and not on
                                // every later relayout.
                                override fun onLayoutChange(
                                    view: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int,
                                ) {
                                    view.removeOnLayoutChangeListener(this)
                                    val resultLayout = sourceText?.layout
                                    if (resultLayout != null) {
                                        val lines = (sourceText?.lineCount ?: 1) - 1
                                        if (resultLayout.getEllipsisCount(lines) > 0) {
                                            sourceText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                                0,
                                                0,
                                                0,
                                                0,
                                            )
                                        }
                                    }
                                }
                            })
                        }
                    }
                } else {
                    sourceText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }
            } else {
                sourceSeparatorText?.visibility = View.GONE
                sourceText?.visibility = View.GONE
            }
        } else {
            // With no organization and no actor, the regular author parts are hidden; they are all
            // hidden first so only the promotion block can become visible below.
            promotedOrgDetails?.visibility = View.GONE
            sourceSeparatorText?.visibility = View.GONE
            authorNameText?.visibility = View.GONE
            sourceText?.visibility = View.GONE
            authorImage?.visibility = View.GONE
            if (feedItem is SnippetFeedItem && feedItem.promotedBy != null) {
                promotedOrgDetails?.visibility = View.VISIBLE
                promotedAuthorImage?.let { image ->

                    // Do not allow force dark conversion by the platform.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // White background behind the image in night mode.
                        if (context.isNightMode) {
                            image.setForceDarkAllowed(false)
                            image.setBackgroundColor(context.getColor(R.color.oa_white))
                        }
                    }

                    // The promoting organization's image is loaded square and circle-cropped,
                    // using the same placeholder and error drawable as the author image.
                    glideRequests.load(OAImage.builder(feedItem.promotedBy.primaryImage.id).smallSquare().build())
                        .priority(Priority.LOW)
                        .placeholder(R.drawable.ic_user_32dp)
                        .error(R.drawable.ic_user_32dp)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .circleCrop()
                        .into(image)

                    visibility = View.VISIBLE
                }

                promotedAuthorText?.visibility = View.VISIBLE
                promotedAuthorText?.text = feedItem.promotedBy.title
                if (feedItem.promotedBy.hasLabel(Label.VERIFIED)) {
                    promotedAuthorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_verified,
                        0,
                    )
                } else {
                    promotedAuthorText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }

                // Tapping the promotion block triggers the same author listener as the regular
                // author area.
                promotedOrgDetails?.setOnClickListener { view ->
                    onAuthorClickListener?.onClick(view)
                }
            }
        }

        // Cancels a still-running action icon load from the previous item; otherwise it could
        // finish later and set the old icon on this row's action text.
        actionIconTarget?.let { glideRequests.clear(it) }
        actionIconTarget = null

        // Promoted items show no action line at all, so no icon is requested for them.
        if (feedItem.displayType == FeedItem.DisplayType.PROMOTED) {
            actionText?.visibility = View.GONE
            actionTimeText?.visibility = View.GONE
        } else {
            actionText?.visibility = View.VISIBLE
            actionTimeText?.visibility = View.VISIBLE

            actionText?.text = feedItem.header?.actionTitle ?: ""

            // Clears the old icon right away; the new one only arrives once the asynchronous load
            // completes.
            actionText?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            feedItem.header?.icon?.let { headerIcon ->
                // Actual font color of action text will be extracted and converted to the correct hex color
                val textColorOfActionText = actionText?.currentTextColor ?: context.getColor(R.color.oa_gray_57)
                // The icon is fetched as an image by URL built from the icon name, the color as an
                // RGB hex string, and the screen density string.
                val iconDrawableUrl =
                    oa.platformData().iconFontIconUrl(
                        IconFontIconQuery.builder()
                            .name(headerIcon.name)
                            .color(textColorOfActionText.toRgbHexColor())
                            .densityString(ScreenDensity.fromResources(this.resources).toDensityString())
                            .build(),
                    )

                // The target requests a 12dp square, so the icon is decoded at roughly the height
                // of the action text.
                val height = DensityUtils.dpToPx(context, 12.0f)

                actionIconTarget = glideRequests.load(iconDrawableUrl)
                    .into(ImagePreviewTarget(height, this))
            }

            actionTimeText?.text = formatter.dateFormatter().format(feedItem.header?.actionTime ?: "")
        }

        when (feedItem) {
            is CommentFeedItem -> {
                // A comment labelled QUESTION or ANSWER, or one without a positive rating and
                // without images, uses the threaded question/answer layout. For example, a comment
                // rated 4 with no images goes to the review layout, and so does one rated 0 with
                // two images, but the latter shows no rating.
                val comment = feedItem.comment

                // QA comment, or a comment without rating and images
                if (comment?.hasLabel(Label.QUESTION) == true ||
                    comment?.hasLabel(Label.ANSWER) == true ||
                    ((comment?.assessment ?: 0) <= 0 && comment?.images.isNullOrEmpty())
                ) {
                    qaCommentParentText?.visibility = View.VISIBLE
                    qaCommentText?.visibility = View.VISIBLE
                    qaCommentText?.setOnClickListener { view -> onCommentClickListener?.onClick(view) }

                    qaLineVertical?.visibility = View.VISIBLE
                    qaLineHorizontal?.visibility = View.VISIBLE

                    ratingView?.visibility = View.GONE
                    reviewText?.visibility = View.GONE
                    reviewLineVertical?.visibility = View.GONE

                    // Image previews start after the author image, whose size depends on the type.
                    if (feedItem.displayType == FeedItem.DisplayType.NOTIFICATION) {
                        // Question/answer comments always indent image previews and the snippet by
                        // author image size + 8dp, also in regular items where the margin was 0.
                        mainContentMargin = context.resources.getDimensionPixelSize(
                            R.dimen.user_image_preview_size_notification_feed,
                        ) + DensityUtils.dpToPx(context, 8.0f)
                    } else {
                        mainContentMargin = context.resources.getDimensionPixelSize(
                            R.dimen.user_image_preview_size_feed,
                        ) + DensityUtils.dpToPx(context, 8.0f)
                    }

                    // The parent comment's teaser appears above the reply only when a parent
                    // exists; otherwise that text is hidden.
                    feedItem.parentComment?.let {
                        qaCommentParentText?.visibility = View.VISIBLE
                        qaCommentParentText?.text = it.teaserText
                    } ?: run {
                        qaCommentParentText?.visibility = View.GONE
                    }

                    qaCommentText?.text = feedItem.comment?.teaserText ?: ""
                } else { // Review with rating or images
                    qaCommentParentText?.visibility = View.GONE
                    qaCommentText?.visibility = View.GONE

                    qaLineVertical?.visibility = View.GONE
                    qaLineHorizontal?.visibility = View.GONE

                    ratingView?.visibility = View.VISIBLE
                    reviewText?.visibility = View.VISIBLE
                    reviewText?.setOnClickListener { view ->
                        onCommentClickListener?.onClick(view)
                    }
                    reviewLineVertical?.visibility = View.VISIBLE

                    reviewText?.text = feedItem.comment?.teaserText ?: ""

                    // A missing assessment counts as 0.0, and only a positive value shows the
                    // stars.
                    val assessment = feedItem.comment?.assessment?.toDouble() ?: 0.0
                    if (assessment > 0.0) {
                        ratingView?.visibility = View.VISIBLE
                        ratingView?.setRating(assessment, false)
                    } else {
                        ratingView?.visibility = View.GONE
                    }

                    // Hide the text if it is blank, and the line if there is no rating either
                    if (reviewText?.text.isNullOrBlank()) {
                        reviewText?.visibility = View.GONE

                        if (ratingView?.visibility == View.GONE) {
                            reviewLineVertical?.visibility = View.GONE
                        }
                    }
                }

                // Comment images are shown with the margin chosen above: the notification indent,
                // the question/answer indent, or 0 for reviews in regular items.
                bindImagePreviews(glideRequests, true, mainContentMargin, feedItem.comment.images)
            }

            else -> {
                // Any feed item that is not a comment hides every comment part and all image
                // previews.
                qaCommentParentText?.visibility = View.GONE
                qaCommentText?.visibility = View.GONE
                qaLineVertical?.visibility = View.GONE
                qaLineHorizontal?.visibility = View.GONE

                ratingView?.visibility = View.GONE
                reviewText?.visibility = View.GONE
                reviewLineVertical?.visibility = View.GONE

                bindImagePreviews(glideRequests, false)
            }
        }

        // OOI Snippet
        val snippet = feedItem.findFeedContent()

        // Removes the previous item's snippet and click handler before anything is added, so a
        // view rebound to an item without content shows no snippet.
        ooiSnippetContainer?.removeAllViews()
        ooiClickArea?.setOnClickListener(null)

        // Everything below runs only when the item has content; findFeedContent returning null
        // leaves the container empty.
        snippet?.let { snippet ->

            // Default snippet style.
            var snippetStyle = 2

            if (feedItem is SnippetFeedItem) {
                when (feedItem.snippetAppearance) {
                    SnippetFeedItem.SnippetAppearance.FLAT -> snippetStyle = 13
                    SnippetFeedItem.SnippetAppearance.FLAT_TEXT -> snippetStyle = 14
                    SnippetFeedItem.SnippetAppearance.LIST_IMAGE -> snippetStyle = 1
                    SnippetFeedItem.SnippetAppearance.LIST_ITEM -> snippetStyle = 10
                    SnippetFeedItem.SnippetAppearance.TEXT -> snippetStyle = 15
                    else -> {}
                }
            } else {
                snippetStyle = 10
            }

            // The ids are prepended to whatever name text the header set, so the name itself stays
            // readable after the bracketed prefix.
            if (debugShowIds) {
                val id1 = snippet.id
                val id2 = chronicleOrganization?.id ?: ""
                val id3 = chronicleActor?.id ?: ""
                val debugText = "[$id1," + "$id2," + "$id3]"
                authorNameText?.text = debugText + authorNameText?.text?.toString()
            }

            ooiSnippetContainer?.removeAllViews()

            // A new snippet view is built on every bind, because the style and type depend on the
            // item and cannot be changed on an existing view here.
            val ooiSnippetView = OoiSnippetView(
                context,
                snippet.type,
                snippetStyle,
                true,
                false,
                false,
            )

            // The snippet starts at mainContentMargin, so it lines up with the comment content or
            // the author image indent chosen earlier.
            ooiSnippetContainer?.addView(
                ooiSnippetView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    marginStart = mainContentMargin
                },
            )

            ooiSnippetView.render(
                oa,
                glideRequests,
                formatter,
                snippet,
            )
            // The listener is passed at this point, so calling setOnSnippetActionListener later
            // only affects snippets built by later bind calls.
            ooiSnippetView.setActionListener(this.snippetActionListener)

            // Clicks on the content area first record a reach event for promoted items, then
            // forward to the feed item listener read at click time.
            ooiClickArea?.setOnClickListener { view ->
                // Track clicks on promoted content
                if (feedItem.displayType == FeedItem.DisplayType.PROMOTED) {
                    // If the repository returns no contentReach instance, the click is still
                    // forwarded but nothing is tracked.
                    val contentReach = RepositoryManager.instance(context).contentReach
                    contentReach?.track(ContentReachReportQueue.InternalAspect.ADS_CAMPAIGN_CLICK, snippet.type, snippet.id)
                }
                onFeedItemClickListener?.onClick(view)
            }
        }
    }

    /**
     * Shows one preview slot per image, in order, and hides the rest; when show is false or images
     * is null, every slot and the overflow count are hidden. An empty list hides all slots as
     * well.
     */
    fun bindImagePreviews(
        glideRequests: GlideRequests,
        show: Boolean,
        extraMarginValue: Int = 0,
        images: List<Image>? = null,
    ) {
        if (show && images != null) {
            // Only the first slot gets the start margin; the other slots are left with their own
            // layout params.
            imagePreviews.firstOrNull()?.let {
                val imageLayoutParams = it.layoutParams as? ViewGroup.MarginLayoutParams
                if (imageLayoutParams != null) {
                    imageLayoutParams.marginStart = extraMarginValue
                    it.layoutParams = imageLayoutParams
                }
            }

            imagePreviews.forEachIndexed { index, imageView ->
                val image = images.getOrNull(index)
                if (image != null) {
                    imageView.visibility = View.VISIBLE
                    // The click reports the slot index, which matches the image's index in the
                    // list.
                    imageView.setOnClickListener {
                        onImageClickListener?.onImageClick(index)
                    }
                    // The same drawable is used as placeholder and error image, so a failed load
                    // looks like a pending one.
                    ImageHelper.loadSnippetSmallSquare(glideRequests, image)
                        .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                        .error(R.drawable.ic_image_snippet_fg_48dp)
                        .into(imageView)
                } else {
                    imageView.visibility = View.GONE
                }
            }

            // The overflow text shows how many images have no slot: with seven images and five
            // slots the template receives 2, formatted for the default locale.
            if (images.size > imagePreviews.size) {
                additionalImagesText?.visibility = View.VISIBLE
                additionalImagesText?.text = StringTemplate.from(context, R.string.count_plus)
                    .put(LocaleHolder.instance().formatNumber(Locale.getDefault(), images.size - imagePreviews.size))
                    .format()
            } else {
                additionalImagesText?.visibility = View.GONE
            }
        } else {
            imagePreviews.forEach { it.visibility = View.GONE }
            additionalImagesText?.visibility = View.GONE
        }
    }

    /**
     * Read during bind only, so it must be set before bind to affect the shown item.
     */
    fun setDebugShowIds(debugShowIds: Boolean) {
        this.debugShowIds = debugShowIds
    }

    /**
     * Stored only; the click handlers created in bind look it up on every click, so the order
     * relative to bind does not matter.
     */
    fun setOnAuthorClickListener(onAuthorClickListener: View.OnClickListener?) {
        this.onAuthorClickListener = onAuthorClickListener
    }

    fun setOnCommentClickListener(onCommentClickListener: View.OnClickListener?) {
        this.onCommentClickListener = onCommentClickListener
    }

    fun setOnFeedItemClickListener(onFeedItemClickListener: View.OnClickListener?) {
        this.onFeedItemClickListener = onFeedItemClickListener
    }

    /**
     * The listener receives the preview slot index of the tapped image.
     */
    fun setOnImageClickListener(onImageClickListener: ContributionItemView.ImageClickListener?) {
        this.onImageClickListener = onImageClickListener
    }

    /**
     * Unlike the other listeners, it reaches only snippet views created by bind after this call.
     */
    fun setOnSnippetActionListener(snippetActionListener: SnippetActionListener?) {
        this.snippetActionListener = snippetActionListener
    }

    /**
     * Glide target that receives the action icon at a fixed square size and places it at the left
     * of the action text; it sets the whole compound drawable set, so any other drawables on that
     * text are cleared.
     */
    private class ImagePreviewTarget(
        size: Int,
        private val feedItemView: FeedItemView,
    ) : SimpleTarget<Drawable>(size, size) {
        override fun onResourceReady(
            resource: Drawable,
            transition: Transition<in Drawable>?,
        ) {
            // Uses the absolute-left variant, so in right-to-left layouts the icon stays on the
            // left, while bind clears the drawables with the relative variant.
            feedItemView.actionText?.setCompoundDrawablesWithIntrinsicBounds(
                resource,
                null,
                null,
                null,
            )
        }
    }

    companion object
}
