/*
 * Shows a fixed set of selectable entries, each an Element with a title string and an icon, in a
 * RecyclerView and reports taps through ElementListener. The owner hands in the list with
 * setElements, which replaces it whole and redraws every row. The owner registers a listener with
 * setListener, which is read only at tap time, so it may be set before or after the elements.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.showcase.framework.BaseFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

class LocationGridAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<LocationGridAdapter.ViewHolder>() {
    /**
     * Null until setElements is called; a null list shows zero rows.
     */
    private var elements: List<Element>? = null
    private var listener: ElementListener? = null

    override fun getItemCount(): Int {
        return elements?.size ?: 0
    }

    /**
     * Each element's rawValue becomes its view type, so rows of different elements use separate
     * recycling pools; onCreateViewHolder ignores the type and inflates the same layout for all of
     * them.
     */
    override fun getItemViewType(position: Int): Int {
        val element = elements?.get(position)
        return element?.rawValue ?: RecyclerView.NO_ID.toInt()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val element = elements?.get(position)
        element?.also {
            holder.description.text = fragment.getString(it.titleRes)
            holder.icon.setImageResource(it.iconRes)
            // The click lambda captures this row's element, so a recycled holder gets a fresh
            // listener each time it is rebound.
            holder.itemView.setOnClickListener {
                listener?.onElementSelected(element)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.location_grid_view, parent, false)
        return ViewHolder(view)
    }

    fun setListener(listener: ElementListener?) {
        this.listener = listener
    }

    fun setElements(newLocationElements: List<Element>?) {
        elements = newLocationElements
        notifyDataSetChanged()
    }

    interface ElementListener {
        fun onElementSelected(element: Element)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(com.huawei.wearengine.R.id.icon)
        val description: TextView = itemView.findViewById(R.id.description)
    }

    companion object {
        enum class Element(val rawValue: Int, val titleRes: Int, val iconRes: Int) {
            POI(1, com.zendelix.navigation.R.string.point, R.drawable.points_of_interest),
            BASKET(2, com.zendelix.navigation.R.string.collections, R.drawable.ic_list_48dp),
            CONDITIONS(3, com.zendelix.navigation.R.string.conditions, R.drawable.ic_current_condition_24dp),
            FACILITY(4, com.zendelix.navigation.R.string.facility_location, R.drawable.activities),
            TASK(5, com.zendelix.navigation.R.string.task, R.drawable.ic_checkmark_white_48dp);
        }
    }
}
