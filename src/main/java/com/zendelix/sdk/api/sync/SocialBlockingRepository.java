/*
 * Keeps the ids of users that the current user blocks, under Type.SOCIAL_BLOCKING, and pushes
 * block and unblock actions to the server during sync. block() writes a new IdObject into the
 * local sync engine and broadcasts the creation. The engine later hands that object to
 * createObjectOnServer, which calls the social block API. unblock() deletes the id locally through
 * deleteByIds, and the engine then calls deleteObjectOnServer, which sends the unblock.
 * fetchAllIds and fetchObjectsFromServer pull the server list back as bare id objects. Both server
 * hooks invalidate the cached data for the id once they succeed. The generic create and update
 * methods throw, and updateObjectOnServer only logs and returns CONTINUE_WITH_OBJECT_ERROR.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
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
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Repository for storing the ids of blocked users
 */
public class SocialBlockingRepository extends Repository<IdObject> {

    public SocialBlockingRepository(OAX oa, Logger syncLogger) {
        // The type passed here decides which data set the base Repository and the sync engine bind
        // this instance to.
        super(oa, Type.SOCIAL_BLOCKING, syncLogger);
    }

    private void invalidateCachedObjects(String queueId) {
        // Builds an invalidation request for the given id on the synchronization API and runs it
        // through sync(); the create and delete server hooks call it after a successful call.
        getOA().communityX().synchronization()
            .invalidateCachedOoi(queueId)
            .sync();
    }

