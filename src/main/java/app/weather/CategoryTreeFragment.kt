package app.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.menu.OoiNavigator
import app.ui.binding.LayoutHolder
import app.viewmodel.CategoryTreesViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.ToolbarFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import fragments.CategoryListFragment

/**
 * The category tree menu: lists the categories configured for the menu item (pairs of OoI type
 * and category id, see [putCategories]) once their trees are loaded. A tap opens the category
 * through [OoiNavigator.openCategory].
 */
class CategoryTreeFragment : ToolbarFragment() {

    private lateinit var viewModel: CategoryTreesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CategoryTreesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_category_list, inflater, container)
        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        val adapter = CategoryListFragment.CategoryAdapter(emptyList()) { category ->
            OoiNavigator.openCategory(this@CategoryTreeFragment, category)
        }
        holder.findView<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }

        viewModel.loadCategories(getCategories(arguments)).observe(viewLifecycleOwner) { trees ->
            adapter.items = trees.orEmpty()
        }

        markInsetsHandled(holder.view)
        return holder.view
    }

    companion object {

        private const val ARG_CATEGORY_TYPES = "category_types"
        private const val ARG_CATEGORY_IDS = "category_ids"

        /**
         * Stores the categories (OoI type and category id, in display order) in the arguments.
         * Null stores none.
         */
        @JvmStatic
        fun putCategories(bundle: Bundle, categories: List<Pair<OoiType, String>>?): Bundle {
            bundle.putStringArrayList(ARG_CATEGORY_TYPES, categories?.mapTo(ArrayList()) { it.first.name })
            bundle.putStringArrayList(ARG_CATEGORY_IDS, categories?.mapTo(ArrayList()) { it.second })
            return bundle
        }

        /** The categories stored by [putCategories]; empty when there are none. */
        @JvmStatic
        fun getCategories(bundle: Bundle?): List<Pair<OoiType, String>> {
            val types = bundle?.getStringArrayList(ARG_CATEGORY_TYPES) ?: return emptyList()
            val ids = bundle.getStringArrayList(ARG_CATEGORY_IDS) ?: return emptyList()
            return types.zip(ids) { type, id -> Pair.create(OoiType.valueOf(type), id) }
        }
    }
}
