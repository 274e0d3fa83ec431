/*
 * Image variant of the foreign-content repository. It syncs the images cached for editing under
 * its own type and id cache. Server deletes, updates and fetches, merge strategies and delete
 * priority are taken from the regular images repository held by RepositoryManager. updateBlocking
 * stamps a fresh modification time and writes through the sync engine. On success it sends the
 * update broadcast and also passes the image to RepositoryManager's image-update notification.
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
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

/**
 * Repository to edit images of other users
 */
public class ForeignImagesRepository extends ForeignContentRepository<Image> {

    public ForeignImagesRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        // Binds this repository to the FOREIGN_IMAGES type and its own id cache key, which keeps
        // it apart from the regular images repository's state.
        super(oa, Type.FOREIGN_IMAGES, RepositoryManager.StringSetSyncSetting.FOREIGN_IMAGES_ID_CACHE, syncLogger);
    }

    @NonNull
    @Override
    public Class<Image> getObjectClass() {
        return Image.class;
    }

    @Override
    @NonNull
    public Map<String, MergeStrategy> mergeStrategies() {
        // Uses the regular images repository's merge rules, so conflicts resolve the same way for
        // foreign and regular images.
        return RepositoryManager.instance(getOA().getContext()).getImages().mergeStrategies();
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Delete-versus-update priority is also taken from the regular images repository.
        return RepositoryManager.instance(getOA().getContext()).getImages().prioritizeLocalDeletesOverRemoteUpdates();
    }

    /**
     * Just forward the call to the Image repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @NonNull ObjectNode jsonObject) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getImages().deleteObjectOnServer(backendId, jsonObject);
    }

    /**
     * Just forward the call to the Image repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId, @NonNull ObjectNode jsonObject, @NonNull List<SyncPatch> diffs, @NonNull String timestamp) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getImages().updateObjectOnServer(backendId, jsonObject, diffs, timestamp);
    }

    /**
     * Just forward the call to the Image repository itself
     *
     * @exclude
     */
    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return repositoryManager.getImages().fetchObjectsFromServer(ids);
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
    public Image updateBlocking(@NonNull Image ooi) {
        // Only syncability is checked here; the id's type is not compared with this repository's
        // type in this method.
        if (!SyncUtils.isSyncable(ooi)) {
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

        Image result = null;
        // The full JSON and the snippet JSON go to the sync engine under the local id; a null
        // answer leaves the result null.
        ObjectNode syncEngineResult = getSyncEngine().update(SyncUtils.getLocalId(ooi), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi));
        if (syncEngineResult != null) {
            result = getDbJson().fromJson(syncEngineResult, Image.class);
        }

        if (result != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
            // Besides the broadcast, RepositoryManager is told about the updated image, wrapped in
            // a one-element collection.
            RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
            repositoryManager.notifyUpdatedImages(CollectionUtils.wrap(result), false);
        }

        return result;
    }
}
