/*
 * Draws, over each visible list row whose snippet id is in the given array, a semi-transparent
 * veil and a centered check bitmap tinted with one color. It acts only when the RecyclerView's
 * adapter is a SnippetAdapter, looking rows up by their binding adapter position.
 */
package app.snippets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * This ItemDecoration is used to add a check mark to the selection elements
 */
class CheckmarkDecoration(context: Context, private val snippetIdsWithCheckmarkOverlay: Array<String?>) : RecyclerView.ItemDecoration() {
    private val paint = Paint()
    /**
     * Decoded once per decoration and reused on every draw pass.
     */
    private val checkBitmap: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_checked_round)

    @ColorInt
    private val backgroundColor = ContextCompat.getColor(context, R.color.oa_white_half_transparent)

    @ColorInt
    private val checkColor = ContextCompat.getColor(context, R.color.progress_button_color_one)

    init {
        paint.isAntiAlias = true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val adapter = parent.adapter
        // Any other adapter type leaves the list undecorated.
        val snippetAdapter = adapter as? SnippetAdapter ?: return

        // Highlight children elements which should be highlighted
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(child)
            val position = holder.bindingAdapterPosition
            val snippet = snippetAdapter.getItem(position)
            if (snippet == null || !snippetIdsWithCheckmarkOverlay.contains(snippet.getId())) {
                continue
            }

            // Draw semi transparent rectangle over whole element
            paint.setColor(backgroundColor)
            c.drawRect(child.left.toFloat(), child.top.toFloat(), child.right.toFloat(), child.bottom.toFloat(), paint)

            // Draw checkmark, vertically centered in the element
            paint.setColor(checkColor)
            // LightingColorFilter with an add of 0 multiplies each channel by checkColor, tinting
            // the bitmap; it is cleared after drawing so the next row's veil is drawn untinted.
            paint.setColorFilter(LightingColorFilter(checkColor, 0))
            // The horizontal center uses float math, e.g. a row from 0 to 101 with a 40-wide
            // bitmap gives 50.5 - 20 = 30.5; the top uses integer division and is converted
            // afterwards.
            val left = child.left + (child.right - child.left) / 2.0f - checkBitmap.width / 2.0f
            val top = child.top + (child.bottom - child.top) / 2 - checkBitmap.height / 2
            c.drawBitmap(checkBitmap, left, top.toFloat(), paint)
            paint.setColorFilter(null)
        }
    }
}
