package com.zendelix.sdk.api.sync.workmanager.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.annotation.Keep
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.logging.Logger
import java.util.concurrent.TimeUnit
import util.SingletonHolder

/**
 * Lets the app trigger and configure the synchronization process.
 *
 * Synchronization runs as one-time and periodic `WorkManager` jobs executing [SyncWorker].
 */
public class SyncManager private constructor(context: Context) {

    /**
     * Holding the application context keeps this long-lived singleton from retaining the caller's
     * Activity or Service.
     */
    private val context: Context = context.applicationContext

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The synchronization status as an observable.
     */
    public val syncStatusLiveData: SyncStatusLiveData by lazy { SyncStatusLiveData(this.context) }

    public companion object : SingletonHolder<SyncManager, Context>(::SyncManager) {

        /**
         * Both one-time and periodic requests carry this tag, so SyncStatusLiveData sees both
         * kinds.
         */
        internal const val WORK_TAG = "sync_manager_work_tag"

        internal const val KEY_SYNC_TRIGGER = "sync_trigger"

        /**
         * When requests are merged, the one with the highest value of this key is used.
         */
        internal const val KEY_REQUEST_AT_TIMESTAMP = "request_at_timestamp"

        internal const val KEY_PERIODIC_SYNC = "periodic_sync"

        private const val PREFERENCES_NAME = "sync_manager_preferences"
        private const val PREFERENCES_KEY_LAST_PERIODIC_SYNC_TIMESTAMP = "last_periodic_sync"
        private const val PREFERENCES_KEY_LAST_COMPLETE_SYNC_TIMESTAMP = "last_complete_sync"

        /**
         * The one-time and periodic work use separate unique names, so cancelling or replacing one
         * never touches the other.
         */
        private const val UNIQUE_WORK_NAME = "sync_manager_work_name"
        private const val UNIQUE_PERIODIC_WORK_NAME = "sync_manager_periodic_work_name"

        /**
         * 12 hours is 12 × 3,600,000 = 43,200,000 ms.
         */
        private val DEFAULT_PERIODIC_INTERVAL_MILLIS: Long = TimeUnit.HOURS.toMillis(12L)

        /**
         * The ID used for the sync foreground service
         */
        public const val FOREGROUND_SERVICE_ID: Int = 61120

        /**
         * Groups are synced in this order, earlier groups before later ones. A type missing from
         * every group is dropped by buildRepositoryTypeOrder, even when it is requested.
         */
        private fun getRepositoryTypesOrdered() = ArrayList<List<Repository.Type>>().apply {
            // First, user profile data
            add(
                listOf(
                    Repository.Type.USER_PROFILE,
                    Repository.Type.PURCHASES,
                    Repository.Type.BUDDY_BEACON
                )
            )

            // Second, binary data
            add(
                listOf(
                    Repository.Type.IMAGES,
                    Repository.Type.FOREIGN_IMAGES
                )
            )

            // Third, content data
            add(
                listOf(
                    Repository.Type.POIS,
                    Repository.Type.FOREIGN_POIS,
                    Repository.Type.GASTRONOMIES,
                    Repository.Type.FOREIGN_GASTRONOMIES,
                    Repository.Type.TOURS,
                    Repository.Type.FOREIGN_TOURS,
                    Repository.Type.TRACKS,
                    Repository.Type.FOREIGN_TRACKS,
                    Repository.Type.CHALLENGES,
                    Repository.Type.FACILITIES,
                    Repository.Type.FOREIGN_FACILITIES,
                )
            )

            // Fourth, any other data
            add(
                listOf(
                    Repository.Type.SOCIAL_FOLLOWING,
                    Repository.Type.SOCIAL_FOLLOWERS,
                    Repository.Type.SOCIAL_BLOCKING,
                    Repository.Type.SOCIAL_BLOCKERS,
                    Repository.Type.CONDITIONS,
                    Repository.Type.FOREIGN_CONDITIONS,
                    Repository.Type.TASKS,
                    Repository.Type.FOREIGN_TASKS,
                    Repository.Type.COMMENTS,
                    Repository.Type.BASKETS,
                    Repository.Type.FOREIGN_BASKETS,
                    Repository.Type.STARRED_BASKETS,
                    Repository.Type.MY_MAP,
                    Repository.Type.SOCIAL_GROUPS,
                    Repository.Type.TEAM_ACTIVITIES,
                    Repository.Type.OFFLINE,
                    Repository.Type.OFFLINE_MAPS,
                )
            )
        }

        /**
         * Returns a ordered collection of repository types, meaning certain types have to be synchronized
         * before others.
         *
         * e.g., user profile and binary data need to be handled before object data
         *
         * @param [requestedTypes] the original order of [Repository.Type]
         * @return returns the re-organized [Repository.Type]s as an ordered List
         */
        public fun buildRepositoryTypeOrder(requestedTypes: List<Repository.Type>): List<List<Repository.Type>> =
            getRepositoryTypesOrdered()
                .map { orderGroup -> orderGroup.filter { requestedTypes.contains(it) } }
                .filter { it.isNotEmpty() }

        /**
         * Returns default repository type list - ordered, starting with user profile and binary data.
         *
         * @return returns an ordered [Repository.Type] List
         */
        @JvmStatic
        @Keep
        public fun getDefaultSyncRepositoryTypesOrdered(): List<Repository.Type> =
            listOf(
                Repository.Type.USER_PROFILE,
                Repository.Type.PURCHASES,
                Repository.Type.BUDDY_BEACON,
                Repository.Type.IMAGES,
                Repository.Type.FOREIGN_IMAGES,
                Repository.Type.POIS,
                Repository.Type.FOREIGN_POIS,
                Repository.Type.TOURS,
                Repository.Type.FOREIGN_TOURS,
                Repository.Type.TRACKS,
                Repository.Type.FOREIGN_TRACKS,
                Repository.Type.CHALLENGES,
                Repository.Type.FACILITIES,
                Repository.Type.FOREIGN_FACILITIES,
                Repository.Type.SOCIAL_FOLLOWING,
                Repository.Type.SOCIAL_FOLLOWERS,
                Repository.Type.SOCIAL_BLOCKING,
                Repository.Type.SOCIAL_BLOCKERS,
                Repository.Type.CONDITIONS,
                Repository.Type.FOREIGN_CONDITIONS,
                Repository.Type.TASKS,
                Repository.Type.FOREIGN_TASKS,
                Repository.Type.COMMENTS,
                Repository.Type.BASKETS,
                Repository.Type.FOREIGN_BASKETS,
                Repository.Type.STARRED_BASKETS,
                Repository.Type.MY_MAP,
                Repository.Type.SOCIAL_GROUPS,
                Repository.Type.TEAM_ACTIVITIES,
                Repository.Type.OFFLINE,
                Repository.Type.OFFLINE_MAPS,
            )

        /**
         * Only OFFLINE can sync without a logged-in user. Every other type, OFFLINE_MAPS included,
         * requires a login.
         */
        public fun getRepositoryRequiresUserLogin(type: Repository.Type): Boolean =
            when (type) {
                Repository.Type.OFFLINE -> false
                else -> true
            }
    }

