package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import app.avalanche.ResultCallback
import colors.ColorResolver
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import formatting.TextFormatter
import ui.avalanche.DetailModule
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isNightMode
import app.snippet.TextViewHelper

class OoiCollapsibleDescriptionTextView : ConstraintLayout, DetailModule {
    private lateinit var textDescription: TextView
    private lateinit var textShort: TextView
    private lateinit var textLong: TextView
    private lateinit var additionalTitleText: TextView
    private lateinit var textTip: TextView
    private lateinit var authorLayout: LinearLayout
    private lateinit var btnReadMore: Button
    private var forceReadMore = false
    private var forceHideReadMore = false
    var expanded = false

    // All views whose visibility is toggled when the text is expanded or collapsed
    private var visibleViews = ArrayList<View>()

    private var descriptionListener: ResultCallback? = null

    private lateinit var attributeSet: AttributeSet

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // attributeSet must be assigned before initViews, which reads maxLines from it.
        attributeSet = attrs
        initViews(context)
    }

    /**
     * Applies fading gradient on the textDescription.
     * Only applied when the ReadMore Button is visible.
     */
    fun applyFadeGradient() {
        if (forceHideReadMore || btnReadMore.visibility == View.GONE) {
            return
        }
        var lineCount = textDescription.lineCount
        // Before layout, lineCount is 0, so a 5-line height is assumed. For example, a 40px
        // lineHeight gives a gradient 200px tall.
        if (lineCount == 0) {
            // Assume that 5 lines will be visible
            lineCount = 5
        }
        context.isNightMode
        val linesHeight = textDescription.lineHeight * lineCount.toFloat()
        val endColor = ColorResolver.resolveColor(context, R.color.oa_gray_6f)
        val startColor = ColorResolver.resolveColor(context, com.zendelix.skyline.R.color.transparent)
        // The gradient runs vertically from the gray at the top to transparent at linesHeight.
        // CLAMP keeps the end color below that.
        val fading = LinearGradient(
            0f,
            0f,
            0f,
            linesHeight,
            endColor,
            startColor,
            Shader.TileMode.CLAMP
        )
        textDescription.paint.shader = fading
    }

    /**
     * If there is ellipsized text or the ReadMore Button is forced, show the ReadMore Button,
     * unless it is forced to be hidden.
     */
    fun refreshReadMore() {

        if (forceHideReadMore) {
            btnReadMore.visibility = View.GONE
        } else if (forceReadMore) {
            btnReadMore.visibility = View.VISIBLE
        } else {
            // Do all this in the next update loop to ensure correct layout
            textDescription.post {

                // With no layout yet, the button keeps whatever visibility it already had.
                val layout = textDescription.layout ?: return@post

                val lines = layout.lineCount
                val linesEllipsized = textDescription.maxLines
                // A line count above maxLines counts as truncated even if no line reports an
                // ellipsis.
                val ellipsized = lines > linesEllipsized
                var showReadMoreButton = ellipsized || forceReadMore

                for (lineIndex in 0 until lines) {
                    val ellipsisCount = layout.getEllipsisCount(lineIndex)
                    if (ellipsisCount > 0) {
                        showReadMoreButton = true
                        break
                    }
                }

                if (forceHideReadMore) {
                    showReadMoreButton = false
                }

                btnReadMore.visibility = if (showReadMoreButton) View.VISIBLE else View.GONE
                applyFadeGradient()
            }
        }

        // This runs before the posted check, so it sees the button visibility from before this
        // refresh.
        applyFadeGradient()
    }

    /**
     * Toggles the visibility of the content views and shows the expand button.
     * @param additionalHeight additional height, that does not come from any view itself.
     * @return heights of the views that were visible + additional height
     */
    fun expandContent(additionalHeight: Int): Int {
        var additionalHeightToReturn = additionalHeight
        // Adds only the heights of views visible before the flip, so the result is the height
        // being hidden. For example, 0 + a 300px long text and a 120px tip gives 420.
        visibleViews.forEach {
            additionalHeightToReturn += if (it.visibility == View.VISIBLE) it.height else 0
            it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        val expandedConstraints = ConstraintSet()
        expandedConstraints.clone(this)

        // Button will use DESCRIPTION_TEXT for TOP Constraint
        expandedConstraints.connect(
            R.id.description_button_expand,
            ConstraintSet.TOP,
            R.id.description_text,
            ConstraintSet.BOTTOM,
            DensityUtils.dpToPx(context, 20f),
        )

        // Replace btn text with ExpandText string and icon down arrow
        btnReadMore.text = context.resources.getString(com.zendelix.navigation.R.string.ExpandText)
        btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_down_16dp, 0)

        expandedConstraints.applyTo(this)

        return additionalHeightToReturn
    }

    /**
     * @return listener that expands the content on first click, collapses it on second click.
     */
    fun createReadMoreClickListener() = OnClickListener {

        // Clicks do nothing until setListener has supplied a non-null listener.
        if (descriptionListener != null) {
            expanded = !expanded
            // When expanded becomes true, collapseContent runs and shows the full texts with the
            // CollapseText label. When it becomes false, expandContent runs and returns the height
            // it hid.
            val scrollDifference = if (expanded) collapseContent(0) else expandContent(0)

            if (!expanded) {
                // scroll the parent back by the height of the hidden text
                findScrollParent()?.scrollBy(0, -scrollDifference)
            }
        }
    }

    /**
     * Toggles the visibility of the content views and shows the collapse button.
     * @param additionalHeight additional height, that does not come from any view itself.
     * @return heights of all views + additional height
     */
    fun collapseContent(additionalHeight: Int = 0): Int {
        var additionalHeightToReturn = additionalHeight
        // Unlike expandContent, this adds every view's height, whether or not it was visible.
        visibleViews.forEach {
            additionalHeightToReturn += it.height
            it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        val collapsedConstraints = ConstraintSet()
        collapsedConstraints.clone(this)

        // Button will use DESCRIPTION_TEXT_FULL for TOP Constraint
        collapsedConstraints.connect(
            R.id.description_button_expand,
            ConstraintSet.TOP,
            R.id.description_text_full,
            ConstraintSet.BOTTOM,
            DensityUtils.dpToPx(context, 20f),
        )

        // Replace the button with CollapseText String and icon up arrow
        btnReadMore.text = context.resources.getString(com.zendelix.navigation.R.string.CollapseText)
        btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_up_16dp, 0)

        collapsedConstraints.applyTo(this)

        return additionalHeightToReturn
    }

    fun findScrollParent(): NestedScrollView? {
        var parentViewGroup: ViewParent? = parent
        while (parentViewGroup != null) {
            // Stops at the nearest NestedScrollView ancestor. Other scrolling containers are
            // passed over.
            if (parentViewGroup is NestedScrollView) {
                return parentViewGroup
            }
            parentViewGroup = parentViewGroup.parent
        }
        return null
    }

    /*
     * Options to force the ReadMoreButton.
     *
     * @param readMoreListener
     * @param forceReadMoreButton show the ReadMore button, despite there is no ellipsized text.
     * @param forceHideReadMoreButton do not show the ReadMore button, despite there is ellipsized text.
     */
    private fun setReadMoreOptions(
        readMoreListener: OnClickListener,
        forceReadMoreButton: Boolean,
        forceHideReadMoreButton: Boolean
    ) {
        forceReadMore = forceReadMoreButton
        forceHideReadMore = forceHideReadMoreButton

        btnReadMore.setOnClickListener(readMoreListener)

        refreshReadMore()
    }

    override fun bind(
        oax: OAX?,
        glideRequests: GlideRequests?,
        formatter: TextFormatter?,
        detailed: OoiDetailed
    ) {
        // The module stays hidden unless some text is found. Clearing stops views from an earlier
        // bind from being toggled.
        visibility = View.GONE
        visibleViews.clear()

        val description: Texts? = detailed.texts

        // Groups have a centered long text and never show the ReadMore button
        var groupFormat = false
        if (detailed.type == OoiType.SOCIAL_GROUP) {
            textLong.textAlignment = TEXT_ALIGNMENT_CENTER
            groupFormat = true
        }

        if (detailed.type == OoiType.TOUR) {
            val isPremiumUser = (detailed as Tour).meta?.premium?.isUserAccess == true
            val isPremiumRoute = detailed.hasLabel(Label.PREMIUM)
            // A premium route the user cannot access is treated like a group, so the ReadMore
            // button is hidden.
            groupFormat = isPremiumRoute && !isPremiumUser
        }

        // Combine the welcome text and the short text
        var shortDesc = ""
        description?.welcomeText?.let { shortDesc += "<b>$it</b>" }
        description?.short?.let { shortDesc += "<b>$it</b>" }

        if (TextViewHelper.setHtmlTextOrHide(textDescription, shortDesc)) {
            val readMoreListener = createReadMoreClickListener()

            // The long text and tip only appear after toggling, so either one forces the button
            // even when the summary is not truncated.
            var forceReadMode = description?.long?.isNotBlank() == true
            description?.tip?.let { if (it.isNotBlank()) forceReadMode = true }

            setReadMoreOptions(readMoreListener, forceReadMode, groupFormat)

            textDescription.visibility = View.VISIBLE
            visibleViews.add(textDescription)
        } else {
            // If there is no short text, show the long text.
            if (TextViewHelper.setHtmlTextOrHide(textDescription, description?.long)) {
                val readMoreListener = createReadMoreClickListener()

                val forceReadMode = description?.tip?.isNotBlank() == true
                setReadMoreOptions(readMoreListener, forceReadMode, groupFormat)

                textDescription.visibility = View.VISIBLE
                visibleViews.add(textDescription)
            }
        }

        // These start hidden because they are the "full" views. Each toggle flips them against
        // textDescription.
        textShort.visibility = View.GONE
        textLong.visibility = View.GONE
        authorLayout.visibility = View.GONE

        if (TextViewHelper.setHtmlTextOrHide(textShort, shortDesc)) {
            visibleViews.add(textShort)
        }

        if (TextViewHelper.setTextOrHide(textLong, description?.long)) {
            visibleViews.add(textLong)
        }

        if (TextViewHelper.setTextOrHide(textTip, description?.tip)) {
            // The tip's container, not textTip itself, is toggled.
            visibleViews.add(authorLayout)
        }

        // SocialGroup should not be expanded when view is rendered
        if (detailed.type == OoiType.SOCIAL_GROUP || expanded) {
            collapseContent()
        }

        // Show this module whenever there is a description of any kind.
        if (visibleViews.isNotEmpty()) {
            visibility = View.VISIBLE
        }

        applyFadeGradient()
    }

    override fun setResultCallback(listener: ResultCallback?) {
        this.descriptionListener = listener
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_description_text_full, this)
        textDescription = findViewById(R.id.description_text)
        textShort = findViewById(R.id.text_short)
        textLong = findViewById(R.id.text_long)
        additionalTitleText = findViewById(R.id.text_additional_title)
        textTip = findViewById(R.id.text_additional_text)
        authorLayout = findViewById(R.id.author_tip)
        btnReadMore = findViewById(R.id.description_button_expand)

        // In the layout preview, the XML visibilities are kept so the views can be seen.
        if (!isInEditMode) {
            btnReadMore.visibility = GONE
            authorLayout.visibility = GONE
        }

        // Set how many lines should be shown when collapsed
        context.obtainStyledAttributes(attributeSet, intArrayOf(android.R.attr.maxLines)).apply {
            // Without a maxLines attribute the limit is Int.MAX_VALUE, so refreshReadMore only
            // finds truncation through forcing or ellipsis counts.
            val maxLinesCollapsed = getInt(0, Int.MAX_VALUE)
            textDescription.maxLines = maxLinesCollapsed
            recycle()
        }

        visibility = GONE
    }
}
