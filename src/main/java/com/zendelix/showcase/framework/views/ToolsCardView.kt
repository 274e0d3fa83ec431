/*
 * Builds a pill-shaped card that lays out a horizontal row of icon and text actions in one
 * LinearLayout, with a 1 dp divider between neighbouring actions. Clicks report the clicked view's
 * String tag to actionListener. Each action copies the card's clickability when it is added, and
 * setClickable later rewires every child in the row. Appending a text action resets the row
 * padding and then runs shrinkTextToFit, which lowers text size and padding one step per pass
 * until the estimated width fits. onSizeChanged keeps the corner radius at half the height.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import app.extensions.ViewGroupUtils

import colors.ColorResolver

import de.alpstein.alpregio.HistorischesWeserbergland.R

import display.DensityUtils

/**
 * Rounded card that shows a horizontal row of icon and text actions separated by dividers.
 */
class ToolsCardView : CardView {

    /**
     * Receives the String tag of the tapped action. The tag is the one passed to addIcon or
     * addText.
     */
    interface TagClickListener {
        fun onTagClick(tag: String)
    }

    /**
     * Assigned in init, which runs from the only constructor. Holds every action and divider in
     * display order.
     */
    lateinit var linearLayoutContainer: LinearLayout

    /**
     * Applied to each new text action, and reapplied to existing ones by setActionTextColor.
     */
    private var actionTextColor = 0
    var actionListener: TagClickListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {

        setCardBackgroundColor(ColorResolver.getColor(context, R.color.oa_gray))
        actionTextColor = ColorResolver.getColor(context, R.color.oa_gray_divider)

        linearLayoutContainer = LinearLayout(context)
        linearLayoutContainer.layoutTransition = LayoutTransition()
        linearLayoutContainer.orientation = LinearLayout.HORIZONTAL
        linearLayoutContainer.setBackgroundColor(ColorResolver.getColor(context, R.color.oa_gray))
        addView(linearLayoutContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Nothing happens when the tag is not a String or no listener is set. Dividers have no tag, so
     * taps on them go nowhere.
     */
    private fun onTextViewClick(v: View) {
        (v.tag as? String)?.let { actionListener?.onTagClick(it) }
    }

    private fun onIconViewClick(v: View) {
        (v.tag as? String)?.let { actionListener?.onTagClick(it) }
    }

    private fun onChildViewClick(v: View) {
        (v.tag as? String)?.let { actionListener?.onTagClick(it) }
    }

    /* This method adds an icon with the specified drawable id. */
    fun addIcon(icon: Int, tag: String, addDropDownIcon: Boolean = false, index: Int? = null, fakeDropIconSize: Boolean = false) {
        val context = context
        // The 4 and 2 are pixels, not dp. At density 2 an icon without a caret gets 16 - 4 = 12 px
        // of horizontal padding.
        val hPadding = DensityUtils.dpToPx(context, 8f) - if (addDropDownIcon) 0 else 4
        val vPadding = DensityUtils.dpToPx(context, 4f) - if (addDropDownIcon) 0 else 2
        // Serves as both the icon's max width and its layout width.
        val dropdownSize = DensityUtils.dpToPx(context, if (fakeDropIconSize) 60f else 44f)

        val child = ImageView(context).apply {
            this.tag = tag
            adjustViewBounds = true
            maxWidth = dropdownSize
            maxHeight = DensityUtils.dpToPx(context, 40f)
            setImageResource(icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // With a caret the right padding is 0, so the caret sits against the icon.
            setPadding(hPadding, vPadding, if (addDropDownIcon) 0 else hPadding, vPadding)
            ViewGroupUtils.setClickableBackground(this)
            // Copies the card's current state only. Later changes arrive through setClickable.
            isClickable = this@ToolsCardView.isClickable
        }

        // The caret carries the same tag, so tapping it reports the icon's tag.
        val dropDownIcon = if (addDropDownIcon || fakeDropIconSize) {
            ImageView(context).apply {
                this.tag = tag
                setImageResource(R.drawable.ic_caret_down)
                colorFilter = PorterDuffColorFilter(ColorResolver.getColor(context, com.zendelix.navigation.R.color.oa_white), PorterDuff.Mode.SRC_IN)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(0, vPadding, hPadding, vPadding)
            }
        } else null

        if (isClickable) {
            val onClick = View.OnClickListener { onIconViewClick(it) }
            child.setOnClickListener(onClick)
            dropDownIcon?.setOnClickListener(onClick)
        }

        // The width is fixed, and the weight of 2 gives icons twice the share of spare space that
        // text actions get.
        val childLayoutParams = LinearLayout.LayoutParams(dropdownSize, DensityUtils.dpToPx(context, 40f), 2f)
        childLayoutParams.gravity = Gravity.CENTER
        val dropDownLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
        dropDownLayoutParams.gravity = Gravity.CENTER
        // Read before any insert, so the first action in an empty row gets no divider.
        val hasOtherElements = linearLayoutContainer.childCount > 0

        if (index != null) {
            // The index counts actions only, the dividers between them are added on top
            val i = index + index
            // An index out of range, or any index on an empty row, falls through to append. With
            // [A, div, B], index 1 gives i = 2, and the result is [A, div, new, div, B]. Doubling
            // matches child positions only while each earlier action takes exactly one child plus
            // one divider.
            if (i in 0..<linearLayoutContainer.childCount) {
                // The new action is inserted at i and the divider follows it, before the action
                // that held this index.
                linearLayoutContainer.addView(child, i, childLayoutParams)
                if (addDropDownIcon) {
                    linearLayoutContainer.addView(dropDownIcon, i + 1, dropDownLayoutParams)
                }
                if (hasOtherElements) {
                    // The divider goes after the caret when one was added.
                    addDivider(i + if (addDropDownIcon) 2 else 1)
                }
                return
            }
        }

        // When appending, the divider comes first and then the action.
        if (hasOtherElements) {
            addDivider()
        }
        linearLayoutContainer.addView(child, childLayoutParams)
        if (addDropDownIcon) {
            linearLayoutContainer.addView(dropDownIcon, dropDownLayoutParams)
        }
    }

    fun addText(text: String, tag: String, index: Int? = null) {
        val context = context
        val hPadding = DensityUtils.dpToPx(context, 10f)
        val vPadding = DensityUtils.dpToPx(context, 8f)
        val child = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            this.tag = tag
            this.text = text
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(hPadding, vPadding, hPadding, vPadding)
            setTextColor(actionTextColor)
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // measuredWidth already includes the padding, and two more hPadding are added on top.
            // With 100 px of text and hPadding 20, measuredWidth is 140 and minWidth is 180.
            minWidth = measuredWidth + hPadding * 2
            ViewGroupUtils.setClickableBackground(this)
            isClickable = this@ToolsCardView.isClickable

            // Inside apply, isClickable is the TextView's own value, which was just copied from
            // the card.
            if (isClickable) {
                setOnClickListener { onTextViewClick(it) }
            }
        }

        // Width 0 with weight 1 splits the free space among text actions.
        val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        lp.gravity = Gravity.CENTER

        val hasMarginElements = linearLayoutContainer.childCount > 0

        if (index != null) {
            // The index counts actions only, the dividers between them are added on top
            val i = index + index
            // The indexed insert returns early, so it skips the padding reset and the shrink pass
            // below.
            if (i in 0..<linearLayoutContainer.childCount) {
                linearLayoutContainer.addView(child, i, lp)
                if (hasMarginElements) {
                    addDivider(i + 1)
                }
                return
            }
        }

        if (hasMarginElements) {
            addDivider()
        }
        linearLayoutContainer.addView(child, lp)
        // Each shrink pass takes 2 px off the left and right padding, so the padding starts from 0
        // here.
        linearLayoutContainer.setPadding(0, 0, 0, 0)

        val displayMetrics = getContext().resources.displayMetrics
        // At density 2 on a 1080 px screen with hPadding 20: 1080 - 224 - 80 = 776 px.
        val maxWidth = displayMetrics.widthPixels - DensityUtils.dpToPx(context, 56f) * 2 - hPadding * 4
        val arialBold = Paint()
        arialBold.setTypeface(Typeface.DEFAULT)
        // 17 is treated as sp. measureContentWidth converts it to pixels.
        arialBold.textSize = 17f
        shrinkTextToFit(hPadding, maxWidth, arialBold)
    }

    /* Add a divider to the Toolbar */
    fun addDivider(index: Int? = null) {
        val context = context
        val divider = View(context).apply {
            setBackgroundResource(R.color.oa_gray_divider)
        }
        // 1 dp in pixels, used as the divider width. The divider fills the full height and has no
        // weight.
        val dRows = DensityUtils.dpToPx(context, 1f)

        if (index != null) {
            // Here index is a raw child position, not an action index.
            linearLayoutContainer.addView(divider, index,
                FrameLayout.LayoutParams(dRows, ViewGroup.LayoutParams.MATCH_PARENT))
        } else {
            linearLayoutContainer.addView(divider,
                FrameLayout.LayoutParams(dRows, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onSizeChanged(xNew: Int, yNew: Int, xOld: Int, yOld: Int) {
        super.onSizeChanged(xNew, yNew, xOld, yOld)
        // A radius of half the height makes fully round ends. A height of 96 px gives a radius of
        // 48.
        radius = yNew * 0.5f
    }

    /* Clears the elements in the toolbar */
    fun clear() {
        // Removes the dividers as well. The listener and text color stay.
        linearLayoutContainer.removeAllViews()
    }

    /* Estimates the width needed by the text actions, based on the widest text */
    fun measureContentWidth(arialBold: Paint): Int {
        // Returns the widest text width times the number of text actions, plus 20 px each. Three
        // texts whose widest is 150 px give 450 + 60 = 510. Every text is measured at the paint's
        // size, not at its own size.
        var length = 0
        var childCount = 0
        val mBounds = Rect()
        // On entry the paint size is read as sp.
        arialBold.textSize = DensityUtils.spToPx(context, arialBold.textSize)
        var textSizeSp: Float = 0f
        for (child in ViewGroupUtils.getChildren(linearLayoutContainer)) {
            if (child is TextView) {
                childCount++
                arialBold.getTextBounds(child.text.toString(), 0, child.text.length, mBounds)
                if (mBounds.width() > length) {
                    length = mBounds.width()
                }
                textSizeSp = DensityUtils.pxToSp(context, child.textSize)
            }
        }
        // Leaves the paint in sp, taken from the last TextView (0 if there is none), so the next
        // call converts it again.
        arialBold.textSize = textSizeSp
        return length * childCount + childCount * 20
    }

    /* Returns the view in the toolbar with specified tag */
    fun findViewByTag(tag: String): View? {
        // Searches depth first and returns the first match. An icon therefore wins over its caret,
        // which follows it.
        return linearLayoutContainer.findViewWithTag(tag)
    }

    /* Set the text color of the actions in this toolbar */
    fun setActionTextColor(color: Int) {
        // Only TextViews change. Icons and dividers keep their look.
        actionTextColor = color
        for (child in ViewGroupUtils.getChildren(linearLayoutContainer)) {
            (child as? TextView)?.setTextColor(actionTextColor)
        }
    }

    /* Set the background color of the toolbar */
    fun setColor(color: Int) {
        // The container keeps the background color set in init.
        setCardBackgroundColor(color)
    }

    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)

        linearLayoutContainer.isClickable = clickable
        for (child in ViewGroupUtils.getChildren(linearLayoutContainer)) {
            if (clickable) {
                // Replaces each child's listener, dividers included. Taps are routed by tag in the
                // same way.
                child.setOnClickListener { onChildViewClick(it) }
            } else {
                // Clearing drops the listeners from addIcon and addText. Re-enabling attaches
                // onChildViewClick instead.
                child.setOnClickListener(null)
            }
            child.isClickable = clickable
        }
    }

    /* Shrinks text size and paddings step by step until the text actions fit into maxWidth */
    fun shrinkTextToFit(hPadding: Int, maxWidth: Int, arialBold: Paint) {
        // Recursion stops when the estimate fits or the paint size, in sp of the last text,
        // reaches 12 or less.
        if (measureContentWidth(arialBold) > maxWidth && arialBold.textSize > 12f) {
            val newHPadding = hPadding - 4
            val lleft = linearLayoutContainer.paddingLeft - 2
            val ltop = linearLayoutContainer.paddingTop
            val lright = linearLayoutContainer.paddingRight - 2
            val lbottom = linearLayoutContainer.paddingBottom
            linearLayoutContainer.setPadding(lleft, ltop, lright, lbottom)

            // The next measureContentWidth overwrites this with the last TextView's size, which
            // has also just dropped by 1 sp.
            arialBold.textSize = arialBold.textSize + -1f
            // Counts text actions from 1, skipping icons and dividers.
            var childCount = 1
            for (child in ViewGroupUtils.getChildren(linearLayoutContainer)) {
                if (child is TextView) {
                    // Converts the pixel size back to sp and lowers it by 1 sp.
                    child.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtils.pxToSp(context, child.textSize) - 1)
                    if (childCount == 1) {
                        child.setPadding(child.paddingLeft, child.paddingTop, newHPadding, child.paddingBottom)
                    }
                    // With only text actions, (childCount + 1) / 2 is the number of texts. With
                    // three texts, (5 + 1) / 2 = 3, so the last gets left padding only and the
                    // first gets right padding only. A single text gets both.
                    if (childCount == (linearLayoutContainer.childCount + 1) / 2) {
                        child.setPadding(newHPadding, child.paddingTop, child.paddingRight, child.paddingBottom)
                    } else if (childCount > 1) {
                        child.setPadding(newHPadding, child.paddingTop, newHPadding, child.paddingBottom)
                    }
                    childCount++
                }
            }
            shrinkTextToFit(newHPadding, maxWidth, arialBold)
        }
    }
}
