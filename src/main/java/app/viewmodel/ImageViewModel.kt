package app.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image

class ImageViewModel constructor(application: Application) : AndroidViewModel(application) {

    private val oax: OAX = OAX(application)

    /**
     * Both start as null and change only when a request callback sets them.
     */
    private val imageData = MutableLiveData<Image>(null)
    private val imagesData = MutableLiveData<List<Image>>(null)

    override fun onCleared() {
        super.onCleared()

        oax.cancel()
    }

    fun getImageData(): LiveData<Image> = imageData

    fun getImagesData(): LiveData<List<Image>> = imagesData

    /**
     * The loaded list replaces imagesData's value when the async call returns.
     */
    fun loadImages(ids: List<String>) {
        oax.contents().loadImages(ids).async { images: List<Image>? ->
            postImagesValue(images)
        }
    }

    fun createImage(uri: Uri) {
        val manager = RepositoryManager.instance(oax.context)

        // Pairs the locally built item with its create request: the first is what gets published,
        // the second decides whether a sync is requested.
        val reqCreateImage = manager.images.let { repository ->
            val bundle = Bundle().apply {
                putString("image_uri", uri.toString())
            }

            repository.newItem(bundle).let { imageNew ->
                imageNew to repository.create(imageNew)
            }
        }

        reqCreateImage.first.let { imageCreated ->
            reqCreateImage.second.async { image ->
                onImageCreated(manager, imageCreated, image)
            }
        }
    }

    private fun postImagesValue(images: List<Image>?) {
        // Uses the value setter rather than postValue, which LiveData only allows on the main
        // thread.
        imagesData.value = images
    }

    private fun onImageCreated(manager: RepositoryManager, imageCreated: Image, imageCreatedApi: Image?) {
        // A sync is requested only when the API returned an image, but the locally built item is
        // published either way.
        imageCreatedApi?.let {
            manager.requestSync(Repository.Type.IMAGES)
        }

        imageData.value = imageCreated
    }
}
