/*
 * Runs a data sync as a WorkManager coroutine worker. It reads the trigger, a periodic flag and
 * the repository types to sync from its input Data, then passes three gates: periodic throttling,
 * repository-manager initialization and, when needed, a login check. After that it syncs
 * repositories batch by batch, launching every repository of a batch concurrently and joining them
 * before the next batch starts. Progress state (start time, repositories in flight, per-repository
 * results, first error) is changed only under a mutex and published through setProgress after each
 * change, and the same Data snapshot becomes the final Result. The Data extensions at the bottom
 * encode and decode these values under the companion object's keys, so progress readers and this
 * worker share one format.
 */
package com.zendelix.sdk.api.sync.workmanager.sync

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.zendelix.sdk.OAX
import com.zendelix.sdk.R
import com.zendelix.sdk.api.CommunityUserApiException
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.sdk.utils.TimestampUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Worker class that performs or continues a sync based on [WorkManager].
 */
public class SyncWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * Guards startMillis, currentRepositories, repositoryResults and doWork's local syncError,
     * because the jobs of a batch run in parallel and read and write them.
     */
    private val mutex = Mutex()
    private val syncManager = SyncManager.getInstance(appContext)

    /**
     * When SyncTrigger.from returns null for the input value, the trigger falls back to AUTOMATIC.
     */
    private val syncTrigger = SyncTrigger.from(inputData.getString("sync_trigger"))
        ?: SyncTrigger.AUTOMATIC

    /**
     * Defaults to false; when true, doWork applies the throttle check and also stores the periodic
     * timestamp after a complete sync.
     */
    private val periodicSync = inputData.getBoolean("periodic_sync", false)

    /**
     * Reset at the start of doWork and written as EXTRA_START_MILLIS into every progress and
     * result bundle.
     */
    private var startMillis = System.currentTimeMillis()
    /**
     * Types of the running batch: the whole batch is added before its jobs start, each job removes
     * its own type, and the set is cleared after the batch. On cancellation, whatever remains here
     * has cancelSync called.
     */
    private val currentRepositories = mutableSetOf<Repository.Type>()
    /**
     * A key's presence means that type has finished, and a null value means it synced without
     * error. doWork reads the keys for the complete-sync check, and the cancel path fills in
     * missing ones.
     */
    private val repositoryResults = mutableMapOf<Repository.Type, SyncError?>()
    /**
     * Computed once, when the worker is built. Unknown identifiers are already dropped by
     * getRepositoryTypes, so a null or empty list falls back to every default type, and converting
     * to a set collapses duplicates.
     */
    private val queriedRepositories = run {
        val queriedRepositories = inputData.getRepositoryTypes(EXTRA_QUERIED_REPOSITORY_TYPES)
        if (!queriedRepositories.isNullOrEmpty()) {
            syncManager.getSyncLogger()?.d(this::class.java.simpleName, "has queried repositories: $queriedRepositories")
            return@run queriedRepositories.toSet()
        } else {
            syncManager.getSyncLogger()?.d(this::class.java.simpleName, "has no queried repositories, syncing all...")
            return@run SyncManager.getDefaultSyncRepositoryTypesOrdered().toSet()
        }
    }

    private fun createDataBundle(
        startMillis: Long,
        endMillis: Long?,
        syncError: SyncError?,
        currentRepositories: Set<Repository.Type>,
        repositoryResults: Map<Repository.Type, SyncError?>,
    ): Data {
        // The end-time key is written only when endMillis is non-null, so running snapshots carry
        // no end time. The queried types always come from the field, not from a parameter.
        val builder = Data.Builder()
            .putLong(EXTRA_START_MILLIS, startMillis)

        if (endMillis != null) {
            builder.putLong(EXTRA_END_MILLIS, endMillis)
        }

        return builder
            .putRepositoryTypes(
                EXTRA_QUERIED_REPOSITORY_TYPES,
                queriedRepositories.toList()
            )
            .putRepositoryTypes(
                EXTRA_CURRENT_REPOSITORY_TYPES,
                currentRepositories.toList()
            )
            .putRepositoryResults(
                EXTRA_REPOSITORY_RESULTS_PREFIX,
                repositoryResults
            )
            .putSyncError(
                EXTRA_SYNC_ERROR,
                syncError
            )
            .build()
    }

    /**
     * Ongoing notification for the foreground run; its title and channel id are read from string
     * resources.
     */
    private fun createNotification(): Notification {
        val title = applicationContext.getString(R.string.sync_running)

        return NotificationCompat.Builder(
            applicationContext,
            applicationContext.getString(R.string.notification_channel_id)
        )
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
    }

    /**
     * Returns true when either stored timestamp is missing. Otherwise it returns false if the last
     * complete sync is under 4 hours old, or the last periodic sync under 1 hour. Example:
     * complete sync 5 h ago and periodic sync 30 min ago; the first check passes (5 h ≥ 4 h), the
     * second fails (30 min < 1 h), so the result is false.
     */
    private fun isPeriodicSyncAllowed(): Boolean {
        val lastCompleteSyncTimestamp = syncManager.loadLastCompleteSyncTimestamp() ?: return true
        val lastPeriodicSyncTimestamp = syncManager.loadLastPeriodicSyncTimestamp() ?: return true

        // The complete-sync check runs first, so when both windows apply, only its message is
        // logged.
        if (System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(lastCompleteSyncTimestamp) < TimeUnit.HOURS.toMillis(
                4
            )
        ) {
            syncManager.getSyncLogger()?.e(
                this::class.java.simpleName,
                "isPeriodicSyncAllowed(): returning false as the last complete sync was already done during the last 4 hours ($lastCompleteSyncTimestamp)"
            )
        } else if (System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(lastPeriodicSyncTimestamp) < TimeUnit.HOURS.toMillis(
                1
            )
        ) {
            syncManager.getSyncLogger()?.e(
                this::class.java.simpleName,
                "isPeriodicSyncAllowed(): returning false as the last periodic sync was already tried during the last hour ($lastPeriodicSyncTimestamp)"
            )
        } else {
            return true
        }
        return false
    }

    /**
     * Performs an auto-login and maps the outcome. A CommunityUserApiException gives
     * NOT_LOGGED_IN, any other failure or a null session gives NETWORK_ERROR, and success gives
     * null after the optional logon-organization step.
     */
    private suspend fun validateToken(): SyncError? {
        val oax = OAX(applicationContext)
        val result = oax.communityX().user().autoLogin(true).asyncResult()
        syncManager.getSyncLogger()?.d(this::class.java.simpleName,
            "Auto login. Result: " + (if (result.isSuccess) "Success" else "Failure: ${result.exceptionOrNull()}"))
        val session = result.getOrNull()
        if (!result.isSuccess && result.exceptionOrNull() is CommunityUserApiException) {
            syncManager.getSyncLogger()?.e(this::class.java.simpleName, "Sync failed: user not logged in")
            return SyncError.NOT_LOGGED_IN
        } else if (!result.isSuccess || session == null) {
            syncManager.getSyncLogger()?.e(this::class.java.simpleName, "Sync failed. Login-Result: $result")
            return SyncError.NETWORK_ERROR
        } else {
            // Only when the resource flag is set. With no stored organization, the session's one
            // is stored. If the stored one differs, the server is asked to switch to it, and if
            // that call fails the stored value is overwritten with the session's organization.
            if (applicationContext.resources.getBoolean(R.bool.use_cms_logon_organization)) {
                val repositoryManager = RepositoryManager.instance(applicationContext)
                val activeLogonOrgId = repositoryManager[RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION]
                if (activeLogonOrgId == null) {
                    repositoryManager[RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION] =
                        session.logonOrgId
                } else if (activeLogonOrgId != session.logonOrgId) {
                    val setLogonOrgCallResult = oax
                        .cms()
                        .communityAddon()
                        .setLogonOrganization(activeLogonOrgId)
                        .asyncResult()
                    if (!setLogonOrgCallResult.isSuccess) {
                        repositoryManager[RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION] =
                            session.logonOrgId
                    }
                }
            }
        }
        return null
    }

    private suspend fun waitForInitialization(): SyncError? {
        // Turns the callback into a suspend call. Only success == true counts, so false or null
        // yields START_ABORTED. The callback must fire exactly once, because resuming twice
        // throws.
        return suspendCoroutine { continuation ->
            RepositoryManager.instance(applicationContext).waitFullyInitialized { success ->
                continuation.resume(if (success == true) null else SyncError.START_ABORTED)
            }
        }
    }

    /**
     * Runs on Dispatchers.IO, and the jobs launched below are children of this scope, so they run
     * in parallel on IO threads and are joined per batch.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            //Reset data object for the next sync
            val startData = mutex.withLock {
                startMillis = System.currentTimeMillis()
                currentRepositories.clear()
                repositoryResults.clear()

                createDataBundle(
                    startMillis = startMillis,
                    endMillis = null,
                    syncError = null,
                    currentRepositories = currentRepositories,
                    repositoryResults = repositoryResults
                )
            }
            // Publishes an initial snapshot with empty sets and no end time before any gate runs.
            setProgress(startData)

            val manager = RepositoryManager.instance(applicationContext)
            // Every return path of doWork calls manager.onSyncDidFinish first, including this
            // early exit.
            if (periodicSync && !isPeriodicSyncAllowed()) {
                manager.onSyncDidFinish()
                syncManager.getSyncLogger()?.e(
                    this::class.java.simpleName,
                    "Sync failed: periodic sync is currently not allowed"
                )
                // Reported as START_ABORTED with empty results and an end time.
                return@withContext Result.failure(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = System.currentTimeMillis(),
                        syncError = SyncError.START_ABORTED,
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                )
            }

            val initializationError = waitForInitialization()
            if (initializationError != null) {
                manager.onSyncDidFinish()
                return@withContext Result.failure(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = System.currentTimeMillis(),
                        syncError = SyncError.START_ABORTED,
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                )
            }

            // Login is checked only when at least one queried type needs it; its error is returned
            // unchanged as the bundle's error.
            if (queriedRepositories.any { SyncManager.getRepositoryRequiresUserLogin(it) }) {
                val tokenError = validateToken()
                if (tokenError != null) {
                    manager.onSyncDidFinish()
                    return@withContext Result.failure(
                        createDataBundle(
                            startMillis = startMillis,
                            endMillis = System.currentTimeMillis(),
                            syncError = tokenError,
                            currentRepositories = currentRepositories,
                            repositoryResults = repositoryResults
                        )
                    )
                }
            }

            syncManager.getSyncLogger()?.d(
                this::class.java.simpleName,
                "Performing new sync. Trigger: ${syncTrigger.mRawValue}, isForcedSync: ${syncTrigger.isForcedSync()}"
            )

            syncManager.getSyncLogger()?.d(
                this::class.java.simpleName,
                "Repositories to sync: ${queriedRepositories.joinToString { it.mIdentifier }}}"
            )

            // Holds the first error that counts across all batches; each later assignment uses ?:,
            // so once set it is never replaced.
            var syncError: SyncError? = null
            // Batches run one after another, while the types inside one batch run concurrently.
            val batches = SyncManager.buildRepositoryTypeOrder(queriedRepositories.toList())

            for (batch in batches) {
                val data = mutex.withLock {
                    // Marks the whole batch in flight before any job starts, so the first snapshot
                    // lists every type.
                    currentRepositories.addAll(batch)
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = null,
                        syncError = syncError,
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                }
                setProgress(data)

                val jobs = mutableListOf<Job>()

                for (repositoryType in batch) {
                    // A type with no repository gets no job and no result entry, so it cannot
                    // satisfy the complete-sync check. It stays in currentRepositories until the
                    // batch clears it.
                    val repository =
                        manager.getRepositoryByType(repositoryType) ?: continue

                    val job = launch {
                        syncManager.getSyncLogger()?.d(
                            this::class.java.simpleName,
                            "Syncing ${repository.type}..."
                        )

                        // Reads the shared error under the lock, since a sibling job in this batch
                        // may already have set it.
                        var repositorySyncError = mutex.withLock {
                            syncError
                        }

                        // A stopped worker records SYNC_CANCELLED without syncing. An earlier
                        // NETWORK_ERROR or SYNC_CANCELLED is inherited and this repository is
                        // skipped. Any other earlier error still lets it sync, and its own result
                        // replaces the inherited one. Images are allowed when the setting is on or
                        // Wi‑Fi is available.
                        if (Thread.interrupted() || isStopped) {
                            repositorySyncError = SyncError.SYNC_CANCELLED
                        } else if (repositorySyncError != SyncError.NETWORK_ERROR &&
                            repositorySyncError != SyncError.SYNC_CANCELLED
                        ) {
                            val syncImagesWithMobileData =
                                manager[RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA]
                            repositorySyncError = repository.sync(
                                syncTrigger, syncImagesWithMobileData ||
                                    ConnectivityHelper.isWifiAvailable(applicationContext)
                            )
                        }

                        if (repositorySyncError != null) {
                            syncManager.getSyncLogger()?.e(this::class.java.simpleName,
                                "SyncError while syncing ${repository.type}: ${repositorySyncError.name}")
                        } else {
                            syncManager.getSyncLogger()?.d(this::class.java.simpleName,
                                "Synced ${repository.type}...")
                        }

                        // Under the lock, records this type's result and sets syncError to the
                        // first non-null result other than START_ABORTED, if none is set yet. A
                        // repository returning START_ABORTED is therefore recorded without making
                        // the whole sync fail here.
                        val progressData = mutex.withLock {
                            currentRepositories.remove(repository.type)
                            repositoryResults[repository.type] = repositorySyncError

                            syncError = syncError ?: repositoryResults.values.find { value ->
                                value != null && value != SyncError.START_ABORTED
                            }

                            createDataBundle(
                                startMillis = startMillis,
                                endMillis = null,
                                syncError = syncError,
                                currentRepositories = currentRepositories,
                                repositoryResults = repositoryResults
                            )
                        }
                        setProgress(progressData)
                    }
                    jobs.add(job)
                }
                jobs.joinAll()

                //Publish batch result
                mutex.withLock {
                    currentRepositories.clear()
                    // Map iteration follows insertion order. This find returns the first value
                    // that is not START_ABORTED, and that value can be a null success entry.
                    syncError = syncError ?: repositoryResults.values.find { value ->
                        value != SyncError.START_ABORTED
                    }
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = null,
                        syncError = syncError,
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                }.let {
                    setProgress(it)
                }

                syncManager.getSyncLogger()?.d(
                    this::class.java.simpleName,
                    "Batch sync of [${batch.joinToString(",")}] finished"
                )

                // Only these two errors stop the later batches. Other errors let the remaining
                // batches run, while syncError stays set and the final Result is still failure.
                if (syncError == SyncError.NETWORK_ERROR || syncError == SyncError.SYNC_CANCELLED) {
                    syncManager.getSyncLogger()?.d(this::class.java.simpleName,
                        "Stopping sync, entering break because of $syncError")
                    break
                }
            }
            syncManager.getSyncLogger()?.d(this::class.java.simpleName, "Finished all sync batches")

            // A complete-sync timestamp is stored only when there is no error and every default
            // type has a result entry, so a run for a subset of types never qualifies. Periodic
            // runs store the same timestamp as their periodic mark.
            if (syncError == null && repositoryResults.keys.containsAll(SyncManager.getDefaultSyncRepositoryTypesOrdered())) {
                val syncTimestamp = TimestampUtils.iso8601Timestamp()
                syncManager.storeLastCompleteSyncTimestamp(syncTimestamp)
                if (periodicSync) {
                    syncManager.storeLastPeriodicSyncTimestamp(syncTimestamp)
                }
            }

            manager.onSyncDidFinish()

            // The final bundle has an end time and carries the accumulated results in both
            // branches.
            if (syncError != null) {
                syncManager.getSyncLogger()?.d(this::class.java.simpleName,
                    "Returning Result.failure with $syncError")
                Result.failure(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = System.currentTimeMillis(),
                        syncError = syncError,
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                )
            } else {
                syncManager.getSyncLogger()?.d(
                    this::class.java.simpleName,
                    "Returning Result.success for sync of [${queriedRepositories.joinToString(",")}]"
                )
                Result.success(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = System.currentTimeMillis(),
                        syncError = null,
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                )
            }
        } catch (e: CancellationException) {
            // Under the lock, cancels the repositories still in flight, notifies the manager, and
            // gives every queried type without a result SYNC_CANCELLED. This bundle is built
            // without an end time.
            syncManager.getSyncLogger()?.d(this::class.java.simpleName,
                "Catched CancellationException: returning Result.failure with ${SyncError.SYNC_CANCELLED}")
            return@withContext mutex.withLock {
                val manager = RepositoryManager.instance(applicationContext)
                for (repositoryType in currentRepositories) {
                    manager.getRepositoryByType(repositoryType)?.cancelSync()
                }
                manager.onSyncDidFinish()
                currentRepositories.clear()

                queriedRepositories.forEach { repositoryType ->
                    if (!repositoryResults.contains(repositoryType)) {
                        repositoryResults[repositoryType] = SyncError.SYNC_CANCELLED
                    }
                }

                Result.failure(
                    createDataBundle(
                        startMillis = startMillis,
                        endMillis = null,
                        syncError = SyncError.SYNC_CANCELLED,
                        currentRepositories = currentRepositories,
                        repositoryResults = repositoryResults
                    )
                )
            }
        }
    }

    /**
     * Pairs the ongoing notification with a fixed notification id for when WorkManager runs this
     * work in the foreground.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        ForegroundInfo(61120, createNotification())

    /**
     * Keys shared by the progress and result bundles and by whoever reads them back.
     */
    public companion object {
        public const val EXTRA_START_MILLIS: String = "start_millis"
        public const val EXTRA_END_MILLIS: String = "end_millis"
        public const val EXTRA_QUERIED_REPOSITORY_TYPES: String =
            "queried_repository_types"

        public const val EXTRA_CURRENT_REPOSITORY_TYPES: String =
            "current_repository_types"

        public const val EXTRA_SYNC_ERROR: String = "sync_error"

        // Each result is stored under its own key, formed as this prefix, an underscore and the
        // type's identifier.
        public const val EXTRA_REPOSITORY_RESULTS_PREFIX: String =
            "repository_results"
    }

}

