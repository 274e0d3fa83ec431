/*
 * Combines several category trees into one ordered list. The definitions are grouped by OoiType in
 * input order, and one CategoryTreeLiveData is started for each type. Each source's callback looks
 * up its requested categories in the delivered tree and inserts the matches so that the list
 * follows the input order. The list is published through the shared composite only after every
 * source has delivered. trees, treeOrder and sources are shared by those callbacks and are reset
 * on the first load, while later loads return the cached composite.
 */
package app.viewmodel

import android.app.Application
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.CategoryTreeLiveData
import app.livedata.CompositeLiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.extensions.findCategory

class CategoryTreesViewModel(application: Application) : AndroidViewModel(application) {
    private var categoryTreesLiveData: CompositeLiveData<List<CategoryTree>>? = null
    private val trees: MutableList<CategoryTree> = mutableListOf<CategoryTree>()
    /**
     * Input index of each entry in trees, kept ascending and parallel to trees so that a new match
     * can be placed by its index.
     */
    private val treeOrder: MutableList<Int> = mutableListOf<Int>()
    private val sources: MutableList<CategoryTreeLiveData> = mutableListOf<CategoryTreeLiveData>()
    override fun onCleared() {
        if (categoryTreesLiveData != null) {
            categoryTreesLiveData!!.stop()
        }

        super.onCleared()
    }

    fun refreshSources() {
        for (source in sources) {
            // Only sources that hold no value yet are reloaded.
            if (source.getValue() == null) {
                source.load()
            }
        }
    }

    fun loadCategories(categoryDefinitions: List<Pair<OoiType, String>>): LiveData<List<CategoryTree>> {
        if (categoryTreesLiveData != null) {
            return categoryTreesLiveData!!
        }

        trees.clear()
        treeOrder.clear()
        sources.clear()

        // LinkedHashMap keeps the first-seen order of types, and repeated types share one list, so
        // one source serves all their categories.
        val categoriesMap: MutableMap<OoiType?, MutableList<String?>> =
            LinkedHashMap<OoiType?, MutableList<String?>>()
        for (pair in categoryDefinitions) {
            val type: OoiType? = pair.first
            var list: MutableList<String?>? = categoriesMap.get(type)
            if (list == null) {
                list = mutableListOf<String?>()
                categoriesMap.put(type, list)
            }
            list.add(pair.second)
        }

        val compositeLiveData =
            CompositeLiveData<List<CategoryTree>>(getApplication<Application>())
        var destination = 0

        for (categoriesEntry in categoriesMap.entries) {
            // Null types are skipped and get no source, so they don't count towards sources.size.
            val type: OoiType = categoriesEntry.key ?: continue
            val source =
                CategoryTreeLiveData(getApplication<Application>(), CategoryTreeLiveData.TreeSource.fromOoiType(type))
            sources.add(source)

            compositeLiveData.addSource(source) { tree: CategoryTree? ->
                if (tree == null) {
                    // A null tree clears the composite value and returns before destination is
                    // counted.
                    compositeLiveData.setValue(null)

                    return@addSource
                }

                for (requestedCategory in categoriesEntry.value) {
                    if (requestedCategory == null) {
                        continue
                    }

                    val foundCategory: CategoryTree? = tree.findCategory(requestedCategory)
                    if (foundCategory != null) {
                        var index = -1

                        // The position in the input decides order, after trees of earlier definitions.
                        // For example, with [(T1,a),(T2,b)], if T2 answers first, b goes to index
                        // 0. Then a is inserted at 0, giving [a,b].
                        for (i in categoryDefinitions.indices) {
                            val categoryDefinition = categoryDefinitions[i]
                            if (categoryDefinition.first === categoriesEntry.key && categoryDefinition.second == requestedCategory) {
                                index = i
                                break
                            }
                        }

                        // Counting the smaller indices gives the insertion point: with treeOrder
                        // [0,2] and index 1, position is 1.
                        val position = treeOrder.count { it < index }
                        treeOrder.add(position, index)
                        trees.add(position, foundCategory)
                    }
                }

                // The list is published only once the callback count reaches sources.size.
                destination++

                if (destination == sources.size) {
                    categoryTreesLiveData?.setValue(trees.toList())
                }
            }
        }

        // Set before start(), because the callbacks publish through this field and stay silent
        // while it is null.
        categoryTreesLiveData = compositeLiveData
        compositeLiveData.start()

        return compositeLiveData
    }
}
