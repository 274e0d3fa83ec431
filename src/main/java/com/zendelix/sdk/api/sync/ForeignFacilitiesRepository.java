/*
 * Facility variant of the foreign-content repository. It syncs the facilities cached for editing
 * under its own type and id cache. Server deletes, updates and fetches, merge strategies and
 * delete priority all come from the regular facilities repository held by RepositoryManager. Local
 * edits go through updateBlocking, which stamps a fresh modification time, writes through the sync
 * engine and then broadcasts the change.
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
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

/**
 * Repository to edit facilities of other users
 */
public class ForeignFacilitiesRepository extends ForeignContentRepository<Facility> {

    public ForeignFacilitiesRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        // Binds this repository to the FOREIGN_FACILITIES type and its own id cache key, which
        // keeps it apart from the regular facilities repository's state.
        super(oa, Type.FOREIGN_FACILITIES, RepositoryManager.StringSetSyncSetting.FOREIGN_FACILITIES_ID_CACHE, syncLogger);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Class<Facility> getObjectClass() {
        return Facility.class;
    }

    @Override
    @NonNull
    public Map<String, MergeStrategy> mergeStrategies() {
        // Uses the regular facilities repository's merge rules, so conflicts resolve the same way
        // for foreign and regular facilities.
        return RepositoryManager.instance(getOA().getContext()).getFacilities().mergeStrategies();
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Delete-versus-update priority is also taken from the regular facilities repository.
        return RepositoryManager.instance(getOA().getContext()).getFacilities().prioritizeLocalDeletesOverRemoteUpdates();
    }

    /**
     * Just forward the call to the Facility repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @NonNull ObjectNode jsonObject) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getFacilities().deleteObjectOnServer(backendId, jsonObject);
    }

    /**
     * Just forward the call to the Facility repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId, @NonNull ObjectNode jsonObject, @NonNull List<SyncPatch> diffs, @NonNull String timestamp) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getFacilities().updateObjectOnServer(backendId, jsonObject, diffs, timestamp);
    }

    /**
     * Just forward the call to the Facility repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getFacilities().fetchObjectsFromServer(ids);
    }

    /**
     * {@inheritDoc}
     *
     * @exclude
     */
    @Nullable
    @Override
    public Facility updateBlocking(@NonNull Facility ooi) {
        // Unsyncable objects and ids of any other type are rejected with null before anything is
        // written.
        if (!SyncUtils.isSyncable(ooi) || Type.fromId(ooi.getId()) != getType()) {
            return null;
        }

        // Existing meta and timestamp are copied into builders so that only lastModifiedAt
        // changes; missing ones start from empty builders.
        Meta.Builder metaBuilder;
        if (ooi.getMeta() != null) {
            metaBuilder = ooi.getMeta().newBuilder();
        } else {
            metaBuilder = Meta.builder();
        }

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

        Facility result = null;
        // The full JSON and the snippet JSON go to the sync engine under the local id; a null
        // answer leaves the result null.
        ObjectNode syncEngineResult = getSyncEngine().update(SyncUtils.getLocalId(ooi), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi));
        if (syncEngineResult != null) {
            result = getDbJson().fromJson(syncEngineResult, Facility.class);
        }

        // Listeners get the local and backend ids only after the sync engine returned an updated
        // object.
        if (result != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }

        return result;
    }
}
