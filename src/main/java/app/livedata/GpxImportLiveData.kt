/*
 * Imports a GPX track from a URI through the tours repository and publishes the import result as
 * this LiveData's value.
 */
package app.livedata

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository

class GpxImportLiveData(
    application: Application,
    val uri: Uri,
    private val persistImport: Boolean = true
) : BroadcastLiveData<ToursRepository.GPXImport>(application) {

    override fun load() {
        // Runs asynchronously; persistImport is passed through unchanged and defaults to true.
        RepositoryManager.instance(application).tours.importGPXTrack(uri, persistImport)
            .async { gpxi: ToursRepository.GPXImport? -> postImport(gpxi) }
    }

    private fun postImport(gpxi: ToursRepository.GPXImport?) {
        // A null import result is published as null.
        value = gpxi
    }
}
