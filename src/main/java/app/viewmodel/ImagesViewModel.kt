/*
 * Provides two image lists as LiveData. The first is community images related to one id, fetched
 * as one block from index 0 and sorted by creation date. The second is a copy of a given image
 * list whose entries are swapped for detailed versions as a paged data source delivers them. Each
 * is created once and cached, and refreshImages and ensureImagesLoaded act only on the
 * related-images loader. Both are stopped when the view model is cleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.content.IdListDataSource
import app.livedata.CompositeLiveData
import app.livedata.PagedOoiDataSource
import app.overlay.PagerData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.Constants
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils

class ImagesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created by the first loadImages(id, ...) call; later calls ignore their arguments.
     */
    private var images: BroadcastLiveData<List<Image>>? = null

    private var imagesData: CompositeLiveData<List<Image>>? = null

    override fun onCleared() {
        super.onCleared()

        images?.stop()
        imagesData?.stop()
    }

    fun loadImages(id: String, forceRefreshOnInitialLoad: Boolean): LiveData<List<Image>> {
        if (images == null) {
            images = ImagesLoader(id, forceRefreshOnInitialLoad, getApplication())
            images?.start()
        }

        return images!!
    }

    /**
     * Loads detailed [Image] objects for the given images
     */
    fun loadImages(images: List<Image>): LiveData<List<Image>> {
        // Returns the cached composite even when a different list is passed.
        imagesData?.let { return it }
        val idList = CollectionUtils.asIdList(images)
        val idSource = IdListDataSource(idList)
        idSource.setTotalCount(images.size)

        val ooiDataSource = PagedOoiDataSource(getApplication(), images.size, idSource)

        val newData = CompositeLiveData<List<Image>>(getApplication())
        imagesData = newData
        // Seeded with the given list so observers see it before any details arrive.
        newData.value = images
        newData.addSource(ooiDataSource) { result: PagerData<OoiDetailed>? ->
            val details = result?.allElements ?: return@addSource

            // Keeps input order and length; for example, with inputs a and b and details only for
            // b, the result is a as given and b detailed.
            val newImages = images.map { image ->
                details.find { it.id == image.id } as? Image ?: image
            }
            newData.value = newImages
        }
        newData.start()
        return newData
    }

    fun refreshImages() {
        images?.onRefresh()
    }

    fun ensureImagesLoaded() {
        images?.load()
    }

    private class ImagesLoader(
        private val id: String,
        private val forceRefresh: Boolean,
        application: Application
    ) : BroadcastLiveData<List<Image>>(application) {

        /**
         * Once a value exists, later calls such as ensureImagesLoaded pass false and may be served
         * from cache.
         */
        override fun load() {
            // Only force a refresh on the first load
            val refresh = forceRefresh && value == null

            fetchImages(refresh)
        }

        override fun onRefresh() {
            fetchImages(true)
        }

        private fun fetchImages(refresh: Boolean) {
            val options = if (refresh) {
                // A refresh uses the UPDATE policy with maxStale -1; otherwise null options leave
                // the SDK defaults.
                CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
            } else null

            val query =
                RelatedQuery.builder().id(id).type(RelatedQuery.Type.COMMUNITY_IMAGES).count(Constants.ooiRequestBlockSize(DisplayOption.SNIPPET)).startIndex(0)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT).build()

            oax.contents().related.findOois(query, options).async { ooiDetailedList: List<OoiDetailed>? ->
                postImages(ooiDetailedList)
            }
        }

        private fun postImages(ooiDetailedList: List<OoiDetailed>?) {
            // Entries that are not Image are dropped; a null result sets a null value.
            val images = ooiDetailedList?.mapNotNull { ooiDetailed -> ooiDetailed as? Image }

            setValue(images)
        }

    }

}
