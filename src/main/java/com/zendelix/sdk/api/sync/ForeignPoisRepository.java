/*
 * Lets POIs whose ids map to the FOREIGN_POIS repository type be edited locally and kept in sync.
 * updateBlocking sets a fresh modification time, can reset the workflow state, writes the POI
 * through the sync engine and broadcasts the stored result. Merge strategies, the delete-priority
 * flag and every server call are passed on to the POI repository that RepositoryManager returns
 * for the SDK's context, so both follow the same backend rules.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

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
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

import com.zendelix.sdk.R;

public class ForeignPoisRepository extends ForeignContentRepository<Poi> {

    /**
     * Gives the superclass this repository's type and the key of its string-set id cache;
     * updateBlocking later rejects any POI whose id does not map to getType().
     */
    public ForeignPoisRepository(OAX oa, Logger logger) {
        super(oa, Repository.Type.FOREIGN_POIS, RepositoryManager.StringSetSyncSetting.FOREIGN_POIS_ID_CACHE, logger);
    }

    @NonNull
    @Override
    public Class<Poi> getObjectClass() {
        return Poi.class;
    }

    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @NonNull List<ObjectNode> queue) {
        // Returns null for every tag, id and queue without reading them, so no queued entries are
        // handled here.
        return null;
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // RepositoryManager.instance is looked up again on each call instead of being kept in a
        // field, so the answer always comes from the instance held for the current context.
        return RepositoryManager.instance(getOA().getContext()).getPois().mergeStrategies();
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return RepositoryManager.instance(getOA().getContext()).getPois().prioritizeLocalDeletesOverRemoteUpdates();
    }

    /**
     * Use this method to locally store the modified POI object.
     * <p>
     * The poi will be stored locally and will be synchronised with the backend.
     *
     * @param poi the point of interest
     * @return the stored POI with updated meta information, or null if it could not be stored
     */
    @Override
    public Poi updateBlocking(@NonNull final Poi poi) {
        // A POI that SyncUtils does not accept as syncable is refused with null before anything is
        // written or broadcast.
        if (!SyncUtils.isSyncable(poi)) {
            return null;
        }
        // An id that maps to another repository type, such as a regular POI, is also refused, so
        // only this repository's objects pass through its sync engine.
        if (Repository.Type.fromId(poi.getId()) != getType()) {
            return null;
        }
        // Existing meta is copied into a builder so its other fields survive; a POI without meta
        // starts from an empty builder.
        Meta.Builder metaBuilder = poi.getMeta() != null ? poi.getMeta().newBuilder() : Meta.builder();
        Context context = getOA().getContext();
        // Mark the POI as new in the workflow unless the resource flag is set
        if (!context.getResources().getBoolean(R.bool.oars_enable_poi_publishing)) {
            metaBuilder.workflow(Meta.WorkflowState.NEW);
        }
        // Only lastModifiedAt is replaced and other timestamp fields are kept; a POI that has meta
        // but no timestamp gets a new Timestamp holding just the current ISO-8601 time.
        Timestamp.Builder tsBuilder = (poi.getMeta() != null && poi.getMeta().getTimestamp() != null) ? poi.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();
        tsBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp());
        metaBuilder = metaBuilder.timestamp(tsBuilder.build());
        final Poi locationWithMeta = poi.newBuilder().meta(metaBuilder.build()).build();
        // The engine gets the local id with both the full JSON and the snippet JSON; a null node
        // means nothing was stored, and the method then returns null without broadcasting.
        final ObjectNode storedNode = getSyncEngine().update(SyncUtils.getLocalId(locationWithMeta), getDbJson().asJson(locationWithMeta), getDbJson().asSnippetJson(locationWithMeta));
        Poi storedPoi = null;
        if (storedNode != null) {
            // The result is read back from the node the engine returned, not from
            // locationWithMeta, so the caller gets the state that was actually stored.
            storedPoi = getDbJson().fromJson(storedNode, Poi.class);
        }
        if (storedPoi != null) {
            // The broadcast fires only after a successful store and carries both the local and the
            // backend id of the stored POI.
            sendUpdateBroadcast(SyncUtils.getLocalId(storedPoi), SyncUtils.getBackendId(storedPoi));
        }
        return storedPoi;
    }

    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Fetch, delete and update requests go to the same POI repository with their arguments
        // unchanged.
        return RepositoryManager.instance(getOA().getContext()).getPois().fetchObjectsFromServer(ids);
    }

    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode deleteBody) {
        return RepositoryManager.instance(getOA().getContext()).getPois().deleteObjectOnServer(id, deleteBody);
    }

    @Override
    public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode uploadObjectBody, @Nullable List<SyncPatch> syncPatches, @Nullable String localContentHash) {

        return RepositoryManager.instance(getOA().getContext()).getPois().updateObjectOnServer(id, uploadObjectBody, syncPatches, localContentHash);
    }

}
