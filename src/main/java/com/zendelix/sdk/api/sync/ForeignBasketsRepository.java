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
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

/**
 * Repository to edit lists of other users. Merge rules and server calls are those of the
 * lists repository.
 */
public class ForeignBasketsRepository extends ForeignContentRepository<Basket> {

    public ForeignBasketsRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.FOREIGN_BASKETS, RepositoryManager.StringSetSyncSetting.FOREIGN_BASKETS_ID_CACHE, syncLogger);
    }

    private BasketsRepository own() {
        return RepositoryManager.instance(getOA().getContext()).getBaskets();
    }

    @NonNull
    @Override
    public Class<Basket> getObjectClass() {
        return Basket.class;
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        return own().mergeStrategies();
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return own().prioritizeLocalDeletesOverRemoteUpdates();
    }

    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @NonNull ObjectNode jsonObject) {
        return own().deleteObjectOnServer(backendId, jsonObject);
    }

    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId, @NonNull ObjectNode jsonObject, @NonNull List<SyncPatch> diffs, @NonNull String timestamp) {
        return own().updateObjectOnServer(backendId, jsonObject, diffs, timestamp);
    }

    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        return own().fetchObjectsFromServer(ids);
    }

    @Nullable
    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, @NonNull String itemType, @NonNull List<ObjectNode> items) {
        return null;
    }

    /**
     * Stores the changed object with lastModifiedAt set to now, for the next sync.
     */
    @Nullable
    @Override
    public Basket updateBlocking(@NonNull Basket ooi) {
        if (!SyncUtils.isSyncable(ooi) || Type.fromId(ooi.getId()) != getType()) {
            return null;
        }
        Meta.Builder metaBuilder = ooi.getMeta() != null ? ooi.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = ooi.getMeta() != null && ooi.getMeta().getTimestamp() != null
                ? ooi.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        ooi = ooi.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                .build();

        ObjectNode stored = getSyncEngine().update(SyncUtils.getLocalId(ooi), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi));
        Basket result = stored != null ? getDbJson().fromJson(stored, Basket.class) : null;
        if (result != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }
        return result;
    }
}