    /**
     * Returns the [Logger] used for logging (shared with the [RepositoryManager]).
     */
    public fun getSyncLogger(): Logger? = RepositoryManager.instance(context).syncLogger

    /**
     * This cancels only the one-time chain, then re-creates the periodic work so automatic syncing
     * keeps going.
     */
    private fun cancelSync() {
        // Cancelling the unique name stops both the running request and any requests appended
        // behind it.
        WorkManager.getInstance(context)
            .cancelUniqueWork(UNIQUE_WORK_NAME)

        // Enqueue a new periodic work item so that syncing keeps running
        // without a manual trigger.

        setup()
    }

    /**
     * Returns null if nothing was ever stored or after reset.
     */
    internal fun loadLastPeriodicSyncTimestamp(): String? =
        preferences.getString(PREFERENCES_KEY_LAST_PERIODIC_SYNC_TIMESTAMP, null)

    internal fun storeLastPeriodicSyncTimestamp(timestamp: String?) {
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so a
        // load right after this sees the new timestamp.
        preferences.edit().putString(PREFERENCES_KEY_LAST_PERIODIC_SYNC_TIMESTAMP, timestamp).apply()
    }

    internal fun loadLastCompleteSyncTimestamp(): String? =
        preferences.getString(PREFERENCES_KEY_LAST_COMPLETE_SYNC_TIMESTAMP, null)

