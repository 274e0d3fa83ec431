/*
 * Holds two category-scoped LiveData loaders, one for tag groups and one for resolvable views,
 * both fetched asynchronously through the platform-data API of the loader's oax. Each load method
 * caches its loader and rebuilds it only when none exists or the requested category differs from
 * the stored one. The stored category is a single field shared by both methods, so a change
 * recorded by one is also seen by the other. Loaders are stopped when replaced and when the view
 * model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.ResolvableView

class CategoryContentViewModel(application: Application) : AndroidViewModel(application) {

    private var tagGroups: BroadcastLiveData<List<TagGroup>>? = null
    private var resolvableViews: BroadcastLiveData<List<ResolvableView>>? = null

    /**
     * Last category passed to either load method; both compare against it when deciding whether to
     * rebuild.
     */
    private var category: String? = null

    override fun onCleared() {
        super.onCleared()

        tagGroups?.stop()
        resolvableViews?.stop()
    }

    fun loadTagGroups(category: String): LiveData<List<TagGroup>> {
        // Repeated calls with the same category return the same instance, so observers keep the
        // data already delivered.
        if (tagGroups == null || this.category != category) {
            this.category = category
            // The previous loader is stopped before its reference is overwritten.
            tagGroups?.stop()
            tagGroups = TagGroupsLoader(category, getApplication())
            tagGroups?.start()
        }

        return tagGroups!!
    }

    fun loadResolvableViews(category: String): LiveData<List<ResolvableView>> {
        if (resolvableViews == null || this.category != category) {
            this.category = category
            resolvableViews?.stop()
            resolvableViews = ResolvableViewsLoader(category, getApplication())
            resolvableViews?.start()
        }

        return resolvableViews!!
    }

    private class ResolvableViewsLoader constructor(
        private val category: String,
        application: Application
    ) : BroadcastLiveData<List<ResolvableView>>(application) {

        override fun load() {
            // The async callback's result becomes the LiveData value as delivered.
            val reqLoadResolvableViews = oax.platformData().loadResolvableViews(category)

            reqLoadResolvableViews.async { resolvableViews ->
                setValue(resolvableViews)
            }
        }
    }

    private class TagGroupsLoader constructor(
        private val category: String,
        application: Application
    ) : BroadcastLiveData<List<TagGroup>>(application) {

        override fun load() {
            val reqLoadTags = oax.platformData().loadTags(category)

            reqLoadTags.async { tags ->
                setValue(tags)
            }
        }
    }

}
