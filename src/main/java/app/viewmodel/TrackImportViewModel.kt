/*
 * Reports a track import to the UI as a status that moves from NONE to BUSY to DONE. The status
 * LiveData is created and started on the first getImportStatus call, and it loads NONE with no
 * tour.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Tour

class TrackImportViewModel(application: Application) : AndroidViewModel(application) {
    private var importLiveData: BroadcastLiveData<ImportStatus>? = null

    enum class ImportPhase {
        NONE, BUSY, DONE
    }

    /**
     * tour is null until DONE, and in DONE it holds the result of the import call.
     */
    class ImportStatus(val state: ImportPhase, val tour: Tour?)

    private class ImportStatusLiveData(application: Application) :
            BroadcastLiveData<ImportStatus>(application) {
        override fun load() {
            value = ImportStatus(ImportPhase.NONE, null)
        }
    }

    fun getImportStatus(): LiveData<ImportStatus> {
        return importLiveData ?: ImportStatusLiveData(getApplication()).also {
            importLiveData = it
            it.start()
        }
    }

    fun importTrack(trackId: String) {
        // If getImportStatus hasn't been called yet, importLiveData is null. Both status writes
        // then do nothing, but the import still runs.
        importLiveData?.value = ImportStatus(ImportPhase.BUSY, null)

        RepositoryManager.instance(getApplication()).getTours().importTrack(trackId)
            .async {
                importLiveData?.value = ImportStatus(ImportPhase.DONE, it)
            }
    }

    override fun onCleared() {
        super.onCleared()

        importLiveData?.stop()
    }
}
