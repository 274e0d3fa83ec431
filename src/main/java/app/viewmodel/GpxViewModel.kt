/*
 * Runs GPX export of a tour item to a file and GPX import from a content Uri, each as a live
 * stream kept in a field and stopped in onCleared. Export builds the target path under the app's
 * external files directory and reports path problems through an INVALID_FILE result. Import is
 * handled by GpxImportLiveData, with at most one import kept live at a time.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.GpxImportLiveData
import app.livedata.RepositoryLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import java.io.File

class GpxViewModel(application: Application) : AndroidViewModel(application) {

    private var gpxImport: GpxImportLiveData? = null
    private var gpxExport: RepositoryLiveData<ToursRepository.GPXExport>? = null

    override fun onCleared() {
        super.onCleared()
        gpxImport?.stop()
        gpxExport?.stop()
    }

    fun exportGpx(id: String, type: OoiType, title: String?): LiveData<ToursRepository.GPXExport> {
        // Only the first export stream is kept, so later calls return it whatever id, type or
        // title they pass.
        gpxExport?.let { return it }
        val liveData = object : RepositoryLiveData<ToursRepository.GPXExport>(getApplication<Application>()) {
            override fun load() {
                val externalFilesDir = getContext().getExternalFilesDir(null)
                // A missing external files directory or a failed mkdirs gives the same
                // INVALID_FILE result, and the repository is never called.
                if (externalFilesDir == null) {
                    value = ToursRepository.GPXExport(null, ToursRepository.GPXExport.Error.INVALID_FILE)
                    return
                }
                val directory = File(externalFilesDir, "GPX")
                if (!directory.exists() && !directory.mkdirs()) {
                    value = ToursRepository.GPXExport(null, ToursRepository.GPXExport.Error.INVALID_FILE)
                    return
                }
                // The file is named after the title if there is one, else after the id
                val fileName = if (title != null) sanitizeFileName(title) else id
                val file = File(directory, "$fileName.gpx")
                RepositoryManager.instance(getContext()).tours.exportGPXTrack(id, file, type).async { export ->
                    value = export
                }
            }
        }
        liveData.start()
        gpxExport = liveData
        return liveData
    }

    fun importGpx(uri: Uri): LiveData<ToursRepository.GPXImport> {
        val current = gpxImport
        // The same Uri reuses the running import; a different Uri stops the old one before
        // replacing it, so only one import stays live.
        if (current != null && uri == current.uri) {
            return current
        }
        current?.stop()
        val liveData = GpxImportLiveData(getApplication(), uri)
        liveData.start()
        gpxImport = liveData
        return liveData
    }

    // Replaces runs of characters that are not allowed in file names
    private fun sanitizeFileName(name: String): String {
        // Each run of the listed characters becomes a single underscore after trimming, e.g. " My
        // Tour: Day 1.5 " gives "My Tour_ Day 1_5".
        return Regex("[/:\"*?<>|.]+").replace(name.trim(), "_")
    }
}
