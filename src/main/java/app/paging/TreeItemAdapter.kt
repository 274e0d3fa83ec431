package app.paging

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.showcase.framework.DisplayOptions

/**
 * Divider decoration for a list, configured by a divider [DisplayOptions] (as DividerFragment reads it): the text
 * size is the gap in dp, the drawable padding the line thickness in dp, the icon res the inset of the line ends in
 * dp, the divider colour the line colour resource, and a text alignment of 1 turns the dividers vertical (for a
 * horizontal list). A line is drawn between rows when verified is set, before the first row when bold is set and
 * after the last row when underlined is set. Rows whose view type is in [skippedViewTypes] get no gap and no line.
 */
class TreeItemAdapter @JvmOverloads constructor(
    context: Context,
    private val options: DisplayOptions,
    private val skippedViewTypes: Array<Int> = emptyArray()
) : RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    private val spacing = (options.textSize * density).toInt()
    private val lineWidth = (options.drawablePadding * density).toInt()
    private val inset = (options.iconRes * density).toInt()
    private val horizontalList = options.textAlignment == 1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, options.dividerColor)
        style = Paint.Style.FILL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || isSkipped(parent, position)) {
            outRect.set(0, 0, 0, 0)
            return
        }
        val last = position == state.itemCount - 1
        // The gap before a row only exists for the first one; every other gap sits after a row.
        val before = if (position == 0 && options.bold) spacing else 0
        val after = if (last) (if (options.isUnderlined) spacing else 0) else spacing
        if (horizontalList) {
            outRect.set(before, 0, after, 0)
        } else {
            outRect.set(0, before, 0, after)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (lineWidth <= 0) {
            return
        }
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || isSkipped(parent, position)) {
                continue
            }
            val last = position == state.itemCount - 1
            if (position == 0 && options.bold) {
                drawLine(canvas, parent, child, before = true)
            }
            if ((!last && options.verified) || (last && options.isUnderlined)) {
                drawLine(canvas, parent, child, before = false)
            }
        }
    }

    private fun isSkipped(parent: RecyclerView, position: Int): Boolean =
        skippedViewTypes.isNotEmpty() && parent.adapter?.getItemViewType(position) in skippedViewTypes

    /**
     * Draws one line centred in the gap before or after [child].
     */
    private fun drawLine(canvas: Canvas, parent: RecyclerView, child: View, before: Boolean) {
        if (horizontalList) {
            val centre = if (before) child.left - spacing / 2 else child.right + spacing / 2
            val left = centre - lineWidth / 2
            canvas.drawRect(
                left.toFloat(), (parent.paddingTop + inset).toFloat(),
                (left + lineWidth).toFloat(), (parent.height - parent.paddingBottom - inset).toFloat(), paint
            )
        } else {
            val centre = if (before) child.top - spacing / 2 else child.bottom + spacing / 2
            val top = centre - lineWidth / 2
            canvas.drawRect(
                (parent.paddingLeft + inset).toFloat(), top.toFloat(),
                (parent.width - parent.paddingRight - inset).toFloat(), (top + lineWidth).toFloat(), paint
            )
        }
    }
}
