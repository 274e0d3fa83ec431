/*
 * Gastronomy variant of the foreign-content repository. It syncs the gastronomies cached for
 * editing under its own type and id cache. Server deletes, updates and fetches, merge strategies
 * and delete priority are taken from the regular gastronomies repository held by
 * RepositoryManager. updateBlocking stamps a fresh modification time, resets the workflow state
 * when sync is disabled, writes through the sync engine and broadcasts the change.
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
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

import com.zendelix.sdk.R;

/**
 * Repository to edit gastronomies of other users
 */
public class ForeignGastronomiesRepository extends ForeignContentRepository<Gastronomy> {

    public ForeignGastronomiesRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        // Binds this repository to the FOREIGN_GASTRONOMIES type and its own id cache key, which
        // keeps it apart from the regular gastronomies repository's state.
        super(oa, Type.FOREIGN_GASTRONOMIES, RepositoryManager.StringSetSyncSetting.FOREIGN_GASTROS_ID_CACHE, syncLogger);
    }

    @NonNull
    @Override
    public Class<Gastronomy> getObjectClass() {
        return Gastronomy.class;
    }

    @Override
    @NonNull
    public Map<String, MergeStrategy> mergeStrategies() {
        // Uses the regular gastronomies repository's merge rules, so conflicts resolve the same
        // way for foreign and regular gastronomies.
        return RepositoryManager.instance(getOA().getContext()).getGastronomies().mergeStrategies();
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Delete-versus-update priority is also taken from the regular gastronomies repository.
        return RepositoryManager.instance(getOA().getContext()).getGastronomies().prioritizeLocalDeletesOverRemoteUpdates();
    }

    /**
     * Just forward the call to the Gastronomy repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @NonNull ObjectNode jsonObject) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getGastronomies().deleteObjectOnServer(backendId, jsonObject);
    }

    /**
     * Just forward the call to the Gastronomy repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId, @NonNull ObjectNode jsonObject, @NonNull List<SyncPatch> diffs, @NonNull String timestamp) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getGastronomies().updateObjectOnServer(backendId, jsonObject, diffs, timestamp);
    }

    /**
     * Just forward the call to the Gastronomy repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getGastronomies().fetchObjectsFromServer(ids);
    }

    /**
     * Do not handle queue
     *
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, @NonNull String itemType, @NonNull List<ObjectNode> items) {
        // Same outcome as the inherited method: queued items are ignored, and null reports no
        // error.
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @exclude
     */
    @Nullable
    @Override
    public Gastronomy updateBlocking(@NonNull Gastronomy ooi) {
        // Unsyncable objects and ids of any other type are rejected with null before anything is
        // written.
        if (!SyncUtils.isSyncable(ooi) || Type.fromId(ooi.getId()) != getType()) {
            return null;
        }

        // Existing meta is copied into a builder so that its other fields survive; a missing meta
        // starts from an empty builder.
        Meta.Builder metaBuilder;
        if (ooi.getMeta() != null) {
            metaBuilder = ooi.getMeta().newBuilder();
        } else {
            metaBuilder = Meta.builder();
        }

        // When the sync_enabled resource is false, the workflow state is set to NEW; otherwise the
        // existing state is kept.
        if (!getOA().getContext().getResources().getBoolean(R.bool.sync_enabled)) {
            metaBuilder.workflow(Meta.WorkflowState.NEW);
        }

        // The timestamp builder likewise starts from the existing timestamp, so only
        // lastModifiedAt changes.
        Timestamp.Builder timestampBuilder;
        if (ooi.getMeta() != null && ooi.getMeta().getTimestamp() != null) {
            timestampBuilder = ooi.getMeta().getTimestamp().newBuilder();
        } else {
            timestampBuilder = Timestamp.builder();
        }

        // lastModifiedAt is set to the current ISO 8601 time, marking this local edit as the
        // latest change.
        ooi = ooi.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                .build();

        Gastronomy result = null;
        // The full JSON and the snippet JSON go to the sync engine under the local id; a null
        // answer leaves the result null.
        ObjectNode syncEngineResult = getSyncEngine().update(SyncUtils.getLocalId(ooi), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi));
        if (syncEngineResult != null) {
            result = getDbJson().fromJson(syncEngineResult, Gastronomy.class);
        }

        // Listeners get the local and backend ids only after the sync engine returned an updated
        // object.
        if (result != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }

        return result;
    }
}
