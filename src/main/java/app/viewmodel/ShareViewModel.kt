/*
 * Renders an OOI's social share image with Glide and either saves it to the gallery or writes it
 * to a cache file for sharing, reporting progress through one ShareState LiveData. saveImage and
 * shareImage both set BUSY first, then SUCCESS or ERROR from the Glide callbacks. shareImage also
 * waits for the sharing link from loadShareObject, whose single loader is kept in a field and
 * stopped in onCleared.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.observeForeverOnce
import app.gallery.ImageIntent
import app.livedata.BroadcastLiveData
import com.bumptech.glide.request.target.SimpleTarget
import formatting.TextFormatter
import com.bumptech.glide.request.transition.Transition
import units.UnitSystem
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.ShareOoiStoriesDialog.ShareAppType
import java.io.File
import java.io.IOException

class ShareViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * file is set only by a shareImage success, appType only on success and deepLink only by
     * shareImage, so every BUSY and ERROR state carries nulls.
     */
    class ShareState(val status: ShareStatus, val file: File?, val appType: ShareAppType?, val deepLink: String? = null) {
        enum class ShareStatus {
            IDLE, BUSY, SUCCESS, ERROR
        }
    }

    /**
     * Starts as IDLE so observers get a state before any share runs.
     */
    private val state = MutableLiveData<ShareState>(ShareState(ShareState.ShareStatus.IDLE, null, null))

    /**
     * Created once by loadShareObject and held so that onCleared can stop it.
     */
    private var shareLoader: BroadcastLiveData<ShareableObject>? = null

    override fun onCleared() {
        super.onCleared()
        shareLoader?.stop()
    }

    fun getShareState(): LiveData<ShareState> = state

    /**
     * Returns the held loader if there is one. Otherwise it builds an anonymous BroadcastLiveData
     * whose load asks RepositoryManager for the sharing link of id, starts it, and stores it.
     */
    fun loadShareObject(id: String): LiveData<ShareableObject> {
        if (shareLoader != null)
            return shareLoader!!
        val loader = object : BroadcastLiveData<ShareableObject>(getApplication()) {
            override fun load() {
                // The call is qualified with this@ShareViewModel so that the view model's
                // Application is used from inside the anonymous loader.
                RepositoryManager.instance(this@ShareViewModel.getApplication<Application>()).utils().loadSharingLink(id).async {
                    shareableObject -> value = shareableObject
                }
            }
        }
        loader.start()
        shareLoader = loader
        return shareLoader!!
    }

    /**
     * The image is requested square, with screenSize for both sides, so a screenSize of 1080 gives
     * maintainAspect(1080, 1080). Distances use imperial units only when the formatter's unit
     * system is IMPERIAL.
     */
    fun saveImage(context: Context, ooiId: String, imageId: String?, screenSize: Int, appType: ShareAppType) {
        state.value = ShareState(ShareState.ShareStatus.BUSY, null, null)
        OAGlide.with(context)
                .asBitmap()
                .load(SocialShareImage.builder(ooiId)
                        .imageId(imageId)
                        .maintainAspect(screenSize, screenSize)
                        .distanceUnitTypeImperial(TextFormatter.create(context).unitSystem == UnitSystem.IMPERIAL)
                        .build())
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            // A false return and an IOException both end in ERROR, and success
                            // keeps appType but sets no file.
                            if (ImageIntent.saveImage(context, resource)) {
                                state.value = ShareState(ShareState.ShareStatus.SUCCESS, null, appType)
                            } else {
                                state.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            state.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                        }
                    }

                    // A failed Glide load also reports ERROR, so BUSY does not remain after the
                    // failure.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        state.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                    }
                })
    }

    fun shareImage(context: Context, ooiId: String, imageId: String?, screenSize: Int, appType: ShareAppType) {
        state.value = ShareState(ShareState.ShareStatus.BUSY, null, null)
        OAGlide.with(context)
                .asBitmap()
                .load(SocialShareImage.builder(ooiId)
                        .imageId(imageId)
                        .maintainAspect(screenSize, screenSize)
                        .distanceUnitTypeImperial(TextFormatter.create(context).unitSystem == UnitSystem.IMPERIAL)
                        .build())
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            val inputStream = StreamUtils.bitmapAsInputStream(resource, false)
                            // The name is fixed under cacheDir/share, so each share writes over
                            // the previous file.
                            val file = File(File(context.cacheDir, "share"), "share.jpg")
                            StreamUtils.writeStreamToFile(inputStream, file)
                            // SUCCESS is set only once the loader delivers a value, and a null
                            // shareable leaves deepLink null while file and appType are still set.
                            loadShareObject(ooiId).observeForeverOnce {
                                shareable ->
                                state.value = ShareState(ShareState.ShareStatus.SUCCESS, file, appType, shareable?.url)
                            }
                        } catch (e: IOException) {
                            // Covers failures while turning the bitmap into a stream and writing
                            // it to the file.
                            e.printStackTrace()
                            state.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        state.value = ShareState(ShareState.ShareStatus.ERROR, null, null)
                    }
                })
    }

}
