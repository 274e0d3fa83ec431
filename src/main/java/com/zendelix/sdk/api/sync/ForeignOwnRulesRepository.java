/*
 * Base for repositories of other users' content that borrow the rules of the user's own repository
 * for the same content. Merge strategies, the delete-over-update priority and the server delete,
 * update and fetch calls are all forwarded to own(), which subclasses resolve on each call. Local
 * edits go through updateBlocking, which stamps the change time and stores full and snippet JSON
 * with the sync engine for the next sync.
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
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Map;

/**
 * Repository to edit content of other users whose merge rules and server calls are those of the
 * user's own repository of that content ({@link #own()}).
 */
abstract class ForeignOwnRulesRepository<T extends OoiDetailed> extends ForeignContentRepository<T> {

    ForeignOwnRulesRepository(@NonNull OAX oa, @NonNull Type type, @NonNull RepositoryManager.StringSetSyncSetting idCacheSettingsKey, @NonNull Logger syncLogger) {
        super(oa, type, idCacheSettingsKey, syncLogger);
    }

    /**
     * Called afresh on every forwarded call; it must return the own repository whose server calls
     * fit this content type.
     */
    abstract Repository<T> own();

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

    /**
     * Stores the changed object with lastModifiedAt set to now, for the next sync.
     */
    @Nullable
    @Override
    public T updateBlocking(@NonNull T ooi) {
        // An object the sync code doesn't accept, or whose id maps to another repository type, is
        // rejected with null and nothing is stored.
        if (!SyncUtils.isSyncable(ooi) || Type.fromId(ooi.getId()) != getType()) {
            return null;
        }
        // Existing meta and timestamp fields are kept and only lastModifiedAt is replaced; a
        // missing meta or timestamp is built empty first.
        Meta.Builder metaBuilder = ooi.getMeta() != null ? ooi.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = ooi.getMeta() != null && ooi.getMeta().getTimestamp() != null
                ? ooi.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        ooi = getObjectClass().cast(ooi.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                .build());

        // Stored under the local id with both the full JSON and the snippet JSON; for a detailed
        // object the snippet keeps only its snippet fields.
        ObjectNode stored = getSyncEngine().update(SyncUtils.getLocalId(ooi), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi));
        // The caller gets the object as read back from the store, or null when nothing was stored
        // or the stored JSON no longer maps to the class.
        T result = stored != null ? getDbJson().fromJson(stored, getObjectClass()) : null;
        if (result != null) {
            // Listeners hear of the change only when it was stored.
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }
        return result;
    }
}
