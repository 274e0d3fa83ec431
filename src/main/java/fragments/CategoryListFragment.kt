/*
 * Shows the children of a category tree as a one-line list and forwards a tap on a row to
 * OoiNavigator.openCategory. newInstance stores the tree in the arguments. onCreateView reads that
 * string back and parses it with the shared object mapper, then hands its categories to the
 * adapter.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.menu.OoiNavigator
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Lists the sub-categories of one category. A tap opens the category through
 * [OoiNavigator.openCategory]: a nested list again, or the search results of a leaf.
 */
class CategoryListFragment : ToolbarFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_category_list, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        // Missing arguments or a missing key give a null tree, and a null tree or null category
        // list gives an empty list instead of a crash.
        val categoryTree = arguments?.getString(ARG_CATEGORY_TREE)?.let {
            ObjectMappers.getSharedMapper().readValue(it, CategoryTree::class.java)
        }
        holder.findView<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            // The click lambda names the fragment explicitly, since a bare this inside apply would
            // be the RecyclerView.
            adapter = CategoryAdapter(categoryTree?.categories.orEmpty()) { category ->
                OoiNavigator.openCategory(this@CategoryListFragment, category)
            }
        }

        markInsetsHandled(holder.view)
        return holder.view
    }

    /**
     * One row per category, showing its title. A tap hands the category to onClick.
     */
    class CategoryAdapter(
        items: List<CategoryTree>,
        private val onClick: (CategoryTree) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var items: List<CategoryTree> = items
            set(value) {
                field = value
                // Redraws every row, as the setter cannot tell which items changed.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because the RecyclerView adds the row itself; passing the
            // parent still gives the row fitting layout params.
            val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val category = items[position]
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = category.title
            // The listener is set on each bind, so a recycled row opens the category now at its
            // position, not the one it showed before.
            holder.itemView.setOnClickListener { onClick(category) }
        }

        override fun getItemCount(): Int = items.size
    }

    companion object {

        private const val ARG_CATEGORY_TREE = "category_tree"

        /**
         * The title is shown in the toolbar; the tree travels in the arguments as JSON.
         */
        @JvmStatic
        fun newInstance(title: String?, categoryTree: CategoryTree): CategoryListFragment {
            return CategoryListFragment().apply {
                arguments = Bundle().apply {
                    // The title goes in as a plain string under "module_title"; only the tree is
                    // put through BundleUtils.
                    putString("module_title", title)
                    BundleUtils.put(this, ARG_CATEGORY_TREE, categoryTree)
                }
            }
        }
    }
}