    /**
     * Blocks the given user by storing its backend id locally; the server is updated on the next sync.
     *
     * @param identifiable the user to block
     * @return a request that can be used to get the result (<code>true</code> or <code>false</code> for success / failure)
     */
    @NonNull
    public BaseRequest<Boolean> block(@NonNull final Identifiable identifiable) {
        final String backendId = SyncUtils.getBackendId(identifiable);
        // An entity without a backend id, or with only a local one, cannot be blocked on the
        // server, so the request is already finished with false.
        if (backendId == null || SyncUtils.isLocalId(backendId)) {
            return new ResultRequest<>(false);
        }

        // The generated local id is stored in the object's "localId" property and is also passed
        // with the create broadcast.
        final String localId = SyncEngine.generateId(getType());
        final IdObject blockObject = IdObject.builder().id(backendId).set("localId", localId).build();

        // The lambda is wrapped by util().block into a request, so the local write happens when
        // that request runs.
        BaseRequest<IdObject> internalRequest = getOA().util().block(() -> {
            // The timestamp is built from TimeUnit.SECONDS.toMillis(1L), which is 1000 ms, instead
            // of the no-argument form used in the fetch methods.
            final String serverTimestamp = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1L));

            ObjectNode objectNode = getDbJson().asJson(blockObject);
            // The same JSON node goes into both object arguments of the engine's create, and the
            // first argument is null.
            ObjectNode syncedObject = getSyncEngine().create(null, objectNode, objectNode, serverTimestamp);

            if (syncedObject != null) {
                // Only a non-null engine result refreshes the cached ids and sends the broadcast
                // with the local and backend ids.
                refreshCachedIds();
                sendCreateBroadcast(localId, backendId);

                return getDbJson().fromJson(syncedObject, IdObject.class);
            }

            // A failed local create yields null, which the transform below turns into false.
            return null;
        });

        return new TransformOptionalRequest<IdObject, Boolean>(internalRequest) {
            @Override
            public Boolean to(@Nullable IdObject response) {
                // True exactly when the engine returned a stored object.
                return response != null;
            }
        };
    }

    /**
     * Unblocks the given user by deleting its id from this repository.
     *
     * @param identifiable the user to unblock
     * @return a request that can be used to get the result (<code>true</code> or <code>false</code> for success / failure)
     */
    @NonNull
    public BaseRequest<Boolean> unblock(@NonNull final Identifiable identifiable) {
        // The raw id from identifiable.getId() is wrapped in a one-element list; no backend-id
        // lookup is done here, unlike in block() and isBlocking().
        BaseRequest<List<String>> internalRequest = deleteByIds(CollectionUtils.wrap(identifiable.getId()));

        // deleteByIds can return null, and that case is answered with a finished false request.
        if (internalRequest != null) {
            return new ChainedOptionalRequest<List<String>, Boolean>(internalRequest) {
                @Override
                public BaseRequest<Boolean> with(List<String> response) {
                    // Reports success only if deleteByIds returned at least one id; a null or
                    // empty list gives false.
                    return new ResultRequest<>(response != null && !response.isEmpty());
                }
            };
        } else {
            return new ResultRequest<>(false);
        }
    }

    public boolean isBlocking(@NonNull Identifiable identifiable) {
        // The entity is resolved to its backend id through SyncUtils first, so the lookup runs
        // against server ids.
        return super.hasId(SyncUtils.getBackendId(identifiable));
    }

    @Override
    public BaseRequest<IdObject> create(IdObject idObject) {
        // Logs the misuse before throwing; entries are added through block() instead.
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject createBlocking(IdObject idObject) {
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
        return false;
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // Returns true, so a local unblock that has not yet reached the server takes priority over
        // a server-side change to the same id.
        return true;
    }

    @Nullable
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // The server is not contacted here: an id is all there is to an entry, so each object is
        // rebuilt from the ids given, stamped with the current time.
        List<ResultObject> items = new ArrayList<>();

        for (String id : ids) {
            IdObject idObject = IdObject.builder().id(id).build();
            ObjectNode jsonNode = getDbJson().asJson(idObject);
            items.add(new ResultObject(idObject.getId(), jsonNode, jsonNode, TimestampUtils.iso8601Timestamp()));
        }

        getSyncLogger().d(
            getClass().getSimpleName(),
            getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + items.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")"
        );

        return new SyncData<>(items, null);
    }

    @Nullable
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Same flow as in the blockers repository, but it loads the blocking list; the result can
        // be null.
        CommunityResultCompat<IdListAnswer> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadBlockingIds());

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

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
        // Every other outcome, including a null result, is reported as NETWORK_ERROR.
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Nullable
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode properties, String localQueueId) {
        // With path() a missing field gives a missing node and asText(null) then yields null, so
        // an object without an id ends below with CONTINUE_WITH_OBJECT_ERROR and no server call.
        String blockingId = properties.path("id").asText(null);
        if (blockingId == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        CommunityResultCompat<Unit> result
            = CommunityResultCompat.fromRequestSync(getOA().communityX().social().block(blockingId));
        // Success needs both non-null data and no error; a result carrying data and an error falls
        // through to the later branches.
        if (result != null && result.getData() != null && result.getError() == null) {
            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(id=" + blockingId + "): successfully created/blocked"
            );

            // The cached data for the blocked id is invalidated before the success result goes
            // back to the engine.
            invalidateCachedObjects(blockingId);
            // The queued properties are returned as both object arguments, and the id sent to the
            // server becomes the result id.
            return new SyncData<>(new ResultObject(blockingId, properties, properties, TimestampUtils.iso8601Timestamp()), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(id=" + blockingId + "): error NOT_LOGGED_IN"
            );
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().d(
            getClass().getSimpleName(),
            getType().mIdentifier + ": createObjectOnServer(id=" + blockingId + "): error UNKNOWN_ERROR -> continue"
        );
        // Although the log calls this an unknown error, the engine receives NETWORK_ERROR.
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Nullable
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode properties, List<SyncPatch> involved, String localQueueId) {
        // Must not be called for this repository
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer must not be called for blockedUsers");

        // CONTINUE_WITH_OBJECT_ERROR is returned for every input, so no server call is made from
        // here.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Nullable
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, ObjectNode properties) {
        CommunityResultCompat<Unit> result
            = CommunityResultCompat.fromRequestSync(getOA().communityX().social().unblock(id));
        if (result != null && result.getData() != null && result.getError() == null) {
            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted/unblocked"
            );

            invalidateCachedObjects(id);
            // The delete result carries only the id, with null as its second argument.
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");
            // NOT_LOGGED_IN is passed on unchanged so the engine can tell it apart from network
            // failures.
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");
        // Every other outcome, including a null result, is reported as NETWORK_ERROR.
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String localQueueId, @NonNull List<ObjectNode> queue) {
        // Returns null for every tag and queue and does no work.
        return null;
    }

    @NonNull
    @Override
    public Class<IdObject> getObjectClass() {
        // The base Repository uses this class when it maps JSON back into entries.
        return IdObject.class;
    }

}
