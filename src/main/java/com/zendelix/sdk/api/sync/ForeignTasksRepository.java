/*
 * Lets tasks whose ids map to the FOREIGN_TASKS repository type be edited locally and
 * synchronised. updateBlocking stamps a new modification time, writes full and snippet JSON
 * through the sync engine and broadcasts the stored task. Merge strategies, the delete-priority
 * flag and all server traffic are passed on to the task repository that RepositoryManager returns
 * for the SDK's context.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

public class ForeignTasksRepository extends ForeignContentRepository<Task> {

    /**
     * Passes the FOREIGN_TASKS type and its id-cache setting key up; updateBlocking compares each
     * task's id-derived type against getType().
     */
    public ForeignTasksRepository(OAX oa, Logger logger) {
        super(oa, Repository.Type.FOREIGN_TASKS, RepositoryManager.StringSetSyncSetting.FOREIGN_TASKS_ID_CACHE, logger);
    }

    @NonNull
    @Override
    public Class<Task> getObjectClass() {
        return Task.class;
    }

    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @NonNull List<ObjectNode> queue) {
        // No queue handling takes place: null is returned whatever tag, id or entries are passed.
        return null;
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // Looked up through RepositoryManager on every call, so the strategies are those of the
        // task repository for the current context.
        return RepositoryManager.instance(getOA().getContext()).getTasks().mergeStrategies();
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return RepositoryManager.instance(getOA().getContext()).getTasks().prioritizeLocalDeletesOverRemoteUpdates();
    }

    /**
     * Use this method to locally store the modified Task object.
     * <p>
     * The task will be stored locally and will be synchronised with the backend.
     *
     * @param task the task
     * @return the stored task with updated meta information, or null if it could not be stored
     */
    @Override
    public Task updateBlocking(@NonNull final Task task) {
        // Tasks that are not syncable, or whose id maps to a different repository type, get null
        // back and leave the store untouched.
        if (!SyncUtils.isSyncable(task)) {
            return null;
        }
        if (Repository.Type.fromId(task.getId()) != getType()) {
            return null;
        }
        // Unlike the foreign POI path, the workflow state is left as it is; only the timestamp
        // inside meta is changed.
        Meta.Builder metaBuilder = task.getMeta() != null ? task.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder tsBuilder = (task.getMeta() != null && task.getMeta().getTimestamp() != null) ? task.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();
        // Keeps every existing timestamp field and overwrites only lastModifiedAt with the current
        // ISO-8601 time.
        tsBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp());
        metaBuilder = metaBuilder.timestamp(tsBuilder.build());
        final Task locationWithMeta = task.newBuilder().meta(metaBuilder.build()).build();
        // Both the full JSON and the snippet JSON of the stamped task are handed to the engine
        // under its local id; a null node ends the method with null and no broadcast.
        final ObjectNode storedNode = getSyncEngine().update(SyncUtils.getLocalId(locationWithMeta), getDbJson().asJson(locationWithMeta), getDbJson().asSnippetJson(locationWithMeta));
        Task storedTask = null;
        if (storedNode != null) {
            // Returns the task as the engine stored it, decoded from the returned node, rather
            // than the object that was passed in.
            storedTask = getDbJson().fromJson(storedNode, Task.class);
        }
        if (storedTask != null) {
            // The update is broadcast with the local and backend ids only when a stored task was
            // decoded.
            sendUpdateBroadcast(SyncUtils.getLocalId(storedTask), SyncUtils.getBackendId(storedTask));
        }
        return storedTask;
    }

    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Server calls are forwarded unchanged to the task repository from RepositoryManager.
        return RepositoryManager.instance(getOA().getContext()).getTasks().fetchObjectsFromServer(ids);
    }

    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode deleteBody) {
        return RepositoryManager.instance(getOA().getContext()).getTasks().deleteObjectOnServer(id, deleteBody);
    }

    @Override
    public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode uploadObjectBody, @Nullable List<SyncPatch> syncPatches, @Nullable String localContentHash) {

        return RepositoryManager.instance(getOA().getContext()).getTasks().updateObjectOnServer(id, uploadObjectBody, syncPatches, localContentHash);
    }

}
