/*
 * Builds a row of three side-by-side column slots with dividers and lets callers put one content
 * view in each slot: a count with a caption, a button, two-line text, loading text, a rating or a
 * single text. Each add method inflates its view through a matching create method, and
 * addViewToColumn then swaps it into the slot and records its ContentType. Most add methods also
 * attach the click listener and give the view a clickable background. The layout methods (hiding
 * columns, widening the first) call resetColumns first, so their effects replace earlier ones
 * instead of stacking. init must run before any other member because every view field is lateinit
 * and assigned there. getCountForColumn reads the shown number back from a count slot.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import app.extensions.ViewGroupUtils
import formatting.TextFormatter
import app.snippet.Logger2

class ThreeColumnQuickFactsView : LinearLayout {

    /**
     * Both constructors call init, so the lateinit view fields are set before the constructor
     * returns.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Selects which of the three slots an add or query method targets.
     */
    enum class Column {
        FIRST, SECOND, THIRD
    }

    /**
     * Its height is overridden in init when the system font scale is above 1.
     */
    lateinit var contentContainer: ConstraintLayout

    /**
     * The outer column frames carry visibility and horizontal weight, while the matching content
     * frames below hold the swapped-in views.
     */
    lateinit var firstColumn: FrameLayout

    lateinit var secondColumn: FrameLayout

    lateinit var thirdColumn: FrameLayout

    /**
     * Cleared and refilled by addViewToColumn, so each content frame holds at most one child added
     * by this class.
     */
    lateinit var firstColumnContent: FrameLayout

    lateinit var secondColumnContent: FrameLayout

    lateinit var thirdColumnContent: FrameLayout

    /**
     * Hidden together with the second and third columns by hideSecondAndThirdColumns.
     */
    lateinit var firstColumnDivider: View

    /**
     * Hidden together with the third column by hideThirdColumn.
     */
    lateinit var secondColumnDivider: View

    lateinit var topDivider: View

    lateinit var bottomDivider: View

    /**
     * Each slot's type starts as EMPTY and changes only in addViewToColumn; resetColumns and the
     * hide methods leave it as it is.
     */
    private var firstType = ContentType.EMPTY

    private var secondType = ContentType.EMPTY

    private var thirdType = ContentType.EMPTY

    /**
     * Inflates the layout with this view as parent, so its children attach directly here; the
     * findViewById lookups below depend on that having happened first.
     */
    fun init(context: Context, attrs: AttributeSet? = null) {
        View.inflate(context, R.layout.view_three_column_quick_facts, this)

        contentContainer = findViewById(R.id.content_container)
        // Use a taller container when the font is scaled up
        if (resources.configuration.fontScale > 1f) {
            // The let skips the resize when no layout params exist yet; assigning the params back
            // is what makes the new height take effect.
            contentContainer.layoutParams?.let {
                it.height = DensityUtils.dpToPx(context, 77f)
                contentContainer.layoutParams = it
            }
        }

        firstColumn = findViewById(R.id.three_column_quick_facts_first)
        secondColumn = findViewById(R.id.three_column_quick_facts_second)
        thirdColumn = findViewById(R.id.three_column_quick_facts_third)

        firstColumnContent = findViewById(R.id.three_column_quick_facts_first_content)
        secondColumnContent = findViewById(R.id.three_column_quick_facts_second_content)
        thirdColumnContent = findViewById(R.id.three_column_quick_facts_third_content)

        firstColumnDivider = findViewById(R.id.three_column_quick_facts_first_divider)
        secondColumnDivider = findViewById(R.id.three_column_quick_facts_second_divider)
        topDivider = findViewById(R.id.three_column_quick_facts_divider_top)
        bottomDivider = findViewById(R.id.three_column_quick_facts_divider_bottom)
    }

    /**
     * Resets first, so a previous expandFirstColumn or hideThirdColumn does not leave stale
     * weights or visibility behind.
     */
    fun hideSecondAndThirdColumns() {
        resetColumns()
        firstColumnDivider.visibility = View.GONE
        secondColumn.visibility = View.GONE
        thirdColumn.visibility = View.GONE
    }

    /**
     * After the reset, only the third column and the divider before it are removed, and the first
     * two columns share the width at weight 1.
     */
    fun hideThirdColumn() {
        resetColumns()
        secondColumnDivider.visibility = View.GONE
        thirdColumn.visibility = View.GONE
    }

    /**
     * Weight 2 on the first column, with the second gone, gives the first column twice the third
     * column's share if the third column's weight is 1.
     */
    fun expandFirstColumn() {
        resetColumns()
        // The params are reassigned rather than only mutated, because setting layout params is
        // what requests a new layout pass.
        firstColumn.layoutParams = (firstColumn.layoutParams as ConstraintLayout.LayoutParams).apply { horizontalWeight = 2F }
        secondColumn.visibility = View.GONE
    }

    /**
     * Restores every column and both column dividers to visible and sets weight 1 on the first two
     * columns. The third column's weight is never changed, so it is not reset. The casts throw
     * ClassCastException if the columns are not children of a ConstraintLayout. The top and bottom
     * dividers, the slot contents and the recorded types are left alone.
     */
    fun resetColumns() {
        firstColumn.visibility = View.VISIBLE
        firstColumnDivider.visibility = View.VISIBLE
        secondColumn.visibility = View.VISIBLE
        secondColumnDivider.visibility = View.VISIBLE
        thirdColumn.visibility = View.VISIBLE

        firstColumn.layoutParams = (firstColumn.layoutParams as ConstraintLayout.LayoutParams)
            .apply { horizontalWeight = 1F }
        secondColumn.layoutParams = (secondColumn.layoutParams as ConstraintLayout.LayoutParams)
            .apply { horizontalWeight = 1F }
    }

    fun setBottomDividerVisible(isVisible: Boolean) {
        bottomDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setTopDividerVisible(isVisible: Boolean) {
        topDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Toggles all four dividers, but a later layout method calls resetColumns, which makes the two
     * column dividers visible again.
     */
    fun setDividersVisible(isVisible: Boolean) {
        setTopDividerVisible(isVisible)
        setBottomDividerVisible(isVisible)

        firstColumnDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
        secondColumnDivider.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * isCountSmall shrinks the number to 16 sp. Without a listener, the view gets no clickable
     * background.
     */
    fun addCountText(column: Column, count: String, description: String, isCountSmall: Boolean = false, onClickListener: OnClickListener? = null) {
        val countTextView = createCountText(count, description, isCountSmall)
        onClickListener?.let {
            countTextView.setOnClickListener(onClickListener)
            ViewGroupUtils.setClickableBackground(countTextView)
        }
        addViewToColumn(column, countTextView, ContentType.COUNT_AND_TEXT)
    }

    /**
     * The listener goes onto the inner button inside createButtonView, so no clickable background
     * is added to the container.
     */
    fun addButton(column: Column, label: String, onClickListener: OnClickListener?) {
        addViewToColumn(column, createButtonView(label, onClickListener), ContentType.BUTTON)
    }

    /**
     * Delegates with both drawables set to null. Its default gravity is START, whereas
     * addDoubleLineText defaults to CENTER_HORIZONTAL.
     */
    fun addTwoLineText(
        column: Column,
        firstText: String,
        firstContentDescription: String?,
        firstIsBold: Boolean,
        secondText: String,
        secondContentDescription: String?,
        secondIsBold: Boolean,
        secondIsSmaller: Boolean = false,
        gravity: Int = Gravity.START, onClickListener: OnClickListener? = null
    ) {
        addDoubleLineText(
            column, null, firstText, firstContentDescription, firstIsBold,
            null, secondText, secondContentDescription, secondIsBold, secondIsSmaller,
            gravity, onClickListener
        )
    }

    /**
     * Each line may get a start-side drawable and a content description, and the click listener,
     * if any, applies to both lines as one view.
     */
    fun addDoubleLineText(
        column: Column,
        firstDrawableResId: Int?,
        firstText: String,
        firstContentDescription: String?,
        firstIsBold: Boolean,
        secondDrawableResId: Int?,
        secondText: String,
        secondContentDescription: String?,
        secondIsBold: Boolean = false,
        secondIsSmaller: Boolean = false,
        gravity: Int = Gravity.CENTER_HORIZONTAL, onClickListener: OnClickListener? = null
    ) {
        val doubleLineText = createDoubleLineText(
            gravity, firstDrawableResId, firstText, firstContentDescription, firstIsBold,
            secondDrawableResId, secondText, secondContentDescription, secondIsBold, secondIsSmaller
        )
        onClickListener?.let {
            doubleLineText.setOnClickListener(it)
            ViewGroupUtils.setClickableBackground(doubleLineText)
        }
        addViewToColumn(column, doubleLineText, ContentType.DOUBLE_LINE_TEXT)
    }

    /**
     * Shows the given text in the loading layout, and makes it clickable only when a listener is
     * passed.
     */
    fun addLoadingText(column: Column, text: String, onClickListener: OnClickListener?) {
        val button = createLoadingText(text)
        onClickListener?.let {
            button.setOnClickListener(it)
            ViewGroupUtils.setClickableBackground(button)
        }
        addViewToColumn(column, button, ContentType.LOADING_STATE)
    }

    /**
     * The rating goes to the star view and the count to a formatted text line, both inside one
     * clickable container.
     */
    fun addRating(column: Column, rating: Double, count: Int, onClickListener: OnClickListener?) {
        val ratingView = createRating(rating, count)
        onClickListener?.let {
            ratingView.setOnClickListener(it)
            ViewGroupUtils.setClickableBackground(ratingView)
        }
        addViewToColumn(column, ratingView, ContentType.RATING)
    }

    /**
     * Every option except the column and text is optional, so a plain call adds unstyled text with
     * no icon and no click handling.
     */
    fun addText(
        column: Column,
        text: String,
        contentDescription: String? = null,
        isLarge: Boolean = false,
        drawableResId: Int? = null,
        onClickListener: OnClickListener? = null
    ) {
        val label = createText(text, contentDescription, isLarge, drawableResId)
        onClickListener?.let {
            label.setOnClickListener(it)
            ViewGroupUtils.setClickableBackground(label)
        }
        addViewToColumn(column, label, ContentType.TEXT)
    }

    /**
     * Inflating with a null root drops the XML root's layout params, so the view takes the default
     * params that FrameLayout.addView supplies. The safe-call lookups silently skip a missing
     * child.
     */
    fun createCountText(count: String, description: String, isCountSmall: Boolean): View {
        return View.inflate(context, R.layout.view_three_column_count_text, null).apply {
            this.findViewById<TextView>(R.id.three_column_count_text_count)?.apply {
                text = count
                if (isCountSmall) {
                    textSize = 16f
                }
            }
            this.findViewById<TextView>(R.id.three_column_count_text_text)?.apply {
                text = description
            }
        }
    }

    fun createDoubleLineText(
        gravity: Int,
        firstDrawableResId: Int?,
        firstText: String,
        firstContentDescription: String?,
        firstIsBold: Boolean,
        secondDrawableResId: Int?,
        secondText: String,
        secondContentDescription: String?,
        secondIsBold: Boolean,
        secondIsSmaller: Boolean
    ): View {
        return View.inflate(context, R.layout.view_three_column_double_line_text, null).apply {
            (this as LinearLayout).gravity = gravity
            findViewById<TextView>(R.id.three_column_double_line_text_first)?.apply {
                text = firstText
                firstContentDescription?.let { setContentDescription(it) }
                firstDrawableResId?.let {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, it), null, null, null)
                }
                if (firstIsBold) ViewGroupUtils.setBold(this)
                // Turns off single-line mode, and maxLines then still limits the first line to one
                // visible row.
                isSingleLine = false
                maxLines = 1
            }
            findViewById<TextView>(R.id.three_column_double_line_text_second)?.apply {
                text = secondText
                secondContentDescription?.let { setContentDescription(it) }
                secondDrawableResId?.let {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, it), null, null, null)
                }
                if (secondIsBold) ViewGroupUtils.setBold(this)
                // A plain textSize value is in sp, so the second line drops to 12 sp.
                if (secondIsSmaller) textSize = 12f
                maxLines = 1
            }
        }
    }

    /**
     * Passing a null listener to setOnClickListener leaves the button with no click handler.
     */
    fun createButtonView(buttonText: String, onClickListener: OnClickListener?): View {
        val view = View.inflate(context, R.layout.view_three_column_button, null).apply {
            this.findViewById<StandardButton>(R.id.three_column_button_view_button)?.apply {
                text = buttonText
                setOnClickListener(onClickListener)
            }
        }
        return view
    }

    /**
     * Looks up the same text id that the count layout uses for its caption.
     */
    fun createLoadingText(text: String): View {
        val view = View.inflate(context, R.layout.view_three_column_loading_text, null)
        view.findViewById<TextView>(R.id.three_column_count_text_text)?.apply {
            this.text = text
        }
        return view
    }

    /**
     * The count is turned into a string and passed through TextFormatter before it is shown.
     */
    fun createRating(rating: Double, count: Int): View {
        val view = View.inflate(context, R.layout.view_three_column_rating, null)
        view.findViewById<RatingView>(R.id.three_column_rating_stars)?.setRating(rating, false)

        view.findViewById<TextView>(R.id.three_column_rating_count)?.apply {
            this.text = TextFormatter.TextBuilderFactory.from(context).text(count.toString()).format()
        }
        return view
    }

    /**
     * isLarge sets 19 sp and then applies the shared large style, and the drawable, when given, is
     * placed at the start side.
     */
    fun createText(text: String, contentDescription: String?, isLarge: Boolean, drawableResId: Int?): View {
        val textView = View.inflate(context, R.layout.view_three_column_text, null)
        textView.findViewById<TextView>(R.id.three_column_text_view_text)?.apply {
            this.text = text
            contentDescription?.let { setContentDescription(contentDescription) }
            if (isLarge) {
                this.textSize = 19f
                ViewGroupUtils.applyLargeTextStyle(this)
            }
            drawableResId?.let {
                setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, it), null, null, null)
            }
        }
        return textView
    }

    /**
     * A GONE column is only logged: the view is still added and stays hidden until resetColumns
     * shows the column again. Adding to the same column twice replaces the earlier view and its
     * type.
     */
    fun addViewToColumn(column: Column, view: View, contentType: ContentType) {
        when (column) {
            Column.FIRST -> {
                if (firstColumn.visibility == View.GONE) {
                    Logger2.log(ThreeColumnQuickFactsView::class.java.name, "The first column was joined before - the inflated view won't be visible therefore.")
                }
                firstColumnContent.removeAllViews()
                firstColumnContent.addView(view)
                firstType = contentType
            }
            Column.SECOND -> {
                if (secondColumn.visibility == View.GONE) {
                    Logger2.log(ThreeColumnQuickFactsView::class.java.name, "The second column was joined before - the inflated view won't be visible therefore.")
                }
                secondColumnContent.removeAllViews()
                secondColumnContent.addView(view)
                secondType = contentType
            }
            Column.THIRD -> {
                if (thirdColumn.visibility == View.GONE) {
                    Logger2.log(ThreeColumnQuickFactsView::class.java.name, "The third column was joined before - the inflated view won't be visible therefore.")
                }
                thirdColumnContent.removeAllViews()
                thirdColumnContent.addView(view)
                thirdType = contentType
            }
        }
    }

    /**
     * Returns EMPTY for a slot that has had nothing added.
     */
    fun getContentType(column: Column): ContentType {
        return when (column) {
            Column.FIRST -> firstType
            Column.SECOND -> secondType
            Column.THIRD -> thirdType
        }
    }

    /**
     * Returns -1 unless the slot holds COUNT_AND_TEXT and its count text parses as an Int. For
     * example, "12" gives 12, while "1.2k" or "1,234" give -1.
     */
    fun getCountForColumn(column: Column): Int {
        if (getContentType(column) != ContentType.COUNT_AND_TEXT) return -1

        return (when (column) {
            Column.FIRST -> firstColumnContent
            Column.SECOND -> secondColumnContent
            Column.THIRD -> thirdColumnContent
        })
            .findViewById<TextView>(R.id.three_column_count_text_count).text.toString()
            .toIntOrNull() ?: -1
    }

    /**
     * The value recorded per slot by addViewToColumn and read by getContentType and
     * getCountForColumn.
     */
    enum class ContentType {
        LOADING_STATE,
        COUNT_AND_TEXT, TEXT, DOUBLE_LINE_TEXT, BUTTON, RATING, EMPTY
    }
}
