package com.zendelix.sdk.api.sync.store

import com.zendelix.sdk.api.sync.store.blobs.SyncEngineBlobStore
import com.zendelix.sdk.api.sync.store.images.SyncEngineMediaStore
import com.zendelix.sdk.api.sync.store.keyvalue.SyncEngineKeyValueStore
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStore
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore
import com.zendelix.sdk.api.sync.store.settings.SyncEngineSettingsStore

/**
 * Combines all store kinds in one interface, so cleanup and reset can reach objects, media, blobs,
 * key-values, settings and queue entries through a single implementation.
 */
public interface SyncEngineStore :
    SyncEngineObjectStore,
    SyncEngineMediaStore,
    SyncEngineBlobStore,
    SyncEngineKeyValueStore,
    SyncEngineSettingsStore,
    SyncEngineQueueStore {

    /**
     * Deletes all [SyncMedia] and [SyncBlob] which are not referenced by a [SyncDatabaseObject]
     * anymore.
     */
    public fun deleteUnusedMediaAndBlobs()

    /**
     * Deletes all data from the database.
     *
     * @param onlySyncedObjects Keep all new offline data alive, only delete previously synced objects
     */
    public fun resetAll(onlySyncedObjects: Boolean): Boolean
}