    internal fun storeLastCompleteSyncTimestamp(timestamp: String?) {
        preferences.edit().putString(PREFERENCES_KEY_LAST_COMPLETE_SYNC_TIMESTAMP, timestamp).apply()
    }

    /**
     * Cancels all pending (and running) syncs and clears out all internal data except the
     * [RepositoryManager] data. Periodic syncs will be reset to default interval.
     */
    public fun reset() {
        // The cancel restarts the periodic schedule, and then the stored timestamps are wiped.
        cancelSync()

        // After the clear, both timestamp loads return null until a new value is stored.
        preferences
            .edit()
            .clear()
            .apply()
    }

    /**
     * Sets up the synchronization with the default interval of 12 hours. Any previous sync setup will
     * be overwritten.
     */
    public fun setup() {
        // Remove previous work
        WorkManager.getInstance(context)
            .cancelUniqueWork(UNIQUE_PERIODIC_WORK_NAME)

        // The 12-hour initial delay means the first periodic run happens about 12 hours after
        // setup, not right away. KEY_PERIODIC_SYNC is set only here, which distinguishes these
        // runs from one-time requests.
        val workRequest = PeriodicWorkRequestBuilder<SyncWorker>(12L, TimeUnit.HOURS)
            .setInitialDelay(12L, TimeUnit.HOURS)
            .setInputData(
                Data.Builder()
                    .putString(KEY_SYNC_TRIGGER, SyncTrigger.AUTOMATIC.mRawValue)
                    .putBoolean(KEY_PERIODIC_SYNC, true)
                    .build()
            )
            .addTag(WORK_TAG)
            .build()

        // Each call restarts the periodic schedule from now.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
            )
    }

    /**
     * Starts a one-time sync of a single repository type with the given trigger.
     *
     * @param syncTrigger The [SyncTrigger]
     * @param type The [Repository.Type] to synchronize.
     */
    public fun sync(syncTrigger: SyncTrigger, type: Repository.Type) {
        // Convenience wrapper that queues a one-time sync containing only this single type.
        sync(syncTrigger, listOf(type))
    }

    /**
     * Starts a one-time sync with the given trigger.
     *
     * @param syncTrigger The [SyncTrigger]
     * @param types The [Repository.Type]s to include in the synchronization.
     */
    public fun sync(syncTrigger: SyncTrigger, types: List<Repository.Type> = emptyList()) {
        // Nothing is logged when no logger is configured.
        getSyncLogger()?.d(
            SyncManager::class.java.name,
            "Sync requested (trigger: $syncTrigger) with types ${types.joinToString()}"
        )

        // When the expedited quota is used up, the request runs as normal work rather than being
        // rejected. Because requests get appended, the merger must choose between this request's
        // own input and the output of the work it follows.
        val workRequest = OneTimeWorkRequestBuilder<SyncWorker>()
            .addTag(WORK_TAG)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputMerger(SyncWorkerInputMerger::class.java)
            .setInputData(
                Data.Builder()
                    .putRepositoryTypes("queried_repository_types", types)
                    .putLong(KEY_REQUEST_AT_TIMESTAMP, System.currentTimeMillis())
                    .putString(KEY_SYNC_TRIGGER, syncTrigger.mRawValue)
                    .build()
            )
            .build()

        // With APPEND_OR_REPLACE, a request made while a sync is pending or running is chained to
        // run after it. If the existing chain failed or was cancelled, it is replaced instead, so
        // the new request does not inherit that failure.
        WorkManager.getInstance(context)
            .beginUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                workRequest
            )
            .enqueue()
    }
}
