/*
 * Keeps a single category-tree LiveData per ViewModel: the first loadCategoryTree call creates and
 * starts it, and later calls return that same instance, ignoring their arguments. refresh reloads
 * this instance and onCleared stops it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.CategoryTreeLiveData
import com.zendelix.sdk.objects.category.CategoryTree

class CategoryTreeViewModel(application: Application) : AndroidViewModel(application) {
    private var categoryTrees: CategoryTreeLiveData? = null
    override fun onCleared() {
        super.onCleared()
        if (categoryTrees != null) {
            categoryTrees!!.stop()
        }
    }

    /**
     * Does nothing until loadCategoryTree has created the source.
     */
    fun refresh() {
        if (categoryTrees != null) {
            categoryTrees!!.load()
        }
    }


    fun loadCategoryTree(
        dataSource: CategoryTreeLiveData.TreeSource,
        pruned: Boolean
    ): LiveData<CategoryTree> {
        if (categoryTrees != null) {
            return categoryTrees!!
        }

        val useLiveData = CategoryTreeLiveData(getApplication<Application>(), dataSource, pruned)
        useLiveData.start()

        categoryTrees = useLiveData
        return useLiveData
    }
}
