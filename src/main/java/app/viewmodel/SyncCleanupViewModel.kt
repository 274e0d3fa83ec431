/*
 * Runs the cleanup of pending sync data once per ViewModel and reports completion as a Boolean
 * LiveData. On the first call, getCleanupState creates, starts and caches a SyncCleanupLoader.
 * Later calls return that same instance. The loader sets true when the repository call finishes,
 * and onCleared stops it.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.trackrecorder.RecordingPreferences

/** Cleans up pending sync data */
class SyncCleanupViewModel(application: Application) : AndroidViewModel(application) {

    class SyncCleanupLoader(application: Application) : BroadcastLiveData<Boolean>(application) {
        override fun load() {
            // Cleanup options are read from RecordingPreferences on each load, so a rerun uses the
            // values stored at that time.
            RepositoryManager.instance(application).utils()
                .cleanupPendingSyncData(RecordingPreferences(application).cleanupOptions)
                .async { value = true }
        }
    }

    private var cleanupLoader: BroadcastLiveData<Boolean>? = null

    override fun onCleared() {
        super.onCleared()
        cleanupLoader?.stop()
    }

    /** Starts the sync cleanup with the stored preferences */
    fun getCleanupState(): LiveData<Boolean> {
        cleanupLoader?.let { loader ->
            return loader
        }

        val loader = SyncCleanupLoader(getApplication())
        loader.start()
        cleanupLoader = loader

        return loader
    }

    /** Runs the cleanup again */
    fun cancelCleanup() {
        // Does nothing before getCleanupState has created the loader; after that it runs the same
        // load again, which sets true once more when it finishes.
        cleanupLoader?.load()
    }
}
