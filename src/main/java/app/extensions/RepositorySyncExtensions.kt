/*
 * Requests a sync of one or more repository types and calls back once for it. Every entry point
 * ends in requestSyncForTypes, which posts to the main looper. There it registers a permanent
 * observer on the sync status LiveData before the sync starts, so no status change is missed. The
 * observer removes itself after its one callback. JvmName sets the Java class name for these
 * functions.
 */
@file:JvmName("RepositorySyncExtensions")

package app.extensions

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.workmanager.sync.SyncStatusLiveData
import kotlin.jvm.internal.Ref
import collections.CollectionUtils2

internal fun RepositoryManager.requestSync(type: Repository.Type, callback: (syncError: SyncError?) -> Unit) {
    requestSyncForType(type = type, callback = callback)
}

internal fun RepositoryManager.requestSyncForType(syncTrigger: SyncTrigger = SyncTrigger.AUTOMATIC, type: Repository.Type, callback: (syncError: SyncError?) -> Unit) {
    val types = CollectionUtils2.singletonList(type)
    requestSyncForTypes(syncTrigger = syncTrigger, types = types, callback = callback)
}

internal fun RepositoryManager.requestSyncForTypes(syncTrigger: SyncTrigger = SyncTrigger.AUTOMATIC, types: List<Repository.Type>, callback: (syncError: SyncError?) -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    // LiveData.observeForever must run on the main thread, so both the observing and the request
    // are posted there, even from another thread.
    handler.post { observeAndRequestSync(syncTrigger, types, callback) }
}

internal fun RepositoryManager.requestAutomaticSync(types: List<Repository.Type>, callback: (syncError: SyncError?) -> Unit) {
    requestSyncForTypes(types = types, callback = callback)
}

private fun RepositoryManager.observeAndRequestSync(trigger: SyncTrigger, types: List<Repository.Type>, callback: (syncError: SyncError?) -> Unit) {
    val done = Ref.BooleanRef()

    val liveData: SyncStatusLiveData = syncManager.syncStatusLiveData
    liveData.observeForever(object : Observer<SyncStatus?> {
        override fun onChanged(status: SyncStatus?) {
            // stays set once a running sync has queried all requested repositories
            done.element =
                done.element || status != null && status.queriedRepositories != null &&
                    status.queriedRepositories!!.containsAll(types) &&
                    status.isRunning

            // Example with types [A]: a running status that has queried A sets done. While A is
            // missing from doneRepositories and the sync runs or has no error, the return keeps
            // waiting. Once A is done, or the sync has stopped with a syncError, the callback gets
            // status.syncError.
            if (done.element) {
                if ((status == null || status.doneRepositories == null || !status.doneRepositories!!.containsAll(types)) &&
                    (status == null || status.isRunning || status.syncError == null)
                ) {
                    return
                }

                callback(status?.syncError)
                liveData.removeObserver(this)
            }
        }
    })
    // This starts only after the observer is in place. This two-argument requestSync is not the
    // callback extension in this file.
    requestSync(trigger, types)
}
