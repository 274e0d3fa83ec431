package app.adapters

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Item decoration used to add a spacing between items.
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    /**
     * Retrieve the offsets of the supplied child view.
     *
     * @param outRect    The [Rect] containing the offsets
     * @param view       The child view to calculate the offset for
     * @param parent     The RecyclerView to which the ItemDecoration is applied
     * @param state      The current state of RecyclerView
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // There is no top offset. Stacked items are separated by space, and side-by-side items are
        // 2 × space apart.
        outRect.left = space
        outRect.right = space
        outRect.bottom = space
    }
}
