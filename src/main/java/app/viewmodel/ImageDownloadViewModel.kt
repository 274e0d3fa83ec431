/*
 * Downloads original-size images through Glide as bitmaps and saves each one as "<id>.jpg". Each
 * pending request is held in targets, and a finished request removes itself there, so the done
 * count is the total minus the pending count. progress is updated after the requests start and
 * after each save, and clearing the model cancels all pending requests.
 */
package app.viewmodel

import com.bumptech.glide.request.transition.Transition
import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.gallery.ImageIntent
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.bumptech.glide.request.target.SimpleTarget

class ImageDownloadViewModel(application: Application) : AndroidViewModel(application) {

    val progress = MutableLiveData<DownloadProgress?>()
    val glide: GlideRequests = OAGlide.with(application)

    private val imageIds = mutableListOf<String>()
    private val targets = mutableListOf<Target<*>>()

    override fun onCleared() {
        super.onCleared()
        clearDownloads()
    }

    fun downloadImages(imageIds: List<String>) {
        // Compares the ids as sets, both ways, so [a, b] after [b, a] returns early, while [a, b]
        // after [a] restarts everything.
        if (this.imageIds.containsAll(imageIds) && imageIds.containsAll(this.imageIds)) {
            // Download already in progress for the same images,
            // or download not necessary if everything is finished.
            return
        }

        // Cancels the previous batch and forgets its ids before the new ids are added.
        clearDownloads()

        this.imageIds.addAll(imageIds)

        for (imageId in this.imageIds) {
            val target: Target<Bitmap> = glide
                .asBitmap()
                .load(OAImage.builder(imageId).original().build())
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        ImageIntent.saveImage(getApplication<Application>(), bitmap, imageId + ".jpg")
                        // Removing this target is what counts the image as done in notifyUpdate.
                        targets.remove(this)
                        notifyUpdate()
                    }
                })
            targets.add(target)
        }

        notifyUpdate()
    }

    private fun clearDownloads() {
        imageIds.clear()

        for (target in targets) {
            // Cancels each pending request so that no save callback runs for the old batch.
            glide.clear(target)
        }
        targets.clear()
    }

    private fun notifyUpdate() {
        // Example: 3 ids with 1 target left gives busy true, 2 done, 3 total.
        progress.value = DownloadProgress(!targets.isEmpty(), imageIds.size - targets.size, imageIds.size)
    }

    class DownloadProgress(val busy: Boolean, val doneCount: Int, val totalCount: Int)

}
