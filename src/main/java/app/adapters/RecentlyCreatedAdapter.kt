/*
 * Lists recently used object types as icon-and-title rows and reports taps through ItemListener.
 * setRecentlyUsed takes pairs of type and category id and loads category trees asynchronously for
 * every pair except TASK entries. It resolves each id to a Category and only then replaces the row
 * list and redraws. TASK entries need no lookup and always become a row with the localized task
 * title and no category. Rows whose category cannot be resolved are dropped.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.framework.BaseFragment
import app.snippet.ColorUtils
import app.snippet.resourceUri

class RecentlyCreatedAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<RecentlyCreatedAdapter.ViewHolder>() {
    private var listener: ItemListener? = null
    private var items: List<Item> = emptyList()
    /**
     * Built from requireContext when the adapter is constructed, so the fragment must already be
     * attached to a context at that point.
     */
    private val oax = OAX(fragment.requireContext())

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return RecyclerView.NO_ID.toInt()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getOrNull guards a position beyond the current list, in which case nothing is bound.
        val item = items.getOrNull(position) ?: return
        holder.description.text = item.title
        holder.description.visibility = View.VISIBLE

        val imageUrl = item.category?.icon?.url
            ?: resourceUri(fragment.requireContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_checkbox_checked)
        OAGlide.with(fragment).load(imageUrl).priority(Priority.LOW).into(holder.icon)
        // A category icon color that ColorUtils cannot parse falls back to -1, while a missing
        // icon or color falls back to the gray resource.
        holder.icon.setBackgroundColor(
            item.category?.icon?.color?.let { ColorUtils.parseColor(it) ?: -1 }
                ?: fragment.resources.getColor(de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_3f)
        )
        holder.icon.visibility = View.VISIBLE

        holder.description.text = item.title

        holder.itemView.setOnClickListener {
            // TASK rows pass a null category.
            listener?.onItemSelected(item.category, item.ooiType)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.recently_created_oois, parent, false)
        return ViewHolder(view)
    }

    fun setListener(listener: ItemListener?) {
        this.listener = listener
    }

    fun setRecentlyUsed(newRecentlyUsed: List<Pair<OoiType, String>>) {
        val filteredTypes: List<Pair<OoiType, String>> = newRecentlyUsed.mapNotNull {
            if (it.first == OoiType.TASK) {
                null
            } else {
                Pair(it.first, it.second)
            }
        }

        val ooiTypes: MutableList<OoiType> = filteredTypes.mapTo(ArrayList(filteredTypes.size)) { it.first }
        // Example: pairs [(A,"a"),(TASK,"t"),(B,"b")] request trees for [A,B]; returned trees
        // [t0,t1] give the map {"a" to t0.findCategory("a"), "b" to t1.findCategory("b")}, and the
        // rows come out in input order A, TASK, B.
        oax.category().loadTrees(ooiTypes, false).async { newCategories ->
            // Trees are matched to the requested types by position; surplus trees are ignored
            val categories: Map<String, CategoryTree?>? = if (newCategories != null) {
                newCategories.mapIndexedNotNull { index, tree ->
                    filteredTypes.getOrNull(index)?.second?.let {
                        it to tree.findCategory(it)
                    }
                }.toMap()
            } else {
                null
            }
            // Iterates the unfiltered input so TASK rows keep their original position; when the
            // tree load returns null, only TASK rows survive. If two pairs share an id, toMap
            // keeps the later lookup.
            val mappedItems: List<Item> = newRecentlyUsed.mapNotNull {
                val ooiType = it.first
                if (ooiType == OoiType.TASK) {
                    Item(fragment.getString(R.string.task), OoiType.TASK)
                } else if (categories != null) {
                    val category: Category? = categories[it.second]
                    category?.let { cat -> Item(cat.title, ooiType, cat) }
                } else {
                    null
                }
            }
            items = mappedItems
            notifyDataSetChanged()
        }
    }

    interface ItemListener {
        fun onItemSelected(category: Category?, ooiType: OoiType)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(com.huawei.wearengine.R.id.icon)
        val description: TextView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.description)
    }

    class Item(val title: String, val ooiType: OoiType, val category: Category? = null)
}
