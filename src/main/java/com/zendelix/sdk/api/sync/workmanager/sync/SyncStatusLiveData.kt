/*
 * Publishes one SyncStatus built from two sources: WorkManager infos for SyncManager.WORK_TAG and
 * the repository manager's unsynced object ids. The starting value holds only the last complete
 * sync timestamp from SyncManager's preferences. Each source callback rebuilds from the current
 * value, so fields set by the other source are kept, and each callback re-reads that timestamp.
 */
package com.zendelix.sdk.api.sync.workmanager.sync

import android.content.Context
import androidx.lifecycle.MediatorLiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus

/**
 * Keeps track on the synchronization status ([SyncStatus]), including which repositories are
 * being synced and which objects are dirty.
 */
public class SyncStatusLiveData internal constructor(
    private val context: Context
) : MediatorLiveData<SyncStatus?>() {

    /**
     * Set before either source emits, so observers get the stored timestamp right away.
     */
    init {
        value = SyncStatus.builder()
            .lastCompleteSyncTimestamp(
                SyncManager.getInstance(context).loadLastCompleteSyncTimestamp()
            )
            .build()

        // A running work item wins. Otherwise the finished item with the greatest "end_millis" in
        // its output is used, and a missing key counts as 0. For example, finished items ending at
        // 100 and 250 pick the one at 250.
        addSource(
            WorkManager.getInstance(context).getWorkInfosByTagLiveData(SyncManager.WORK_TAG)
        ) { workInfos ->
            val activeWorkInfo = workInfos
                .firstOrNull { workInfo ->
                    workInfo.state == WorkInfo.State.RUNNING
                }
                ?: workInfos
                    .filter { workInfo -> workInfo.state.isFinished }
                    .maxByOrNull { workInfo -> workInfo.outputData.getLong("end_millis", 0) }

            // When no item is running or finished, such as when all are only enqueued or blocked,
            // the status stays as it was.
            if (activeWorkInfo == null) return@addSource

            // Finished work reports through its output data and running work through its progress
            // data; both are read with the same keys.
            val data = if (activeWorkInfo.state.isFinished) {
                activeWorkInfo.outputData
            }
            else {
                activeWorkInfo.progress
            }

            value = (value?.newBuilder() ?: SyncStatus.builder())
                .running(!activeWorkInfo.state.isFinished)
                .syncError(data.getSyncError("sync_error"))
                .queriedRepositories(data.getRepositoryTypes("queried_repository_types"))
                .currentRepositories(data.getRepositoryTypes("current_repository_types"))
                .doneRepositories(data.getRepositoryResults("repository_results").keys.toList())
                .lastCompleteSyncTimestamp(
                    SyncManager.getInstance(context).loadLastCompleteSyncTimestamp()
                )
                .build()
        }

        // Only the unsynced ids and the timestamp change here; the running, error and repository
        // fields carry over from the previous value.
        addSource(
            RepositoryManager.instance(context).getUnsyncedObjectsLiveData()
        ) { unsynced ->
            value = (value?.newBuilder() ?: SyncStatus.builder())
                .unsyncedObjectIds(unsynced)
                .lastCompleteSyncTimestamp(
                    SyncManager.getInstance(context).loadLastCompleteSyncTimestamp()
                )
                .build()
        }
    }
}
