/*
 * Declares the persistence contract for one repository's synced objects, which are addressed
 * either by backend id or by local id. Its calls map between the two id kinds and read full or
 * snippet JSON as SyncDatabaseObject. They also write objects with their timestamps and states,
 * delete and restore them, and run a SyncEngineObjectStoreQuery. Most writes return a boolean,
 * while inBatch and compactDb return nothing.
 */
package com.zendelix.sdk.api.sync.store.objects;

import com.couchbase.lite.UnitOfWork;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The synced objects of one repository: local and server JSON, ids, timestamps and sync state.
 */
public interface SyncEngineObjectStore {
    List<String> getUnsyncedObjectIds();

    SyncObject getSyncObject(String id);

    Map<String, SyncObject> getSyncObjects(Collection<String> backendIds);

    SyncObject getDeletedSyncObject(String id);

    /**
     * Takes the local and server versions side by side, each with its own timestamp, together with
     * an id and a local id.
     */
    boolean setSyncObject(String id, String localId, ObjectNode localJson, ObjectNode localSnippetJson, String localTimestamp,
                          ObjectNode serverJson, String serverTimestamp);

    boolean addObject(String backendId, String localId, String parentId, ObjectNode json, ObjectNode snippetJson, String timestamp);

    boolean updateSyncObjectState(String localId, SyncObject.State newState);

    Map<String, String> getBackendLocalIdMapping(Collection<String> backendIds);

    Map<String, String> getMappedBackendIds(List<String> localIds);

    Map<String, String> getMappedLocalIds(List<String> backendIds);

    List<ResultIdObject> getLocalSyncIds();

    List<String> getLocalIds();

    List<String> getBackendIds();

    boolean updateObject(String localId, ObjectNode json, ObjectNode snippetJson, String timestamp);

    /**
     * The flag widens a lookup to include deleted objects, as the query's allowDeletedObjects
     * field does.
     */
    List<SyncDatabaseObject> getObjectsByBackendIds(List<String> backendIds, boolean allowDeletedObjects);

    List<SyncDatabaseObject> getObjectsByLocalIds(List<String> localIds, boolean allowDeletedObjects);

    List<SyncDatabaseObject> getSnippetObjectsByBackendIds(List<String> backendIds, boolean allowDeletedObjects);

    List<SyncDatabaseObject> getSnippetObjectsByLocalIds(List<String> localIds, boolean allowDeletedObjects);

    boolean updateSyncObjectBackendId(String backendId, String newBackendId);

    boolean deleteObjectsAndRelatedMediaByLocalIds(List<String> localIds);

    boolean deleteObjectsAndRelatedMediaByBackendIds(List<String> backendIds);

    boolean restoreObjects(List<String> localIds);

    /**
     * Takes a Couchbase Lite UnitOfWork, so a caller can group several store calls into one batch.
     */
    void inBatch(UnitOfWork<?> runnable);

    void compactDb();

    List<SyncEngineObjectStoreQueryResult> query(SyncEngineObjectStoreQuery query);

    /**
     * Takes the same query type as query() but answers with an IdListResponse instead of result
     * rows.
     */
    IdListResponse queryLocalIds(SyncEngineObjectStoreQuery query);

    boolean hasBackendId(String backendId);
}
