package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class ImageDetailLiveData(
    application: Application,
    ooiId: String?,
    private val image: Image?,
    initialArgs: Bundle?
) : OoiEditLiveData<Image>(
    application,
    RepositoryManager.instance(application).images,
    RepositoryManager.instance(application).foreignImages,
    ooiId,
    initialArgs,
    if (image != null) {
        /**
         * A given image is posted directly in load2 and never loaded, so no broadcast is listened
         * for.
         */
        arrayOf<IntentFilter>()
    } else if (ooiId != null) {
        arrayOf(
            // On sync manager resets:
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            // On update or delete of the given element:
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, ooiId),
        )
    } else {
        arrayOf(
            // On sync manager resets:
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            // On update or delete of any element:
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, "*"),
        )
    }
) {

    override fun hasPendingChanges(): Boolean {
        // With a given image, only check for a cached value:
        return image?.let {
            hasCachedValue()
        } ?: super.hasPendingChanges()
    }

    override fun saveWithCallback(
        triggerSync: Boolean,
        ignoreDatabaseUpdateCallback: Boolean,
        callback: (() -> Unit)?
    ) {
        image?.let {
            // With a given image, just queue the callback and reset the cached state:
            callback?.let {
                pendingCallbacks.add(callback)
            }
            // Clearing the cached value and the dirty flag drops any temporary edits, since
            // nothing is written for a given image.
            reset()
        } ?: run {
            super.saveWithCallback(triggerSync, ignoreDatabaseUpdateCallback, callback)
        }
    }

    override fun applyChanges(
        data: Image,
        block: (OoiDetailedBuilder<*, *>) -> Unit
    ): Image {
        // Returns a new Image built from data with block applied to its builder.
        return data.newBuilder().apply(block).build()
    }

    // The repositories passed to the superclass are only used when no image is given.
    fun load2() {
        // A given image is posted directly:
        image?.let { postValue(image) } ?: run {
            // Otherwise load the image:
            super.load()
        }
    }
}
