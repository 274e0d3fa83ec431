package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.content.IdListDataSource
import app.livedata.CompositeLiveData
import app.livedata.PagedOoiDataSource
import app.overlay.PagedResult
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils

/**
 * Loads detailed [Image] objects for the given images
 */
class ImagesViewModel(application: Application) : AndroidViewModel(application) {

    private var imagesData: CompositeLiveData<List<Image>>? = null

    override fun onCleared() {
        super.onCleared()
        imagesData?.stop()
    }

    fun loadImages(images: List<Image>): LiveData<List<Image>> {
        // Only the first call builds the loader. Later calls return the same LiveData even when
        // given a different image list.
        imagesData?.let { return it }
        val idList = CollectionUtils.asIdList(images)
        val idSource = IdListDataSource(idList)
        idSource.setTotalCount(images.size)

        val ooiDataSource = PagedOoiDataSource(getApplication(), images.size, idSource)

        val newData = CompositeLiveData<List<Image>>(getApplication())
        imagesData = newData
        // The passed images are published at once, so observers see them before any details
        // arrive.
        newData.value = images
        newData.addSource(ooiDataSource) { result: PagedResult<OoiDetailed>? ->
            val details = result?.allElements ?: return@addSource

            // Keeps the input order. An image without a detailed match of type Image stays as
            // given, so three images with two details yield two detailed and one original.
            val newImages = images.map { image ->
                details.find { it.id == image.id } as? Image ?: image
            }
            newData.value = newImages
        }
        newData.start()
        return newData
    }
}
