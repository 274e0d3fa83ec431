/*
 * Mirrors from the server the list of ids that the sync engine handles under Type.SOCIAL_BLOCKERS,
 * and keeps it read-only on the device. fetchAllIds loads the id list from the community
 * synchronization API and pairs each id with its last-modified timestamp. fetchObjectsFromServer
 * then builds each object from its id alone, with no further network call. Local create, update
 * and newItem throw, and the server create, update and delete hooks only log and return
 * CONTINUE_WITH_OBJECT_ERROR, so data only flows from the server to the device. isBlocker checks
 * an entity against the ids held by the base Repository.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repository for storing blocker ids
 */
public class SocialBlockersRepository extends Repository<IdObject> {

    public SocialBlockersRepository(OAX oa, Logger syncLogger) {
        // The type passed here decides which data set the base Repository and the sync engine bind
        // this instance to.
        super(oa, Type.SOCIAL_BLOCKERS, syncLogger);
    }

    private void invalidateCachedObjects(String queueId) {
        // Builds an invalidation request for the given id on the synchronization API and runs it
        // through sync().
        getOA().communityX().synchronization()
            .invalidateCachedOoi(queueId)
            .sync();
    }

    public boolean isBlocker(@NonNull Identifiable identifiable) {
        // The entity is resolved to its backend id through SyncUtils first, so the lookup runs
        // against server ids.
        return super.hasId(SyncUtils.getBackendId(identifiable));
    }

    @Override
    public BaseRequest<IdObject> create(IdObject idObject) {
        // Logs the misuse before throwing, so a wrong call also shows up in the sync log.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject createBlocking(IdObject idObject) {
        // Unlike create(), this variant throws without writing to the sync log.
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject newItem(Bundle savedInstanceState) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public BaseRequest<IdObject> update(IdObject item) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject updateBlocking(IdObject item) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public boolean supportsImages() {
        // Returns false, so no image handling is offered for these id entries.
        return false;
    }

    @Override
    public boolean allowEmptyIdListFromServer() {
        // Returns true, so an empty id list from the server is accepted as a valid answer.
        return true;
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Returns true, so a pending local delete of an id takes priority over a server-side
        // change to the same id.
        return true;
    }

    @Nullable
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // The server is not contacted here: an id is all there is to an entry, so each object is
        // rebuilt from the ids given.
        List<ResultObject> items = new ArrayList<>();

        for (String id : ids) {
            IdObject idObject = IdObject.builder().id(id).build();
            ObjectNode jsonNode = getDbJson().asJson(idObject);
            // The same JSON node goes into both object arguments, stamped with the current time;
            // for ids ["a","b"] this yields two ResultObjects holding only those ids.
            items.add(new ResultObject(idObject.getId(), jsonNode, jsonNode, TimestampUtils.iso8601Timestamp()));
        }

        getSyncLogger().d(
            getClass().getSimpleName(),
            getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + items.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")"
        );

        // A null error marks the result as a success.
        return new SyncData<>(items, null);
    }

    @Nullable
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // The result can be null; each branch below checks for that before reading data or error.
        CommunityResultCompat<IdListAnswer> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadBlockerIds());

        if (result != null && result.getData() != null) {
            IdListAnswer idListAnswer = result.getData();

            List<ResultIdObject> items = new ArrayList<>();

            for (IdObject idObject : idListAnswer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                if (lastModifiedAt == null) {
                    // Entries without a timestamp get this fixed marker, so every ResultIdObject
                    // still carries a non-null value.
                    lastModifiedAt = "missing_timestamp";
                }

                items.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }

            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): loaded " + items.size() + " ids (ids = " + convertIdList(items) + ")"
            );

            return new SyncData<>(items, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        // Every other outcome, including a null result or a result with neither data nor error, is
        // reported as NETWORK_ERROR.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Nullable
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode properties, String localQueueId) {
        // Must not be called for this repository
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer must not be called for the usersBlocking");

        // CONTINUE_WITH_OBJECT_ERROR is returned for every input, so no server call is made from
        // here.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Nullable
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode properties, List<SyncPatch> patches, String localQueueId) {
        // Must not be called for this repository
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer must not be called for the usersBlocking");

        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Nullable
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, ObjectNode properties) {
        // Must not be called for this repository
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer must not be called for the usersBlocking");

        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String localQueueId, @NonNull List<ObjectNode> queue) {
        // Returns null for every tag and queue and does no work.
        return null;
    }

    @NonNull
    @Override
    public Class<IdObject> getObjectClass() {
        return IdObject.class;
    }

}
