/*
 * Adapts an ordered waypoint list to a RecyclerView in which trailing null entries appear as hint
 * rows. setSnippets replaces the list and appends placeholders. enableDrag attaches an
 * ItemTouchHelper from createDragHelper, and the drag handle's touch listener in onBindViewHolder
 * starts drags through it. During a drag the list is reordered in place step by step, and the net
 * move is reported once the row is released. The delete button removes a row from the list and
 * passes the removed snippet to onItemRemove.
 */
package app.midalor

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

import java.util.Collections

class WayPointAdapter : RecyclerView.Adapter<WayPointListFragment.SegmentViewHolder>() {

    /**
     * Holds the real snippets followed by at least one null placeholder, and at least two entries
     * after setSnippets.
     */
    private val snippets = arrayListOf<OoiSnippet?>()

    private var onItemClick: ((position: Int, snippet: OoiSnippet?) -> Unit)? = null

    private var onItemRemove: ((position: Int, snippet: OoiSnippet?) -> Unit)? = null

    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Allows up and down drags only; the 0 disables swiping.
     */
    fun createDragHelper(callback: ((fromPosition: Int, toPosition: Int) -> Unit)?): ItemTouchHelper {
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

            // fromPosition is fixed at the first move of a gesture, while toPosition follows every
            // step; clearView reports the pair and then resets both.
            private var fromPosition: Int? = null
            private var toPosition: Int? = null

            // Drags start only through startDrag from the handle's touch listener, not by long
            // press.
            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            // Placeholder rows and unbound holders, whose NO_POSITION of -1 fails the range check,
            // get no movement flags and so cannot be dragged.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val viewHolderPosition = viewHolder.bindingAdapterPosition
                return if (viewHolderPosition in 0 until snippets.size && snippets[viewHolderPosition] != null) {
                    super.getMovementFlags(recyclerView, viewHolder)
                } else {
                    0
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolderFrom: RecyclerView.ViewHolder, viewHolderTo: RecyclerView.ViewHolder): Boolean {
                val adapterPositionFrom = viewHolderFrom.bindingAdapterPosition
                val adapterPositionTo = viewHolderTo.bindingAdapterPosition
                // Refusing to move onto a null row keeps the placeholders at the end of the list.
                if (snippets[adapterPositionTo] == null) {
                    return false
                }
                if (fromPosition == null) {
                    fromPosition = adapterPositionFrom
                }
                toPosition = adapterPositionTo

                // Adjacent swaps shift every row in between by one; for example, moving 0 to 2 in
                // [A,B,C] swaps (0,1) and then (1,2), giving [B,C,A].
                if (adapterPositionFrom < adapterPositionTo) {
                    for (i in adapterPositionFrom until adapterPositionTo) {
                        Collections.swap(snippets, i, i + 1)
                    }
                } else if (adapterPositionTo + 1 <= adapterPositionFrom) {
                    for (i in adapterPositionFrom downTo adapterPositionTo + 1) {
                        Collections.swap(snippets, i, i - 1)
                    }
                }
                notifyItemMoved(adapterPositionFrom, adapterPositionTo)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Copies the fields to locals and clears them so the next gesture starts fresh.
                // The callback fires only on a net change: dragging 1→3→1 reports nothing.
                val fromPosition = fromPosition
                val toPosition = toPosition
                this.fromPosition = null
                this.toPosition = null
                if (fromPosition != null && toPosition != null && fromPosition != toPosition) {
                    callback?.invoke(fromPosition, toPosition)
                }
            }

        })
    }

    /**
     * Examples: an empty input gives [null,null], two hint rows; [A] gives [A,null]; [A,B] gives
     * [A,B,null].
     */
    fun setSnippets(snippets: List<OoiSnippet>) {
        this.snippets.clear()
        snippets.forEach { this.snippets.add(it) }
        // Null entries are shown as hint rows for waypoints still to be added
        this.snippets.add(null)
        if (this.snippets.size < 2) {
            this.snippets.add(null)
        }
        // The whole list is replaced, so every row is rebound.
        notifyDataSetChanged()
    }

    fun enableDrag(
        recyclerView: RecyclerView?,
        enable: Boolean,
        callback: ((fromPosition: Int, toPosition: Int) -> Unit)?
    ) {
        // A null RecyclerView makes the call do nothing and keeps the current helper.
        recyclerView ?: return

        if (enable) {
            itemTouchHelper = createDragHelper(callback)
            itemTouchHelper?.attachToRecyclerView(recyclerView)
        } else {
            // Detaching before dropping the reference stops the helper from handling touches on
            // the old RecyclerView.
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = null
        }
    }

    fun setOnItemClick(listener: ((position: Int, snippet: OoiSnippet?) -> Unit)?) {
        onItemClick = listener
    }

    fun setOnItemRemove(listener: ((position: Int, snippet: OoiSnippet?) -> Unit)?) {
        onItemRemove = listener
    }

    override fun getItemCount(): Int {
        return snippets.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WayPointListFragment.SegmentViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.list_item_tour_planner_way_point, parent, false)
        return WayPointListFragment.SegmentViewHolder(view)
    }

    override fun onBindViewHolder(holder: WayPointListFragment.SegmentViewHolder, position: Int) {
        val snippet = snippets[position]

        // The handle shows only on real snippets; INVISIBLE keeps the row's layout space while
        // hiding the handle on hint rows.
        holder.dragHandleView?.visibility = if (itemCount > 1 && snippet != null) View.VISIBLE else View.INVISIBLE
        // Only ACTION_DOWN starts a drag, and returning false leaves the touch unconsumed. When
        // drag is disabled, itemTouchHelper is null and nothing starts.
        holder.dragHandleView?.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) return@setOnTouchListener false
            itemTouchHelper?.startDrag(holder)
            false
        }

        holder.segmentIndexView?.text = MidaLorViewModel.indexLabel(position)
        holder.segmentTextView?.setOnClickListener {
            // The position is read at click time, since rows may have moved since binding, while
            // the snippet is the one captured when the row was bound.
            onItemClick?.invoke(holder.bindingAdapterPosition, snippet)
        }

        holder.segmentIndexView?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        if (snippet != null) {
            holder.segmentTextView?.text = snippet.title
        } else if (position == 0) {
            holder.segmentTextView?.setText(R.string.midalor_list_hint_a)
        } else {
            holder.segmentTextView?.setText(R.string.midalor_list_hint_b)
        }

        holder.deleteView?.visibility = if (itemCount > 1 && snippet != null) View.VISIBLE else View.INVISIBLE
        holder.deleteView?.setOnClickListener {
            // A holder that is being removed or is unbound reports NO_POSITION, and the click is
            // then ignored.
            if (holder.bindingAdapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            val removedPosition = holder.bindingAdapterPosition
            // The row is removed at its live position; onItemRemove gets that position and the
            // snippet captured at bind time.
            snippets.removeAt(removedPosition)
            notifyItemRemoved(removedPosition)
            onItemRemove?.invoke(removedPosition, snippet)
        }
    }

}
