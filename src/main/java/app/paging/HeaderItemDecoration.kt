package app.paging

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a section title above each row whose adapter position is a key of [headers]. The map is
 * read on every layout, so a caller may change it in place.
 */
class HeaderItemDecoration(context: Context, private val headers: Map<Int, String>) : RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    private val headerHeight = (40 * density).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 14 * density
        isFakeBoldText = true
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.set(0, if (position != RecyclerView.NO_POSITION && headers.containsKey(position)) headerHeight else 0, 0, 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val title = headers[parent.getChildAdapterPosition(child)] ?: continue
            // The text sits on the lower part of the gap left by getItemOffsets.
            val baseline = child.top - headerHeight / 3f
            canvas.drawText(title, parent.paddingLeft + 16 * density, baseline, paint)
        }
    }
}