/**
 * Reads the value written by putSyncError and decodes it with SyncError.from.
 */
fun Data.getSyncError(key: String): SyncError? {
    return SyncError.from(getString(key))
}

fun Data.getRepositoryResults(
    keyPrefix: String
): Map<Repository.Type, SyncError?> {
    // Selects every key that starts with the prefix and an underscore, strips that text to get the
    // identifier, and drops keys whose identifier matches no type. Example:
    // "repository_results_abc" yields identifier "abc", and its string value is decoded into the
    // error.
    return keyValueMap.keys
        .filter { it.startsWith("${keyPrefix}_") }
        .mapNotNull {
            val type = Repository.Type.fromIdentifier(
                it.replace(
                    "${keyPrefix}_",
                    ""
                )
            ) ?: return@mapNotNull null
            val error = SyncError.from(getString(it))
            type to error
        }
        .toMap()
}

/**
 * Returns null when the key is absent; otherwise it splits on commas and drops identifiers that
 * match no type.
 */
fun Data.getRepositoryTypes(key: String): List<Repository.Type>? {
    return getString(key)
        ?.split(",")
        ?.mapNotNull { Repository.Type.fromIdentifier(it) }
}

/**
 * Stores the raw value of the error, or null when there is no error.
 */
fun Data.Builder.putSyncError(key: String, syncError: SyncError?): Data.Builder {
    return putString(key, syncError?.rawValue())
}

fun Data.Builder.putRepositoryTypes(key: String, types: List<Repository.Type>): Data.Builder {
    // Joins the identifiers with commas, which getRepositoryTypes splits again, so identifiers
    // must not contain commas.
    return putString(key, types.joinToString(",") { it.mIdentifier })
}

fun Data.Builder.putRepositoryResults(
    keyPrefix: String,
    errors: Map<Repository.Type, SyncError?>,
): Data.Builder {
    // Writes one key per map entry, with a null raw value for a type that synced without error.
    errors.forEach { (type, error) ->
        putString(
            "${keyPrefix}_${type.mIdentifier}", error?.rawValue()
        )
    }

    return this
}
