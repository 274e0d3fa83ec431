/*
 * Lets tours whose ids map to the FOREIGN_TOURS repository type be stored locally and
 * synchronised. updateBlocking refreshes the modification time, hands full and snippet JSON to the
 * sync engine and announces the stored tour. Merge rules, the delete-priority flag and each server
 * request are passed on to RepositoryManager's tour repository for the SDK's context.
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
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

public class ForeignToursRepository extends ForeignContentRepository<Tour> {

    /**
     * The type passed up here is the one updateBlocking's id check must match; the setting key
     * names this repository's id cache.
     */
    public ForeignToursRepository(OAX oa, Logger logger) {
        super(oa, Repository.Type.FOREIGN_TOURS, RepositoryManager.StringSetSyncSetting.FOREIGN_TOURS_ID_CACHE, logger);
    }

    @NonNull
    @Override
    public Class<Tour> getObjectClass() {
        return Tour.class;
    }

    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @NonNull List<ObjectNode> queue) {
        // Always returns null; the tag, id and queued nodes are ignored.
        return null;
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // Fetched from RepositoryManager's tour repository on each call rather than held in a
        // field.
        return RepositoryManager.instance(getOA().getContext()).getTours().mergeStrategies();
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return RepositoryManager.instance(getOA().getContext()).getTours().prioritizeLocalDeletesOverRemoteUpdates();
    }

    @Override
    public Tour updateBlocking(@NonNull final Tour tour) {
        // Non-syncable tours and tours whose id maps to another repository type are turned away
        // with null before any write.
        if (!SyncUtils.isSyncable(tour)) {
            return null;
        }
        if (Repository.Type.fromId(tour.getId()) != getType()) {
            return null;
        }
        // Copies any existing meta so that only its timestamp changes; no workflow state is set on
        // this path.
        Meta.Builder metaBuilder = tour.getMeta() != null ? tour.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder tsBuilder = (tour.getMeta() != null && tour.getMeta().getTimestamp() != null) ? tour.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();
        // Keeps any existing timestamp fields and replaces only lastModifiedAt with the current
        // time.
        tsBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp());
        metaBuilder = metaBuilder.timestamp(tsBuilder.build());
        final Tour tourWithMeta = tour.newBuilder().meta(metaBuilder.build()).build();
        // A null node from the engine means the write failed, so the method returns null and sends
        // no broadcast.
        final ObjectNode storedNode = getSyncEngine().update(SyncUtils.getLocalId(tourWithMeta), getDbJson().asJson(tourWithMeta), getDbJson().asSnippetJson(tourWithMeta));
        Tour storedTour = null;
        if (storedNode != null) {
            storedTour = getDbJson().fromJson(storedNode, Tour.class);
        }
        if (storedTour != null) {
            // Listeners are notified with both ids of the tour as stored, and only after it was
            // decoded from the engine's node.
            sendUpdateBroadcast(SyncUtils.getLocalId(storedTour), SyncUtils.getBackendId(storedTour));
        }
        return storedTour;
    }

    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Passes the ids straight to the tour repository from RepositoryManager.
        return RepositoryManager.instance(getOA().getContext()).getTours().fetchObjectsFromServer(ids);
    }

    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode deleteBody) {
        return RepositoryManager.instance(getOA().getContext()).getTours().deleteObjectOnServer(id, deleteBody);
    }

    @Override
    public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode uploadObjectBody, @Nullable List<SyncPatch> syncPatches, @Nullable String localContentHash) {

        return RepositoryManager.instance(getOA().getContext()).getTours().updateObjectOnServer(id, uploadObjectBody, syncPatches, localContentHash);
    }

}
