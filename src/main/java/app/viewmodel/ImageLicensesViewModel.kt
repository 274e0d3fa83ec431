/*
 * Provides the image licenses from the SDK platform data as LiveData, through a loader created and
 * started on first read of imageLicenses and stopped in onCleared; refresh runs the same load
 * again.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

/**
 * A ViewModel providing the available image licenses.
 */

class ImageLicensesViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Null until imageLicenses is read, so a refresh before that is a no-op.
     */
    private var loader: BroadcastLiveData<List<PlatformDataObject>>? = null

    override fun onCleared() {
        super.onCleared()
        loader?.stop()
    }

    val imageLicenses: LiveData<List<PlatformDataObject>>
        get() {
            return loader
                ?: run {
                    // create the loader
                    val newLoader = ImageLicensesLoader(getApplication())
                    // Stored before starting, so later reads reuse this one loader.
                    loader = newLoader
                    // start newly created loader
                    newLoader.start()
                    newLoader
                }
        }

    internal class ImageLicensesLoader(application: Application) :
        BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun load() {
            oax.platformData().loadImageLicenses().async {
                postLicenses(it)
            }
        }

        private fun postLicenses(licenses: List<PlatformDataObject>?) {
            // A null result is published as null.
            value = licenses
        }
    }

    /**
     * Load the image licenses again.
     */
    fun refresh() {
        loader?.load()
    }
}
