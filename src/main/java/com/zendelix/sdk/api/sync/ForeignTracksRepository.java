/*
 * Lets tracks whose ids map to the FOREIGN_TRACKS repository type be edited locally and
 * synchronised. updateBlocking sets a new modification time, writes the track through the sync
 * engine as full and snippet JSON and broadcasts the stored version. Merge strategies, the
 * delete-priority flag and each server request are passed on to RepositoryManager's track
 * repository for the SDK's context.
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
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

public class ForeignTracksRepository extends ForeignContentRepository<Track> {

    /**
     * Hands the FOREIGN_TRACKS type and its id-cache setting key to the superclass; the id check
     * in updateBlocking relies on getType().
     */
    public ForeignTracksRepository(OAX oa, Logger logger) {
        super(oa, Repository.Type.FOREIGN_TRACKS, RepositoryManager.StringSetSyncSetting.FOREIGN_TRACKS_ID_CACHE, logger);
    }

    @NonNull
    @Override
    public Class<Track> getObjectClass() {
        return Track.class;
    }

    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @NonNull List<ObjectNode> queue) {
        // Returns null for every call; queued entries are not inspected here.
        return null;
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // Looked up again through RepositoryManager on every call, so the strategies come from the
        // current track repository.
        return RepositoryManager.instance(getOA().getContext()).getTracks().mergeStrategies();
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return RepositoryManager.instance(getOA().getContext()).getTracks().prioritizeLocalDeletesOverRemoteUpdates();
    }

    @Override
    public Track updateBlocking(@NonNull final Track track) {
        // A track that is not syncable, or whose id maps to another repository type, yields null
        // and nothing is written.
        if (!SyncUtils.isSyncable(track)) {
            return null;
        }
        if (Repository.Type.fromId(track.getId()) != getType()) {
            return null;
        }
        // Existing meta is carried over so only the timestamp changes; a track without meta gets a
        // new one.
        Meta.Builder metaBuilder = track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder tsBuilder = (track.getMeta() != null && track.getMeta().getTimestamp() != null) ? track.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();
        // Only lastModifiedAt is overwritten; a track with meta but no timestamp ends up with a
        // timestamp holding just the current ISO-8601 time.
        tsBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp());
        metaBuilder = metaBuilder.timestamp(tsBuilder.build());
        final Track trackWithMeta = track.newBuilder().meta(metaBuilder.build()).build();
        // Stored under the track's local id with both JSON forms; a null result means no broadcast
        // and a null return.
        final ObjectNode storedNode = getSyncEngine().update(SyncUtils.getLocalId(trackWithMeta), getDbJson().asJson(trackWithMeta), getDbJson().asSnippetJson(trackWithMeta));
        Track storedTrack = null;
        if (storedNode != null) {
            // The caller receives the engine's stored state decoded from the node, not the stamped
            // input.
            storedTrack = getDbJson().fromJson(storedNode, Track.class);
        }
        if (storedTrack != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(storedTrack), SyncUtils.getBackendId(storedTrack));
        }
        return storedTrack;
    }

    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Server fetch, delete and update are passed through unchanged to RepositoryManager's
        // track repository.
        return RepositoryManager.instance(getOA().getContext()).getTracks().fetchObjectsFromServer(ids);
    }

    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode deleteBody) {
        return RepositoryManager.instance(getOA().getContext()).getTracks().deleteObjectOnServer(id, deleteBody);
    }

    @Override
    public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode uploadObjectBody, @Nullable List<SyncPatch> syncPatches, @Nullable String localContentHash) {

        return RepositoryManager.instance(getOA().getContext()).getTracks().updateObjectOnServer(id, uploadObjectBody, syncPatches, localContentHash);
    }

}
